/*
 * Builds and posts the single notification about replies and comments, and removes it again with
 * cancel. display first asks getShowMessage whether the sender and text may be shown. If they may,
 * it resolves a name with getUserName, looking in the local database first and then at the
 * passed-in fields, and builds ticker, title and body with makeNotificationText,
 * getNotificationTitle and getNotificationMessage. Otherwise it uses generic strings and no large
 * icon. Sound, vibration and LED are set on the built Notification only when silent is false, and
 * sound and vibration also need silent mode and sleep mode to be off.
 */
package su.normedex.sovietkate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import su.normedex.sovietkate.BlockActivity;
import su.normedex.sovietkate.CommentListAdapter;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.NewsCommentsActivity;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.Settings;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;

public class RepliesNotification {
   /**
    * Shared by display and cancel: posting again under the same id replaces the shown
    * notification, so at most one reply notification exists at a time.
    */
   static int id=6;
   
   public static void cancel(Context context){
      NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      mNotificationManager.cancel(id);
   }
   
   /**
    * cnt becomes the badge number when non-zero. repeating adds FLAG_ONLY_ALERT_ONCE, so
    * re-posting while the notification is still shown does not sound or vibrate again. silent
    * removes the ticker and all alerts. A positive user_id is a user and a negative one is a group
    * whose id is its absolute value; null skips every database lookup.
    */
   public static void display(Context context, int cnt, boolean repeating, boolean silent,
         String message, Long user_id, String user_name, String user_lastname, String group_name){
      Intent notificationIntent = new Intent(context, NewsCommentsActivity.class);

      // The rewritten message is used for both the ticker and the body text.
      message=CommentListAdapter.parseProfileLinks(message);

      /*Показывать ли в уведомлении, кто ответил и что написал.
      * Отключается в Настройках или блокировкой*/
      boolean show_show_notification=getShowMessage(context);

      CharSequence ticker_text = null;
      String header_text = null;
      CharSequence message_text = null;

      if (show_show_notification) {
         String user_name_target = getUserName(user_id, user_name, user_lastname, group_name);

         ticker_text = makeNotificationText(message, user_name_target);
         header_text = getNotificationTitle(context, user_name_target);
         message_text = getNotificationMessage(context, message);
      } else {
         // Hidden case: reply text and sender never reach the ticker, title or body.
         ticker_text = context.getText(R.string.Comment);
         header_text = context.getString(R.string.app_name);
         message_text = context.getText(R.string.Comment);
      }

      // Applied after the texts are chosen, so a silent update changes the content without
      // scrolling a ticker.
      if(silent) ticker_text=null;

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
      builder.setTicker(ticker_text);
      builder.setContentTitle(header_text);
      builder.setContentText(message_text);
      builder.setWhen(System.currentTimeMillis());

      int iconId=Utils.getIconId(context);
      builder.setSmallIcon(iconId);

      // The avatar is added only when the sender may be shown, so the hidden mode does not reveal
      // who replied through the picture.
      if(show_show_notification && Build.VERSION.SDK_INT>=10){
         Bitmap bitmap=getLargeIcon(user_id);
         if(bitmap!=null) builder.setLargeIcon(bitmap);
      }

      // Request code 0 with flags 0: if a matching PendingIntent already exists, it is returned
      // unchanged.
      builder.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0));
      // BigTextStyle lets the expanded notification show the whole message_text instead of one
      // truncated line.
      builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message_text));

      MessagesNotification.setColor(builder);

      // Vibration, sound, LED and flags are written to fields of the built object, so they must
      // come after build().
      Notification notification=builder.build();

      if(!silent){
         boolean silentModeEnabled=SilentMode.isEnabled();
         boolean is_active_sleep_mode=SleepModeHelper.isActiveSleepMode(context);
         SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);

         // Silent mode or an active sleep mode blocks vibration and sound, but not the LED below.
         if(!silentModeEnabled && !is_active_sleep_mode){
            boolean vibrate=prefs.getBoolean(context.getString(R.string.key_vibrate), false);
            // For example, with the duration preference at "500" the pattern is {0, 500}: no
            // delay, then one 500 ms buzz.
            if(vibrate) notification.vibrate = Utils.getVibratePattern(context, prefs);
         }

         if(!silentModeEnabled && !is_active_sleep_mode){
            boolean sound=prefs.getBoolean(context.getString(R.string.key_sound), true);
            if(sound){
               boolean sound_default=prefs.getBoolean(context.getString(R.string.key_sound_default), true);
               if(sound_default){
                  notification.sound=Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE+"://"
                        +context.getPackageName()+"/"+R.raw.ringtone_default);
               }else{
                  String ringtone_filename=prefs.getString(context.getString(R.string.key_ringtone), null);
                  ringtone_filename = MessagesNotification.fileRingtoneFix(ringtone_filename);
                  // When fileRingtoneFix yields null, the system default sound is used instead of
                  // a custom URI.
                  if(ringtone_filename==null) notification.defaults |= Notification.DEFAULT_SOUND;
                  else notification.sound=Uri.parse(ringtone_filename);
               }
            }
         }

         // The LED is on by default and does not depend on silent or sleep mode: 300 ms on, 1000
         // ms off, in the color from Settings.
         if(prefs.getBoolean(context.getString(R.string.key_light), true)){
            notification.ledARGB=Settings.getLedColor(context);
            notification.ledOnMS=300;
            notification.ledOffMS=1000;
            notification.flags|=Notification.FLAG_SHOW_LIGHTS;
         }
      }

      // With cnt of 0, number keeps its default and no count is shown.
      if(cnt!=0) notification.number=cnt;

      // Tapping the notification also dismisses it.
      notification.flags |= Notification.FLAG_AUTO_CANCEL;
      if(repeating) notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

      NotificationManager mNotificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      mNotificationManager.notify(id, notification);
   }
   
   /**
    * Follows the same sign rule as getUserName. Returns null when there is no id, no stored user
    * or group, or no photo URL; otherwise the bitmap comes from MessagesNotification's memory or
    * SD cache.
    */
   private static Bitmap getLargeIcon(Long user_id){
      if(user_id==null) return null;
      String photo;
      if(user_id>0){
         User user = KApplication.db.fetchUser(user_id);
         if(user!=null) photo = user.photo_medium_rec;
         else photo=null;
      }else{
         Group group=KApplication.db.fetchGroup(-user_id);
         if(group!=null) photo = group.photo_medium;
         else photo=null;
      }
      if(photo==null) return null;
      return MessagesNotification.getBitmapFromMemoryOrSdCache(photo);
   }

   /*Вернуть текст уведомления с текстом ответа*/
   private static CharSequence getNotificationMessage(Context context, String message){
      // Example: message "ok" gives "<Comment label>: ok". A null or empty message replaces this
      // with the bare label below.
      CharSequence message_text = context.getText(R.string.Comment) + ": " + message;

      if (TextUtils.isEmpty(message)){
         message_text = context.getText(R.string.Comment);
      }

      return message_text;
   }
   private static String getNotificationTitle(Context context, String user_name){
      String title=user_name;
      // An empty name, including the "" that getUserName returns when nothing is found, falls back
      // to the app name.
      if(TextUtils.isEmpty(user_name)){
         title=context.getString(R.string.app_name);
      }
      return title;
   }

   /*Показать ли в уведомлении о том, кто ответил*/
   private static boolean getShowMessage(Context context) {
      boolean show_message=PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(R.string.key_show_message), true);
      // The block flag overrides the preference, so sender and text stay hidden even if the user
      // enabled them.
      if(BlockActivity.getBlockFlag(context)){
         show_message=false;
      }
      return show_message;
   }

   /*Узнать имя пользователя, который ответил*/
   private static String getUserName(Long user_id, String user_name, String user_lastname, String group_name){
      // Never returns null: the result is the database name, else first plus last name from the
      // arguments, else group_name, else "".
      String user_name_target = "";

      if(user_id!=null){
         if(user_id>0){
            User user = KApplication.db.fetchUser(user_id);
            if(user!=null){
               user_name_target = user.first_name+" "+user.last_name;
            }
         } else {
            Group group = KApplication.db.fetchGroup(-user_id);
            if(group!=null){
               user_name_target = group.name;
            }
         }
      }

      /*Если в базе имени нет - берём имя и фамилию, затем название группы из уведомления*/
      if (TextUtils.isEmpty(user_name_target)) {
         // Both parts are required; a first name without a last name is skipped and the group name
         // is tried next.
         if (!TextUtils.isEmpty(user_name) && !TextUtils.isEmpty(user_lastname)) {
            user_name_target = user_name+" "+user_lastname;
         }
      }
      if (TextUtils.isEmpty(user_name_target)) {
         if (!TextUtils.isEmpty(group_name)) {
            user_name_target = group_name;
         }
      }

      return user_name_target;
   }

   private static CharSequence makeNotificationText(String message, String user_name_target){
      // Reads strings through KApplication.current rather than a passed context, so that field
      // must already be set.
      Context context = KApplication.current;
      String text = "";
      text += context.getString(R.string.Comment);
      // Example: name "Ann Lee" and message "ok" give "<Comment label>: Ann Lee: ok". An empty
      // part is dropped together with its ": " separator.
      text += (!TextUtils.isEmpty(user_name_target)) ? ": "+user_name_target : "";
      text += (!TextUtils.isEmpty(message)) ? ": "+message : "";

      return text;
   }
}
