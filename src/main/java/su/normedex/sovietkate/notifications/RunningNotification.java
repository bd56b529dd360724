/*
 * Shows and cancels the ongoing "application running" notification under id 14. Both calls take
 * their context from KApplication.current. The notification has no ticker, sound, vibration or
 * LED. It stays until cancel is called.
 */
package su.normedex.sovietkate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;

public class RunningNotification {
   static int id=14;
   
   public static void cancel(){
      Context context=KApplication.current;
      
      NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      mNotificationManager.cancel(id);
   }

   public static void display(){
      Context context=KApplication.current;
      
      Intent notificationIntent=Helper.createMainIntent(context);

      CharSequence message_text=context.getText(R.string.App_running_notification);
      
      CharSequence header_text=context.getString(R.string.app_name);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      // A null ticker means nothing scrolls in the status bar when the notification appears.
      builder.setTicker(null);
      builder.setContentTitle(header_text);
      builder.setContentText(message_text);
      
      int iconId=Utils.getIconId(context);
      builder.setSmallIcon(iconId);
      // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the extras of this new
      // intent.
      builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

      MessagesNotification.setColor(builder);

      Notification notification=builder.build();

      // An ongoing notification cannot be swiped away by the user; only cancel() removes it.
      notification.flags |= Notification.FLAG_ONGOING_EVENT;
      
      NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      mNotificationManager.notify(id, notification);
   }


}
