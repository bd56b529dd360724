package com.elvaza.utils;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Calendar;

import su.normedex.sovietkate.KApplication;

/**
 * Counts how long music plays while no screen of the app is visible, per calendar day, against a
 * limit in minutes that the update server sets ("bgml"); 0 or less means no limit. Time is counted
 * only while both music and background are on. The day's total is kept in the preferences.
 */
public class BackgroundMusicCounter {
	public static final int DEFAULT_LIMIT = 30;

	private static boolean music = false;
	//the process starts with no screen visible; BaseActivity.onStart ends the background state
	private static boolean background = true;
	private static long segment_start = 0;

	public static void setLimit(int minutes) {
		prefs().edit().putInt("bgm_limit", minutes).apply();
	}

	public static synchronized void musicStart() {
		music = true;
		update();
	}

	public static synchronized void musicStop() {
		music = false;
		update();
	}

	public static synchronized void backgroundStart() {
		background = true;
		update();
	}

	public static synchronized void backgroundStop() {
		background = false;
		update();
	}

	public static synchronized boolean isLimit() {
		int limit = prefs().getInt("bgm_limit", DEFAULT_LIMIT);
		if (limit <= 0)
			return false;
		long used = getUsedToday();
		if (segment_start != 0)
			used += System.currentTimeMillis() - segment_start;
		return used >= limit * 60000L;
	}

	public static void toast() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(KApplication.current, "Лимит прослушивания музыки в фоне на сегодня исчерпан. Откройте приложение, чтобы продолжить слушать.", Toast.LENGTH_LONG).show();
			}
		});
	}

	//opens a counting segment when music plays in background, closes it and adds it to the day otherwise
	private static void update() {
		boolean counting = music && background;
		long now = System.currentTimeMillis();
		if (counting && segment_start == 0) {
			segment_start = now;
		} else if (!counting && segment_start != 0) {
			long used = getUsedToday() + (now - segment_start);
			segment_start = 0;
			prefs().edit().putLong("bgm_used", used).putInt("bgm_day", today()).apply();
		}
	}

	private static long getUsedToday() {
		SharedPreferences prefs = prefs();
		if (prefs.getInt("bgm_day", 0) != today())
			return 0;
		return prefs.getLong("bgm_used", 0);
	}

	private static int today() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current);
	}
}
