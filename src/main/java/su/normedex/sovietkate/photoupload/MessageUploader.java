/*
 * Uploads one image as a message photo in three stages: getUploadServer shows a progress
 * notification and asks the session for an upload URL on a new thread. callback_server then reads
 * or applies the rotation, resamples the image and posts it to that URL. The server, photo and
 * hash values from the upload go to saveMessagesPhoto, whose result reaches the caller's
 * UploadCallback. The notification field is created in getUploadServer and used by every error
 * path, so upload must run before any callback can fire.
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
import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.notifications.PhotoUploadNotification;
import su.normedex.sovietkate.session.Callback;

public class MessageUploader {

    /**
     * When true, the progress notification is removed right after the caller's success callback;
     * set it to false to leave the notification for the caller to handle.
     */
    public boolean cancel_notification=true;
    Activity activity;
    PhotoUploadNotification notification;
    Uri uri;
    UploadCallback callback;
    int resize_option;
    /**
     * Null means the rotation is read from the image itself once the upload URL arrives.
     */
    Integer rotate;
    long group_id;
    String dialog_title;

    public MessageUploader(Activity activity, Uri uri, int resize_option, UploadCallback callback, Integer rotate, String dialog_title, long group_id)
    {
        this.activity = activity;
        this.uri = uri;
        this.callback = callback;
        this.resize_option=resize_option;
        this.rotate = rotate;
        this.group_id = group_id;
        this.dialog_title=dialog_title;
        if(this.dialog_title==null)
            this.dialog_title=activity.getString(R.string.title_upload_from_gallery);
        // Field initializers run before this body, so both callbacks were built with a null
        // activity; these calls give them the real one.
        callback_server.setActivity(activity);
        callback_save_photo.setActivity(activity);
        LeakDetector.getInstance().monitorObject(this);
    }
    private void displayError() {
        notification.displayError();
    }
    Callback callback_server = new Callback(activity){
        public void ready(Object data) {
            String upload_url = (String) data;
            Log.i("Kate.MessageUploader","upload_url="+upload_url);
            if (rotate == null)
                rotate= PhotoOrientationHelper.getOrientation(uri);
            uri = UploadHelper.resampleImage(activity,uri, resize_option);
            // Orientation is corrected only when the image was resampled (resize_option not 0) and
            // the angle is non-zero; with resize_option 0, fixOrientation is skipped.
            if (resize_option != 0 && rotate != 0) {
                uri = PhotoOrientationHelper.fixOrientation(uri, rotate);
            }
            uploadPhoto(upload_url);

        }

        public void error(Throwable t) {
            super.error(t);
            displayError();
        }
    };

    Callback callback_save_photo = new Callback(activity){
        public void ready(Object callback_data) {
            ArrayList<Photo> photos=(ArrayList<Photo>)callback_data;
            Log.i("Kate.MessageUploader","photo count="+photos.size());
            callback.success(photos);
            if (cancel_notification) PhotoUploadNotification.cancel();
        }
        public void error(Throwable t) {
            super.error(t);
            displayError();
        }
    };

    private void uploadPhoto(String upload_url) {
        InputStream file_in1=null,file_in2=null;
        try {
            file_in1=activity.getContentResolver().openInputStream(uri);
            file_in2=activity.getContentResolver().openInputStream(uri);
            UploadProgressDisplayerToNotification progress_displayer = new UploadProgressDisplayerToNotification(notification);
            PhotoUploader up = new PhotoUploader("photo", "file.jpg");
            // Two streams over the same Uri are handed to the uploader, together with a progress
            // displayer that feeds the notification.
            JSONObject result = up.upload(file_in1, file_in2, upload_url, progress_displayer);
            Helper.closeStream(file_in1);
            Helper.closeStream(file_in2);
            // A missing server, photo or hash key throws, which lands in the catch below and shows
            // the error notification.
            String json_server = result.getString("server");
            String json_photo = result.getString("photo");
            String json_hash = result.getString("hash");

            // If the activity is finishing, the photo is not saved, the caller's callback is not
            // called and the notification keeps its current state.
            if(activity.isFinishing())
                return;
            KApplication.getSession(group_id).saveMessagesPhoto(json_server, json_photo, json_hash, callback_save_photo, activity);

        } catch (Throwable ex) {
            displayError();
            // Every failure shows the error notification, but only exceptions that Helper does not
            // class as noise are reported.
            if(!Helper.isNoiseException(ex))
                Helper.reportError(ex);
            ex.printStackTrace();
        } finally {
            Helper.closeStream(file_in1);
            Helper.closeStream(file_in2);
        }
    }

    public void getUploadServer()
    {
        notification=new PhotoUploadNotification(dialog_title,activity.getString(R.string.upload_notification_text));
        notification.display(0,0,true);
        Thread thread = new Thread() {
            public void run() {
                KApplication.getSession(group_id).photosGetMessagesUploadServer(callback_server, activity);
            }
        };
        thread.start();
    }

    public void upload() {
        getUploadServer ();
    }
}
