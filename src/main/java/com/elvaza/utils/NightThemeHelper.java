/*
 * Decides whether the night theme should be on now. It must be enabled in the default preferences,
 * and the current hour and minute must fall within the saved start and end times. The times are
 * stored as "h:m" strings and read back as {hour, minute} arrays, with defaults of 23:00 and 7:00.
 * The range test is left to SleepModeHelper.isContainsTime.
 */
package com.elvaza.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Calendar;

import su.normedex.sovietkate.Helper;

public class NightThemeHelper {

	//возвращает true если текущее время входит в назначенный период
	public static boolean isNight(Context ctx)
	{
		try {
			boolean is_night_theme = PreferenceManager.getDefaultSharedPreferences(ctx)
					.getBoolean("key_night_theme_on", false);
			
			if(!is_night_theme) return false;
			
			int[] s = getStartTime(ctx);
			int[] e = getEndTime(ctx);
			
			// An equal start and end, such as 22:00 to 22:00, counts as no period and keeps the
			// theme off.
			if(s[0] == e[0] && s[1] == e[1]) return false;
			
			Calendar c = Calendar.getInstance();
			int h = c.get(Calendar.HOUR_OF_DAY);
			int m = c.get(Calendar.MINUTE);
			
			return SleepModeHelper.isContainsTime(s[0], s[1], e[0], e[1], h, m);
		}
		catch(Exception ex)
		{
			// Errors are reported, and the theme is then treated as off.
			ex.printStackTrace(); Helper.reportError(ex);
		}
		return false;
	}
	
	//возвращает время начала в виде целочисленного массива: часы, минуты; начало по умолчанию 23:00
	public static int[] getStartTime(Context ctx)
	{
		int[] res = {23, 0};
		String s = PreferenceManager.getDefaultSharedPreferences(ctx).getString("key_night_start", "23:00");
		if(s != null && s.length() > 0)
		{
			try {
				// "7:30" splits into {7, 30}. A string with no colon, or with non-digits, throws
				// and falls back to 23:00.
				String[] a = s.split(":");
				res[0] = Integer.parseInt(a[0]);
				res[1] = Integer.parseInt(a[1]);
			}
			catch(Exception ex)
			{
				ex.printStackTrace(); Helper.reportError(ex);
				res[0] = 23;
				res[1] = 0;
			}
		}
		return res;
	}
	
	//возвращает время окончания в виде целочисленного массива: часы, минуты; конец по умолчанию 7:00
	public static int[] getEndTime(Context ctx)
	{
		int[] res = {7, 0};
		String s = PreferenceManager.getDefaultSharedPreferences(ctx).getString("key_night_end", "7:00");
		if(s != null && s.length() > 0)
		{
			try {
				String[] a = s.split(":");
				res[0] = Integer.parseInt(a[0]);
				res[1] = Integer.parseInt(a[1]);
			}
			catch(Exception ex)
			{
				ex.printStackTrace(); Helper.reportError(ex);
				res[0] = 7;
				res[1] = 0;
			}
		}
		return res;
	}
	
	public static void saveStartTime(Context ctx, int h, int m)
	{
		// Minutes are not zero-padded, so 7:05 is stored as "7:5", which parseInt still reads as
		// 5.
		PreferenceManager.getDefaultSharedPreferences(ctx)
				.edit().putString("key_night_start", String.valueOf(h) + ":" + String.valueOf(m)).commit();
	}
	
	public static void saveEndTime(Context ctx, int h, int m)
	{
		PreferenceManager.getDefaultSharedPreferences(ctx)
				.edit().putString("key_night_end", String.valueOf(h) + ":" + String.valueOf(m)).commit();
	}
	

}
