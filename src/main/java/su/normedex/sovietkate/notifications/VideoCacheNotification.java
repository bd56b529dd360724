/*
 * Shows an ongoing notification while a video is being cached and opens VideoCacheActivity when
 * tapped. The title is the fixed video-download string and the body is the video title from the
 * local database. display and cancel both use the literal id 16, so the two must stay equal. There
 * is no ticker, sound, vibration or LED.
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
import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.video_cache.VideoCacheActivity;

public class VideoCacheNotification {
   public static void cancel(Context context) {
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Must match the id passed to notify in display.
      notificationManager.cancel(16);
   }

   public static void display(Context context, long owner_id, long video_id) {
      Intent notificationIntent = new Intent(context, VideoCacheActivity.class);
      // NEW_TASK lets the activity start as its own task from the notification.
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      CharSequence headerText = context.getText(R.string.video_download);
      String title = "";
      // If no video record is stored, the body text stays empty.
      Video video = KApplication.db.fetchVideo(owner_id, video_id);
      if (video != null) {
         title = video.title;
      }
      CharSequence messageText = title;

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      builder.setContentTitle(headerText);
      builder.setContentText(messageText);

      int iconId = Utils.getIconId(context);
      builder.setSmallIcon(iconId);

      builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

      MessagesNotification.setColor(builder);
      Notification notification = builder.build();

      // Ongoing, so the user cannot swipe it away; cancel(context) removes it.
      notification.flags |= Notification.FLAG_ONGOING_EVENT;

      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      notificationManager.notify(16, notification);
   }
}
