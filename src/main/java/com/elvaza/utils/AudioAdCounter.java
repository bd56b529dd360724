package com.elvaza.utils;

import android.preference.PreferenceManager;

import java.util.ArrayList;

import su.normedex.sovietkate.KApplication;

/**
 * Caps the audio ads played before tracks: at most the limit set by the update server ("aal",
 * 3 when it never sent one) within any hour.
 */
public class AudioAdCounter {
	private static final long PERIOD = 60 * 60 * 1000L;
	private static final ArrayList<Long> played = new ArrayList<Long>();

	public static void setLimit(int limit) {
		PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putInt("audio_ad_limit", limit).apply();
	}

	public static synchronized boolean shouldPlayAd() {
		int limit = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("audio_ad_limit", 3);
		long now = System.currentTimeMillis();
		for (int i = played.size() - 1; i >= 0; i--)
			if (now - played.get(i) >= PERIOD)
				played.remove(i);
		return played.size() < limit;
	}

	public static synchronized void adPlayed() {
		played.add(System.currentTimeMillis());
	}
}
