/*
 * Shows complaint dialogs for users, posts, post comments, videos, video comments, photos, photo
 * comments, market comments and ads. It sends the chosen reason through KApplication.session. Each
 * public show method maps its target to a report_type from 0 to 8, which report() switches on in a
 * new thread. Post reports also feed spam statistics built from the texts given to the
 * three-argument constructor. One shared callback shows a toast on the UI thread when the session
 * returns 1.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.elvaza.utils.SpamHelper;

import java.util.Map;
import java.util.TreeMap;

import su.normedex.sovietkate.session.Callback;

public class ReportHelper {
    private Activity activity;
    /**
     * Set only by the three-argument constructor and read only by reportSpamStats. With the
     * one-argument constructor both stay null.
     */
    private String news_text, copy_text;

    public ReportHelper(Activity activity){
        this.activity = activity;
        report_callback.setActivity(activity);
    }

    public ReportHelper(Activity activity, String news_text, String copy_text){
        this.activity = activity;
        this.news_text = news_text;
        this.copy_text = copy_text;
        report_callback.setActivity(activity);
    }

    /**
     * report_type codes: 0 user, 1 post, 2 post comment, 3 video, 4 video comment, 5 photo, 6
     * photo comment, 7 market comment, 8 ad. Types 1 to 7 send reason, the dialog item index.
     * Types 0 and 8 send user_reason instead, and only 8 uses ad_data. An unknown type starts a
     * thread that does nothing.
     */
    private void report(final int report_type, final long id, final long owner_id, final int reason, final String user_reason, final String ad_data){
        // Dialog clicks arrive on the UI thread, so the session call is moved to a worker thread.
        new Thread(){
            public void run(){
                switch(report_type){
                    case 0:
                        KApplication.session.reportUser(id, user_reason, null, report_callback, activity);
                        break;
                    case 1:
                        KApplication.session.reportPost(id, owner_id, reason, report_callback, activity);
                        // Spam statistics are gathered only for post reports, on the same worker
                        // thread right after reportPost is called.
                        reportSpamStats(reason, owner_id, id);
                        break;
                    case 2:
                        KApplication.session.reportPostComment(id, owner_id, reason, report_callback, activity);
                        break;
                    case 3:
                        KApplication.session.reportVideo(id, owner_id, reason, null, null, report_callback, activity);
                        break;
                    case 4:
                        KApplication.session.reportVideoComment(id, owner_id, reason, report_callback, activity);
                        break;
                    case 5:
                        KApplication.session.reportPhoto(id, owner_id, reason, report_callback, activity);
                        break;
                    case 6:
                        KApplication.session.reportPhotoComment(id, owner_id, reason, report_callback, activity);
                        break;
                    case 7:
                        KApplication.session.reportMarketComment(id, owner_id, reason, report_callback, activity);
                        break;
                    case 8:
                        KApplication.session.reportAd(ad_data, user_reason, report_callback, activity);
                        break;
                }
            }
        }.start();
    }

    private void reportSpamStats(int reason, long owner_id, long id){
        try {
            // When SpamHelper flags either text, nothing is logged. Only posts it did not catch
            // are recorded.
            if (SpamHelper.isSpam(news_text) || SpamHelper.isSpam(copy_text))
                return;

            // Only item index 0 of the report_post list is logged. Every other reason returns at
            // the next check.
            if (reason == 0) {
                Helper.reportError(new Exception("spam report"), owner_id + "_" + id, true);
            }
            if (reason != 0)
                return;

            // The TreeMap sends the event parameters sorted by key ("id", then "text").
            Map<String, String> desc = new TreeMap<String, String>();
            desc.put("id", owner_id + "_" + id);
            if (!TextUtils.isEmpty(news_text)) {
                // The text is cut to its first 125 characters and newlines become spaces. For
                // example, a 300-character post with line breaks is sent as one 125-character
                // line.
                String value = news_text.length() > 125 ? news_text.substring(0, 125) : news_text;
                value = value.replace('\n', ' ');
                desc.put("text", value);
            }
            FlurryAgent.onEvent("SPAM", desc);

            // The same truncation is applied again for separate error reports of the news text and
            // the copy text.
            if (!TextUtils.isEmpty(news_text)) {
                String value = news_text.length() > 125 ? news_text.substring(0, 125) : news_text;
                value = value.replace('\n', ' ');
                Helper.reportError(new Exception("spam text"), value, true);
            }
            if (!TextUtils.isEmpty(copy_text)) {
                String value = copy_text.length() > 125 ? copy_text.substring(0, 125) : copy_text;
                value = value.replace('\n', ' ');
                Helper.reportError(new Exception("spam text"), value, true);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex, "" + owner_id + "_" + id);
        }
    }

    /**
     * Shared by all five post-like targets. The clicked index of the report_post array is passed
     * straight through as the numeric reason.
     */
    private void showReportDialog(final int report_type, final long post_id, final long owner_id){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Complain);
        builder.setItems(R.array.report_post, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                report(report_type, post_id, owner_id, item, null, null);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showReportAdDialog(final String ad_data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Complain);
        builder.setItems(R.array.report_advertisment, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String reason = null;
                // Maps the ad dialog index to the reason string sent to the API. An index above 4
                // leaves reason null.
                switch(item){
                    case 0:
                        reason = "spam";
                        break;
                    case 1:
                        reason = "insult";
                        break;
                    case 2:
                        reason = "porn";
                        break;
                    case 3:
                        reason = "fraud";
                        break;
                    case 4:
                        reason = "other";
                        break;
                }
                // The ad is identified only by ad_data, so both ids and the numeric reason are
                // zero.
                report(8, 0, 0, 0, reason, ad_data);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showReportMarketCommentDialog(long post_id, long owner_id){
        showReportDialog(7, post_id, owner_id);
    }

    public void showReportPhotoCommentDialog(long post_id, long owner_id) {
        showReportDialog(6, post_id, owner_id);
    }

    public void showReportPhotoDialog(long post_id, long owner_id) {
        showReportDialog(5, post_id, owner_id);
    }

    public void showReportPostCommentDialog(long post_id, long owner_id) {
        showReportDialog(2, post_id, owner_id);
    }

    public void showReportPostDialog(long post_id, long owner_id){
        showReportDialog(1, post_id, owner_id);
    }

    public void showReportUserDialog(final long user_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.Complain);
        builder.setItems(R.array.report_user, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String reason = null;
                // This list uses a different order from the ad dialog, so index 0 means "porn"
                // here but "spam" there.
                switch(item){
                    case 0:
                        reason = "porn";
                        break;
                    case 1:
                        reason = "spam";
                        break;
                    case 2:
                        reason = "insult";
                        break;
                    case 3:
                        reason = "advertisment";
                        break;
                }
                // User reports carry the reason as a string (type 0), with no owner id or numeric
                // reason.
                report(0, user_id, 0, 0, reason, null);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showReportVideoCommentDialog(long post_id, long owner_id){
        showReportDialog(4, post_id, owner_id);
    }

    public void showReportVideoDialog(long post_id, long owner_id){
        showReportDialog(3, post_id, owner_id);
    }

    /**
     * One callback instance serves every report made through this helper.
     */
    private Callback report_callback = new Callback(activity) {
        @Override
        public void ready(Object data) {
            Integer success = (Integer) data;
            // Only an Integer equal to 1 counts as success. A null or any other value shows
            // nothing.
            if (success != null && success == 1){
                showToastInUIThread();
            }
        }
    };

    private void showToastInUIThread(){
        // The callback may run on the worker thread, so the toast is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.complain_sent), Toast.LENGTH_LONG).show();
            }
        });
    }
}
