/*
 * Uploads one image as a story photo. getUploadServer shows a progress notification and asks the
 * session for a story upload URL on a new thread, callback_server prepares the image, and
 * uploadPhoto posts it. The story is parsed from the upload response itself, with no separate save
 * call, and goes to the caller's StoryUploadCallback. The notification created in getUploadServer
 * is used by every error path.
 */
package su.normedex.sovietkate.photoupload;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.PhotoOrientationHelper;
import com.elvaza.utils.PhotoUploader;

import java.io.InputStream;

import org.json.JSONObject;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.UploadProgressDisplayerToNotification;
import su.normedex.sovietkate.api.Story;
import su.normedex.sovietkate.notifications.PhotoUploadNotification;
import su.normedex.sovietkate.session.Callback;

public class StoryPhotoUploader {

    public boolean cancel_notification=true;
    Activity activity;
    PhotoUploadNotification notification;
    Uri uri;
    StoryUploadCallback callback;
    int resize_option;
    String dialog_title;
    /**
     * The constructor always overwrites this value; null makes the image's own orientation be read
     * before upload.
     */
    Integer rotate = 0;

    public StoryPhotoUploader(Activity activity, Uri uri, int resize_option, StoryUploadCallback callback, String dialog_title, Integer rotate)
    {
        this.activity = activity;
        this.uri = uri;
        this.callback = callback;
        this.resize_option=resize_option;
        this.dialog_title=dialog_title;
        this.rotate = rotate;
        // Field initializers run before the constructor body, so the callback was built with a
        // null activity and gets the real one here.
        callback_server.setActivity(activity);
        LeakDetector.getInstance().monitorObject(this);
    }
    private void displayError() {
        notification.displayError();
    }
    Callback callback_server = new Callback(activity){
        public void ready(Object data) {
            String upload_url = (String) data;
            Log.i("Kate.StoryPhotoUploader","upload_url="+upload_url);
            if (rotate == null)
                rotate = PhotoOrientationHelper.getOrientation(uri);
            uri = UploadHelper.resampleImage(activity,uri, resize_option);
            // Rotation is applied only when the image was resampled and the angle is non-zero.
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

    private void uploadPhoto(String upload_url) {
        InputStream file_in1=null,file_in2=null;
        try {
            file_in1=activity.getContentResolver().openInputStream(uri);
            file_in2=activity.getContentResolver().openInputStream(uri);
            UploadProgressDisplayerToNotification progress_displayer = new UploadProgressDisplayerToNotification(notification);
            PhotoUploader up = new PhotoUploader("file", "file.jpg");
            JSONObject result = up.upload(file_in1, file_in2, upload_url, progress_displayer);
            Helper.closeStream(file_in1);
            Helper.closeStream(file_in2);

            // If response is absent, optJSONObject returns null and the chained call throws
            // NullPointerException, which the catch below turns into the error notification.
            Story story=Story.parse(result.optJSONObject("response").optJSONObject("story"));
            callback.success(story);
            // The notification is cancelled after success unless the caller cleared
            // cancel_notification.
            if (cancel_notification) PhotoUploadNotification.cancel();

        } catch (Throwable ex) {
            displayError();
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
        notification.display(0, 0, true);
        Thread thread = new Thread() {
            public void run() {
                KApplication.session.storiesGetPhotoUploadServer(callback_server,activity);
            }
        };
        thread.start();
    }

    public void upload() {
        getUploadServer ();
    }
}
