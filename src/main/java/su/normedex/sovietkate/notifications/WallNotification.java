/*
 * Builds and posts a status-bar notification for a wall post. The owner is a signed id: positive
 * values are users, and any other value is a group looked up by the negated id. display reads the
 * owner's name and cached avatar from the local database, prefixes the post text and appends an
 * attachment summary, then sets a tap intent that opens the wall screen. Sound and vibration come
 * from the default preferences and are skipped entirely while silent or sleep mode is active, but
 * the LED setting applies either way. Each owner gets one notification slot, so a newer post from
 * the same owner replaces the older one.
 */
package su.normedex.sovietkate.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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

import su.normedex.sovietkate.CommentListAdapter;
import su.normedex.sovietkate.DialogsAdapter;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.Settings;
import su.normedex.sovietkate.WallActivity2;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.api.WallMessage;
import su.normedex.sovietkate.db.DataHelper;

public class WallNotification {
	
	/**
	 * Prefix multiplied into every notification id this class posts, which keeps them in their own
	 * band: 17 gives ids from 17000000 to 17999999.
	 */
	static int id = 17;
	
	public static void display(Context context, WallMessage m, long user_id, int original) {

		Intent intent = new Intent(context, WallActivity2.class);
		intent.putExtra("su.normedex.sovietkate.user_id", Long.toString(user_id));
		// Only original == 1 asks the wall screen to show suggested posts; any other number passes
		// false.
		intent.putExtra("show_suggested", original == 1);
		DataHelper.repostCompatibilityHack(m);

		String notificationText = makeNotificationText();
		String notificationTitle = getNotificationTitle(user_id);
		CharSequence notificationMessage = getNotificationMessage(m);


		NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
				.setTicker(notificationText)
				.setContentTitle(notificationTitle)
				.setContentText(notificationMessage)
				.setWhen(System.currentTimeMillis())
				.setSmallIcon(Utils.getIconId(context));

		// Large icons are set only on API level 10 and above; below that the notification shows
		// just the small icon.
		if(Build.VERSION.SDK_INT >=10){
			Bitmap largeIcon = getLargeIcon(user_id);
			if(largeIcon!=null)
				nb.setLargeIcon(largeIcon);
		}

		// The owner id is the request code, so each owner gets a separate PendingIntent;
		// FLAG_UPDATE_CURRENT lets a later post from the same owner refresh the extras of the
		// existing one.
		PendingIntent pending = PendingIntent.getActivity(context, (int)user_id,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		nb.setContentIntent(pending);


		nb.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationMessage));

		MessagesNotification.setColor(nb);

		Notification n = nb.build();


		boolean isSilentModeEnabled = SilentMode.isEnabled();
		boolean isSleepModeEnabled = SleepModeHelper.isActiveSleepMode(context);
		SharedPreferences preferences=PreferenceManager.getDefaultSharedPreferences(context);
		if(!isSilentModeEnabled && !isSleepModeEnabled){
			boolean vibrate = preferences.getBoolean(context.getString(2131624291), false);
			if(vibrate){
				n.vibrate = Utils.getVibratePattern(context, preferences);
			}
            boolean play_notify_sound = preferences.getBoolean(context.getString(2131624289), true);
			if(play_notify_sound){
				boolean is_default_sound = preferences.getBoolean(context.getString(2131624290), true);
				// The default sound is a raw resource inside this app's own package. A custom
				// choice is read as a URI string, and if none is stored the system default sound
				// flag is used instead.
				if(is_default_sound){
					n.sound = Uri.parse("android.resource://"+context.getPackageName()+"/2131558401");
				}
				else {
					String notify_uri = preferences.getString(context.getString(2131624288), null);
					notify_uri=MessagesNotification.fileRingtoneFix(notify_uri);
					if(notify_uri!=null)
						n.sound = Uri.parse(notify_uri);
					else
						n.defaults |= Notification.DEFAULT_SOUND;
				}
			}
		}
		boolean is_blink_light = preferences.getBoolean(context.getString(2131624283), true);
		// The LED blinks 300 ms on and 1000 ms off in the configured colour; FLAG_SHOW_LIGHTS is
		// what makes these fields take effect.
		if(is_blink_light){
			n.ledARGB = Settings.getLedColor(context);
			n.ledOnMS = 300;
			n.ledOffMS = 1000;
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
		}	

		n.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The arithmetic is done in long before the cast. Java's remainder keeps the dividend's
		// sign, so abs folds groups onto the same range as users: owner -123456789 gives -456789,
		// abs 456789, id 17456789. Owners whose ids end in the same six digits share one slot.
		int unique_notification_id = (int)(id*1000000+ Math.abs(user_id % 1000000));
		notificationManager.notify(unique_notification_id, n);
	}

	/**
	 * Returns null when the owner is absent from the database, has no photo URL, or the bitmap is
	 * in neither the memory nor the SD cache; no network fetch happens here.
	 */
	private static Bitmap getLargeIcon(Long user_id) {
		if(user_id==null)
			return null;
		String photo_url=null;
		if(user_id>0){
			User user=KApplication.db.fetchUser(user_id);
			if(user!=null)
				photo_url=user.photo_medium_rec;
		}
		else{
			Group group=KApplication.db.fetchGroup(-user_id);
			if(group!=null)
				photo_url=group.photo_medium;
		}
		if(photo_url==null)
			return null;
		return MessagesNotification.getBitmapFromMemoryOrSdCache(photo_url);
	}

	private static CharSequence getNotificationMessage(WallMessage m) {
		String notificationMessage;
		String text=CommentListAdapter.parseProfileLinks(m.text);
		notificationMessage=KApplication.current.getText(2131625234)+": "+text;
		// The string already holds at least ": ", so the isEmpty check never stops the space, and
		// attachments always follow the text as " (summary)".
		if(m.attachments!=null && m.attachments.size()>0){
			if(!TextUtils.isEmpty(notificationMessage))
				notificationMessage+=" ";
			notificationMessage+="("+ DialogsAdapter.getAttachmnetsText(KApplication.current, m.attachments)+")";
		}
		return notificationMessage;
	}

	private static String getNotificationTitle(long user_id) {
		String title = getUserName(user_id);
		return title;
	}

	/**
	 * Falls back to an empty title when the user or group row is absent; an owner id of 0 takes
	 * the group branch.
	 */
	private static String getUserName(long user_id) {
		String name="";
		if(user_id>0){
			User user=KApplication.db.fetchUser(user_id);
			if(user!=null)
				name=user.first_name+" "+user.last_name;
		}
		else{
			Group group=KApplication.db.fetchGroup(-user_id);
			if(group!=null)
				name=group.name;
		}
		return name;
	}

	private static String makeNotificationText() {
		String notificationText=KApplication.current.getString(2131624814);
		return notificationText;
	}

}
