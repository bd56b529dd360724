/*
 * Uploads one image into a photo album in three asynchronous steps while a progress notification
 * is shown. getUploadServer asks for an upload URL on a background thread. callback_server then
 * resamples and, when needed, rotates the image before posting it. The server, photo list, album
 * id and hash it returns go to photosSave, whose callback stores the photos locally under the
 * session user and reports them to the caller. A failure at any step switches the notification to
 * an error state.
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
import su.normedex.sovietkate.UploadProgressDisplayerToNotification;
import su.normedex.sovietkate.notifications.PhotoUploadNotification;
import su.normedex.sovietkate.session.Callback;

public class AlbumUploader{

	Activity activity;
	long album_id;
	Long group_id;
	String caption;
	int resize_option;
	Uri uri;
	Integer rotate=0;
	String dialog_title;
	PhotoUploadNotification notification;
	public boolean cancel_notification=true;

	UploadCallback callback;
	/**
	 * Field initializers run before the constructor body, so activity is still null here; the
	 * constructor passes the real activity through setActivity.
	 */
	Callback callback_server=new Callback(activity){
		@Override
		public void error(Throwable e) {
			super.error(e);
			displayError();
		}
		@Override
		public void ready(Object data) {
			String upload_url=(String)data;
			Log.i("Kate.AlbumUploader", "upload_url="+upload_url);
			// A null rotate means no angle was given, so it is read from the image itself. The
			// correction is applied only when resampling is on (resize_option not 0) and the angle
			// is nonzero.
			if( rotate == null)
				rotate = PhotoOrientationHelper.getOrientation(uri);

			uri = UploadHelper.resampleImage(activity, uri, resize_option);
			if( resize_option != 0 && rotate != 0)
				uri = PhotoOrientationHelper.fixOrientation(uri, rotate);

			uploadPhoto(upload_url);
		}
	};
	Callback callback_save=new Callback(activity){
		@Override
		public void error(Throwable e) {
			super.error(e);
			displayError();
		}
		@Override
		public void ready(Object data) {
			ArrayList photos=(ArrayList)data;
			Log.i("Kate.AlbumUploader", "photo count="+photos.size());
			// getMid gives the session user's id as a string; it must parse as a long or
			// Long.parseLong throws NumberFormatException.
			long uid = Long.parseLong(KApplication.session.getMid());
			KApplication.db.createOrUpdatePhotos(photos, uid);
			callback.success(photos);
			if(cancel_notification){
				PhotoUploadNotification.cancel();
			}
		}
	};

	private void displayError() {
		notification.displayError();
	}

	public AlbumUploader(Activity activity, Uri uri, long album_id,
			Long group_id, String caption, int resize_option,
			UploadCallback callback_to_upload_activity, String dialog_title,
			Integer rotate) {
		this.activity = activity;
		this.uri = uri;
		this.album_id = album_id;
		this.group_id = group_id;
		this.caption = caption;
		this.callback = callback_to_upload_activity;
		this.resize_option = resize_option;
		this.dialog_title = dialog_title;
		this.rotate = rotate;
		callback_server.setActivity(activity);
		callback_save.setActivity(activity);
		LeakDetector.getInstance().monitorObject(this);
	}


	/**
	 * Opens the image twice because the uploader takes two separate streams of it; progress is fed
	 * into the notification that getUploadServer created.
	 */
	private void uploadPhoto(String upload_url) {
		InputStream stream1 = null;
		InputStream stream2 = null;
		try {
			stream1 = activity.getContentResolver().openInputStream(uri);
			stream2 = activity.getContentResolver().openInputStream(uri);
			UploadProgressDisplayerToNotification displayer = new UploadProgressDisplayerToNotification(notification);
			PhotoUploader photoUploader = new PhotoUploader("file1", "file.jpg");
			JSONObject response = photoUploader.upload(stream1, stream2, upload_url, displayer);
			Helper.closeStream(stream1);
			Helper.closeStream(stream2);

			String server = response.getString("server");
			String photos_list = response.getString("photos_list");
			Long aid = Long.parseLong(response.getString("aid"));
			String hash = response.getString("hash");
			KApplication.session.photosSave(server, photos_list, aid, group_id, hash, caption, callback_save, activity);

		} catch (Throwable e) {
			displayError();
			if(!Helper.isNoiseException(e))
				Helper.reportError(e);
			e.printStackTrace();
		}
		finally{
			Helper.closeStream(stream1);
			Helper.closeStream(stream2);
		}
	}

	/**
	 * Must run before uploadPhoto, because it creates the notification that displayError and the
	 * progress displayer both use.
	 */
	public void getUploadServer() {
		notification = new PhotoUploadNotification(dialog_title, activity.getString(2131624150));
		notification.display(0, 0, true);
		new Thread(){
			@Override
			public void run() {
				KApplication.session.photosGetUploadServer(album_id, group_id, callback_server, activity);
			}
		}.start();
	}

	public void upload() {
		getUploadServer();
	}

}
