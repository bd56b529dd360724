package su.normedex.sovietkate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * The picture chosen as the background of the app's screens (key_background), kept as a local
 * copy and cached in memory under "[app_background]"; blurred when background_blur is on.
 */
public class AppBackground {

	private static final String CACHE_KEY = "[app_background]";

	/**
	 * Null when the picture can't be read.
	 */
	public static Bitmap get(Uri uri) {
		Bitmap ready = KApplication.getImageLoader().memoryCache.get(CACHE_KEY);
		if (ready != null)
			return ready;
		Bitmap result = decode(uri);
		if (result == null)
			return null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		if (prefs.getBoolean("background_blur", false))
			result = blur(result);
		KApplication.getImageLoader().memoryCache.put(CACHE_KEY, result);
		return result;
	}

	/**
	 * Decoded subsampled to about the screen size.
	 */
	private static Bitmap decode(Uri uri) {
		InputStream s = null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			s = KApplication.current.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(s, null, bounds);
			Helper.closeStream(s);

			DisplayMetrics dm = new DisplayMetrics();
			((WindowManager) KApplication.current.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			int sample = 1;
			while (bounds.outWidth / (sample * 2) >= dm.widthPixels && bounds.outHeight / (sample * 2) >= dm.heightPixels)
				sample *= 2;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inSampleSize = sample;
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			s = KApplication.current.getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(s, null, o);
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
			KApplication.getImageLoader().memoryCache.clear();
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			Helper.closeStream(s);
		}
		return null;
	}

	/**
	 * Blurs by shrinking to an eighth and scaling back with filtering.
	 */
	private static Bitmap blur(Bitmap bitmap) {
		try {
			int w = Math.max(1, bitmap.getWidth() / 8);
			int h = Math.max(1, bitmap.getHeight() / 8);
			Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
			return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
		} catch (Throwable ex) {
			ex.printStackTrace();
			return bitmap;
		}
	}

	/**
	 * Copies the picked picture into the app's files, replacing an earlier copy. On failure the
	 * given uri is returned.
	 */
	static Uri makeLocalCopy(Uri uri) {
		InputStream input = null;
		FileOutputStream output = null;
		try {
			File file = new File(KApplication.current.getFilesDir(), "app_bg");
			output = new FileOutputStream(file);
			input = KApplication.current.getContentResolver().openInputStream(uri);
			Helper.CopyStream(input, output);
			output.close();
			input.close();
			return Uri.fromFile(file);
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		} finally {
			Helper.closeStream(output);
			Helper.closeStream(input);
		}
		return uri;
	}
}
