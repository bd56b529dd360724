/*
 * Posts a birthday reminder with the given text under the fixed id 5, so a new reminder replaces
 * the old one; tapping opens BirthdaysActivity. The builder sets only text, icon, color and
 * target; the alerts are then set on the built Notification from the default shared preferences.
 * Vibration (off by default) uses the pattern from Utils, sound (on by default) uses the saved
 * ringtone or the system default, and the LED (on by default) blinks 300 ms on, 1000 ms off in the
 * configured color. Any failure is printed and reported instead of being thrown.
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

import su.normedex.sovietkate.BirthdaysActivity;
import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.Settings;

public class BirthdayNotification {
    public static void display(String text, Context context) {
        try {
            Intent intent = new Intent(context, BirthdaysActivity.class);

            CharSequence contentTitle = context.getString(R.string.birthday);
            CharSequence tickerText = contentTitle;
            CharSequence contentText = text;
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setTicker(tickerText);
            builder.setContentTitle(contentTitle);
            builder.setContentText(contentText);
            builder.setSmallIcon(Utils.getIconId(context));
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
            MessagesNotification.setColor(builder);
            Notification notification = builder.build();

            boolean silentModeActive = SilentMode.isEnabled();
            // Either silent mode or sleep mode blocks both vibration and sound below.
            boolean sleepModeActive = SleepModeHelper.isActiveSleepMode(context);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Vibration is opt-in: a missing preference reads as false.
            if (!silentModeActive && !sleepModeActive
                    && prefs.getBoolean(context.getString(R.string.settings_vibrate), false))
                notification.vibrate = Utils.getVibratePattern(context, prefs);
            if (!silentModeActive && !sleepModeActive
                    && prefs.getBoolean(context.getString(R.string.Settings_sound), true)) {
                String ringtone = prefs.getString(context.getString(R.string.Settings_sound_file), null);
                // When the cleaned ringtone comes back null, the platform default sound is used
                // instead.
                ringtone = MessagesNotification.fileRingtoneFix(ringtone);
                if (ringtone != null)
                    notification.sound = Uri.parse(ringtone);
                else
                    notification.defaults |= Notification.DEFAULT_SOUND;
            }
            // The LED is not gated by silent or sleep mode, only by its own preference.
            if (prefs.getBoolean(context.getString(R.string.Settings_led), true)) {
                notification.ledARGB = Settings.getLedColor(context);
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }

            // Auto-cancel removes the notification once the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(5, notification);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }
}
