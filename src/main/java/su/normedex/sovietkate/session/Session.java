/*
 * Wraps each remote API call for one account in a Command and sends it through execute, which runs
 * the call on the calling thread. execute sorts failures by the KException error code, then hands
 * either command.res to reportSuccess or the exception to reportError. Retries are recursive calls
 * into execute: after a one-second pause for code 6, after a token refresh for code 25, and on a
 * new thread once a captcha dialog returns an answer for code 14. The Command's recursion_count
 * caps all of these at ten runs. The Api and the Account share one access token; setAccessToken
 * keeps the two in step, and validateToken replaces the token and saves accounts. A few helpers
 * sit outside the Command flow: one reads the audio preference and one fetches a Google instance
 * ID token for the account.
 */
package su.normedex.sovietkate.session;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;
import com.elvaza.utils.TokenHider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.KateConstants;
import su.normedex.sovietkate.account.Account;
import su.normedex.sovietkate.api.Api;
import su.normedex.sovietkate.api.GroupSettings;
import su.normedex.sovietkate.api.IdsPair;
import su.normedex.sovietkate.api.KException;
import su.normedex.sovietkate.api.PhotoTag;
import su.normedex.sovietkate.notifications.DeactivatedNotification;
import su.normedex.sovietkate.notifications.LoginNotification;
import su.normedex.sovietkate.notifications.ValidationNotification;

/**
 * Holds one account's API client and a count of authorization errors. Most public methods build an
 * anonymous Command from the caller's Callback and Activity and pass it to execute.
 */
public class Session {
    /**
     * Client built in the constructor from the account's token. This class changes its token only
     * through setAccessToken, which also updates account.access_token, so the two stay equal.
     */
    public Api api;
    /**
     * Source of mid and access_token for this session. setAccessToken writes the token into this
     * object in place, so any other holder of the same Account sees the refreshed value.
     */
    public Account account;
    /**
     * Used only by getInstanceIdToken to get the InstanceID. The other Android lookups here go
     * through KApplication.current.
     */
    Context context;
    /**
     * Counts errors 3, 4 and 5 over the life of this session. This class only ever increments it,
     * so from the second such error onward every one of them shows the login notification.
     */
    int invalid_token_counter = 0;
    /**
     * Device description sent with every getNews request. It is static, so it is filled by the
     * first getNews run in the process and reused by all Session instances after that.
     */
    static String device_info;

    /**
     * Builds the Api from the account's current token and the fixed API id in KateConstants. The
     * account must be non-null, because its token is read here.
     */
    public Session(Context _context, Account _account) {
        context = _context;
        account = _account;
        api = new Api(account.access_token, KateConstants.API_ID);
    }

    /**
     * Updates the Account and the Api together, so later requests and the stored account use the
     * same token. It does not persist anything itself; validateToken calls saveAccounts right
     * after it.
     */
    public void setAccessToken(String access_token) {
        account.access_token = access_token;
        api.setAccessToken(access_token);
    }

