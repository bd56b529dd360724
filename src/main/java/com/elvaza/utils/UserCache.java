package com.elvaza.utils;

import java.util.HashMap;

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.api.User;

public class UserCache {
	HashMap<Long, User> user_cache = new HashMap<Long, User>();

	/**
	 * Read from the database on first use. A user not found there is looked up again on the next
	 * call.
	 */
	public User get(long uid) {
		User r = user_cache.get(uid);
		if (r == null) {
			r = KApplication.db.fetchUser(uid);
			if (r != null)
				user_cache.put(uid, r);
		}
		return r;
	}
}
