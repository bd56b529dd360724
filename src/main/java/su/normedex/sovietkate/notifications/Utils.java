/*
 * Shared helpers that read the default SharedPreferences on every call to choose the notification
 * icon and build the vibration pattern. The notification classes in this package use them.
 */
package su.normedex.sovietkate.notifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import su.normedex.sovietkate.R;

public class Utils {
   /*Учесть настройки пользователя, какую иконку показывать в уведомлении*/
   static int getIconId(Context context){
      SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
      // This preference key is a literal, not a resource string. When it is true, both icon
      // methods return the same ic_stat icon.
      boolean old_icon=prefs.getBoolean("key_old_notifications_icon", false);
      int iconId;
      if(old_icon){
         iconId = R.drawable.ic_stat;
      } else {
         iconId = R.drawable.vk_notification;
      }
      return iconId;
   }

   static int getMessagesIconId(Context context){
      SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
      boolean old_icon=prefs.getBoolean("key_old_notifications_icon", false);
      int iconId;
      if(!old_icon){
         iconId = R.drawable.ic_stat_message_vk;
      } else {
         iconId = R.drawable.ic_stat;
      }
      return iconId;
   }
   
   /**
    * The duration is stored as a string. A non-numeric value or one of 0 or less falls back to 300
    * ms. The result is {0, duration}: no initial delay, then one buzz. For example "500" gives {0,
    * 500} and "abc" gives {0, 300}.
    */
   static long[] getVibratePattern(Context context, SharedPreferences prefs){
      Long default_duration=300L;
      String s=prefs.getString(context.getString(R.string.key_vibrate_duration), default_duration.toString());
      long duration=default_duration;
      try{
         duration=Long.parseLong(s);
      }catch(Exception ex){}
      if(duration<=0) duration=default_duration;
      long[] ret={0, duration};
      return ret;
   }
}
