/*
 * Keeps recent search strings, newest first. They are cached in a static list and stored in
 * private preferences as one string joined by ";;". The list loads lazily on first use, and reinit
 * forces a reload. addItem does nothing when the "save_searches" setting is off (it is on by
 * default), and only the first 10 entries are written on each save.
 */
package su.normedex.sovietkate.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class SearchHistoryHelper {

	private static ArrayList<String> mItems;
	private static int HISTORY_SIZE = 10;

	public static ArrayList<String> getItems(Context cntx) {
		initItems(cntx);
		return mItems;
		}

	private static void initItems(Context cntx) {

		if (mItems == null) {
			mItems = new ArrayList<String>();
			String result = loadSearchHistory(cntx);
			// An empty stored value splits into one empty element, which the length check skips,
			// so the list starts empty.
			String[] buf = result.split(";;");

			if (buf.length > 0) {
				for (int i = 0; i < buf.length; i++) {
					if (buf[i] != null && buf[i].length() > 0) {
						mItems.add(buf[i]);
					}
				}
			}
		}
	}

	public static void reinit(Context cntx) {
		mItems = null;
		initItems(cntx);
	}

	public static void addItem(String item, Context cntx) {

		if (!isSaveSearchesEnabled(cntx)) {
			return;
		}

		if (item != null && item.length() > 0) {
			initItems(cntx);

			// Removing an existing match before inserting at the front moves a repeated search to
			// the top instead of listing it twice.
			if (mItems.contains(item)) {
				mItems.remove(item);
			}

			mItems.add(0, item);
			save(mItems, cntx);
		}
	}

	private static void save(ArrayList<String> items, Context cntx) {

		int counter = 0;
		String buf = "";

		if (items != null && items.size() > 0) {

			for (String siutem : items) {
				if (buf.length() > 0) {
					buf += ";;";
				}

				buf += siutem;
				counter++;

				// Writing stops after HISTORY_SIZE entries (10). The in-memory list keeps any
				// extras until the next reload.
				if (counter > HISTORY_SIZE - 1) {
					break;
				}
			}
		}

		saveSearchHistory(cntx, buf);
	}

	public static void clearHistory(Context cntx) {
		initItems(cntx);
		mItems.clear();
		save(mItems, cntx);
	}

	private static boolean isSaveSearchesEnabled(Context cntx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cntx);
		return prefs.getBoolean("save_searches", true);
	}

	private static String loadSearchHistory(Context cntx) {
		SharedPreferences settings = cntx.getSharedPreferences("search_history_pref", Context.MODE_PRIVATE);
		return settings.getString("key_search_history", "");
	}

	private static void saveSearchHistory(Context cntx, String value) {
		SharedPreferences settings = cntx.getSharedPreferences("search_history_pref", Context.MODE_PRIVATE);
		// commit writes the change synchronously before returning.
		settings.edit().putString("key_search_history", value).commit();
	}
}
