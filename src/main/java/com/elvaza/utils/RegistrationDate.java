/*
 * Looks up when a user's account was created and shows it in a dialog. getAndShow turns on the
 * activity's progress bar and starts a background thread. That thread fetches the user's profile
 * document with getServerResponse, pulls out the creation timestamp with parseResponse, and
 * reformats it with the formatter from ExtraFeatures. It then hands the text to
 * displayDialogOnUiThread, and the progress bar is switched off however the thread ends.
 */
package com.elvaza.utils;

import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.sellavio.katextra.ExtraFeatures;

import su.normedex.sovietkate.BaseActivity;
import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.R;

public class RegistrationDate {

    /**
     * Builds and shows the dialog, so it must run on the UI thread; the worker thread reaches it
     * only through displayDialogOnUiThread.
     */
    private static void displayDialog(BaseActivity activity, String result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.registration_date_title).setMessage(result).setPositiveButton(
                "OK", null);

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

    private static void displayDialogOnUiThread(final String result, BaseActivity activity) {
        // No dialog is posted once the activity is finishing, because there is no window left to
        // show it in.
        if (activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                displayDialog(activity, result);
            }
        });
    }

    public static void getAndShow(final BaseActivity activity, final String user_id) {
        if (activity == null) {
            return;
        }
        activity.showProgressBar(true);
        Thread t = new Thread() {

            @Override
            public void run() {
                try {
                    String answer = getServerResponse("http://vk.com/foaf.php?id=" + user_id);
                    // A null or empty answer, from a failed connection, a timeout or no valid
                    // response code, ends the thread quietly; the finally block still hides the
                    // progress bar.
                    if (TextUtils.isEmpty(answer)) {
                        return;
                    }
                    String rawDate = parseResponse(answer);
                    if (!TextUtils.isEmpty(rawDate)) {
                        // Expects date, a literal T, time to the second, then a numeric zone
                        // offset such as +0300; any other shape throws ParseException, which the
                        // catch below logs and reports.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");
                        Date d = sdf.parse(rawDate);
                        displayDialogOnUiThread(
                                ExtraFeatures.getRegistrationDate().format(d),
                                activity);
                    }
                } catch (Throwable ex) {
                    // Parse errors and any other failure are logged and reported here instead of
                    // escaping the worker thread.
                    ex.printStackTrace();
                    Helper.reportError(ex);
                } finally {
                    // Runs on every exit path, including the early return for an empty answer and
                    // a response without a creation date.
                    activity.showProgressBar(false);
                }
            }
        };

        t.start();
    }

    /**
     * Returns the response body as a string, or null when the connection fails, times out after 5
     * seconds of connecting or reading, or has no valid HTTP status; errors are only logged here.
     */
    private static String getServerResponse(String rawURL) {
        String result = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(rawURL);

            connection = ProxyManager.getConnection(url);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            UserAgent.set(connection);

            if (connection.getResponseCode() == -1) {
                return null;
            }

            InputStream in = new BufferedInputStream(connection.getInputStream());
            result = Utils.convertStreamToString(in);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Disconnecting in finally releases the connection on the early return and on
            // exceptions as well.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Returns the first quoted value after the creation-date attribute, or null when it is absent;
     * the non-greedy group stops at the first closing quote.
     */
    private static String parseResponse(String response) {
        Pattern REGDATE =  Pattern.compile("ya:created dc:date=\"(.*?)\"");
        Matcher matcher = REGDATE.matcher(response);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

}