    /**
     * Returns the stored mid string unchanged. getMessagesHistory parses the same field as a long,
     * and getInstanceIdToken uses it to build its scope.
     */
    public String getMid() {
        return account.mid;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Handles error 14 when the Command allows captcha. If there is no live, non-finishing
     * activity, the command fails at once with a localized message. Otherwise CaptchaDialog is
     * shown, and the user's answer is stored on the command before execute runs it again.
     */
    private void ShowDialogForCaptcha(final Command command, String captchaImg, final String captcha_sid) {
        // The weak reference may be unset or cleared, or the activity may be closing. A dialog
        // can't be attached in any of these cases, so the command is failed instead of being left
        // without an outcome.
        if (command.activity == null || command.activity.get() == null || command.activity.get().isFinishing()) {
            // The message text comes from a string resource read through the application object,
            // not from the server's error.
            Exception ex = new Exception((String) KApplication.current.getText(2131624037));
            ex.printStackTrace();
            // On this path reportError is the command's only outcome; no retry is scheduled.
            command.reportError(ex);
            return;
        }
        CaptchaDialog.CaptchaCallback callback = new CaptchaDialog.CaptchaCallback() {
            @Override
            public void complete(String captcha_key) {
                // Stores the sid from this error together with the user's answer. The run methods
                // that take captcha arguments read both fields when they are called again, so the
                // retried request carries the answer.
                command.captcha_sid = captcha_sid;
                command.captcha_key = captcha_key;
                // The retry runs on a new thread, so the blocking network call does not run on the
                // thread that delivered the dialog callback. recursion_count is not reset, so this
                // retry counts toward the limit of ten in execute.
                new Thread() {
                    public void run() {
                        // Calls the same execute, so a second captcha demand on the retry opens
                        // another dialog, as long as the count stays under ten.
                        execute(command);
                    }
                }.start();
            }

            @Override
            public void failedToDisplay() {
                Exception ex = new Exception((String) KApplication.current.getText(2131624037));
                ex.printStackTrace();
                command.reportError(ex);
                return;
            }
        };
        // Shows the dialog on the activity checked above. The command's outcome then depends on
        // which callback method CaptchaDialog invokes.
        CaptchaDialog.display(command.activity.get(), captchaImg, callback);
    }


    /**
     * Runs command.run and, if it returns normally, passes command.res to reportSuccess. On a
     * KException it branches on error_code and either reports the error or retries by calling
     * itself. Any other Throwable is reported and returns. Each entry increments recursion_count
     * first, so a failure that arrives with the count at ten stops the chain. For example, nine
     * one-second pauses for code 6 lead to a tenth run, and if that run fails too, the limit
     * branch reports the error instead of sleeping again.
     */
    private void execute(Command command) {
        try {
            // Incremented before run, so the first attempt sees 1 and each retry one more. The
            // code 25 branch and showPlayServicesAlert use the value 1 to recognise the first
            // attempt.
            command.recursion_count += 1;
            // run is the anonymous override from the calling wrapper. It normally only calls one
            // Api method and stores the result in res.
            command.run();
        }
        catch (KException ex) {
            ex.printStackTrace();
            // Checked before any error-specific branch, so even an auth or captcha error on the
            // tenth attempt ends with the limit report and not its usual handling.
            if( command.recursion_count >= 10 ) {
                // Sends the exception to the error report with a fixed note, then fails the
                // command and returns without any retry.
                Helper.reportError(ex, "Session recursion limit reached");
                command.reportError(ex);
                return;
            }

            //////////////////////////////////////////////////////////////////
            // Errors 3, 4, 5: authorization problems
            if (ex.error_code == 3
                    || ex.error_code == 4
                    || ex.error_code == 5) {
                // The counter is per session. The first auth error only fails the command and
                // files a report; the second and every later one also shows the login
                // notification.
                invalid_token_counter++;
                // The command fails before the report and notifications are produced, so the
                // caller gets the outcome first.
                command.reportError(ex);
                // The request URL goes through TokenHider.hideAccessToken before it is attached to
                // the report.
                Helper.reportError(ex, TokenHider.hideAccessToken(ex.url));

                // Example: in a new session a code 5 raises the counter to 1 and shows nothing; a
                // later code 3 raises it to 2 and LoginNotification is displayed.
                if (invalid_token_counter > 1) {
                    LoginNotification.display(KApplication.current);
                }

                // getMessage is null-checked because the exception may carry no text. The
                // deactivated notice can appear alongside the login notification for the same
                // error.
                if (ex.getMessage() != null && ex.getMessage().contains("user is deactivated")) {
                    DeactivatedNotification.display(KApplication.current);
                }
            }
            //////////////////////////////////////////////////////////////////
            // Error 06 Too many requests per second
            else if (ex.error_code == 6) {
                // Blocks the executing thread for one second before the retry. An interrupt only
                // prints its stack trace, and the retry then goes ahead straight away.
                try {Thread.sleep(1000);} catch (InterruptedException e) { e.printStackTrace(); }
                // Retries by recursion. Repeated code 6 answers keep pausing until the count
                // reaches ten and the limit branch ends the chain.
                execute(command);
            }
            //////////////////////////////////////////////////////////////////
            // Error 14 Captcha needed
            else if (ex.error_code == 14) {
                // audioFollowPlaylist and editMessage set show_captcha to false, so for them a
                // captcha demand fails the command instead of opening a dialog.
                if (command.show_captcha)
                    ShowDialogForCaptcha(command, ex.captcha_img, ex.captcha_sid);
                else
                    command.reportError(ex);
            }
            //////////////////////////////////////////////////////////////////
            // Error 17 : Validation required
            else if (ex.error_code == 17){
                // The command fails first. The notification then carries the server's
                // redirect_uri, so validation can be finished outside this call.
                command.reportError(ex);
                ValidationNotification.display(ex.redirect_uri);
            }
            //////////////////////////////////////////////////////////////////
            // Error 25 : refresh the token, retry only on the first attempt
            else if (ex.error_code == 25){
                // Attempts a token refresh before deciding what to do. Its boolean result is
                // ignored, so on the first attempt the command runs again even when the refresh
                // failed or gave the same token.
                validateToken(command.activity, command.recursion_count);
                // Only the first attempt retries. With count 1 the token is refreshed and the
                // command runs again; if that retry also gets 25, its count is 2, so the token is
                // refreshed once more but the command is failed.
                if(command.recursion_count == 1)
                    execute(command);
                else
                    command.reportError(ex);
            }
            //////////////////////////////////////////////////////////////////
            //Ошибки, которые не отправляем в отчёт
            else {
                // Every code not handled above ends here and fails the command. Codes in this list
                // are kept out of the error report; any other code is reported with its masked
                // request URL.
                if( ex.error_code != 7 &&
                    ex.error_code != 170 &&
                    ex.error_code != 200 &&
                    ex.error_code != 212 &&
                    ex.error_code != 210 &&
                    ex.error_code != 180 &&
                    ex.error_code != 15 &&
                    ex.error_code != 214 &&
                    ex.error_code != 260 &&
                    ex.error_code != 9 &&
                    ex.error_code != 201 &&
                    ex.error_code != 213 )
                    Helper.reportError(ex, TokenHider.hideAccessToken(ex.url));
                // Runs whether or not the error went to the error report, so the caller always
                // learns of the failure on this branch.
                command.reportError(ex);
            }
            // Returning here skips reportSuccess, so a failed attempt at this level never also
            // reports success. In retry branches the inner execute call has already delivered the
            // outcome.
            return;
        }
        catch (Throwable ex){
            // Non-API failures end here and are never retried. An example is the
            // NumberFormatException that Long.parseLong can throw in getMessagesHistory.
            ex.printStackTrace();
            // The caller is told first. Helper.isNoiseException then decides whether the throwable
            // also goes to the error report.
            command.reportError(ex);
            if( !Helper.isNoiseException(ex) ) Helper.reportError(ex);
            // Снижаем остроту проблемы
            if (ex instanceof OutOfMemoryError) {
                // Clears the image loader's memory cache to free heap after the command has
                // already been failed. The failed call itself is not repeated.
                KApplication.getImageLoader().clearMemoryCache();
            }
            return;
        }
        // Reached only when run completed without throwing. res holds what run assigned, or
        // whatever the Command held before, for run methods that don't assign it.
        command.reportSuccess(command.res);
    }

    /**
     * Reads the audio_https preference, with false as the default, and inverts it. When the
     * preference is unset or false the method returns true; when it is true it returns false.
     * getAudioById evaluates it on each run, so a change applies to the next request.
     */
    public static boolean isMusicOverHttp() {
        return !PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("audio_https", false);
    }

    /**
     * Offers Google's own resolution dialog for a Play services status, only for errors the user
     * can resolve and only while the activity is alive. The dialog is posted with runOnUiThread,
     * whatever thread called getInstanceIdToken.
     */
    private void showGoogleApiDialog(final WeakReference<Activity> activity, final GoogleApiAvailability googleAPI, final int result){
        if (!googleAPI.isUserResolvableError(result))
            return;
        // Same liveness check as the captcha path. A cleared or finishing activity means no dialog
        // and no other signal; getInstanceIdToken has already chosen to return null.
        if (activity == null || activity.get() == null || activity.get().isFinishing())
            return;
        activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes request code 0 and the status from isGooglePlayServicesAvailable to
                // getErrorDialog, and shows the dialog at once.
                googleAPI.getErrorDialog(activity.get(), result, 0).show();
            }
        });
    }

    // Shown only on the first attempt
    private void showPlayServicesAlert(final WeakReference<Activity> activity, final int recursion_count){
        // recursion_count arrives from execute through validateToken. A command's retry after code
        // 25 therefore never shows this alert a second time.
        if (recursion_count != 1)
            return;
        // No live activity means the alert is dropped silently; the token result is unaffected.
        if (activity == null || activity.get() == null || activity.get().isFinishing())
            return;
        activity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message text is fixed in the code, not read from resources. The positive
                // button has a resource id and a null listener, so pressing it only closes the
                // dialog.
                new AlertDialog.Builder(activity.get())
                        .setMessage("Не удалось проверить лицензию музыки. Некоторые песни могут быть недоступны. Чтобы исправить нажмите Аудио - Меню - Проверка лицензии")
                        .setPositiveButton(2131624855, null)
                        .show();
            }
        });
    }

    //Обновление токена
    private boolean validateToken(final WeakReference<Activity> activity, int recursion_count){
        // Asks ExtraFeatures for an id token, exchanges it through api.refreshToken for a new
        // access token, and installs the result only if it is non-empty and differs from the
        // current token. It returns true only after the new token is set and accounts are saved.
        // Every other path, including any Throwable, returns false.
        try {
            // The value comes from outside this class; anything it throws is caught below and
            // leads to false.
            String hash = ExtraFeatures.getIdToken();
            String new_token = api.refreshToken(hash);
            // TextUtils.isEmpty is true for both null and "", so neither can replace the current
            // token.
            if(TextUtils.isEmpty(new_token)){
                Log.i("Kate.Session", "Empty new token");
                return false;
            }
            // An unchanged token means the refresh brought nothing new. On the first attempt the
            // user sees the alert from showPlayServicesAlert.
            if(new_token.equals(api.access_token)){
                Log.i("Kate.Session", "Equals token");
                showPlayServicesAlert(activity, recursion_count);
                return false;
            }
            // The token is written to both the Account and the Api first. saveAccounts then
            // persists the accounts, so the new token outlives this process.
            setAccessToken(new_token);
            KApplication.accountManager.saveAccounts();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            // Only throwables that Helper does not class as noise reach the error report. The
            // caller sees false either way.
            if (!Helper.isNoiseException(e)) Helper.reportError(e);
        }
        return false;
    }


    /**
     * Every wrapper from here on uses one pattern: an anonymous Command whose run stores the Api
     * result in res, followed by execute on the calling thread. This one also passes captcha_key
     * and captcha_sid, which ShowDialogForCaptcha fills before a captcha retry.
     */
    public void addAudio(final Long aid, final Long oid, final Long gid, final String access_key, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                // The captcha fields are read when run executes, not when the Command is built, so
                // a retried command sends the user's answer.
                res = api.addAudio(aid, oid, gid, access_key, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Passes no captcha fields, so a retry after a captcha dialog resends exactly the same
     * request.
     */
    public void addAudioAlbum(final String title, final Long gid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            public void run() throws Exception {
                res = api.addAudioAlbum(title, gid);
            }
        };
        execute(command);
    }

    /**
     * Both collections go to the Api as given. gids is captured without final, which compiles
     * because it is never reassigned.
     */
    public void addBan(final Collection<Long> uids, Collection<Long> gids, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            public void run() throws Exception {
                res = api.addBan(uids, gids);
            }
        };
        execute(command);
    }

    /**
     * Sends the optional text together with the captcha fields, so adding a friend can pass a
     * captcha check by retrying.
     */
    public void addFriend(final Long uid, final String text, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.addFriend(uid, text, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * end_date and reason are boxed and may be null, while comment_visible is a primitive, so the
     * Api always receives a concrete value for it.
     */
    public void addGroupBanUser(final long group_id, final long user_id, final Long end_date, final Integer reason, final String comment, final boolean comment_visible, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.addGroupBanUser(group_id, user_id, end_date, reason, comment, comment_visible);
            }
        };
        execute(command);
    }

    /**
     * No captcha fields are passed; errors follow the branches in execute like any other call.
     */
    public void addGroupLink(final long group_id, final String link, final String text, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
               res = api.addGroupLink(group_id, link, text);
            }
        };
        execute(command);
    }


    /**
     * Passes the access key and the captcha fields. Note that deleteLike takes type before
     * item_id, the reverse of this order.
     */
    public void addLike(final Long owner_id, final Long item_id, final String type, final String access_key, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.addLike(owner_id, item_id, type, access_key, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * All ids are primitives, so topic_id always reaches the Api as a number, even for polls
     * outside a topic. Captcha retries are supported.
     */
    public void addPollVote(final long poll_id, final long answer_id, final long owner_id, final long topic_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.addPollVote(poll_id, answer_id, owner_id, topic_id, captcha_key, captcha_sid);
                }
        };
        execute(command);
    }

    /**
     * A single primitive uid; no captcha support, so a captcha error with the dialog leads to an
     * identical resend.
     */
    public void addToBlackList(final long uid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.addToBlackList(uid);
            }
        };
        execute(command);
    }

    /**
     * Both ids are primitives and must be supplied by the caller.
     */
    public void addUserToChat(final long chat_id, final long uid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.addUserToChat(chat_id, uid);
            }
        };
        execute(command);
    }

    /**
     * Passes the captcha fields, so the call can be retried with an answer. target_id is boxed and
     * may be null.
     */
    public void addVideo(final Long vid, final Long oid, final Long target_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.addVideo(vid, oid, target_id, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * group_id is boxed and may be null. privacy is passed through as a string without checks
     * here.
     */
    public void addVideoAlbum(final Long group_id, final String title, final String privacy, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.addVideoAlbum(group_id, title, privacy);
            }
        };
        execute(command);
    }

    /**
     * Counterpart of denyMessagesFromGroup, taking the same single group id.
     */
    public void allowMessagesFromGroup(final long group_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.allowMessagesFromGroup(group_id);
            }
        };
        execute(command);
    }

    /**
     * Follows a playlist given its owner, id and access key. It turns captcha dialogs off just
     * below.
     */
    public void audioFollowPlaylist(final long playlist_owner_id, final long playlist_id, final String access_key, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.audioFollowPlaylist(playlist_owner_id, playlist_id, access_key);
            }
        };
        // Must be set before execute, because the error 14 branch reads it. With false, a captcha
        // demand fails the command and no dialog appears.
        command.show_captcha = false;
        execute(command);
    }

    /**
     * before and after are boxed and may be null, so the caller can give only one neighbour.
     */
    public void audioReorder(final long audio_id, final long owner_id, final Long before, final Long after, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.audioReorder(audio_id, owner_id, before, after);
            }
        };
        execute(command);
    }

    /**
     * Calls the Api for its side effect only.
     */
    public void audioSetBroadcast(final String audio, final String target_ids, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                // The Api result is not assigned to res, so reportSuccess receives res as the
                // Command left it.
                api.audioSetBroadcast(audio, target_ids);
            }
        };
        execute(command);
    }

    /**
     * Passes every password field and the restore data as given, plus the captcha fields, so a
     * captcha demand can be answered and retried.
     */
    public void changePassword(final String new_password, final String old_password, final String restore_sid, final String change_password_hash, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.changePassword(new_password, old_password, restore_sid, change_password_hash, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * uids is captured as the caller's list object, so the list should not be changed before the
     * call completes.
     */
    public void chatCreate(final ArrayList<Long> uids, final String title, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.chatCreate(uids, title);
            }
        };
        execute(command);
    }

    /**
     * Renames a chat by primitive id; no captcha support.
     */
    public void chatEdit(final long chat_id, final String title, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.chatEdit(chat_id, title);
            }
        };
        execute(command);
    }

    /**
     * Paired with openTopic; both take the group id and topic id as primitives.
     */
    public void closeTopic(final long group_id, final long topic_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.closeTopic(group_id, topic_id);
            }
        };
        execute(command);
    }

    /**
     * owner_id is boxed and may be null; photo_id and tag_id are primitives.
     */
    public void confirmPhotoTag(final Long owner_id, final long photo_id, final long tag_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.confirmPhotoTag(owner_id, photo_id, tag_id);
            }
        };
        execute(command);
    }

    /**
     * gid is boxed, so a null gid is passed through unchanged to the Api.
     */
    public void createAlbum(final String title, final Long gid, final String privacy, final String comment_privacy, final String description, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.createAlbum(title, gid, privacy, comment_privacy, description);
            }
        };
        execute(command);
    }

    /**
     * subtype is boxed and may be null. Captcha fields are passed for retry.
     */
    public void createGroup(final String title, final String description, final String type, final Integer subtype, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.createGroup(title, description, type, subtype, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * from_group is a primitive flag that is always sent. Captcha fields are passed.
     */
    public void createGroupTopic(final long gid, final String title, final String text, final boolean from_group, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.createGroupTopic(gid, title, text, from_group, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * attachments and sticker_id may be null and are passed through unchanged. Captcha fields
     * follow them in the argument list.
     */
    public void createGroupTopicComment(final long gid, final long tid, final String text, final ArrayList<String> attachments, final boolean from_group, final Integer sticker_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.createGroupTopicComment(gid, tid, text, attachments, from_group, sticker_id, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Same shape as createPhotoComment but for market items, including the reply id, sticker and
     * captcha fields.
     */
    public void createMarketComment(final Long owner_id, final Long post_id, final String text, final Long reply_to_cid, final ArrayList<String> attachments, final boolean from_group, final Integer sticker_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.createMarketComment(owner_id, post_id, text, reply_to_cid, attachments, from_group, sticker_id, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    public void createNote(final String title, final String text, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            public void run() throws Exception {
                res = api.createNote(title, text);
            }
        };
        execute(command);
    }

    /**
     * Passes the captcha fields after the message, so a comment blocked by captcha can be retried
     * with the answer.
     */
    public void createNoteComment(final Long nid, final Long owner_id, final String message, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.createNoteComment(nid, owner_id, message, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * attachments is captured without final, which compiles because it is not reassigned. Captcha
     * fields are passed.
     */
    public void createPhotoComment(final Long pid, final Long owner_id, final String message, final Long reply_to_cid, ArrayList<String> attachments, final boolean from_group, final Integer sticker_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.createPhotoComment(pid, owner_id, message, reply_to_cid, attachments, from_group, sticker_id, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * answers is captured as the caller's list object; is_anonymous is a primitive and always
     * sent.
     */
    public void createPoll(final String question, final boolean is_anonymous, final Long owner_id, final ArrayList<String> answers, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.createPoll(question, is_anonymous, owner_id, answers);
            }
        };
        execute(command);
    }

    /**
     * reply_to_comment and sticker_id are boxed and may be null; captcha fields are passed.
     */
    public void createVideoComment(final Long video_id, final Long owner_id, final String message, final Long reply_to_comment, final ArrayList<String> attachments, final boolean from_group, final Integer sticker_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.createVideoComment(video_id, owner_id, message, reply_to_comment, attachments, from_group, sticker_id, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Unlike the other comment wrappers, from_group is a boxed Long here and not a boolean, and it
     * is passed through unchanged.
     */
    public void createWallComment(final Long owner_id, final Long post_id, final String text, final Long reply_to_cid, final ArrayList<String> attachments, final Long from_group, final Integer sticker_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.createWallComment(owner_id, post_id, text, reply_to_cid, attachments, from_group, sticker_id, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Passes every posting option plus the captcha fields. post_id is a primitive, so the caller
     * must always supply a number.
     */
    public void createWallPost(final long owner_id, final String text, final ArrayList<String> attachments, final String export, final boolean only_friends, final boolean from_group, final boolean signed, final String lat, final String lon, final Long publish_date, final long post_id, final boolean close_comments, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.createWallPost(owner_id, text, attachments, export, only_friends, from_group, signed, lat, lon, publish_date, post_id, close_comments, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Both ids are boxed and may be null.
     */
    public void deleteAlbum(final Long aid, final Long gid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteAlbum(aid, gid);
            }
        };
        execute(command);
    }

    /**
     * Album and owner ids are primitives; no captcha support.
     */
    public void deleteAudioAlbum(final long album_id, final long owner_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteAudioAlbum(album_id, owner_id);
            }
        };
        execute(command);
    }

    /**
     * audios is captured as the caller's list; owner_id applies to every id in it.
     */
    public void deleteAudios(final ArrayList<Long> audios, final long owner_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteAudios(audios, owner_id);
            }
        };
        execute(command);
    }

    /**
     * Mirror of addBan with the same collections, again with gids captured without final.
     */
    public void deleteBan(final Collection<Long> uids, Collection<Long> gids, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            public void run() throws Exception {
                res = api.deleteBan(uids, gids);
            }
        };
        execute(command);
    }

    /**
     * Takes only the chat id; setChatPhoto sets a photo with a file string instead.
     */
    public void deleteChatPhoto(final long chat_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteChatPhoto(chat_id);
            }
        };
        execute(command);
    }

    /**
     * Users and chats go in separate lists, which are passed unchanged.
     */
    public void deleteDialogs(final ArrayList<Long> users, final ArrayList<Long> chats, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteDialogs(users, chats);
            }
        };
        execute(command);
    }

    /**
     * Both ids are boxed and may be null.
     */
    public void deleteDoc(final Long doc_id, final Long owner_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteDoc(doc_id, owner_id);
            }
        };
        execute(command);
    }

    /**
     * uid is boxed; no captcha fields, unlike addFriend.
     */
    public void deleteFriend(final Long uid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteFriend(uid);
            }
        };
        execute(command);
    }

    /**
     * Mirror of addToBlackList, taking the same primitive id.
     */
    public void deleteFromBlackList(final long uid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteFromBlackList(uid);
            }
        };
        execute(command);
    }

    /**
     * Takes only the two ids, unlike addGroupBanUser, which also carries the ban details.
     */
    public void deleteGroupBanUser(final long group_id, final long user_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteGroupBanUser(group_id, user_id);
            }
        };
        execute(command);
    }

    /**
     * link_id is a primitive here, while faveRemoveLink takes a string id.
     */
    public void deleteGroupLink(final long group_id, final long link_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteGroupLink(group_id, link_id);
            }
        };
        execute(command);
    }

    /**
     * Removes a topic by primitive group and topic ids.
     */
    public void deleteGroupTopic(final long gid, final long tid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteGroupTopic(gid, tid);
            }
        };
        execute(command);
    }

    /**
     * All three ids are primitives and are passed in group, topic, comment order.
     */
    public void deleteGroupTopicComment(final long gid, final long tid, final long cid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteGroupTopicComment(gid, tid, cid);
            }
        };
        execute(command);
    }

    /**
     * groups is captured as the caller's list and passed unchanged.
     */
    public void deleteGroups(final ArrayList<Long> groups, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteGroups(groups);
            }
        };
        execute(command);
    }

    /**
     * count is a primitive int; filter is passed through as given.
     */
    public void deleteLastWallPosts(final long owner_id, final int count, final String filter, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteLastWallPosts(owner_id, count, filter);
            }
        };
        execute(command);
    }

    /**
     * Argument order is owner_id, type, item_id, unlike addLike. Captcha fields are passed.
     */
    public void deleteLike(final Long owner_id, final String type, final Long item_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteLike(owner_id, type, item_id, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * The owner id is boxed and may be null; comment_id is a primitive.
     */
    public void deleteMarketComment(final Long wallOwnerId, final long comment_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteMarketComment(wallOwnerId, comment_id);
            }
        };
        execute(command);
    }

    /**
     * delete_for_all is a boxed Integer and may be null; report_spam is always sent.
     */
    public void deleteMessage(final ArrayList<Long> message_ids, final Integer delete_for_all, final boolean report_spam, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteMessage(message_ids, delete_for_all, report_spam);
            }
        };
        execute(command);
    }

    /**
     * Both uid and chat_id are boxed, so the caller can fill just one of them.
     */
    public void deleteMessageThread(final Long uid, final Long chat_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteMessageThread(uid, chat_id);
            }
        };
        execute(command);
    }

    /**
     * Deletes by boxed note id only.
     */
    public void deleteNote(final Long nid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteNote(nid);
            }
        };
        execute(command);
    }

    /**
     * The owner id is boxed and may be null; comment_id is a primitive.
     */
    public void deleteNoteComment(final Long noteOwnerId, final long comment_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteNoteComment(noteOwnerId, comment_id);
            }
        };
        execute(command);
    }

    /**
     * Both ids are boxed and may be null.
     */
    public void deletePhoto(final Long owner_id, final Long photo_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deletePhoto(owner_id, photo_id);
            }
        };
        execute(command);
    }

    /**
     * photo_id and comment_id are primitives; the owner id is boxed.
     */
    public void deletePhotoComment(final long photo_id, final Long photoOwnerId, final long comment_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deletePhotoComment(photo_id, photoOwnerId, comment_id);
            }
        };
        execute(command);
    }

    /**
     * Takes IdsPair values for batch deletion, as movePhotos does.
     */
    public void deletePhotos(final ArrayList<IdsPair> photos, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deletePhotos(photos);
            }
        };
        execute(command);
    }

    /**
     * Same four primitive ids as addPollVote but without captcha fields.
     */
    public void deletePollVote(final long poll_id, final long answer_id, final long owner_id, final long topic_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deletePollVote(poll_id, answer_id, owner_id, topic_id);
            }
        };
        execute(command);
    }

    /**
     * Both ids are primitives; the sibling deleteRecentWallComments has the same signature.
     */
    public void deleteRecentTopicComments(final long owner_id, final long spammer_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteRecentTopicComments(owner_id, spammer_id);
            }
        };
        execute(command);
    }

    /**
     * Same signature as deleteRecentTopicComments but calls the wall variant of the Api.
     */
    public void deleteRecentWallComments(final long owner_id, final long spammer_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteRecentWallComments(owner_id, spammer_id);
            }
        };
        execute(command);
    }

    /**
     * Takes primitive owner and story ids.
     */
    public void deleteStory(final long owner_id, final long story_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteStory(owner_id, story_id);
            }
        };
        execute(command);
    }

    /**
     * target_id is a primitive here, while addVideo takes it boxed.
     */
    public void deleteVideo(final Long vid, final Long oid, final long target_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteVideo(vid, oid, target_id);
            }
        };
        execute(command);
    }

    /**
     * The owner id is boxed; comment_id is a primitive.
     */
    public void deleteVideoComment(final Long videoOwnerId, final long comment_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteVideoComment(videoOwnerId, comment_id);
            }
        };
        execute(command);
    }

    /**
     * The owner id is boxed; comment_id is a primitive.
     */
    public void deleteWallComment(final Long wallOwnerId, final long comment_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.deleteWallComment(wallOwnerId, comment_id);
            }
        };
        execute(command);
    }

    /**
     * Counterpart of allowMessagesFromGroup.
     */
    public void denyMessagesFromGroup(final long group_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.denyMessagesFromGroup(group_id);
            }
        };
        execute(command);
    }

    /**
     * Passes the access key and captcha fields, so adding a document can be retried after a
     * captcha.
     */
    public void docsAdd(final long owner_id, final long document_id, final String access_key, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.docsAdd(owner_id, document_id, access_key, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * group_id is boxed and may be null; type is passed through as given.
     */
    public void docsGetUploadServer(final Long group_id, final String type, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.docsGetUploadServer(group_id, type);
            }
        };
        execute(command);
    }

    /**
     * aid is a primitive, while oid is boxed; the privacy strings are passed unchanged.
     */
    public void editAlbum(final long aid, final Long oid, final String title, final String privacy, final String comment_privacy, final String description, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editAlbum(aid, oid, title, privacy, comment_privacy, description);
            }
        };
        execute(command);
    }

    /**
     * genre_id and no_search are boxed and may be null; captcha fields are passed.
     */
    public void editAudio(final long owner_id, final long audio_id, final String artist, final String title, final String text, final Integer genre_id, final Integer no_search, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editAudio(owner_id, audio_id, artist, title, text, genre_id, no_search, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Argument order here is title first, then album and owner ids.
     */
    public void editAudioAlbum(final String title, final long album_id, final long owner_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editAudioAlbum(title, album_id, owner_id);
            }
        };
        execute(command);
    }

    /**
     * Title and tags are passed as given; no captcha support.
     */
    public void editDoc(final long owner_id, final long doc_id, final String title, final String tags, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                 res = api.editDoc(owner_id, doc_id, title, tags);
            }
        };
        execute(command);
    }

    /**
     * Edits only the text of the link; group and link ids are primitives.
     */
    public void editGroupLink(final long group_id, final long link_id, final String text, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editGroupLink(group_id, link_id, text);
            }
        };
        execute(command);
    }

    /**
     * The whole GroupSettings object goes to the Api together with the captcha fields.
     */
    public void editGroupSettings(final long group_id, final GroupSettings gs, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editGroupSettings(group_id, gs, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Argument order is comment, group, topic, unlike deleteGroupTopicComment. Captcha fields are
     * passed.
     */
    public void editGroupTopicComment(final long cid, final long gid, final long tid, final String text, final ArrayList<String> attachments, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editGroupTopicComment(cid, gid, tid, text, attachments, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * The owner id is boxed; attachments may be null. Captcha fields are passed.
     */
    public void editMarketComment(final long cid, final Long owner_id,final String text, final ArrayList<String> attachments, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editMarketComment(cid, owner_id, text, attachments, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Edits by message and peer id. Captcha dialogs are turned off just below.
     */
    public void editMessage(final long message_id, final String text, final long peer_id, final ArrayList<String> attachments, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editMessage(message_id, text, peer_id, attachments, captcha_key, captcha_sid);
            }
        };
        // Set before execute, so a captcha demand while editing fails the command at once and
        // shows no dialog.
        command.show_captcha = false;
        execute(command);
    }

    /**
     * Passes the captcha fields after the message.
     */
    public void editNoteComment(final long cid, final Long owner_id, final String message, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editNoteComment(cid, owner_id, message, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Argument order is comment, photo, owner, then text and attachments, followed by the captcha
     * fields.
     */
    public void editPhotoComment(final long cid, final long pid, final Long owner_id, final String message, final ArrayList<String> attachments, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editPhotoComment(cid, pid,owner_id, message, attachments, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Changes only the title of the topic.
     */
    public void editTopic(final long group_id, final long topic_id, final String title, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editTopic(group_id, topic_id, title);
            }
        };
        execute(command);
    }

    /**
     * repeat is boxed and may be null; the privacy strings are passed unchanged, with captcha
     * fields.
     */
    public void editVideo(final long video_id, final Long owner_id, final String name, final String desc, final String privacy_view, final String privacy_comment, final Integer repeat, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editVideo(video_id, owner_id, name, desc, privacy_view, privacy_comment, repeat, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * The owner id is boxed; captcha fields are passed.
     */
    public void editVideoComment(final long cid, final Long owner_id, final String message, final ArrayList<String> attachments, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editVideoComment(cid, owner_id, message, attachments, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Same shape as editVideoComment but calls the wall variant.
     */
    public void editWallComment(final long cid, final Long owner_id, final String text, final ArrayList<String> attachments, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editWallComment(cid, owner_id, text, attachments, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * place_id is a primitive, while publish_date is boxed and may be null. Captcha fields are
     * passed.
     */
    public void editWallPost(final long owner_id, final long post_id, final String text, final ArrayList<String> attachments, final String lat, final String lon, final long place_id, final Long publish_date, final boolean signed, final boolean close_comments, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.editWallPost(owner_id, post_id, text, attachments, lat, lon, place_id, publish_date, signed, close_comments, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * The fave wrappers from here to faveRemoveUser each take one id or link and pass no captcha
     * fields.
     */
    public void faveAddGroup(final long group_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.faveAddGroup(group_id);
            }
        };
        execute(command);
    }

    /**
     * The link is passed as a string; faveRemoveLink takes a string id and not the link.
     */
    public void faveAddLink(final String link, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.faveAddLink(link);
            }
        };
        execute(command);
    }

    /**
     * Takes a primitive user id.
     */
    public void faveAddUser(final long user_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.faveAddUser(user_id);
            }
        };
        execute(command);
    }

    /**
     * Mirror of faveAddGroup.
     */
    public void faveRemoveGroup(final long group_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.faveRemoveGroup(group_id);
            }
        };
        execute(command);
    }

    /**
     * link_id is a string here, unlike deleteGroupLink's primitive.
     */
    public void faveRemoveLink(final String link_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.faveRemoveLink(link_id);
            }
        };
        execute(command);
    }

    /**
     * Mirror of faveAddUser.
     */
    public void faveRemoveUser(final long user_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.faveRemoveUser(user_id);
            }
        };
        execute(command);
    }

    /**
     * Paired with unfixTopic; same two primitive ids.
     */
    public void fixTopic(final long group_id, final long topic_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.fixTopic(group_id, topic_id);
            }
        };
        execute(command);
    }

    /**
     * list_ids is a collection of Integer, passed unchanged.
     */
    public void friendsEdit(final long user_id, final Collection<Integer> list_ids, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.friendsEdit(user_id, list_ids);
            }
        };
        execute(command);
    }

    /**
     * user_id is boxed and may be null; return_system is always sent.
     */
    public void friendsLists(final Long user_id, final boolean return_system, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.friendsLists(user_id, return_system);
            }
        };
        execute(command);
    }

    /**
     * All four arguments are boxed and may be null.
     */
    public void getAlbumComments(final Long album_id, final Long owner_id, final Integer offset, final Integer count, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getAlbumComments(album_id, owner_id, offset, count);
            }
        };
        execute(command);
    }

    /**
     * Boxed flags such as need_covers and photo_sizes may be null and are passed through.
     */
    public void getAlbums(final Long oid, final Collection<Long> aids, final Integer need_system, final Integer need_covers, final Integer photo_sizes, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getAlbums(oid, aids, need_system, need_covers, photo_sizes);
            }
        };
        execute(command);
    }

    /**
     * Argument order is target_id, vid, oid, unlike addVideo.
     */
    public void getAlbumsByVideo(final long target_id, final Long vid, final Long oid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getAlbumsByVideo(target_id, vid, oid);
            }
        };
        execute(command);
    }

    /**
     * extended is a primitive, so it is always sent.
     */
    public void getAllPhotos(final Long owner_id, final Integer offset, final Integer count, final boolean extended, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getAllPhotos(owner_id, offset, count, extended);
            }
        };
        execute(command);
    }

    /**
     * Passes the access key and captcha fields; aids is captured as the caller's list.
     */
    public void getAudio(final Long uid, final Long gid, final Long album_id, final ArrayList<Long> aids, final String access_key, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getAudio(uid, gid, album_id, aids, access_key, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * All three arguments are boxed and may be null.
     */
    public void getAudioAlbums(final Long owner_id, final Integer offset, final Integer count, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getAudioAlbums(owner_id, offset, count);
            }
        };
        execute(command);
    }

    /**
     * Looks up audio by an id string. The http choice is read from preferences inside run.
     */
    public void getAudioById(final String audios, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                // isMusicOverHttp is evaluated inside run, so every retry reads the preference
                // again.
                res = api.getAudioById(audios, isMusicOverHttp(), captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * genre_id is boxed and may be null.
     */
    public void getAudioPopular(final Integer genre_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getAudioPopular(genre_id);
            }
        };
        execute(command);
    }

    /**
     * target_audio is passed as a string, as given.
     */
    public void getAudioRecommendations(final String target_audio, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getAudioRecommendations(target_audio);
            }
        };
        execute(command);
    }

    /**
     * Takes no parameters; saveAudio later receives server, audio and hash strings.
     */
    public void getAudioUploadServer(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getAudioUploadServer();
            }
        };
        execute(command);
    }

    public void getBanned(final boolean is_extended, final String fields, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            public void run() throws Exception {
                res = api.getBanned(is_extended, fields);
            }
        };
        execute(command);
    }

    /**
     * offset and count are captured without final, which compiles because they are not reassigned.
     */
    public void getBlackList(Long offset, Long count, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getBlackList(offset, count);
            }
        };
        execute(command);
    }

    /**
     * fields is passed as a string, as given.
     */
    public void getChat(final long chat_id, final String fields, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getChat(chat_id, fields);
                }
        };
        execute(command);
    }

    /**
     * Same arguments as getChat but calls the users variant of the Api.
     */
    public void getChatUsers(final long chat_id, final String fields, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getChatUsers(chat_id, fields);
            }
        };
        execute(command);
    }

    /**
     * Takes a list of city ids; getCountries has the same shape.
     */
    public void getCities(final ArrayList<Long> cids, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getCities(cids);
            }
        };
        execute(command);
    }

    /**
     * country is a primitive int; q is passed through as given.
     */
    public void getCitiesByCountry(final int country, final String q, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getCitiesByCountry(country, q);
            }
        };
        execute(command);
    }

    /**
     * Owner and post ids are primitives.
     */
    public void getCommentCanPost(final long owner_id, final long post_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getCommentCanPost(owner_id, post_id);
            }
        };
        execute(command);
    }

    /**
     * Passes captcha fields with the single peer id.
     */
    public void getConversationsById(final long peer_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getConversationsById(peer_id, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Takes only the captcha fields, so a captcha retry sends the answer.
     */
    public void getCounters(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getCounters(captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Takes a list of ids for countries.
     */
    public void getCountries(final ArrayList<Long> cids, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getCountries(cids);
            }
        };
        execute(command);
    }

    /**
     * need_full is boxed and may be null.
     */
    public void getCountriesByCode(final Integer need_full, final String code, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getCountriesByCode(need_full, code);
            }
        };
        execute(command);
    }

    /**
     * The Api receives count before offset, the same order as the parameters here.
     */
    public void getDocs(final Long owner_id, final Long count, final Long offset, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getDocs(owner_id, count, offset);
            }
        };
        execute(command);
    }

    /**
     * Takes the document ids as one string.
     */
    public void getDocsById(final String docs, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getDocsById(docs);
            }
        };
        execute(command);
    }

    /**
     * The Api receives fields, count, offset, the order of the parameters.
     */
    public void getFaveGroups(final String fields, final Integer count, final Integer offset, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getFaveGroups(fields, count, offset);
            }
        };
        execute(command);
    }

    /**
     * count and offset are boxed and may be null.
     */
    public void getFaveLinks(final Integer count, final Integer offset, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getFaveLinks(count, offset);
            }
        };
        execute(command);
    }

    /**
     * Same shape as getFaveLinks.
     */
    public void getFavePhotos(final Integer count, final Integer offset, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getFavePhotos(count, offset);
            }
        };
        execute(command);
    }

    /**
     * Same shape as getFaveLinks.
     */
    public void getFavePosts(final Integer count, final Integer offset, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getFavePosts(count, offset);
            }
        };
        execute(command);
    }

    /**
     * Same shape as getFaveGroups.
     */
    public void getFaveUsers(final String fields, final Integer count, final Integer offset, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getFaveUsers(fields, count, offset);
            }
        };
        execute(command);
    }

    /**
     * Same shape as getFaveLinks.
     */
    public void getFaveVideos(final Integer count, final Integer offset, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getFaveVideos(count, offset);
            }
        };
        execute(command);
    }

    /**
     * offset and count are primitives here, while uid is boxed.
     */
    public void getFollowers(final Long uid, final int offset, final int count, final String fields, final String name_case, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getFollowers(uid, offset, count, fields, name_case);
            }
        };
        execute(command);
    }

    /**
     * Shares one Api method with getFriendsByLid.
     */
    public void getFriends(final Long user_id, final String fields, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                // Passes null for the list id, which getFriendsByLid fills with its list_id
                // argument. Captcha fields are passed in both.
                res = api.getFriends(user_id, fields, null, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * The only difference from getFriends is the list id, which may itself be null.
     */
    public void getFriendsByLid(final Long user_id, final String fields, final Integer list_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getFriends(user_id, fields, list_id, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }


    /**
     * Takes no arguments and no captcha fields.
     */
    public void getGames(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getGames();
            }
        };
        execute(command);
    }

    /**
     * All three arguments are boxed and may be null.
     */
    public void getGifts(final Long user_id, final Long offset, final Long count, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getGifts(user_id, offset, count);
            }
        };
        execute(command);
    }

    /**
     * group_id is a primitive; offset, count and user_id are boxed and may be null.
     */
    public void getGroupBannedUsers(final long group_id, final Long offset, final Long count, final Long user_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getGroupBannedUsers(group_id, offset, count, user_id);
            }
        };
        execute(command);
    }

    /**
     * Takes only the group id; editGroupSettings sends a GroupSettings back.
     */
    public void getGroupSettings(final long group_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getGroupSettings(group_id);
            }
        };
        execute(command);
    }

    /**
     * All paging and flag arguments are primitives except start_comment_id, which may be null.
     */
    public void getGroupTopicComments(final long gid, final long tid, final int photo_sizes, final int extended, final int count, final int offset, final boolean reverse_order, final Long start_comment_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getGroupTopicComments(gid, tid, photo_sizes, extended, count, offset, reverse_order, start_comment_id);
            }
        };
        execute(command);
    }

    /**
     * order is boxed and may be null; the other paging values are primitives.
     */
    public void getGroupTopics(final long gid, final Integer order, final int extended, final int count, final int offset, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getGroupTopics(gid, order, extended, count, offset);
            }
        };
        execute(command);
    }

    /**
     * Only ids and fields come from the caller.
     */
    public void getGroups(final ArrayList<Long> uids, final String fields, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                // The second Api argument is always null in this wrapper.
                res = api.getGroups(uids, null, fields);
            }
        };
        execute(command);
    }

    /**
     * offset and count are boxed and may be null.
     */
    public void getGroupsInvites(final Long offset, final Long count, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getGroupsInvites(offset, count);
            }
        };
        execute(command);
    }

    /**
     * count and offset come before sort, filter and fields, as the Api expects them here.
     */
    public void getGroupsMembers(final long group_id, final Integer count, final Integer offset, final String sort, final String filter, final String fields, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getGroupsMembers(group_id, count, offset, sort, filter, fields);
            }
        };
        execute(command);
    }

    /**
     * Returns a Google instance ID token scoped to this account, or null when Play services are
     * not available or anything throws. Unlike the Command wrappers it is synchronous, bypasses
     * execute, and may show Google's resolution dialog when showDialog is true.
     */
    public String getInstanceIdToken(WeakReference<Activity> activity, boolean showDialog) {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int status = googleAPI.isGooglePlayServicesAvailable(KApplication.current);
            // Any status other than SUCCESS ends here. The status is logged and, if requested,
            // offered to the user for resolution.
            if (status != ConnectionResult.SUCCESS) {
                Log.i("Kate.Session", "isGooglePlayServicesAvailable=" + status);
                if(showDialog)
                    showGoogleApiDialog(activity, googleAPI, status);
                return null;
            }
            // Fixed sender number, passed as the first argument of getToken.
            String project_number = "54740537194";
            // The scope is built from the mid; for example, mid "123" gives "id123", so each
            // account gets its own token.
            String scope = "id" + account.mid;
            InstanceID instanceID = InstanceID.getInstance(context);
            // getToken blocks for network work, so the calling thread waits for the result.
            return instanceID.getToken(project_number, scope, null);
        } catch (Throwable ex) {
            // Every failure is sent to the error report, without the noise filter used elsewhere,
            // and turned into null.
            ex.printStackTrace();
            Helper.reportError(ex);
            return null;
        }
    }

    /**
     * Passes item type and ids plus filter as given.
     */
    public void getLikeUsersWithExecute(final String item_type, final long item_id, final long owner_id, final String filter, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getLikeUsersWithExecute(item_type, item_id, owner_id, filter);
            }
        };
        execute(command);
    }

    /**
     * Passes only the captcha fields.
     */
    public void getLists(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getLists(captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Passes only the captcha fields, so a captcha demand can be answered and retried.
     */
    public void getLongPollServer(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getLongPollServer(captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * lyrics_id is boxed and may be null.
     */
    public void getLyrics(final Long lyrics_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getLyrics(lyrics_id);
            }
        };
        execute(command);
    }

    /**
     * owner_id is a primitive; offset and count are boxed.
     */
    public void getMarketAlbums(final long owner_id, final Integer offset, final Integer count, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getMarketAlbums(owner_id, offset, count);
            }
        };
        execute(command);
    }

    /**
     * offset and count are primitives; start_comment_id may be null.
     */
    public void getMarketComments(final Long owner_id, final Long item_id, final int offset, final int count, final Long start_comment_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getMarketComments(owner_id,item_id, offset, count, start_comment_id);
            }
        };
        execute(command);
    }

    /**
     * Takes item ids as one string.
     */
    public void getMarketItem(final String item_ids, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getMarketItem(item_ids);
            }
        };
        execute(command);
    }

    /**
     * album_id, offset and count are boxed and may be null.
     */
    public void getMarketItems(final long owner_id, final Long album_id, final Integer offset, final Integer count, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getMarketItems(owner_id, album_id, offset, count);
            }
        };
        execute(command);
    }

    /**
     * time_offset and count are primitives; offset is boxed.
     */
    public void getMessages(final long time_offset, final int count, final String filters, final Integer offset, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getMessages(time_offset, count, filters, offset);
            }
        };
        execute(command);
    }

    /**
     * Takes a list of message ids.
     */
    public void getMessagesById(final ArrayList<Long> message_ids, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getMessagesById(message_ids);
            }
        };
        execute(command);
    }

    /**
     * Passes captcha fields after the paging values.
     */
    public void getMessagesDialogs(final long offset, final int count, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getMessagesDialogs(offset, count, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * uid and chat_id are primitives; the account's own id is added inside run.
     */
    public void getMessagesHistory(final long uid, final long chat_id, final Long offset, final int count, final Long start_message_id, final Integer rev, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                // Long.parseLong on account.mid runs inside run, so a non-numeric mid throws
                // NumberFormatException, which execute's Throwable branch reports as a failed
                // command.
                res = api.getMessagesHistory(uid, chat_id, Long.parseLong(account.mid), offset, count, start_message_id, rev);
            }
        };
        execute(command);
    }

    /**
     * Both ids are boxed and may be null.
     */
    public void getMutual(final Long target_uid, final Long source_uid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getMutual(target_uid, source_uid);
            }
        };
        execute(command);
    }

    /**
     * offset and count are boxed and may be null.
     */
    public void getNewPhotoTags(final Integer offset, final Integer count, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getNewPhotoTags(offset, count);
            }
        };
        execute(command);
    }

    /**
     * Passes the paging and filter values, captcha fields and the shared device description.
     */
    public void getNews(final Long start_time, final long count, final Long end_time, final String from, final String source_ids, final String filters, final Integer max_photos, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                // Filled on the first getNews run in the process and reused after that, including
                // by other sessions.
                if (device_info == null)
                    device_info = Helper.getDeviceInfo();
                // device_info is the last Api argument, after the captcha fields.
                res = api.getNews(start_time, count, end_time, from, source_ids, filters, max_photos, captcha_key, captcha_sid, device_info);
            }
        };
        execute(command);
    }

    public void getNewsComments(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            public void run() throws Exception {
                res = api.getNewsComments();
            }
        };
        execute(command);
    }

    /**
     * offset and count are primitives; no captcha fields.
     */
    public void getNoteComments(final Long nid, final Long owner_id, final int offset, final int count, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            public void run() throws Exception {
                res = api.getNoteComments(nid, owner_id, offset, count);
            }
        };
        execute(command);
    }

    /**
     * count and offset are boxed and passed in that order.
     */
    public void getNotes(final Long uid, final ArrayList<Long> nids, final String sort, final Long count, final Long offset, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            public void run() throws Exception {
                res = api.getNotes(uid, nids, sort, count, offset);
            }
        };
        execute(command);
    }

    /**
     * Every argument is boxed or a string and may be null.
     */
    public void getNotifications(final String filters, final Long start_time, final Long end_time, final Integer offset, final Integer count, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getNotifications(filters, start_time, end_time, offset, count);
            }
        };
        execute(command);
    }

    /**
     * uid is boxed and may be null.
     */
    public void getOnlineFriends(final Long uid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getOnlineFriends(uid);
            }
        };
        execute(command);
    }

    /**
     * page_id is boxed, so the page can be named by title alone.
     */
    public void getPageUrl(final long owner_id, final Long page_id, final String title, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getPageUrl(owner_id, page_id, title);
            }
        };
        execute(command);
    }

    /**
     * Same shape as getVideoComments, apart from the boxed photo id.
     */
    public void getPhotoComments(final Long pid, final Long owner_id, final int offset, final int count, final Long start_comment_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getPhotoComments(pid, owner_id, offset, count, start_comment_id);
            }
        };
        execute(command);
    }

    /**
     * Passes the photo string and get_user_id flag as given.
     */
    public void getPhotoCountsByIdWithExecute(final String photo, final boolean get_user_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getPhotoCountsByIdWithExecute(photo, get_user_id);
            }
        };
        execute(command);
    }

    /**
     * Both ids are boxed and may be null.
     */
    public void getPhotoTagsById(final Long pid, final Long owner_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getPhotoTagsById(pid, owner_id);
            }
        };
        execute(command);
    }

    /**
     * rev is a primitive and always sent.
     */
    public void getPhotos(final Long uid, final Long aid, final Integer offset, final Integer count, final boolean rev, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getPhotos(uid, aid, offset, count, rev);
            }
        };
        execute(command);
    }

    /**
     * extended and photo_sizes are boxed and may be null.
     */
    public void getPhotosById(final String photos, final Integer extended, final Integer photo_sizes, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getPhotosById(photos, extended, photo_sizes);
            }
        };
        execute(command);
    }

    /**
     * Both ids are primitives.
     */
    public void getPlaylistById(final long owner_id, final long playlist_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getPlaylistById(owner_id, playlist_id);
            }
        };
        execute(command);
    }

    /**
     * Same three primitive ids as addPollVote, without an answer id.
     */
    public void getPoll(final long poll_id, final long owner_id, final long topic_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getPoll(poll_id, owner_id, topic_id);
            }
        };
        execute(command);
    }

    /**
     * answer_ids is a list; count and offset are boxed, while topic_id is a primitive.
     */
    public void getPollVoters(final long poll_id, final long owner_id, final ArrayList<Long> answer_ids, final Long count, final Long offset, final String fields, final long topic_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getPollVoters(poll_id, owner_id, answer_ids, count, offset, fields, topic_id);
            }
        };
        execute(command);
    }

    /**
     * Takes no arguments; setPrivacySettings writes one key at a time.
     */
    public void getPrivacySettings(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getPrivacySettings();
            }
        };
        execute(command);
    }

    /**
     * Passes captcha fields; extended is always sent.
     */
    public void getProducts(final String filters, final String type, final boolean extended, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getProducts(filters, type, extended, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    public void getProfileInfo(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            public void run() throws Exception {
                res = api.getProfileInfo();
            }
        };
        execute(command);
    }

    /**
     * Passes ids or domains, fields and name case plus the captcha fields.
     */
    public void getProfiles(ArrayList<Long> uids, ArrayList<String> domains, String fields, String name_case, Callback callback, Activity activity) {
        // The parameters are copied into final locals so the anonymous Command can capture them.
        final ArrayList<Long> uids2 = uids;
        final ArrayList<String> domains2 = domains;
        final String fields2 = fields;
        final String name_case2 = name_case;
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getProfiles(uids2, domains2, fields2, name_case2, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Like getNews but without sources, filters or device description.
     */
    public void getRecommendedNews(final Long start_time, final long count, final Long end_time, final String from, final Integer max_photos, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getRecommendedNews(start_time, count, end_time, from, max_photos, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * out is boxed and may be null; is_suggested is always sent.
     */
    public void getRequestsFriends(final Integer out, final boolean is_suggested, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getRequestsFriends(out, is_suggested);
            }
        };
        execute(command);
    }

    /**
     * group_id is a primitive; offset and count are boxed.
     */
    public void getRequestsGroups(final long group_id, final String fields, final Integer offset, final Integer count, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getRequestsGroups(group_id, fields, offset, count);
            }
        };
        execute(command);
    }

    /**
     * Takes no arguments.
     */
    public void getServerTime(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getServerTime();
            }
        };
        execute(command);
    }

    /**
     * The date range is passed as two strings, unchanged.
     */
    public void getStats(final Long group_id, final Long app_id, final String date_from, final String date_to, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getStats(group_id, app_id, date_from, date_to);
            }
        };
        execute(command);
    }

    /**
     * uid and group_id are both boxed, so the caller can supply just one.
     */
    public void getStatus(final Long uid, final Long group_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getStatus(uid, group_id);
            }
        };
        execute(command);
    }

    /**
     * Takes no arguments.
     */
    public void getStickersKeywords(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getStickersKeywords();
            }
        };
        execute(command);
    }

    /**
     * Same shape as getProducts: captcha fields are passed and extended is always sent.
     */
    public void getStockItems(final String section, final String type, final boolean extended, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getStockItems(section, type, extended, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Takes no arguments.
     */
    public void getStories(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getStories();
            }
        };
        execute(command);
    }

    /**
     * offset and count are primitives; extended is boxed.
     */
    public void getSubscriptions(final Long uid, final int offset, final int count, final Integer extended, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getSubscriptions(uid, offset, count, extended);
            }
        };
        execute(command);
    }

    /**
     * Both arguments are strings, passed as given.
     */
    public void getSuggestions(final String filter, final String fields, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getSuggestions(filter, fields);
            }
        };
        execute(command);
    }

    /**
     * Takes no arguments.
     */
    public void getUnreadDialogsCount(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getUnreadDialogsCount();
            }
        };
        execute(command);
    }

    /**
     * The Api receives count before offset.
     */
    public void getUserGroups(final Long user_id, final String fields, final Integer count, final Integer offset, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getUserGroups(user_id, fields, count, offset);
            }
        };
        execute(command);
    }

    /**
     * reverse is a primitive and always sent.
     */
    public void getUserPhotos(final Long uid, final Integer offset, final Integer count, final boolean reverse, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getUserPhotos(uid, offset, count, reverse);
            }
        };
        execute(command);
    }

    /**
     * user_id is boxed and may be null.
     */
    public void getUserVideo(final Long user_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getUserVideo(user_id);
            }
        };
        execute(command);
    }

    /**
     * width is a string; count and offset are boxed; extended is always sent.
     */
    public void getVideo(final String videos, final Long owner_id, final Long album_id, final String width, final Long count, final Long offset, final boolean extended, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getVideo(videos, owner_id, album_id, width, count, offset, extended);
            }
        };
        execute(command);
    }

    /**
     * owner_id is a primitive; is_need_system is always sent.
     */
    public void getVideoAlbums(final long owner_id, final Integer offset, final Integer count, final boolean is_need_system, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getVideoAlbums(owner_id, offset, count, is_need_system);
            }
        };
        execute(command);
    }

    /**
     * Same shape as getPhotoComments, apart from the primitive video id.
     */
    public void getVideoComments(final long video_id, final Long owner_id, final int offset, final int count, final Long start_comment_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getVideoComments(video_id, owner_id, offset, count, start_comment_id);
            }
        };
        execute(command);
    }

    /**
     * parent_comment_id is a primitive, so the caller always supplies a value.
     */
    public void getWallComments(final Long owner_id, final Long post_id, final int offset, final int count, final boolean reverse_order, final Long start_comment_id, final long parent_comment_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getWallComments(owner_id, post_id, offset, count, reverse_order, start_comment_id, parent_comment_id);
            }
        };
        execute(command);
    }

    /**
     * Takes only the owner id.
     */
    public void getWallCount(final long owner_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getWallCount(owner_id);
            }
        };
        execute(command);
    }

    /**
     * posts is a list of strings, passed unchanged.
     */
    public void getWallMessage(final ArrayList<String> posts, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getWallMessage(posts);
            }
        };
        execute(command);
    }

    /**
     * The Api receives count before offset, the same order as the parameters.
     */
    public void getWallMessages(final Long owner_id, final int count, final int offset, final String filter, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getWallMessages(owner_id, count, offset, filter);
            }
        };
        execute(command);
    }

    /**
     * Same shape as getWallCount but calls the notes variant.
     */
    public void getWallNotesCount(final long owner_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getWallNotesCount(owner_id);
            }
        };
        execute(command);
    }

    /**
     * date and count are primitives.
     */
    public void getWallOffsetByDate(final long owner_id, final long date, final int count, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.getWallOffsetByDate(owner_id, date, count);
            }
        };
        execute(command);
    }

    /**
     * Both ids are primitives.
     */
    public void groupsApproveRequest(final long group_id, final long user_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.groupsApproveRequest(group_id, user_id);
            }
        };
        execute(command);
    }

    /**
     * role and the contact details are passed as given; is_contact is boxed.
     */
    public void groupsEditManager(final long group_id, final long user_id, final String role, final Integer is_contact, final String contact_position, final String contact_phone, final String contact_email, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.groupsEditManager(group_id, user_id, role, is_contact, contact_position, contact_phone, contact_email);
            }
        };
        execute(command);
    }

    /**
     * Passes captcha fields with the user list.
     */
    public void groupsInvite(final long group_id, final ArrayList<Long> users, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.groupsInvite(group_id, users, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Same arguments as removeUserFromGroup but calls a different Api method.
     */
    public void groupsRemoveUser(final long group_id, final long user_id, Callback callback, Activity activity){
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.groupsRemoveUser(group_id, user_id);
            }
        };
        execute(command);
    }

    /**
     * all_posts is always sent.
     */
    public void ignoreAd(final String ad_data, final boolean all_posts, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.ignoreAd(ad_data, all_posts);
            }
        };
        execute(command);
    }

    /**
     * All three values are passed as given.
     */
    public void ignoreItem(final String type, final long owner_id, final long item_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.ignoreItem(type, owner_id, item_id);
            }
        };
        execute(command);
    }

    /**
     * need_sign is boxed and may be null.
     */
    public void isFriend(final long user_id, final Integer need_sign, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.isFriend(user_id, need_sign);
            }
        };
        execute(command);
    }

    /**
     * not_sure is boxed; captcha fields are passed.
     */
    public void joinGroup(final Long gid, final Integer not_sure, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.joinGroup(gid, not_sure, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * gid is boxed; no captcha fields, unlike joinGroup.
     */
    public void leaveGroup(final Long gid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.leaveGroup(gid);
            }
        };
        execute(command);
    }

    /**
     * photo_id is boxed and may be null.
     */
    public void makeMainProfilePhoto(final Long photo_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.makeMainProfilePhoto(photo_id);
            }
        };
        execute(command);
    }

    /**
     * mids may be null when peer_id is given, and both are passed through unchanged.
     */
    public void markAsRead(final ArrayList<Long> mids, final Long peer_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.markAsRead(mids, peer_id);
            }
        };
        execute(command);
    }

    /**
     * Takes no arguments.
     */
    public void markNotificationsAsViewed(Callback callback, Activity activity)
    {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.markNotificationsAsViewed();
            }
        };
        execute(command);
    }


    /**
     * Calls the Api for its side effect only.
     */
    public void messageMarkAsImportant(final Collection<Long> message_ids, final boolean important, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                // The result is not stored in res, so reportSuccess receives whatever the Command
                // held before run.
                api.messageMarkAsImportant(message_ids, important);
            }
        };
        execute(command);
    }

    /**
     * Takes the link as given; messagesJoinChatByInviteLink takes the same string.
     */
    public void messagesGetChatPreview(final String link, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.messagesGetChatPreview(link);
            }
        };
        execute(command);
    }

    /**
     * Same input as messagesGetChatPreview.
     */
    public void messagesJoinChatByInviteLink(final String link, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.messagesJoinChatByInviteLink(link);
            }
        };
        execute(command);
    }

    /**
     * Both ids are primitives.
     */
    public void messagesPin(final long peer_id, final long message_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.messagesPin(peer_id, message_id);
            }
        };
        execute(command);
    }

    /**
     * Only the peer id is needed.
     */
    public void messagesUnpin(final long peer_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.messagesUnpin(peer_id);
            }
        };
        execute(command);
    }

    /**
     * owner_id is boxed; the album and photo ids are primitives.
     */
    public void movePhoto(final Long owner_id, final long target_album_id, final long photo_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.movePhoto(owner_id, target_album_id, photo_id);
            }
        };
        execute(command);
    }

    /**
     * Takes IdsPair values, like deletePhotos, plus the target album.
     */
    public void movePhotos(final ArrayList<IdsPair> photos, final long target_album_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.movePhotos(photos, target_album_id);
            }
        };
        execute(command);
    }

    /**
     * aids is a string, as in removeFromAudioAlbum.
     */
    public void moveToAudioAlbum(final String aids, final long album_id, final long owner_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.moveToAudioAlbum(aids, album_id, owner_id);
            }
        };
        execute(command);
    }

    /**
     * owner_id and item_id are boxed.
     */
    public void newsfeedUnsubscribe(final String type, final Long owner_id, final Long item_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.newsfeedUnsubscribe(type, owner_id, item_id);
            }
        };
        execute(command);
    }

    /**
     * Counterpart of closeTopic.
     */
    public void openTopic(final long group_id, final long topic_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.openTopic(group_id, topic_id);
            }
        };
        execute(command);
    }

    /**
     * Passes the access key as given.
     */
    public void photoCopy(final long owner_id, final long photo_id, final String access_key, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.photoCopy(owner_id, photo_id, access_key);
            }
        };
        execute(command);
    }

    /**
     * The owner id is boxed; pid is a primitive.
     */
    public void photoEdit(final Long owner_id, final long pid, final String caption, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.photoEdit(owner_id, pid, caption);
            }
        };
        execute(command);
    }

    /**
     * The crop values are boxed and may be null.
     */
    public void photosGetChatUploadServer(final long chat_id, final Integer crop_x, final Integer crop_y, final Integer crop_width, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.photosGetChatUploadServer(chat_id, crop_x, crop_y, crop_width);
            }
        };
        execute(command);
    }

    /**
     * Takes no arguments; saveMessagesPhoto takes the server, photo and hash strings.
     */
    public void photosGetMessagesUploadServer(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.photosGetMessagesUploadServer();
            }
        };
        execute(command);
    }

    /**
     * owner_id is boxed and may be null.
     */
    public void photosGetOwnerPhotoUploadServer(final Long owner_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.photosGetOwnerPhotoUploadServer(owner_id);
            }
        };
        execute(command);
    }

    /**
     * album_id is a primitive; group_id is boxed.
     */
    public void photosGetUploadServer(final long album_id, final Long group_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.photosGetUploadServer(album_id, group_id);
            }
        };
        execute(command);
    }

    /**
     * Both ids are boxed.
     */
    public void photosGetWallUploadServer(final Long user_id, final Long group_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.photosGetWallUploadServer(user_id, group_id);
            }
        };
        execute(command);
    }

    /**
     * Passes server, photo list and hash as given, with the album and group ids.
     */
    public void photosSave(final String server, final String photos_list, final Long aid, final Long group_id, final String hash, final String caption, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.photosSave(server, photos_list, aid, group_id, hash, caption);
            }
        };
        execute(command);
    }

    /**
     * Paired with unpinPost, which takes the same arguments.
     */
    public void pinPost(final Long owner_id, final long post_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.pinPost(owner_id, post_id);
            }
        };
        execute(command);
    }

    /**
     * Passes the PhotoTag object and the captcha fields.
     */
    public void putPhotoTag(final PhotoTag ptag, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.putPhotoTag(ptag, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Same arguments as moveToAudioAlbum but calls the remove variant.
     */
    public void removeFromAudioAlbum(final String aids, final long album_id, final long owner_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.removeFromAudioAlbum(aids, album_id, owner_id);
            }
        };
        execute(command);
    }

    /**
     * The owner id is boxed; photo and tag ids are primitives.
     */
    public void removePhotoTag(final Long owner_id, final long photo_id, final long tag_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.removePhotoTag(owner_id, photo_id, tag_id);
            }
        };
        execute(command);
    }

    /**
     * Counterpart of addUserToChat.
     */
    public void removeUserFromChat(final long chat_id, final long uid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.removeUserFromChat(chat_id, uid);
            }
        };
        execute(command);
    }

    /**
     * Same arguments as groupsRemoveUser.
     */
    public void removeUserFromGroup(final long group_id, final long user_id, Callback callback, Activity activity){
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.removeUserFromGroup(group_id, user_id);
            }
        };
        execute(command);
    }

    /**
     * vid and oid are boxed; target_id and album_id are primitives.
     */
    public void removeVideoFromAlbum(final long target_id, final long album_id, final Long vid, final Long oid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.removeVideoFromAlbum(target_id, album_id, vid, oid);
            }
        };
        execute(command);
    }

    /**
     * The post id comes first and the owner id second, the reverse of pinPost.
     */
    public void removeWallPost(final Long post_id, final long wallOwnerId, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.removeWallPost(post_id, wallOwnerId);
            }
        };
        execute(command);
    }

    /**
     * Both values are strings, passed as given.
     */
    public void reportAd(final String ad_data, final String reason, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.reportAd(ad_data, reason);
            }
        };
        execute(command);
    }

    /**
     * Each report wrapper from here to reportVideoComment passes primitive ids and a reason code
     * unchanged.
     */
    public void reportMarketComment(final long comment_id, final long owner_id, final int reason, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.reportMarketComment(comment_id, owner_id, reason);
            }
        };
        execute(command);
    }

    /**
     * Same shape as reportMarketComment.
     */
    public void reportPhoto(final long photo_id, final long owner_id, final int reason, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.reportPhoto(photo_id, owner_id, reason);
            }
        };
        execute(command);
    }

    /**
     * Same shape as reportMarketComment.
     */
    public void reportPhotoComment(final long comment_id, final long owner_id, final int reason, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.reportPhotoComment(comment_id, owner_id, reason);
            }
        };
        execute(command);
    }

    /**
     * Same shape as reportMarketComment.
     */
    public void reportPost(final long post_id, final long owner_id, final int reason, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.reportPost(post_id, owner_id, reason);
            }
        };
        execute(command);
    }

    /**
     * Same shape as reportMarketComment.
     */
    public void reportPostComment(final long comment_id, final long owner_id, final int reason, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.reportPostComment(comment_id, owner_id, reason);
            }
        };
        execute(command);
    }

    /**
     * This one takes a type string and comment instead of a reason code.
     */
    public void reportUser(final long user_id, final String type, final String comment, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.reportUser(user_id, type, comment);
            }
        };
        execute(command);
    }

    /**
     * Adds comment and search query to the usual ids and reason.
     */
    public void reportVideo(final long video_id, final long owner_id, final int reason, final String comment, final String search_query, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.reportVideo(video_id, owner_id, reason, comment, search_query);
            }
        };
        execute(command);
    }

    /**
     * Same shape as reportMarketComment.
     */
    public void reportVideoComment(final long comment_id, final long owner_id, final int reason, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.reportVideoComment(comment_id, owner_id, reason);
            }
        };
        execute(command);
    }

    /**
     * gid is boxed; captcha fields are passed.
     */
    public void repostWallPost(final String object, final String message, final Long gid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.repostWallPost(object, message, gid, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Passes the screen name as given.
     */
    public void resolveScreenName(final String screen_name, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.resolveScreenName(screen_name);
            }
        };
        execute(command);
    }

    /**
     * artist and title are passed with the upload data.
     */
    public void saveAudio(final String server, final String audio, final String hash, final String artist, final String title, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.saveAudio(server, audio, hash, artist, title);
            }
        };
        execute(command);
    }

    /**
     * Passes captcha fields with the file string.
     */
    public void saveDoc(final String file, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.saveDoc(file, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Takes server, photo and hash strings as given.
     */
    public void saveMessagesPhoto(final String server, final String photo, final String hash, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.saveMessagesPhoto(server, photo, hash);
            }
        };
        execute(command);
    }

    /**
     * Same shape as saveMessagesPhoto.
     */
    public void saveOwnerPhoto(final String server, final String photo, final String hash, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.saveOwnerPhoto(server, photo, hash);
            }
        };
        execute(command);
    }

    public void saveProfileInfo(final String first_name, final String last_name, final String maiden_name, final Long cancel_request_id, final Integer sex, final Integer relation, final Long relation_partner_id, final String bdate, final Integer bdate_visibility, final String home_town, final Integer country_id, final Integer city_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            public void run() throws Exception {
                res = api.saveProfileInfo(first_name, last_name, maiden_name, cancel_request_id, sex, relation, relation_partner_id, bdate, bdate_visibility, home_town, country_id, city_id);
            }
        };
        execute(command);
    }

    /**
     * is_private is always sent.
     */
    public void saveVideo(final String name, final String description, final Long gid, final String privacy_view, final String privacy_comment, final boolean is_private, final String link, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.saveVideo(name, description, gid, privacy_view, privacy_comment, is_private, link);
            }
        };
        execute(command);
    }

    /**
     * user_id and group_id are boxed.
     */
    public void saveWallPhoto(final String server, final String photo, final String hash, final Long user_id, final Long group_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.saveWallPhoto(server, photo, hash, user_id, group_id);
            }
        };
        execute(command);
    }

    /**
     * Passes captcha fields; count and offset are boxed.
     */
    public void searchAudio(final String q, final String sort, final String lyrics, final Integer performer_only, final Long count, final Long offset, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.searchAudio(q, sort, lyrics, performer_only, count, offset, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * limit is boxed and may be null.
     */
    public void searchDialogs(final String q, final String fields, final Integer limit, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.searchDialogs(q, fields, limit);
            }
        };
        execute(command);
    }

    /**
     * count and offset are boxed.
     */
    public void searchDocs(final String q, final Integer count, final Integer offset, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.searchDocs(q, count, offset);
            }
        };
        execute(command);
    }

    /**
     * The Api receives count before offset.
     */
    public void searchGroup(final String q, final Long count, final Long offset, final String fields, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.searchGroup(q, count, offset, fields);
            }
        };
        execute(command);
    }

    /**
     * offset and count are primitives; peer_id and preview_length are boxed.
     */
    public void searchMessages(final String q, final Long peer_id, final int offset, final int count, final Integer preview_length, final String date, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.searchMessages(q, peer_id, offset, count, preview_length, date);
            }
        };
        execute(command);
    }

    /**
     * latitude and longitude are primitives and always sent; captcha fields are passed.
     */
    public void searchNews(final String q, final String from, final int extended, final Long start_time, final Long end_time, final long count, final double latitude, final double longitude, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.searchNews(q, from, extended, start_time, end_time, count, latitude, longitude, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Passes every search filter in declared order, with no captcha fields.
     */
    public void searchUser(final String q, final String fields, final Long count, final Long offset, final Integer sort, final Integer city, final Integer country, final String hometown, final Integer university_country, final Integer university, final Integer university_year, final Integer sex, final Integer status, final Integer age_from, final Integer age_to, final Integer birth_day, final Integer birth_month, final Integer birth_year, final Integer online, final Integer has_photo, final Integer school_country, final Integer school_city, final Integer school, final Integer school_year, final String religion, final String interests, final String company, final String position, final Long gid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.searchUser(q, fields, count, offset, sort, city, country, hometown, university_country, university, university_year, sex, status, age_from, age_to, birth_day, birth_month, birth_year, online, has_photo, school_country, school_city, school, school_year, religion, interests, company, position, gid);
            }
        };
        execute(command);
    }

    /**
     * Same parameter list as searchUser but calls the extended Api method.
     */
    public void searchUserExtended(final String q, final String fields, final Long count, final Long offset, final Integer sort, final Integer city, final Integer country, final String hometown, final Integer university_country, final Integer university, final Integer university_year, final Integer sex, final Integer status, final Integer age_from, final Integer age_to, final Integer birth_day, final Integer birth_month, final Integer birth_year, final Integer online, final Integer has_photo, final Integer school_country, final Integer school_city, final Integer school, final Integer school_year, final String religion, final String interests, final String company, final String position, final Long gid, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.searchUserExtended(q, fields, count, offset, sort, city, country, hometown, university_country, university, university_year, sex, status, age_from, age_to, birth_day, birth_month, birth_year, online, has_photo, school_country, school_city, school, school_year, religion, interests, company, position, gid);
            }
        };
        execute(command);
    }

    /**
     * adult is captured without final, which compiles because it is not reassigned.
     */
    public void searchVideo(final String q, final Integer sort, final Integer hd, final Long count, final Long offset, Integer adult, final String filters, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.searchVideo(q, sort, hd, count, offset, adult, filters);
            }
        };
        execute(command);
    }

    /**
     * count and offset are primitives; owners_only and extended are boxed.
     */
    public void searchWall(final long owner_id, final String domain, final String query, final Integer owners_only, final int count, final int offset, final Integer extended, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.searchWall(owner_id, domain, query, owners_only, count, offset, extended);
            }
        };
        execute(command);
    }

    /**
     * chat_id is a primitive while uid is boxed; captcha fields follow sticker_id.
     */
    public void sendMessage(final Long uid, final long chat_id, final String message, final String title, final String type, final ArrayList<String> attachments, final ArrayList<Long> forward_messages, final String lat, final String lon, final Integer sticker_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.sendMessage(uid, chat_id, message, title, type, attachments, forward_messages, lat, lon, sticker_id, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Takes the file string as given.
     */
    public void setChatPhoto(final String file, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.setChatPhoto(file);
            }
        };
        execute(command);
    }

    /**
     * typing is always sent; uid and chat_id are boxed.
     */
    public void setMessageActivity(final Long uid, final Long chat_id, final boolean typing, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.setMessageActivity(uid, chat_id, typing);
            }
        };
        execute(command);
    }

    /**
     * Counterpart of setOnline, without captcha fields.
     */
    public void setOffline(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.setOffline();
            }
        };
        execute(command);
    }

    /**
     * Calls the Api with captcha fields for its side effect only.
     */
    public void setOnline(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                // The result is not stored, so reportSuccess receives res as the Command left it.
                api.setOnline(captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Writes one key and value per call.
     */
    public void setPrivacySettings(final String key, final String value, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.setPrivacySettings(key, value);
            }
        };
        execute(command);
    }

    /**
     * group_id is boxed, so a null value is passed through unchanged.
     */
    public void setStatus(final String status_text, final Long group_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.setStatus(status_text, group_id);
            }
        };
        execute(command);
    }

    /**
     * Takes no arguments.
     */
    public void storiesGetPhotoUploadServer(Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.storiesGetPhotoUploadServer();
            }
        };
        execute(command);
    }

    /**
     * Both ids are primitives.
     */
    public void storiesGetViewers(final long owner_id, final long story_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.storiesGetViewers(owner_id, story_id);
            }
        };
        execute(command);
    }

    /**
     * Counterpart of fixTopic.
     */
    public void unfixTopic(final long group_id, final long topic_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.unfixTopic(group_id, topic_id);
            }
        };
        execute(command);
    }

    /**
     * Counterpart of pinPost.
     */
    public void unpinPost(final Long owner_id, final long post_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.unpinPost(owner_id, post_id);
            }
        };
        execute(command);
    }

    /**
     * Passes the device id string as given.
     */
    public void unregisterDevice(final String device_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.unregisterDevice(device_id);
            }
        };
        execute(command);
    }

    /**
     * Passes captcha fields; target_id is boxed.
     */
    public void videoAddToAlbum(final Long target_id, final long album_id, final long owner_id, final long video_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.videoAddToAlbum(target_id, album_id, owner_id, video_id, captcha_key, captcha_sid);
            }
        };
        execute(command);
    }

    /**
     * Paired with wallOpenComments, which takes the same arguments.
     */
    public void wallCloseComments(final long owner_id, final long post_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.wallCloseComments(owner_id, post_id);
            }
        };
        execute(command);
    }

    /**
     * Same arguments as wallCloseComments.
     */
    public void wallOpenComments(final long owner_id, final long post_id, Callback callback, Activity activity) {
        Command command = new Command(callback, activity) {
            @Override
            public void run() throws Exception {
                res = api.wallOpenComments(owner_id, post_id);
            }
        };
        execute(command);
    }

}
