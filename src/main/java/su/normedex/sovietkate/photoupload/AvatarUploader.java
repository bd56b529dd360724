/*
 * Uploads an image as a profile photo, or as a chat photo through uploadForChat, with progress
 * shown in a horizontal ProgressDialog. The chosen entry point sets the mode and target.
 * getUploadServer then shows the dialog and requests an upload URL on a background thread.
 * callback_server resamples and rotates the image, appends any square-crop parameter and posts the
 * file. The reply is saved through saveOwnerPhoto or setChatPhoto, and either save callback
 * reports success with a null result. Each path that ends the flow dismisses the dialog unless the
 * activity is finishing.
 */
package su.normedex.sovietkate.photoupload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.util.Log;

import com.elvaza.utils.PhotoOrientationHelper;
import com.elvaza.utils.PhotoUploader;

import java.io.InputStream;

import org.json.JSONObject;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.UploadProgressDisplayer;
import su.normedex.sovietkate.session.Callback;

public class AvatarUploader{
	
	Activity activity;
	Uri uri;
	int resize_option;
	int rotate = 0;
	Long owner_id = null;
	boolean for_chat = false;
	/**
	 * Stays empty unless setSquareCrop gets a non-null value; it is appended verbatim to the
	 * upload URL.
	 */
	String _square_crop = "";

	long chat_id;
	UploadProgressDisplayer displayer;
	String server;
	String photo;
	ProgressDialog pd;

	UploadCallback callback;
	/**
	 * Field initializers run before the constructor, so activity is null here until setActivity is
	 * called in the constructor.
	 */
	Callback callback_server=new Callback(activity){
		@Override
		public void error(Throwable e) {
			super.error(e);
			dismissProgressDialog();
		}
		@Override
		public void ready(Object data) {
			String upload_url=(String)data;
            Log.i("Kate.AvatarUploader", "upload_url="+upload_url);

            uri = UploadHelper.resampleImage(activity, uri, resize_option);
            // rotate is a plain int with no auto-detection; it is applied only when resampling is
            // on and the angle is nonzero.
            if( resize_option != 0 && rotate != 0)
                uri = PhotoOrientationHelper.fixOrientation(uri, rotate);

			uploadPhoto(upload_url+_square_crop);
		}
	};
	Callback callback_save_photo=new Callback(activity){
		@Override
		public void error(Throwable e) {
			super.error(e);
			dismissProgressDialog();
		}
		@Override
		public void ready(Object data) {
			// The two reply entries are only logged, and the caller receives null. Cast or index
			// failures are caught so that the dialog is still dismissed below.
			try{
				String[] r = (String[]) data;
				String src = r[0];
				String hash1 = r[1];
				Log.i("Kate.AvatarUploader", "photo src="+src+" hash1="+hash1);
				callback.success(null);
			}
			catch(Throwable e){
				e.printStackTrace();
				if(!Helper.isNoiseException(e))
					Helper.reportError(e);
			}
			dismissProgressDialog();
		}
	};
	Callback callback_save_chat_photo=new Callback(activity){
		@Override
		public void error(Throwable e) {
			super.error(e);
			dismissProgressDialog();
		}
		@Override
		public void ready(Object data) {
			try{
				Long message_id = (Long) data;
				Log.i("Kate.AvatarUploader", "message_id="+message_id);
				callback.success(null);
			}
			catch(Throwable e){
				e.printStackTrace();
				if(!Helper.isNoiseException(e))
					Helper.reportError(e);
			}
			dismissProgressDialog();
		}
	};

	/**
	 * May be called from background threads, so the dismissal is posted to the UI thread; nothing
	 * is posted once the activity is finishing.
	 */
	private void dismissProgressDialog() {
		if(!activity.isFinishing()){
			activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						pd.dismiss();
					}});
		}
	}

	public AvatarUploader(Activity activity, Uri uri, int resize_option,
			UploadCallback callback_to_upload_activity, int rotate) {
		this.activity=activity;
		this.uri=uri;
		this.callback=callback_to_upload_activity;
		this.resize_option=resize_option;
		this.rotate = rotate;
		callback_server.setActivity(activity);
		callback_save_photo.setActivity(activity);
		callback_save_chat_photo.setActivity(activity);
	}

	private void uploadPhoto(String upload_url) {
		try{
			InputStream is0=activity.getContentResolver().openInputStream(uri);
			InputStream is1=activity.getContentResolver().openInputStream(uri);
			PhotoUploader photoUploader=new PhotoUploader("photo", "file.jpg");
			JSONObject response=photoUploader.upload(is0, is1, upload_url, displayer);

			// Chat uploads use only the raw "response" field, so server, photo and hash stay null;
			// profile uploads need all three for saveOwnerPhoto.
			String hash=null;
			if(for_chat){
				server=null;
				photo=null;
			}
			else{
				server=response.getString("server");
				photo=response.getString("photo");
				hash=response.getString("hash");
			}
			String response_chat = null;
			if(for_chat) 
				response_chat = response.getString("response");
			// If the activity began finishing during the upload, the save request is skipped and
			// no save callback runs.
			if(activity.isFinishing())
				return;
			if(for_chat)
				KApplication.session.setChatPhoto(response_chat, callback_save_chat_photo, activity);
			else
				KApplication.session.saveOwnerPhoto(server,photo,hash,callback_save_photo, activity);
		} 
		catch (Throwable e) {
			dismissProgressDialog();
			if(!Helper.isNoiseException(e))
				Helper.reportError(e);
			e.printStackTrace();
		}
	}

	/**
	 * Must run before any upload work so that pd and displayer exist. for_chat, chat_id and
	 * owner_id are read on the background thread, so the entry points set them first.
	 */
	public void getUploadServer() {
		pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage(activity.getText(2131625227));
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(false);
        pd.show();
        displayer=new UploadProgressDisplayer(pd);
		new Thread(){
			@Override
			public void run() {
				if(for_chat)
					KApplication.session.photosGetChatUploadServer(chat_id, null, null, null, callback_server, activity);
				else
					KApplication.session.photosGetOwnerPhotoUploadServer(owner_id, callback_server, activity);
			}
		}.start();
	}
	
	public void upload() {
		getUploadServer();
	}
	public void upload(Long owner_id) {
		this.owner_id = owner_id;
		getUploadServer();
	}
	public void uploadForChat(long chat_id) {
		for_chat = true;
		this.chat_id = chat_id;
		getUploadServer();
	}
	/**
	 * Call before upload, because the value is read only when the upload URL arrives. For example
	 * "x" becomes "&_square_crop=x", which joins the URL as an extra query parameter; null leaves
	 * any earlier value unchanged.
	 */
	public AvatarUploader setSquareCrop(String _square_crop) {
		if(_square_crop != null)
			this._square_crop = "&_square_crop=" + _square_crop;
		return this;
	}

}
