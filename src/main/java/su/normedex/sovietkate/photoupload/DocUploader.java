/*
 * Uploads a document from a File or a content Uri, with progress shown in a notification.
 * getUploadServer requests an upload URL on a background thread, and uploadPhoto streams the
 * content there. The file token that comes back is passed to saveDoc, whose callback clears the
 * notification and hands the saved Document to the caller. On errors the caller receives the File,
 * which is null for Uri uploads, and the notification is marked failed.
 */
package su.normedex.sovietkate.photoupload;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.elvaza.utils.PhotoUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.UploadProgressDisplayerToNotification;
import su.normedex.sovietkate.api.Document;
import su.normedex.sovietkate.notifications.PhotoUploadNotification;
import su.normedex.sovietkate.session.Callback;

public class DocUploader{

	Activity activity;
	File file;
    Uri uri;
	String filename;
    Long group_id = null;
    String type;
	PhotoUploadNotification notification;

	DocUploadCallback callback;
	/**
	 * activity is still null while field initializers run; the constructor supplies it through
	 * setActivity.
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
			Log.i("Kate.DocUploader", "upload_url="+upload_url);
			uploadPhoto(upload_url);
		}
	};
	Callback callback_save_photo=new Callback(activity){
		@Override
		public void error(Throwable e) {
			super.error(e);
			displayError();
		}
		@Override
		public void ready(Object data) {
			Document doc=(Document)data;
			PhotoUploadNotification.cancel();
			callback.success(doc);
		}
	};

	/**
	 * The caller is told first, then the notification changes; the notification must already
	 * exist, which getUploadServer ensures.
	 */
	private void displayError() {
		callback.error(file);
		notification.displayError();
	}

	public DocUploader(Activity activity, File file, Uri uri, String filename, long group_id, DocUploadCallback callback, String type) {
		this.activity = activity;
		this.file = file;
        this.uri = uri;
		this.filename = filename;
		this.callback = callback;
		// Only negative ids are kept, stored as their positive value; zero or positive leaves
		// group_id null. For example -42 stores 42, while 42 stores null.
		if (group_id < 0)
			this.group_id = -1*group_id;
        this.type = type;
		callback_server.setActivity(activity);
		callback_save_photo.setActivity(activity);
	}

	private void uploadPhoto(String upload_url) {
		InputStream stream1 = null;
		InputStream stream2 = null;
		try {
			// A File takes priority over the Uri; the file's own name is used only when no
			// filename was given.
			if(file!=null){
				stream1 = new FileInputStream(file);
				stream2 = new FileInputStream(file);
				if(filename == null) filename = file.getName();
			}
			else{
				stream1 = activity.getContentResolver().openInputStream(uri);
				stream2 = activity.getContentResolver().openInputStream(uri);
			}
			UploadProgressDisplayerToNotification displayer = new UploadProgressDisplayerToNotification(notification);
			PhotoUploader photoUploader = new PhotoUploader("file",filename);
			JSONObject response = photoUploader.upload(stream1, stream2, upload_url, displayer);

			// This local String shadows the File field for the rest of the try block.
			String file = response.getString("file");
			KApplication.session.saveDoc(file, callback_save_photo, activity);
			
		} catch (Throwable e) {
			displayError();
			if(!Helper.isNoiseException(e))
				Helper.reportError(e);
			e.printStackTrace();
		} finally {
			Helper.closeStream(stream1);
			Helper.closeStream(stream2);
		}
	}

	/**
	 * Must run first: it creates the notification that progress reporting and error handling use.
	 */
	public void getUploadServer() {
		notification = new PhotoUploadNotification(activity.getString(2131625335), activity.getString(2131624121));
		notification.display(0, 0, true);
		new Thread(){
			@Override
			public void run() {
                KApplication.session.docsGetUploadServer(group_id, type, callback_server, activity);
			}
		}.start();
	}

	public void upload() {
		getUploadServer();
	}

}
