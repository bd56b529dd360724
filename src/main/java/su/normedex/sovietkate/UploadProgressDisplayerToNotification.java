/*
 * Forwards upload progress to a PhotoUploadNotification, keeping the last total and position so
 * that every call redraws both.
 */
package su.normedex.sovietkate;

import android.util.Log;

import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.UploadProgressListener;

import su.normedex.sovietkate.notifications.PhotoUploadNotification;

public class UploadProgressDisplayerToNotification implements UploadProgressListener {

	PhotoUploadNotification notification;
	/**
	 * Total used until setTotalAmount is called.
	 */
	int max=100;
	int progress=0;

	public UploadProgressDisplayerToNotification(PhotoUploadNotification notification){
		this.notification=notification;
		LeakDetector.getInstance().monitorObject(this);
	}

	@Override
	public void publishProgress(long currentValue) {
		Log.i("Kate.UploadProgressDisplayerToNotification", "currentValue="+currentValue);
		// Values are narrowed to int without scaling and passed to the notification as given.
		progress=(int)currentValue;
		notification.display(max, progress, false);
	}

	@Override
	public void setTotalAmount(long totalAmount) {
		max=(int)totalAmount;
		notification.display(max, progress, false);
	}
}
