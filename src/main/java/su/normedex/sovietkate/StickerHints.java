/*
 * Holds, per account id, a map from short text strings to int arrays used as sticker hints.
 * initIfRequired claims the account once by storing a null placeholder under the map's lock, then
 * on a new thread loads the private file or, if it is missing or empty, calls refresh. refresh
 * asks the session for keywords; on success the map is stored and, when non-empty, written to
 * disk, on error the placeholder is restored. get only reads what has been stored, and a separate
 * preference switch controls whether hints are shown.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import su.normedex.sovietkate.api.StickersKeywords;
import su.normedex.sovietkate.session.Callback;

public class StickerHints {
	
	/**
	 * A key mapped to null marks a fetch in progress or a failed fetch. containsKey is still true,
	 * so initIfRequired will not retry, but refreshInThread can. Access is guarded by the map itself.
	 */
	static HashMap<Long, HashMap<String, int[]>> hints = new HashMap<Long, HashMap<String,int[]>>();

	public static int[] get(String s, long account_id) {
		// Strings over 30 characters return null, the same answer as an unknown string or an
		// account not loaded yet.
		if (s.length() > 30) return null;
		HashMap<String, int[]> map;
		synchronized (hints) {
			map = hints.get(account_id);
		}
		if (map == null) return null;
		// The inner lookup runs outside the lock; inner maps are only replaced whole here, never
		// changed in place.
		return map.get(s);
	}
	
	private static String getFileName(long account_id)
	{
		// For example account 42 uses the file "sk-42.bin" in the app's private storage.
		return "sk-" + account_id + ".bin";
	}
	
	static String hints_pref_name = "sticker_hints";
	static boolean getShowStickerHints()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		// Defaults to true when the preference was never set.
		return prefs.getBoolean(hints_pref_name, true);
	}
	
	static void setShowStickerHints(boolean show)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		prefs.edit().putBoolean(hints_pref_name, show).commit();
	}
	
	public static void initIfRequired(final long account_id, final Activity activity)
	{
		synchronized (hints) {
			// Check and placeholder share one synchronized block, so concurrent calls for one
			// account start at most one loader.
			if (hints.containsKey(account_id)) return;
			hints.put(account_id, null);
		}
		new Thread(){
			public void run()
			{
				HashMap<String, int[]> file = loadFromDisk(account_id);
				// An empty file map is treated like a missing file and leads to a network fetch.
				if (file != null && file.size() != 0)
				{
					synchronized (hints) {
						hints.put(account_id, file);
					}
					return;
				}
				refresh(activity, account_id);
			}
		}.start();
	}

	private static HashMap<String, int[]> loadFromDisk(long account_id) {
		ObjectInputStream stream = null;
		try {
			stream = new ObjectInputStream(new BufferedInputStream(KApplication.current.openFileInput(getFileName(account_id))));        
			// A stored object of another class makes the cast throw, which is caught and reported
			// below.
			HashMap<String, int[]> res = (HashMap<String, int[]>) stream.readObject();
			return res;
		}catch (Throwable ex)
		{
			// A missing file is the normal first-run case and returns null without a report; other
			// failures are reported.
			if (!(ex instanceof FileNotFoundException))
			{
				ex.printStackTrace();
				Helper.reportError(ex);
			}
			return null;
		}
		finally
		{
			Helper.closeStream(stream);
		}
	}

	private static void refresh(Activity activity, final long account_id) {
		KApplication.session.getStickersKeywords(new Callback(activity) {
			@Override
			public void ready(Object data) {
				StickersKeywords s = (StickersKeywords)data;
				synchronized (hints) {
					// Even an empty map is stored, so get works but finds nothing, and the file on
					// disk is left as it was.
					hints.put(account_id, s.map);
				}
				if (s.map.size() != 0) saveToDisk(s.map, account_id);
			}
			@Override
			public void error(Throwable ex) {
				super.error(ex);
				synchronized (hints) {
					// The key stays present with null, so initIfRequired will not retry; only
					// refreshInThread fetches again.
					hints.put(account_id, null);
				}
			}
		}, activity);
	}
	
	/**
	 * Fetches again on a new thread whatever the current state of the account's entry.
	 */
	public static void refreshInThread(final long account_id, final Activity activity) {
		new Thread(){
			public void run()
			{
				refresh(activity, account_id);
			}
		}.start();
	}

	private static void saveToDisk(HashMap<String, int[]> res, long account_id) {
		ObjectOutputStream stream = null;
		try {
			// MODE_PRIVATE replaces any earlier file for the account.
			stream = new ObjectOutputStream(new BufferedOutputStream(KApplication.current.openFileOutput(getFileName(account_id), Context.MODE_PRIVATE)));
			stream.writeObject(res);
		}catch (Throwable ex)
		{
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		finally
		{
			Helper.closeStream(stream);
		}
	}

}
