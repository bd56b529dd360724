/*
 * Builds and posts the status-bar notification for an incoming message, one entry per conversation
 * thread. display decides through getShowMessage whether sender and text may appear, fills title,
 * text and avatar from locally stored user or group records, and adds tap, reply and mark-as-read
 * actions. It then applies vibration, sound and LED from the default preferences, with vibration
 * and sound skipped in silent or sleep mode. Each entry is posted with the thread id as tag and
 * the fixed id 2, so cancel(context, thread_id) removes exactly that thread's notification.
 * fileRingtoneFix and setColor are also called by the other notification classes in this package.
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
import android.support.v4.app.RemoteInput;

import com.elvaza.utils.ChatNotificationsHelper;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;

import java.io.File;

import su.normedex.sovietkate.BlockActivity;
import su.normedex.sovietkate.DialogsActivity;
import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.HiddenChats;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.MessageThreadActivity;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.Settings;
import su.normedex.sovietkate.ThreadIdHelper;
import su.normedex.sovietkate.WearReceiver;
import su.normedex.sovietkate.api.Api;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.theme.ColorTheme;

/* Этот класс отображает нотификацию новых сообщений. */

public class MessagesNotification {
	/**
	 * Shared id for every message notification; threads are kept apart by the string tag passed to
	 * notify and cancel, so the same id under a different tag gives a separate entry.
	 */
	private static int id=2;

