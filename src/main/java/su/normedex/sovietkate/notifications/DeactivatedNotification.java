/*
 * Posts the account-deactivated notice under the fixed id 7; tapping opens DeactivatedActivity.
 * The shown title is the app name, while both ticker and body use the account_deactivated_title
 * string. Vibration and sound are added only when neither silent mode nor sleep mode is active and
 * their preferences allow it. Vibration uses the platform default pattern, and sound uses the
 * saved ringtone or the default sound. The LED depends only on its preference. Any failure is
 * printed and reported instead of being thrown.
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

import su.normedex.sovietkate.DeactivatedActivity;
import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.Settings;

public class DeactivatedNotification {
    public static void display(Context context) {
        try {
            Intent intent = new Intent(context, DeactivatedActivity.class);

            // Used only as the ticker; the visible title is set to the app name below.
            CharSequence contentTitle = context.getText(R.string.account_deactivated_title);
            CharSequence tickerText = contentTitle;
            CharSequence contentText = context.getText(R.string.account_deactivated_title);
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
            // Vibration is opt-in, and here it takes the platform default pattern instead of a
            // custom one.
            if (!silentModeActive && !sleepModeActive
                    && prefs.getBoolean(context.getString(R.string.settings_vibrate), false))
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            if (!silentModeActive && !sleepModeActive
                    && prefs.getBoolean(context.getString(R.string.Settings_sound), true)) {
                String ringtone = prefs.getString(context.getString(R.string.Settings_sound_file), null);
                // A null result, including no saved ringtone, falls back to the default sound.
                ringtone = MessagesNotification.fileRingtoneFix(ringtone);

                if (ringtone != null)
                    notification.sound = Uri.parse(ringtone);
                else
                    notification.defaults |= Notification.DEFAULT_SOUND;
            }
            // LED blinks 300 ms on, 1000 ms off in the configured color, whatever silent or sleep
            // mode says.
            if (prefs.getBoolean(context.getString(R.string.Settings_led), true)) {
                notification.ledARGB = Settings.getLedColor(context);
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }

            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Reposting under id 7 while the notice is still shown updates it without sounding or
            // vibrating again.
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(7, notification);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }
}
