/*
 * Loads a chat background image from a content URI, shrinks it to about the screen size divided by
 * a density-dependent factor, and keeps it in the image loader's memory cache under a key built
 * from the thread id. makeLocalCopy copies the source into app-private files so later loads can
 * read a local file URI.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MessageThreadBackground
{
	/**
	 * Reads the stream twice, first for bounds only and then for pixels, because a decoded stream
	 * cannot be rewound; any failure returns null, and OutOfMemoryError also empties the memory
	 * cache.
	 */
	private static Bitmap decode(Uri uri)
	{
		InputStream s = null;
		InputStream s2 = null;

		long started_at = System.nanoTime();

		try
		{
			// decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			s2 = KApplication.current.getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(s2, null, o);
			Helper.closeStream(s2);

			// get available size on screen
			Display d = ((WindowManager)KApplication.current.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int available_width = d.getWidth();
			int available_height = d.getHeight();
			// shrink the available size, more on dense screens
			double quality_factor = Helper.getScale() >= 2.0f ? 2 : 1.5f;
			// Compound division truncates back to int: a 1080-wide display at factor 2 gives 540.
			available_width /= quality_factor;
			available_height /= quality_factor;
            // bitmap will be loaded fit into the scaled rect
			double scaled_width = (double) o.outWidth / available_width;
			double scaled_height = (double) o.outHeight / available_height;

			// decode and load the image
			double scale = Math.min(scaled_width, scaled_height);
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = (int)Math.floor(scale); //floor because of non-integer scale
			o2.inPreferredConfig = Bitmap.Config.RGB_565;
			s = KApplication.current.getContentResolver().openInputStream(uri);
			Bitmap raw = BitmapFactory.decodeStream(s, null, o2);
			Helper.closeStream(s);
			// Images no larger than the reduced screen (scale 1 or below) are returned as decoded,
			// not enlarged.
			if (scale > 1)
			{
				int res_w = (int)(o.outWidth / scale);
				int res_h = (int)(o.outHeight / scale);
				// If resizing fails, the subsampled bitmap is kept.
				try
				{
					raw = Bitmap.createScaledBitmap(raw, res_w, res_h, true);
				}
				catch (Throwable ex)
				{
					ex.printStackTrace();
				}
			}
			return raw;
		}
		catch (OutOfMemoryError ex)
		{
			Helper.reportError(ex);
			ex.printStackTrace();
			KApplication.getImageLoader().memoryCache.clear();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			String uri_str = uri != null ? uri.toString() : "";
			if (!ex.getClass().getName().contains("ErrnoException"))
				Helper.reportError(ex, uri_str);
		}
		finally
		{
			Helper.closeStream(s);
			Helper.closeStream(s2);

			Log.i("Kate.MessageThreadBackground", "duration=" + (System.nanoTime() - started_at) / 1000000 + " ms");
		}
		return null;
	}

	public static Bitmap get(Uri uri, String id)
	{
		// Without an id every thread shares one key and so one cached background.
		String key = "[message_thread_background]";
		if (id != null)
			key += id;

		Bitmap ready = KApplication.getImageLoader().memoryCache.get(key);
		if (ready != null)
			return ready;

		Bitmap result = MessageThreadBackground.decode(uri);

		KApplication.getImageLoader().memoryCache.put(key, result);

		return result;
	}

	// Кэширование бэкграунда в локальном хранилище
	static Uri makeLocalCopy(Uri uri, Long id)
	{
		InputStream input = null;
		FileOutputStream output = null;

		try
		{
		    // A repeat call with the same id overwrites the earlier copy.
		    String file_name = "message_bg";
			if (id != null)
				file_name += "_" + id;

			File dir = new File(KApplication.current.getFilesDir(), "message_bgs");
			dir.mkdirs();
			File file = new File(dir, file_name);
			output = new FileOutputStream(file);
			input = KApplication.current.getContentResolver().openInputStream(uri);
			Helper.CopyStream(input, output);
			output.close();
			input.close();

			return Uri.fromFile(file);
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		finally
		{
			Helper.closeStream(output);
			Helper.closeStream(input);
		}

		// On any failure the caller gets the source URI back unchanged.
		return uri;
	}
}
