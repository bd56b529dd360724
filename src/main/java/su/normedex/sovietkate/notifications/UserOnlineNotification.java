/*
 * Tells the user that someone has come online and opens ProfileInfoActivity for that user id.
 * Without a session nothing is posted. makeNotificationText builds the text from the local user
 * record found by getUserName. It falls back to a generic string when there is no record or the
 * lookup throws. The fixed id 13 means the latest online notice replaces the earlier one, and
 * silent removes the ticker and all alerts.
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

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.ProfileInfoActivity;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.Settings;
import su.normedex.sovietkate.api.User;

public class UserOnlineNotification {
   static int id=13;
   
   public static void display(Context context, Long user_id, boolean silent){
      // Without a session nothing is built or posted, and the method returns silently.
      if(KApplication.session==null) return;
      Intent notificationIntent=new Intent(context, ProfileInfoActivity.class);
      // The id is passed as a String, and a null id arrives as the text "null".
      notificationIntent.putExtra("su.normedex.sovietkate.user_id", String.valueOf(user_id));

      CharSequence ticker_text=null;      
      
      String header_text=context.getString(R.string.app_name);
      
      String message_text=null;
      message_text=makeNotificationText(user_id, context);
      
      // When not silent, the ticker repeats the body text.
      if(silent) ticker_text=null;
      else ticker_text=message_text;

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      builder.setTicker(ticker_text);
      builder.setContentTitle(header_text);
      builder.setContentText(message_text);
      
      int iconId=Utils.getIconId(context);
      builder.setSmallIcon(iconId);
      
      // FLAG_UPDATE_CURRENT ensures the PendingIntent carries the user id from the latest call,
      // since extras are not part of intent matching.
      builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));

      MessagesNotification.setColor(builder);
      Notification notification=builder.build();

      if(!silent){
         boolean silentModeEnabled=SilentMode.isEnabled();
         boolean is_active_sleep_mode= SleepModeHelper.isActiveSleepMode(context);
         SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
         
         if(!silentModeEnabled && !is_active_sleep_mode){
            boolean vibrate=prefs.getBoolean(context.getString(R.string.key_vibrate), false);
            if(vibrate) notification.vibrate=Utils.getVibratePattern(context, prefs);
         }
         if(!silentModeEnabled && !is_active_sleep_mode){
            boolean sound=prefs.getBoolean(context.getString(R.string.key_sound), true);
            if(sound){
               boolean sound_default=prefs.getBoolean(context.getString(R.string.key_sound_default), true);
               if(sound_default){
                  // The default sound for this notice is its own bundled raw resource, separate
                  // from the one used for replies.
                  notification.sound=Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"+context.getPackageName()+"/"+R.raw.your_friend_online);
               }else{
                  String ringtone_filename=prefs.getString(context.getString(R.string.key_ringtone), null);
                  ringtone_filename = MessagesNotification.fileRingtoneFix(ringtone_filename);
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
      }
      
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      
      NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      mNotificationManager.notify(id, notification);
   }
   
   /**
    * Returns null when the id is null or no user record is stored. Unlike the replies lookup there
    * is no group branch and no fallback to passed-in names.
    */
   private static String getUserName(Long user_id){
      User user = null;
      if(user_id!=null) user = KApplication.db.fetchUser(user_id);

      String result = null;
      if(user!=null){
         result = user.first_name+" "+user.last_name;
      }
      return result;
   }

   private static String makeNotificationText(Long user_id,
                                              Context context){
      // Any Throwable from the lookup is printed and reported through Helper.reportError, and the
      // generic text below is then used instead of failing.
      try{
         /*Имя пользователя, затем текст о появлении в сети*/
         String user_name=getUserName(user_id);
         if(user_name!=null){
            // Example: a stored user "Ann Lee" gives "Ann Lee <online text>".
            String notification=user_name+" "+context.getText(R.string.online);
            return notification;
         }
      } catch(Throwable e) {
         e.printStackTrace();
         Helper.reportError(e);
      }

      // Reached when no user record is found or the lookup threw.
      String result = context.getString(R.string.does_not_matter);
      return result;
   }
}
