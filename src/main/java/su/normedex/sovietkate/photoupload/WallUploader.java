/*
 * Uploads one photo to a user's or a group's wall. upload creates the progress notification and,
 * on a background thread, asks the session for a wall upload server. callback_server then fixes
 * rotation, resamples the image and sends it with PhotoUploader. The returned server, photo and
 * hash go to saveWallPhoto, whose callback_save_photo passes the saved photo list to the caller.
 * notification must exist before any callback fires, since displayError does not check it.
 */
package su.normedex.sovietkate.photoupload;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.PhotoOrientationHelper;
import com.elvaza.utils.PhotoUploader;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.UploadProgressDisplayerToNotification;
import su.normedex.sovietkate.notifications.PhotoUploadNotification;
import su.normedex.sovietkate.session.Callback;

public class WallUploader {
	Activity activity;
	Uri uri;
	UploadCallback callback;
	// activity is still null here; the constructor sets it through setActivity()
	Callback callback_server=new Callback(activity){
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			displayError();
		}
		@Override
		public void ready(Object data) {
			String upload_url=(String)data;
			Log.i("Kate.WallUploader", "upload_url="+upload_url);
			// Rotation is read from the original uri before resampleImage may swap it for a temp
			// file; a value given to the constructor is kept.
			if(WallUploader.this.rotate==null)
				WallUploader.this.rotate=PhotoOrientationHelper.getOrientation(WallUploader.this.uri);
			WallUploader.this.uri=UploadHelper.resampleImage(WallUploader.this.activity, WallUploader.this.uri, WallUploader.this.resize_option);
			// Rotation is fixed only when resize_option is non-zero, so with option 0 the file
			// goes up unrotated even if it carries a rotation.
			if(WallUploader.this.resize_option!=0 && WallUploader.this.rotate!=0)
				WallUploader.this.uri=PhotoOrientationHelper.fixOrientation(WallUploader.this.uri, WallUploader.this.rotate);
			uploadPhoto(upload_url);
		}
	};
	Callback callback_save_photo=new Callback(activity){
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			displayError();
		}
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object data) {
			ArrayList arr = (ArrayList)data; 
			Log.i("Kate.WallUploader", "photo count="+arr.size());
			// Setting the public cancel_notification to false leaves the notification in place
			// after saving.
			if(WallUploader.this.cancel_notification)
				PhotoUploadNotification.cancel();
			WallUploader.this.callback.success(arr);
		}
	};
	Long user_id=null;
	Long group_id =null;
	public boolean cancel_notification=true;
	int resize_option;
	Integer rotate;
	String dialog_title;
	PhotoUploadNotification notification;
	
	public WallUploader(final Activity a, Uri uri, long user_id, int resize_option, UploadCallback callback, Integer rotate, String dialog_title){
		this.activity=a;
		this.uri=uri;
		this.callback=callback;
		// The id is signed: a positive value is a user, otherwise its negation is a group. For
		// example, -42 sets group_id to 42 and leaves user_id null, and 0 becomes group 0.
		if(user_id>0)
			this.user_id=user_id;
		else
			this.group_id =-user_id;
		this.resize_option=resize_option;
		this.rotate=rotate;
		this.dialog_title=dialog_title;
		if(this.dialog_title==null)
			this.dialog_title=a.getString(R.string.upload_photo_title);
        callback_server.setActivity(activity);
        callback_save_photo.setActivity(activity);
        LeakDetector.getInstance().monitorObject(this);
	}
	
	private void displayError(){
		notification.displayError();
	}
	
	private void uploadPhoto(final String upload_url) {
		InputStream is1=null;
		InputStream is2=null;
		try {
		    is1=activity.getContentResolver().openInputStream(uri);
		    is2=activity.getContentResolver().openInputStream(uri);
		    UploadProgressDisplayerToNotification request = new UploadProgressDisplayerToNotification (notification);
		    JSONObject json = new PhotoUploader ("photo", "file.jpg").upload(is1, is2, upload_url, request);
		    // getString throws if server, photo or hash is missing, which lands in the catch and
		    // shows the error.
		    String server = json.getString("server");
		    String photos_list = json.getString("photo");
		    String hash = json.getString("hash");
		    // If the activity is closing, the sent file is not saved to the wall and the caller's
		    // callback is not called.
		    if(activity.isFinishing())
		    	return;
		    KApplication.session.saveWallPhoto(server, photos_list, hash, user_id, group_id, callback_save_photo, activity);
		} 
		catch (Throwable ex) {
			displayError();
			if(!Helper.isNoiseException(ex))
				Helper.reportError(ex);
		    ex.printStackTrace();
		}
		finally {
			Helper.closeStream(is1);
			Helper.closeStream(is2);
		}
	}
	
	public void getUploadServer(){
		notification = new PhotoUploadNotification (dialog_title, activity.getString(2131624150));
 		notification.display(0, 0, true);
		new Thread() {
			public void run() {
				KApplication.session.photosGetWallUploadServer (user_id, group_id, callback_server, activity);
			}
		}.start();
	}
	
	public void upload(){
		getUploadServer();
	}
}
