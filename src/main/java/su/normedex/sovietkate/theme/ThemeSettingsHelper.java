package su.normedex.sovietkate.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ThemeSettingsHelper {

	/**
	 * Retuns true if current theme is custom*
	 * 
	 * @param context
	 * @return
	 */
	public static boolean getIsCustomTheme(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The theme id defaults to "0". A theme counts as custom only when it has a non-empty
		// saved color string.
		String id = prefs.getString("key_theme", "0");

		String c = prefs.getString("key_theme_colors_" + id, "");

		if (c != null && c.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns if theme was alteryed
	 * 
	 * @param key
	 *            theme_id
	 * @param context
	 * @return true if it was alteryed
	 */
	public static boolean getIsCustomTheme(String key, Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String c = prefs.getString("key_theme_colors_" + key, "");
		if (c != null && c.length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Gets Theme Colors
	 * 
	 * @param context
	 * @return colors of theme
	 */
	public static int[] getThemeColors(Context context, String key_id) {

		String c = loadThemeColors(context, key_id);

		// An empty or missing string yields null, so the caller keeps default colors.
		if (c != null && c != null && c.length() > 0) {

			// The format is signed decimal ints joined by ';'. An entry that is not an int, e.g.
			// from ";;", makes parseInt throw NumberFormatException to the caller.
			String[] spl = c.split(";");
			if (spl != null && spl.length > 0) {
				int[] colors = new int[spl.length];
				int i = -1;
				for (String s : spl) {
					i++;
					Integer b = Integer.parseInt(s);
					if (b != null) {
						colors[i] = b;
					}

				}
				return colors;
			}
		}

		return null;
	}

	/**
	 * Load saved colors from settings
	 * 
	 * @param context
	 * @param id
	 * @return string with colors
	 */
	private static String loadThemeColors(Context context, String id) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString("key_theme_colors_" + id, "");
	}

	/**
	 * Removes theme colors
	 * 
	 * @param context
	 */
	public static void resetCustomTheme(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String id = prefs.getString("key_theme", "0");
		// Removes only the colors of the theme currently in "key_theme". commit() writes
		// synchronously.
		prefs.edit().remove("key_theme_colors_" + id).commit();
	}

	private static void saveThemeColors(Context context, String str) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Always saves under the current "key_theme" id, whatever id the colors were read with.
		String id = prefs.getString("key_theme", "0");
		prefs.edit().putString("key_theme_colors_" + id, str).commit();
	}

	/**
	 * Saves colors of theme
	 * 
	 * @param context
	 * @param c
	 *            colors
	 */
	public static void setThemeColors(Context context, int[] c) {
		// An ARGB int is written as a signed decimal: 0xFF3F9FE0 becomes -12607520. A null or
		// empty array saves "", which reads back as not custom.
		String cc = "";
		if (c != null) {
			if (c != null && c.length > 0) {
				for (int cc1 : c) {
					if (cc.length() > 0) {
						cc += ";";
					}
					cc += String.valueOf(cc1);
				}
			}
		}
		saveThemeColors(context, cc);
	}
}