	/** Отобразить нотификацию, если это разрешено в настройках */
	public static void display(Context context, String body, Long from_id, Long chat_id)
	{
		// Conversations muted through ChatNotificationsHelper post nothing at all.
		if (ChatNotificationsHelper.isDisabledChat(context,from_id,chat_id))
			return;
		// The combined thread id serves as the notification tag, as the request code of the reply
		// and read broadcasts, and as the key for the hidden-chat check.
		long thread_id= ThreadIdHelper.makeThreadId(chat_id,from_id);
		boolean show_message=getShowMessage(context, thread_id);
		String ticker;
		String content_title;
		String content_text;
		// When text is hidden (preference off, block flag set or chat hidden), ticker and title
		// fall back to the generic new-message string and the body is empty, so neither sender nor
		// text is exposed.
		if (show_message)
		{
			ticker =makeNotificationText(body,from_id,context);
			content_title=getUserName(from_id);
			// The body is unescaped by Api.unescape before display, both here and in
			// makeNotificationText.
			content_text= Api.unescape(body);
		}
		else
		{
			ticker =context.getString(R.string.new_message);
			content_title=context.getString(R.string.new_message);
			content_text="";
		}

		// In two-pane mode a tap opens the thread screen directly; otherwise it opens the dialogs
		// list and a separate reply action is added below.
		boolean is_two_pane=KApplication.isTwoPaneMessages() && MessageThreadActivity.getShowLeftPane();
		Class<?> activity_class= is_two_pane ? MessageThreadActivity.class : DialogsActivity.class;
		Intent intent = new Intent(context, activity_class);
		// With CLEAR_TOP and SINGLE_TOP together, an existing instance of the target activity is
		// brought forward and receives the intent through onNewIntent instead of being recreated.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); //FLAG_ACTIVITY_SINGLE_TOP - is very important

		NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
		builder.setTicker(ticker);
		builder.setContentTitle(content_title);
		builder.setContentText(content_text);
		builder.setWhen(System.currentTimeMillis());
		builder.setSmallIcon(Utils.getMessagesIconId(context));
		// The avatar is only attached when content is shown, so private mode does not reveal the
		// sender through the picture.
		if (show_message && Build.VERSION.SDK_INT >= 10)
		{
			Bitmap bm=getLargeIcon(context,from_id);
			if (bm!=null)
				builder.setLargeIcon(bm);
		}

		// Request code 1 with no flags means all message notifications share one content
		// PendingIntent; the intent carries no extras, so nothing thread-specific is lost.
		PendingIntent contentIntent= PendingIntent.getActivity(context, 1, intent, 0);
		builder.setContentIntent(contentIntent);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content_text));
		// High priority (heads-up) is set only when heads-up is on and popup reply is off; both
		// default to true, so with untouched settings priority stays default.
		if (PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("headsup_notifications",true) &&
				!PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_popup_reply",true))
		{
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		}

		// The reply action needs a chat or sender to address; chat_id takes precedence over
		// from_id here and in both broadcast intents below.
		if (!is_two_pane && (chat_id!=null || from_id!=null))
		{
			Intent reply_intent = new Intent(context, MessageThreadActivity.class);
			reply_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

			if (chat_id!=null)
				reply_intent.putExtra("su.normedex.sovietkate.chat_id", chat_id);
			else
				reply_intent.putExtra("su.normedex.sovietkate.message_uid", from_id);
			// One request code per conversation keeps threads from overwriting each other's
			// PendingIntent, and FLAG_CANCEL_CURRENT replaces an older one with the same code so
			// the new extras apply; for example chat_id 5 gives request code 5.
			int request_id=chat_id!=null ? chat_id.intValue() : from_id.intValue();
			PendingIntent reply_pending= PendingIntent.getActivity(context, request_id, reply_intent, PendingIntent.FLAG_CANCEL_CURRENT);
			int icon_id=R.drawable.ic_action_chat_dark;
			builder.addAction(icon_id,context.getText(R.string.new_message),reply_pending);
		}

		setColor(builder);

		// The wearable reply action is added in every configuration, independent of pane mode and
		// API level.
		addWearableReplyAction(context,from_id,chat_id,builder);

		// On API 24 and later a phone-side inline reply is added; its intent matches the wearable
		// one in component, action "reply" and request code, so both actions resolve to the same
		// PendingIntent and use the same result key "extra_voice_reply".
		if (Build.VERSION.SDK_INT >= 24 && (chat_id!=null || from_id!=null)) {

			String replyLabel = context.getResources().getString(R.string.answer);
			RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
					.setLabel(replyLabel)
					.build();
			Intent replyIntent;
				replyIntent= new Intent(context, WearReceiver.class);
			replyIntent.setAction("reply");
			if (chat_id!=null)
				replyIntent.putExtra("chat_id",chat_id);
			else
				replyIntent.putExtra("from_id",from_id);
			PendingIntent replyPendingIntent=PendingIntent.getBroadcast(context,(int)thread_id,replyIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Action action =
					new NotificationCompat.Action.Builder(R.drawable.ic_action_chat_dark,
						context.getString(R.string.answer), replyPendingIntent)
						.addRemoteInput(remoteInput)
						.build();

			builder.addAction(action);
		}
		// Action "read" differs from "reply", so this broadcast gets its own PendingIntent even
		// though it shares the thread id as request code.
		if (chat_id!=null || from_id!=null)
		{
			Intent read_intent;
			read_intent= new Intent(context, WearReceiver.class);
			read_intent.setAction("read");
			if (chat_id!=null)
				read_intent.putExtra("chat_id",chat_id);
			else
				read_intent.putExtra("from_id",from_id);
			PendingIntent readPendingIntent=PendingIntent.getBroadcast(context,(int)thread_id,read_intent,PendingIntent.FLAG_UPDATE_CURRENT);

			int icon_id=R.drawable.ic_action_accept_dark;

			builder.addAction(icon_id,context.getText(R.string.mark_as_read),readPendingIntent);
		}

		Notification notification;
		// Vibration, sound and LED are written straight into the built Notification's fields
		// rather than through the builder.
		notification = builder.build();

		boolean silent_mode=SilentMode.isEnabled();
		boolean sleep_mode=SleepModeHelper.isActiveSleepMode(context);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// Vibration defaults to off, while sound and LED default to on.
		if (!silent_mode && !sleep_mode && pref.getBoolean(context.getString(R.string.pref_messages_vibration_key), false))
			notification.vibrate=Utils.getVibratePattern(context,pref);

		if (!silent_mode && !sleep_mode && pref.getBoolean(context.getString(R.string.pref_messages_voice_key), true))
		{
			// The default choice plays the sound bundled in the app's raw resources, addressed by
			// an android.resource URI built from the package name.
			boolean is_default=(pref.getBoolean(context.getString(R.string.pref_messages_voice_default_key), true));
			if (is_default)
			{
				notification.sound= Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.default_message_notification);
			}
			else {
				String ringtone = pref.getString(context.getString(R.string.pref_messages_ringtone_key), null);
				// A ringtone that is unset or removed by fileRingtoneFix falls back to the system
				// default sound.
				ringtone=fileRingtoneFix(ringtone);
				if (ringtone!=null)
					notification.sound=Uri.parse(ringtone);
				else
					notification.defaults|=Notification.DEFAULT_SOUND;
			}
		}

		// The LED is not gated by silent or sleep mode; it blinks 300 ms on and 1000 ms off in the
		// configured color.
		if (pref.getBoolean(context.getString(R.string.pref_messages_led_key), true))
		{
			notification.ledARGB= Settings.getLedColor(context);
			notification.ledOnMS=300;
			notification.ledOffMS=1000;
		    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}

		// Auto-cancel removes the entry once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager  mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Posting again for the same thread replaces its earlier notification, since tag and id
		// both match.
		mNotificationManager.notify(Long.toString(thread_id),id,notification);
		return;
	}

	/**
	 * Adds a reply action shown only on wearables through WearableExtender; its remote input
	 * offers preset choices from a string-array resource, and the reply is broadcast to
	 * WearReceiver with action "reply" and either chat_id or from_id.
	 */
	private static void addWearableReplyAction(Context context, Long from_id, Long chat_id, NotificationCompat.Builder builder) {
		String answer=context.getResources().getString(R.string.answer);

		String[] smilesList=context.getResources().getStringArray(2130903108);


		RemoteInput remoteInput = new RemoteInput.Builder("extra_voice_reply")
				.setLabel(answer).setChoices(smilesList)
				.build();

		Intent intent = new Intent(context, WearReceiver.class);
		intent.setAction("reply");

		if (chat_id!=null) {
			intent.putExtra("chat_id", chat_id);
		} else
			intent.putExtra("from_id",from_id);

		// Request code is the thread id, so each thread gets its own PendingIntent with its own
		// chat_id/from_id extras.
		int request_id=(int)ThreadIdHelper.makeThreadId(chat_id,from_id);
		PendingIntent replyPendingIntent=PendingIntent.getBroadcast(context,request_id,intent,PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Action action =
				new NotificationCompat.Action.Builder(2131231183,
						context.getString(R.string.answer), replyPendingIntent)
						.addRemoteInput(remoteInput)
						.build();

		NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().addAction(action);


		builder.extend(wearableExtender);
	}

	public static void cancel(Context context)
	{

	}

	/**
	 * Removes the entry posted by display for this thread; the tag must be built with the same
	 * Long.toString(thread_id).
	 */
	public static void cancel(Context context, long thread_id)
	{
		NotificationManager  mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(Long.toString(thread_id),id);
	}

	static String fileRingtoneFix(String ringtone)
	{
		if (ringtone!=null && (Build.MODEL.startsWith("Redmi") || Build.MODEL.startsWith("Mi ") || Build.MODEL.startsWith("MI ") || Build.MODEL.equals("DUA-L22") || Build.MODEL.equals("MIX") || Build.MODEL.equals("Impress_Lion_4G") || Build.MODEL.startsWith("Mi-") || Build.MODEL.equals("LLD-L31")) && Build.VERSION.SDK_INT>=24 && Build.VERSION.SDK_INT<=27 && ringtone.startsWith("file://"))
			ringtone=null;
		return ringtone;
	}

	/**
	 * Reads only the local database and image caches, never the network; returns null when the
	 * sender is unknown, not stored, or has no photo URL.
	 */
	private static Bitmap getLargeIcon(Context context, Long from_id)
	{
		if (from_id==null)
			return null;
		String url_str;
		// Ids that User.isVirtualUser flags are mapped to a group whose photo is used; all others
		// use the user's photo_medium_rec.
		if (!User.isVirtualUser(from_id))
		{
			User user= KApplication.db.fetchUser(from_id);
			if (user!=null)
				url_str=user.photo_medium_rec;
			else
				url_str=null;
		}
		else
		{
			Group group=KApplication.db.fetchGroup(User.virtualUserIdToGroupId(from_id));
			if (group!=null)
				url_str=group.photo_medium;
			else
				url_str=null;
		}
		if (url_str==null)
			return null;
		return getBitmapFromMemoryOrSdCache(url_str);
	}

	/**
	 * Tries the in-memory cache first, then decodes the cached file from disk through the image
	 * loader, and returns null when neither holds the image; nothing is downloaded.
	 */
	public static Bitmap getBitmapFromMemoryOrSdCache(String url_str)
	{
		Bitmap ret;
		if (KApplication.getImageLoader().isCachedInMemory(url_str))
		{
			ret=KApplication.getImageLoader().getFromMemoryCache(url_str);
		}
		else
		{
			File f=KApplication.getImageLoader().getCacheFile(url_str);
			if (f.exists())
			{
				ret=KApplication.getImageLoader().decodeFile(f,300,300,false,false);
			}
			else
				ret=null;
		}
		return ret;
	}

	/**
	 * A hidden chat always returns false; otherwise the block flag forces false, and without it
	 * the show-message preference decides, defaulting to true.
	 */
	public static boolean getShowMessage(Context context, long thread_id)//Should we include message's text in the notification message
	{
		boolean show_message=PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_show_message_key), true);
		if (BlockActivity.getBlockFlag(context))
			show_message=false;
		if (HiddenChats.isHiddenNow(thread_id))
			return false;
		return show_message;
	}

	private static String getUserName(Long mid)
	{
		// Users give "first last", virtual ids give the group name, and a null id or a missing
		// record gives an empty string.
		String name="";
		if (mid==null)
			return "";

		if (!User.isVirtualUser(mid))
		{
			User user= KApplication.db.fetchUser(mid);
			if (user!=null)
				name=user.first_name +" "+user.last_name;
		}
		else
		{
			Group group=KApplication.db.fetchGroup(User.virtualUserIdToGroupId(mid));
			if (group!=null)
				name=group.name;
		}
		return name;
	}

	/** Сделать текст для нотификации. */

	private static String makeNotificationText(String message_text, Long mid, Context context)
	{
		// Joins name and text with ": " only when both are non-empty: name N and body "hi" give
		// "N: hi", an unknown sender gives "hi", an empty body gives "N"; any exception is
		// reported and the generic new-message string returned.
		String text_early="";
		try {
			String first_name = getUserName(mid);
			if (first_name != null) text_early += first_name;
			if (text_early.length() != 0 && message_text != null && message_text.length() != 0)
				text_early += ": ";
			if (message_text != null) text_early += Api.unescape(message_text);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
			return context.getString(R.string.new_message);
		}
		return text_early;
	}

	static void setColor(NotificationCompat.Builder builder) {
		// Accent color comes from the current theme's header background, giving all notifications
		// in this package the same tint.
		builder.setColor(ColorTheme.getColorTheme().getHeaderBgColor());
	}
}
