/*
 * Asks the user to complete account verification. The notification opens LoginActivity with the
 * validation URI and is posted under the private id 11, using KApplication.current as context. The
 * whole body runs inside a try that catches any Throwable, so failures are printed and reported
 * rather than thrown to the caller. Sound uses the chosen ringtone or the system default, because
 * there is no bundled default sound here.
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
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.LoginActivity;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.Settings;

public class ValidationNotification {
   private static int id=11;   
   
   public static void display(String validation_uri){
      try{
         Context context=KApplication.current;
         
         Intent notificationIntent = new Intent(context, LoginActivity.class);
         // The key has no package prefix, and LoginActivity must read "validation_uri" exactly.
         notificationIntent.putExtra("validation_uri", validation_uri);
         
         CharSequence ticker_text=context.getText(R.string.Verification_required);      
         
         String header_text=context.getString(R.string.app_name);
         
         CharSequence message_text=ticker_text;

         NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
         builder.setTicker(ticker_text);
         builder.setContentTitle(header_text);
         builder.setContentText(message_text);
         
         int iconId=Utils.getIconId(context);
         builder.setSmallIcon(iconId);
         
         // FLAG_UPDATE_CURRENT lets a newer validation URI replace the extra in an existing
         // PendingIntent.
         builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

         MessagesNotification.setColor(builder);
         Notification notification=builder.build();

         boolean silentModeEnabled=SilentMode.isEnabled();
         boolean is_active_sleep_mode= SleepModeHelper.isActiveSleepMode(context);
         SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
         
         if(!silentModeEnabled && !is_active_sleep_mode){
            boolean vibrate=prefs.getBoolean(context.getString(R.string.key_vibrate), false);
            // Uses the system default vibration pattern rather than the duration preference.
            if(vibrate) notification.defaults |= Notification.DEFAULT_VIBRATE;
         }
         if(!silentModeEnabled && !is_active_sleep_mode){
            boolean sound=prefs.getBoolean(context.getString(R.string.key_sound), true);
            if(sound){
               // The sound_default preference is not consulted, so a null ringtone goes straight
               // to the system default sound.
               String ringtone_filename=prefs.getString(context.getString(R.string.key_ringtone), null);
               ringtone_filename = MessagesNotification.fileRingtoneFix(ringtone_filename);
               if(ringtone_filename==null) notification.defaults |= Notification.DEFAULT_SOUND;
               else notification.sound=Uri.parse(ringtone_filename);
            }
         }   
         
         if(prefs.getBoolean(context.getString(R.string.key_light), true)){
            notification.ledARGB=Settings.getLedColor(context);
            notification.ledOnMS=300;
            notification.ledOffMS=1000;
            notification.flags|=Notification.FLAG_SHOW_LIGHTS;
         }

         notification.flags |= Notification.FLAG_AUTO_CANCEL;
         // Always set, so a repeated call while the notification is still shown updates it without
         // alerting again.
         notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
         
         NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
         mNotificationManager.notify(id, notification);
      }catch(Throwable e){
         e.printStackTrace();
         Helper.reportError(e);
      }
   }
}
