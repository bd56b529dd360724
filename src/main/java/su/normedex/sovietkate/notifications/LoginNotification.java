/*
 * Posts the notice that the user must log in again, under the fixed id 4 shared with cancel;
 * tapping opens whatever activity Helper.getLoginActivity returns. The shown title is the app
 * name, and both ticker and body use the relogin_required string. Vibration (platform default
 * pattern) and sound (saved ringtone or system default) need silent and sleep modes off and their
 * preferences on. The LED depends only on its preference. Any failure is printed and reported
 * instead of being thrown.
 */
package su.normedex.sovietkate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.Settings;

public class LoginNotification {
    private static int id = 4;

    public static void display(Context context) {
        try {
            // The target class comes from Helper, so this file does not fix which login screen
            // opens.
            Intent intent = new Intent(context, Helper.getLoginActivity());

            CharSequence contentTitle = context.getText(R.string.relogin_required);
            CharSequence tickerText = contentTitle;
            CharSequence contentText = contentTitle;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setTicker(tickerText);
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(contentText);
            builder.setSmallIcon(Utils.getIconId(context));
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
            MessagesNotification.setColor(builder);
            Notification notification = builder.build();

            boolean silentModeActive = SilentMode.isEnabled();
            boolean sleepModeActive = SleepModeHelper.isActiveSleepMode(context);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Opt-in vibration; it uses the platform default pattern, not a custom one.
            if (!silentModeActive && !sleepModeActive
                    && prefs.getBoolean(context.getString(R.string.settings_vibrate), false))
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            if (!silentModeActive && !sleepModeActive
                    && prefs.getBoolean(context.getString(R.string.Settings_sound), true)) {
                String ringtone = prefs.getString(context.getString(R.string.Settings_sound_file), null);
                // If this yields null, the default system sound is used instead.
                ringtone = MessagesNotification.fileRingtoneFix(ringtone);

                if (ringtone != null)
                    notification.sound = Uri.parse(ringtone);
                else
                    notification.defaults |= Notification.DEFAULT_SOUND;
            }
            // LED blinks 300 ms on, 1000 ms off; not gated by silent or sleep mode.
            if (prefs.getBoolean(context.getString(R.string.Settings_led), true)) {
                notification.ledARGB = Settings.getLedColor(context);
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }

            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Reposting under id 4 while shown does not alert again.
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(id, notification);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Removes the notice, for example once login has succeeded; it uses the same id as display.
     */
    public static void cancel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
