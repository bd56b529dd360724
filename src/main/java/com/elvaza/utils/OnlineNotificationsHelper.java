/*
 * Keeps the set of user ids with online notifications enabled as one preference string, in which
 * each id is wrapped in semicolons, for example ";12;;345;".
 */
package com.elvaza.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import su.normedex.sovietkate.R;

public class OnlineNotificationsHelper {
	
	private static String BETWEEN = ";";
	
	private static String getUserIdString(long uid)
	{
		return BETWEEN + String.valueOf(uid) + BETWEEN;
	}
	
	private static String loadEnabledUsers(Context ctx)
	{
		return PreferenceManager
				.getDefaultSharedPreferences(ctx)
				.getString(ctx.getString(R.string.key_online_notify_enabled), "");
	}
	
	private static void saveEnabledUsers(Context ctx, String uids)
	{
		PreferenceManager
				.getDefaultSharedPreferences(ctx)
				.edit()
				.putString(ctx.getString(R.string.key_online_notify_enabled), uids)
				.commit();
	}
	
	public static boolean isEnabledUser(Context ctx, Long uid)
	{
		if(uid == null) return false;
		// The surrounding semicolons prevent partial matches: ";12;" is not found in ";112;".
		return loadEnabledUsers(ctx).contains(getUserIdString(uid));
	}
	
	public static void setEnabledUser(Context ctx, long uid, boolean value)
	{
		String enabled = loadEnabledUsers(ctx);
		String uids = getUserIdString(uid);
		// Enabling appends without checking, so an id can appear twice; disabling removes every
		// copy through replace.
		if(value)
			saveEnabledUsers(ctx, enabled + uids);
		else
			saveEnabledUsers(ctx, enabled.replace(uids, ""));
	}
}
