/*
 * Stores a per-widget post position as a string in the default shared preferences, under a key
 * built from ids plus "_widget_post_key". Reading a position never set returns "0"; Delete removes
 * the key, and each write is committed synchronously.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class WidgetPreferences {
	
	public static String GetPostPosition(Context context, String ids)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(ids + "_widget_post_key", "0");
	}
	
	public static void SetPostPosition(Context context, String ids, String position)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(ids + "_widget_post_key", position);
		editor.commit();
	}
	
	public static void Delete(Context context, String ids)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(ids + "_widget_post_key");
		editor.commit();
	}
}
