/*
 * Posts the friend-request notification; tapping opens FriendsActivity2 on its "Requests" tab for
 * the logged-in user. It does nothing when there is no session. When from_background_task is true
 * it has no ticker, vibration, sound or LED, so the update appears silently. Otherwise the alerts
 * follow the preferences, and the sound is the bundled cat sound unless that option is off.
 * display and cancel share the static id.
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

import su.normedex.sovietkate.FriendsActivity2;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.Settings;

public class FriendNotification {
    /**
     * Id 8 is shared by display and cancel, so each display replaces the last one.
     */
    static int id=8;

    public static void display(Context context, int friends_count, boolean from_background_task) {
        // A session is needed for the user id extra below.
        if (KApplication.session==null)
            return;
        Intent intent = new Intent(context, FriendsActivity2.class);
        intent.putExtra("su.normedex.sovietkate.user_id", KApplication.session.getMid());
        intent.putExtra("current_tab", "Requests");

        CharSequence contentText = context.getText(R.string.follower);
        // A null ticker avoids the scrolling text for background updates.
        CharSequence tickerText = from_background_task?null:contentText;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setTicker(tickerText);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(contentText);
        builder.setSmallIcon(Utils.getIconId(context));
        // Request code 0 with FLAG_UPDATE_CURRENT makes an existing pending intent take on the
        // current user id extra.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        MessagesNotification.setColor(builder);
        Notification notification = builder.build();

        boolean silentModeActive = SilentMode.isEnabled();
        boolean sleepModeActive = SleepModeHelper.isActiveSleepMode(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Background calls skip every alert; only the flags and count below still apply.
        if (!from_background_task) {
            if (!silentModeActive && !sleepModeActive
                    && prefs.getBoolean(context.getString(R.string.settings_vibrate), false))
                notification.vibrate = Utils.getVibratePattern(context, prefs);
            if (!silentModeActive && !sleepModeActive
                    && prefs.getBoolean(context.getString(R.string.Settings_sound), true)) {
                // The cat sound is the default; turning it off falls back to the saved ringtone,
                // then the system default sound.
                if (prefs.getBoolean(context.getString(R.string.settings_catsound), true))
                    notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.catsound);
                else {
                    String ringtone = prefs.getString(context.getString(R.string.Settings_sound_file), null);
                    ringtone = MessagesNotification.fileRingtoneFix(ringtone);
                    if (ringtone != null)
                        notification.sound = Uri.parse(ringtone);
                    else
                        notification.defaults |= Notification.DEFAULT_SOUND;
                }
            }
            // LED blinks 300 ms on, 1000 ms off; this is not gated by silent or sleep mode.
            if (prefs.getBoolean(context.getString(R.string.Settings_led), true)) {
                notification.ledARGB = Settings.getLedColor(context);
                notification.ledOnMS = 300;
                notification.ledOffMS = 1000;
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            }
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Reposting under the same id while shown does not alert again.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        // A count of 0 leaves the number unset rather than writing it.
        if (friends_count!=0)
            notification.number=friends_count;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    public static void cancel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
