/*
 * Posts a notification with a caller-supplied title and message that opens MainActivity. It uses
 * the private id 20, so a new call replaces the previous one. The sound preference is not read
 * here: the system default sound is added whenever both silent mode and sleep mode are off.
 * Vibration and LED still follow their preferences. setColor applies the header background color
 * of the current ColorTheme.
 */
package su.normedex.sovietkate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.normedex.sovietkate.MainActivity;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.Settings;
import su.normedex.sovietkate.theme.ColorTheme;

public class SecurityNotification {
   private static int id=20;   
   
   static void setColor(NotificationCompat.Builder builder) {
      ColorTheme colorTheme = ColorTheme.getColorTheme();
      builder.setColor(colorTheme.getHeaderBgColor());
   }

   public static void display(Context context, String message, String title){
      Intent notificationIntent = new Intent(context, MainActivity.class);
      // If MainActivity is already in the task, the activities above it are finished and the
      // existing instance receives the intent instead of a new one being created.
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

      String ticker_text=message;
      String message_text=message;
      
      String header_text=title;

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      builder.setTicker(ticker_text);
      builder.setContentTitle(header_text);
      builder.setContentText(message_text);
      
      int iconId=Utils.getIconId(context);
      builder.setSmallIcon(iconId);
      
      // Request code 1 keeps this PendingIntent separate from ones created with code 0 for an
      // equal intent.
      builder.setContentIntent(PendingIntent.getActivity(context, 1, notificationIntent, 0));
      builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message_text));

      setColor(builder);
      Notification notification=builder.build();

      boolean silentModeEnabled=SilentMode.isEnabled();
      boolean is_active_sleep_mode= SleepModeHelper.isActiveSleepMode(context);
      SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
      
      if(!silentModeEnabled && !is_active_sleep_mode){
         boolean vibrate=prefs.getBoolean(context.getString(R.string.key_vibrate), false);
         if(vibrate) notification.vibrate=Utils.getVibratePattern(context, prefs);
      }
      // Sound comes only from DEFAULT_SOUND, so a custom ringtone or a disabled sound preference
      // has no effect on this notification.
      if(!silentModeEnabled && !is_active_sleep_mode) notification.defaults |= Notification.DEFAULT_SOUND;      
      
      // The LED does not depend on silent or sleep mode.
      if(prefs.getBoolean(context.getString(R.string.key_light), true)){
         notification.ledARGB=Settings.getLedColor(context);
         notification.ledOnMS=300;
         notification.ledOffMS=1000;
         notification.flags|=Notification.FLAG_SHOW_LIGHTS;
      }
      
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      
      NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      mNotificationManager.notify(id, notification);
   }
}
