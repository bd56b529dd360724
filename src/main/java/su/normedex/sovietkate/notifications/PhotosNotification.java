/*
 * Posts a notification about newly uploaded photos that opens PhotosActivity for the signed-in
 * account. Nothing is posted without a session. The silent flag suppresses the ticker, vibration,
 * sound and LED, while the message preferences, silent mode and sleep mode govern them otherwise.
 * Each post reuses id 18, and FLAG_ONLY_ALERT_ONCE keeps a repost of a still-visible entry from
 * alerting again, so counts can be updated quietly.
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

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.PhotosActivity;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.Settings;

/* Этот класс отображает нотификация о фотографиях. */
 
public class PhotosNotification 
{
	/**
	 * Shared by display and cancel so the same entry is replaced or removed.
	 */
	static int id=18;

	/** Отобразить нотификацию, если это разрешено в настройках */
	public static void display(Context context, int number, boolean silent)
	{
		// The intent needs the current account's id from the session, so without a session nothing
		// is shown.
		if (KApplication.session==null)
			return;
		Intent intent = new Intent(context, PhotosActivity.class);
		intent.putExtra("su.normedex.sovietkate.uid", KApplication.session.getMid());
		intent.putExtra("su.normedex.sovietkate.aid", -10000L);
		CharSequence ticker_text = context.getText(R.string.new_uploaded_photos);
		NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
		if (!silent)
			builder.setTicker(ticker_text);
		builder.setContentTitle(context.getString(R.string.app_name));
		builder.setContentText(ticker_text);
		builder.setSmallIcon(Utils.getIconId(context));

		// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent so the current
		// account id is always used.
		PendingIntent contentIntent= PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		MessagesNotification.setColor(builder);

		Notification notification;
		notification = builder.build();
		boolean silent_mode= SilentMode.isEnabled();
		boolean sleep_mode= SleepModeHelper.isActiveSleepMode(context);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// A silent post skips every alert, LED included; it only updates the entry's text and
		// count.
		if (!silent)
		{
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
		}
		
		// Auto-cancel removes the entry on tap; ONLY_ALERT_ONCE stops reposts under id 18 from
		// alerting while it is still shown.
		notification.flags |= Notification.FLAG_AUTO_CANCEL| Notification.FLAG_ONLY_ALERT_ONCE;
		// A zero count leaves the number unset rather than showing 0.
		if (number!=0)
			notification.number=number;
		NotificationManager  mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(id,notification);
		return;
	}
	/**
	 * Removes the photos notification posted under id 18, if present.
	 */
	public static void cancel(Context context)
	{
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);		
	}
}
