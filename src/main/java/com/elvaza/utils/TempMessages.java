/*
 * Keeps unsent draft text per dialog id in the temp_messages_pref preferences, under
 * key_temp_message_ plus the id. put overwrites any earlier draft, take reads it without removing
 * it, and clear deletes it; writes are committed synchronously.
 */
package com.elvaza.utils;

import android.content.SharedPreferences;

import su.normedex.sovietkate.KApplication;

/*Временное хранение сообщений, написанных в диалог*/
public class TempMessages {

	public static void clear(long dialog) {
		SharedPreferences prefs=KApplication.current.getSharedPreferences("temp_messages_pref", 0);
		String dialog_s=String.valueOf(dialog);
		// Removing only when the key is present skips a needless commit for dialogs without a
		// draft.
		if(prefs.contains("key_temp_message_"+dialog_s))
			prefs.edit().remove("key_temp_message_"+dialog_s).commit();
	}

	public static void put(long dialog, String text) {
		SharedPreferences prefs=KApplication.current.getSharedPreferences("temp_messages_pref", 0);
		String dialog_s=String.valueOf(dialog);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putString("key_temp_message_"+dialog_s,  text);
		editor.commit();
	}

	public static String take(long dialog) {
		SharedPreferences prefs=KApplication.current.getSharedPreferences("temp_messages_pref", 0);
		String dialog_s=String.valueOf(dialog);
		if(prefs.contains("key_temp_message_"+dialog_s)) {
			return prefs.getString("key_temp_message_"+dialog_s, null);
		}
		return null;
	}
}
