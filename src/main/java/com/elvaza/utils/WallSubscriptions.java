package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.UpdateService;

/**
 * Walls whose new posts are notified by the regular refresh (UpdateService). Users have positive
 * owner ids, groups negative. Kept as a JSON list in the "wall_subscriptions" preferences, which
 * the settings backup saves and restores.
 */
public class WallSubscriptions {

	public static class WallSubscription {
		public long owner_id;
		/** 0 new posts, 1 suggested posts */
		public int type;
		/** date (unix seconds) of the last post notified */
		public long last_post;
	}

	private static WallSubscriptions instance;
	private final ArrayList<WallSubscription> list = new ArrayList<WallSubscription>();

	public static synchronized WallSubscriptions getInstance() {
		if (instance == null) {
			instance = new WallSubscriptions();
			instance.init();
		}
		return instance;
	}

	private static SharedPreferences prefs() {
		return KApplication.current.getSharedPreferences("wall_subscriptions", Context.MODE_PRIVATE);
	}

	/**
	 * (Re)reads the list from the preferences.
	 */
	public synchronized void init() {
		list.clear();
		try {
			JSONArray a = new JSONArray(prefs().getString("list", "[]"));
			for (int i = 0; i < a.length(); i++) {
				JSONObject o = a.getJSONObject(i);
				WallSubscription s = new WallSubscription();
				s.owner_id = o.getLong("owner_id");
				s.type = o.optInt("type");
				s.last_post = o.optLong("last_post");
				list.add(s);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	public synchronized void save() {
		try {
			JSONArray a = new JSONArray();
			for (WallSubscription s : list) {
				JSONObject o = new JSONObject();
				o.put("owner_id", s.owner_id);
				o.put("type", s.type);
				o.put("last_post", s.last_post);
				a.put(o);
			}
			prefs().edit().putString("list", a.toString()).commit();
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	/**
	 * A copy of the list; the entries themselves are shared, so a changed last_post is kept by save().
	 */
	public synchronized List<WallSubscription> getList() {
		return new ArrayList<WallSubscription>(list);
	}

	private WallSubscription find(long owner_id) {
		for (WallSubscription s : list)
			if (s.owner_id == owner_id)
				return s;
		return null;
	}

	public synchronized boolean subscribed(long owner_id) {
		return find(owner_id) != null;
	}

	public void subscribe(long owner_id) {
		subscribe(owner_id, 0);
	}

	/**
	 * Only posts made from now on are notified. Subscribing again changes the type.
	 */
	public synchronized void subscribe(long owner_id, int type) {
		WallSubscription s = find(owner_id);
		if (s == null) {
			s = new WallSubscription();
			s.owner_id = owner_id;
			s.last_post = System.currentTimeMillis() / 1000;
			list.add(s);
		}
		s.type = type;
		save();
	}

	public synchronized void unsubscribe(long owner_id) {
		WallSubscription s = find(owner_id);
		if (s == null)
			return;
		list.remove(s);
		save();
	}

	/**
	 * Turns the regular refresh on if it is off, remembering that a subscription did it, and
	 * schedules it again, since its period depends on the number of subscriptions.
	 */
	public static void ensureRegularRefreshEnabled() {
		Context context = KApplication.current;
		if (!UpdateService.regularRefreshEnabled()) {
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.pk_regular_refresh), true).commit();
			prefs().edit().putBoolean("enabled_refresh", true).commit();
		}
		UpdateService.schedule(context);
	}

	/**
	 * Turns the regular refresh off again once the last subscription is gone, but only if a
	 * subscription turned it on; a refresh the user turned on stays.
	 */
	public static void disableRegularRefreshIfRequired() {
		Context context = KApplication.current;
		if (getInstance().getList().size() > 0 || !prefs().getBoolean("enabled_refresh", false))
			return;
		prefs().edit().putBoolean("enabled_refresh", false).commit();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.pk_regular_refresh), false).commit();
		UpdateService.cancel(context);
	}
}
