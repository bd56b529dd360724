/*
 * Posts a single "you have news" notification that opens the app's main screen on the news tab.
 * The text is fixed, and vibration, sound and LED follow the same message preferences and silent
 * or sleep checks that MessagesNotification uses, including its ringtone fallback. Every call
 * replaces the previous news notification because the id is always 1 and no tag is used.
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
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.Settings;

/* Этот класс отображает нотификацию о новостях. */

public class NewsNotification
{
	/** Отобразить нотификацию, если это разрешено в настройках */
	public static void display(Context context)
	{
		
		// The current_tab extra asks the main screen to open the tab named PostsNewsActivityTab
		// instead of its default one.
		Intent intent = Helper.createMainIntent(context);
		intent.putExtra("current_tab","PostsNewsActivityTab");
		
		CharSequence ticker_text = context.getText(R.string.you_have_the_news);
		NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
		builder.setTicker(ticker_text);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(ticker_text);
		builder.setSmallIcon(Utils.getIconId(context));

		// Request code 0 with no flags reuses any existing PendingIntent for this intent.
		PendingIntent contentIntent= PendingIntent.getActivity(context, 0, intent, 0);
		builder.setContentIntent(contentIntent);
		MessagesNotification.setColor(builder);

		Notification notification;
		notification = builder.build();
		
		boolean silent_mode=SilentMode.isEnabled();
		boolean sleep_mode=SleepModeHelper.isActiveSleepMode(context);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// The message vibration, sound and LED settings are reused, so news alerts behave exactly
		// like message alerts.
		if (!silent_mode && !sleep_mode && pref.getBoolean(context.getString(R.string.pref_messages_vibration_key), false))
			notification.vibrate=Utils.getVibratePattern(context,pref);
		
		if (!silent_mode && !sleep_mode && pref.getBoolean(context.getString(R.string.pref_messages_voice_key), true))
		{
			boolean is_default=(pref.getBoolean(context.getString(R.string.pref_messages_voice_default_key), true));
			if (is_default)
				notification.sound= Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.default_message_notification);
			else
			{
				String ringtone=pref.getString(context.getString(R.string.pref_messages_ringtone_key),null);
				ringtone=MessagesNotification.fileRingtoneFix(ringtone);
				if (ringtone!=null)
					notification.sound=Uri.parse(ringtone);
				else
					notification.defaults|=Notification.DEFAULT_SOUND;
			}
		}
		
		if (pref.getBoolean(context.getString(R.string.pref_messages_led_key), true))
		{
			notification.ledARGB=Settings.getLedColor(context);
			notification.ledOnMS=300;
			notification.ledOffMS=1000;
		    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
		
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		NotificationManager  mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Fixed id with no tag: a new news notification always replaces the one already shown.
		int id=1;
		mNotificationManager.notify(id,notification);
		return;
	}
}
