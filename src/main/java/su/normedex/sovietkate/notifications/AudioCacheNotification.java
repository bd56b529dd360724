/*
 * Shows and removes the ongoing notification that marks an audio item being processed. The title
 * is the audio_processing string and the text is the track title from KApplication.db, or empty
 * when no record exists for that owner and id. display and cancel share the fixed id 9, so calling
 * display again replaces the notification with the newer track, and cancel removes it. Tapping it
 * opens AudioCacheActivity.
 */
package su.normedex.sovietkate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.audio_cache.AudioCacheActivity;

public class AudioCacheNotification {
    public static void display(Context context, long audio_owner_id, long audio_id) {
        Intent intent = new Intent(context, AudioCacheActivity.class);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        CharSequence contentTitle = context.getText(R.string.audio_processing);
        CharSequence contentText = "";
        Audio audio = KApplication.db.fetchAudio(audio_owner_id, audio_id);
        if (audio!=null) contentText=audio.title;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setSmallIcon(Utils.getIconId(context));
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        MessagesNotification.setColor(builder);
        Notification notification = builder.build();
        // Ongoing flag keeps the user from swiping it away; it stays until cancel is called.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(9, notification);
    }

    public static void cancel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(9);
    }
}
