/*
 * Uploads a video either as a local file or by registering an external link. upload shows a
 * progress notification only for a file, then asks the session on a background thread to save the
 * video. callback_server receives an upload url and a video id and routes to uploadVideo when uri
 * is set or to doUploadUrl when link is set. Each path ends by calling the caller's callback with
 * success(video_id) or fail().
 */
package su.normedex.sovietkate.photoupload;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.elvaza.utils.PhotoUploader;
import com.elvaza.utils.UserAgent;
import com.elvaza.utils.Utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.UploadProgressDisplayerToNotification;
import su.normedex.sovietkate.notifications.PhotoUploadNotification;
import su.normedex.sovietkate.session.Callback;

public class VideoUploader{
	Activity activity;
	Uri uri;
	PhotoUploadNotification notification;
	String link;
	VideoUploadCallback callback;
	// activity is still null here; the constructor sets it through setActivity()
	Callback callback_server=new Callback(activity){
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			displayError();
			VideoUploader.this.callback.fail();
		}
		@Override
		public void ready(Object data) {
			// data is a two-element array of upload url and video id; a null id leaves video_id at
			// 0.
			Object[] arr=(Object[]) data;
			String upload_url=(String) arr[0];
			Long video_id=(Long) arr[1];
			if(video_id!=null){
				VideoUploader.this.video_id=video_id;
			}
			Log.i("Kate.VideoUploader", "upload_url="+upload_url);
			// With neither uri nor link set there is nothing to send, so the caller gets fail().
			if(VideoUploader.this.uri!=null)
				uploadVideo(upload_url);
			else if(VideoUploader.this.link!=null)
				doUploadUrl(upload_url);
			else
				VideoUploader.this.callback.fail();
		}
	};
	long video_id;

	public VideoUploader(Activity activity, Uri uri, String link, VideoUploadCallback callback) {
		super();
		this.activity = activity;
		this.uri = uri;
		this.link = link;
		this.callback = callback;
        callback_server.setActivity(activity);
	}
	
	private void displayError(){
		if (notification != null)
			notification.displayError();
	}
	
	private void uploadVideo (String upload_url){
		try {
			Log.i("Kate.VideoUploader", "uri="+uri);
		    UploadProgressDisplayerToNotification request = new UploadProgressDisplayerToNotification (notification);
		    JSONObject json;
		    // Some upload urls go through HttpClientUploader; the rest go to PhotoUploader under
		    // field video_file with two separate streams opened on the same uri, both closed
		    // afterwards.
		    if(HttpClientUploader.needHttpClient(upload_url)){
		    	json=HttpClientUploader.upload(uri, upload_url, request);		    	
		    }
		    else{
			    InputStream is1=activity.getContentResolver().openInputStream(uri);
			    InputStream is2=null;
			    try{
			        is2=activity.getContentResolver().openInputStream(uri);
			        json = new PhotoUploader ("video_file", "video").upload(is1, is2, upload_url, request);
			    }finally{
			        is1.close();
			        if(is2!=null)
			            is2.close();
			    }
		    }
		    // A server reply carrying an error key counts as failure even though no exception was
		    // thrown; the notification is cancelled only on success.
		    if(json.has("error")){
	        	displayError();
	        	callback.fail();
	        	return;
		    }
		    callback.success(video_id);
			PhotoUploadNotification.cancel();
    	} catch (Throwable ex) {
        	displayError();
        	if (!Helper.isNoiseException(ex))
 				Helper.reportError(ex);
        	ex.printStackTrace();
        	callback.fail();
    	}
	}
	
	private void doUploadUrl (String upload_url){
		InputStream is=null;
		try {
			HttpURLConnection connection = (HttpURLConnection)(new URL(upload_url)).openConnection();
	        connection.setRequestMethod("GET");
	        UserAgent.set(connection);
	        is = connection.getInputStream();
	        String response = Utils.convertStreamToString(is);
	        Log.i("Kate.VideoUploader", "response="+response);
	        JSONObject json = new JSONObject (response);
	        // optInt yields 0 when response is missing or not a number, so only an explicit 1
	        // counts as success.
	        Integer result=json.optInt("response");
	        if(result!=null && result==1)
	        	callback.success(video_id);
	        else
	        	callback.fail();
    	} catch (Throwable ex) {
        	if (!Helper.isNoiseException(ex))
 				Helper.reportError(ex);
        	ex.printStackTrace();
        	callback.fail();
    	}
	}
	
	public void upload(final String video_name, final String video_description, final Long group_id, final String who_look, final String who_make_commnets, final boolean is_private){

	    // Link uploads send no file, so they get no notification and displayError does nothing for
	    // them.
	    if(uri != null){
			notification = new PhotoUploadNotification(
					activity.getString(R.string.upload_video), activity.getString(R.string.video_get_server));
			notification.display(0, 0, true);
	    }
		
		// The session call runs off the calling thread; its result comes back through
		// callback_server.
		new Thread() {
			public void run() {
				KApplication.session.saveVideo(video_name, video_description, group_id, who_look, who_make_commnets, is_private, link, callback_server, activity);
			}
		}.start();
	}
}
