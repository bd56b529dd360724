/*
 * Posts the community-invite notification under id 12; tapping opens GroupsInvitesActivity. The id
 * is shared with cancel, and every display replaces the previous one. A background call gets no
 * ticker and no vibration, sound or LED, so it updates the shade silently. Otherwise vibration and
 * sound need silent and sleep modes off plus their preferences. Sound is the bundled cat sound
 * unless that option is disabled, then the saved ringtone or the system default. The LED follows
 * only its own preference.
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

import su.normedex.sovietkate.GroupsInvitesActivity;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.Settings;

public class GroupsInvitesNotification {
    static int id=12;

    public static void display(Context context, int requests_count, boolean from_background_task) {
        Intent intent = new Intent(context, GroupsInvitesActivity.class);

        CharSequence contentText = context.getText(R.string.new_groups_invite);
        // A null ticker keeps background updates from scrolling text in the status bar.
        CharSequence tickerText = from_background_task?null:contentText;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(tickerText);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(contentText);
        builder.setSmallIcon(Utils.getIconId(context));
        // No flags: if a matching pending intent already exists it is reused unchanged, which is
        // enough since this intent has no extras.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        MessagesNotification.setColor(builder);
        Notification notification = builder.build();

        boolean silentModeActive = SilentMode.isEnabled();
        boolean sleepModeActive = SleepModeHelper.isActiveSleepMode(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Everything inside this block is skipped for background calls.
        if (!from_background_task) {
            if (!silentModeActive && !sleepModeActive
                    && prefs.getBoolean(context.getString(R.string.settings_vibrate), false))
                notification.vibrate = Utils.getVibratePattern(context, prefs);
            if (!silentModeActive && !sleepModeActive
                    && prefs.getBoolean(context.getString(R.string.Settings_sound), true)) {
                // The cat sound is the default choice when the preference is missing.
                if (prefs.getBoolean(context.getString(R.string.settings_catsound), true))
                    notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.catsound);
                else {
                    String ringtone = prefs.getString(context.getString(R.string.Settings_sound_file), null);
                    // A null after the cleanup means the default system sound is used.
                    ringtone = MessagesNotification.fileRingtoneFix(ringtone);
                    if (ringtone != null)
                        notification.sound = Uri.parse(ringtone);
                    else
                        notification.defaults |= Notification.DEFAULT_SOUND;
                }
            }
            // LED blinks 300 ms on, 1000 ms off in the configured color.
            if (prefs.getBoolean(context.getString(R.string.Settings_led), true)) {
                notification.ledARGB = Settings.getLedColor(context);
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Reposting while the notification is shown updates the count without alerting again.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        // A zero count leaves the number field unset.
        if (requests_count!=0)
            notification.number=requests_count;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    public static void cancel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
