package su.normedex.sovietkate.audio_cache;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import com.elvaza.utils.Utils;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;

/**
 * Lyrics of cached audio, one UTF-8 text file per lyrics id in the "lyrics" folder of the audio
 * cache, so they can be read without a connection.
 */
public class LyricsCache {

	private static File getFile(long lyrics_id) {
		File dir = new File(AudioCache.getCacheDir(), "lyrics");
		if (!dir.exists())
			dir.mkdirs();
		return new File(dir, lyrics_id + ".txt");
	}

	/**
	 * The file's path, or null when it is not there or the storage is not mounted.
	 */
	public static String getCacheFileIfExists(long lyrics_id) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return null;
		File file = getFile(lyrics_id);
		return file.exists() ? file.getAbsolutePath() : null;
	}

	/**
	 * Null when the file can't be read.
	 */
	public static String getLyricsTextFromFile(long lyrics_id) {
		try {
			return Utils.convertStreamToString(new FileInputStream(getFile(lyrics_id)));
		} catch (Throwable ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Blocking: fetches the text from the API and saves it. Failures are only logged, so the
	 * audio download goes on.
	 */
	public static void downloadLyricsText(long lyrics_id) {
		FileOutputStream out = null;
		try {
			String text = KApplication.session.api.getLyrics(lyrics_id);
			if (TextUtils.isEmpty(text))
				return;
			out = new FileOutputStream(getFile(lyrics_id));
			out.write(text.getBytes("UTF-8"));
		} catch (Throwable ex) {
			ex.printStackTrace();
			if (!Helper.isNoiseException(ex))
				Helper.reportError(ex);
		} finally {
			Helper.closeStream(out);
		}
	}

	public static void removeFile(long lyrics_id) {
		File file = getFile(lyrics_id);
		if (file.exists())
			file.delete();
	}
}
