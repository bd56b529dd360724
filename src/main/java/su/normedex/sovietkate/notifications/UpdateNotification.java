/*
 * Announces a new program version. The notification opens UpdateActivity with the version name,
 * version message and market URL, which makeUpdateActivityIntent packs as extras. It is posted
 * under id 3 with fixed ticker and body text. Vibration, sound and LED follow the preferences, and
 * vibration and sound are also gated by silent mode and sleep mode. Vibration here uses the system
 * default pattern through DEFAULT_VIBRATE rather than Utils.getVibratePattern.
 */
package su.normedex.sovietkate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.normedex.sovietkate.R;
import su.normedex.sovietkate.Settings;
import su.normedex.sovietkate.UpdateActivity;

public class UpdateNotification {
   
   /**
    * Note the argument order: context is the third parameter, not the first.
    */
   public static void display(String version_name, String version_message, Context context, String market_url){
      
      Intent notificationIntent = makeUpdateActivityIntent(version_name, version_message,
            context, market_url);

      CharSequence ticker_text=context.getText(R.string.New_version_of_the_program);      
      
      context.getString(R.string.app_name);
      
      CharSequence message_text=ticker_text;

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      builder.setTicker(ticker_text);
      builder.setContentTitle("KatExtra");
      builder.setContentText(message_text);
      
      int iconId=Utils.getIconId(context);
      builder.setSmallIcon(iconId);
      
      // FLAG_UPDATE_CURRENT is needed because extras do not count when matching PendingIntents.
      // Without it, a newer version's details would not replace the extras of an existing
      // PendingIntent.
      builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

      MessagesNotification.setColor(builder);
      Notification notification=builder.build();

      boolean silentModeEnabled=SilentMode.isEnabled();
      boolean is_active_sleep_mode= SleepModeHelper.isActiveSleepMode(context);
      SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
      
      if(!silentModeEnabled && !is_active_sleep_mode){
         boolean vibrate=prefs.getBoolean(context.getString(R.string.key_vibrate), false);
         // Adds the system default vibration pattern instead of setting the vibrate field.
         if(vibrate) notification.defaults |= Notification.DEFAULT_VIBRATE;
      }
      if(!silentModeEnabled && !is_active_sleep_mode){
         boolean sound=prefs.getBoolean(context.getString(R.string.key_sound), true);
         if(sound){
            boolean sound_default=prefs.getBoolean(context.getString(R.string.key_sound_default), true);
            if(sound_default){
               notification.sound=Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+context.getPackageName()+"/2131558402");
            }else{
               String ringtone_filename=prefs.getString(context.getString(R.string.key_ringtone), null);
               ringtone_filename = MessagesNotification.fileRingtoneFix(ringtone_filename);
               // If fileRingtoneFix returns null, the system default sound is used.
               if(ringtone_filename==null) notification.defaults |= Notification.DEFAULT_SOUND;
               else notification.sound=Uri.parse(ringtone_filename);
            }
         }
      }
      
      if(prefs.getBoolean(context.getString(R.string.key_light), true)){
         notification.ledARGB=Settings.getLedColor(context);
         notification.ledOnMS=300;
         notification.ledOffMS=1000;
         notification.flags|=Notification.FLAG_SHOW_LIGHTS;
      }

      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      
      NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Fixed id 3, so repeated update notices replace each other instead of stacking.
      mNotificationManager.notify(3, notification);
   }

   /**
    * Extra keys carry the package-name prefix, and UpdateActivity must read exactly these keys.
    * The method is public, so other callers can build the same intent without a notification.
    */
   public static Intent makeUpdateActivityIntent(String version_name,
                                                 String version_message, Context context, String market_url) {
      Intent intent = new Intent(context, UpdateActivity.class);
      intent.putExtra("su.normedex.sovietkate.version_name", version_name);
      intent.putExtra("su.normedex.sovietkate.version_message", version_message);
      intent.putExtra("su.normedex.sovietkate.market_url", market_url);
      return intent;
   }
}
