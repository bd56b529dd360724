/*
 * Stores a chat background URL per contact in the private preference file chat_background_pref,
 * under key_chat_background_ followed by the contact id. put writes the URL, take reads it and
 * clear deletes it, and each write is committed synchronously.
 */
package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import su.normedex.sovietkate.KApplication;

public class MessageThreadBgHelper {

	private static final String PREFERENCE = "chat_background_pref";
	private static final String KEY = "key_chat_background_";
	
	public static void put(long contact_id, String url)
	{
		Context context = KApplication.current;
		context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE)
				.edit()
				.putString(KEY + String.valueOf(contact_id), url)
				.commit();
	}
	
	public static String take(long contact_id)
	{
		Context context = KApplication.current;
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		String cid = String.valueOf(contact_id);
		// A contact with no entry yields null.
		if(pref.contains(KEY + cid))
			return pref.getString(KEY + cid, null);
		else
			return null;
	}
	
	public static void clear(long contact_id)
	{
		Context context = KApplication.current;
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		String cid = String.valueOf(contact_id);
		// Only an existing key causes a write to disk.
		if(pref.contains(KEY + cid))
			pref.edit().remove(KEY + cid).commit();
	}
}
