package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import su.normedex.sovietkate.photoupload.PhotoChooser;

/**
 * Picks an audio file to upload. The chosen file comes back to the fragment (or the activity) as
 * the result of request code 1.
 */
public class AudioHelper {

	public static void requestAudio(Activity activity, Fragment fragment) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("audio/*");
		Intent i = Intent.createChooser(intent, activity.getString(R.string.select_file));
		PhotoChooser.startActivity(activity, fragment, i, 1);
	}
}
