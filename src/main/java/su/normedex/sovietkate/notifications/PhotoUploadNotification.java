/*
 * Shows an upload progress notification under the fixed id 15. The constructor prepares a builder
 * with a title and upload icon; display then updates the bar and a percent label, dropping updates
 * that arrive less than a second after the last shown one. displayError swaps in the error text
 * and removes the bar, and the static cancel clears id 15 from anywhere.
 */
package su.normedex.sovietkate.notifications;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.elvaza.utils.LeakDetector;

import su.normedex.sovietkate.BootReceiver;
import su.normedex.sovietkate.KApplication;

/* Этот класс отображает нотификация о фотографиях. */

public class PhotoUploadNotification {
	private NotificationCompat.Builder builder;
	private NotificationManager notifyManager;
	/**
	 * Minimum gap in milliseconds between two progress updates that actually reach the
	 * notification manager.
	 */
	private static long max_display_period=1*1000;
	private long last_display=0;
	String error_text;

	/**
	 * Uses the same id 15 that display and displayError post under, so it clears whichever is
	 * showing.
	 */
	public static void cancel()
	{
		NotificationManager mNotificationManager = (NotificationManager) KApplication.current.getSystemService(Context.NOTIFICATION_SERVICE);
		int id=15;
		mNotificationManager.cancel(id);
	}
	
	public PhotoUploadNotification(String text, String error_text)
	{
		LeakDetector.getInstance().monitorObject(this);
		this.error_text=error_text;
		notifyManager = (NotificationManager) KApplication.current.getSystemService(Context.NOTIFICATION_SERVICE);
		builder =new NotificationCompat.Builder(KApplication.current);
		builder.setContentTitle(text)
				.setSmallIcon(android.R.drawable.ic_menu_upload);
		// A content intent is only attached below API 14; it broadcasts to BootReceiver with
		// action "fake".
		if (Build.VERSION.SDK_INT<14) {
			Intent intent = new Intent(KApplication.current, BootReceiver.class);
			intent.setAction("fake");
			PendingIntent contentIntent = PendingIntent.getBroadcast(KApplication.current, 0, intent, 0);
			builder.setContentIntent(contentIntent);
		}
		MessagesNotification.setColor(builder);
	}
	private String getPercentText(int progress, int max_progress, boolean intermediate)
	{
		String text_percent="";
    	if (progress!=0 && !intermediate)
    	{	double kof=progress/(max_progress/100.);
    		text_percent=(int)kof+"%";
    	}
    	return text_percent;
	}
	public void display(int progress, int max_progress, boolean intermediate)
    {
		long current_time=System.currentTimeMillis();
		// The first call always passes because last_display starts at 0; calls within 1000 ms of
		// the last shown update are dropped without posting.
		if (current_time-last_display<max_display_period)
			return;
		last_display=current_time;
		builder.setProgress(progress, max_progress, intermediate);
		builder.setContentText(getPercentText(progress, max_progress,intermediate));
    	
    	notifyManager.notify(15,builder.build());
    }

	/**
	 * Not throttled; setProgress(0, 0, false) removes the bar so only the error text remains.
	 */
	public void displayError()
    {
		builder.setContentText(error_text)
				.setProgress(0, 0, false);
    	
    	notifyManager.notify(15,builder.build());
    }
}
