/*
 * Memoises groups per instance, loading each from the local database by the negated gid on first
 * use.
 */
package com.elvaza.utils;

import java.util.HashMap;

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.api.Group;

public class GroupCache {
    HashMap<Long,Group> group_cache = new HashMap<Long, Group>();
    public Group get(long gid) {
        Group r = group_cache.get(gid);
        if (r == null) {
            r = KApplication.db.fetchGroup(-gid);
            // A null result is stored too, but it reads as a miss and is fetched again.
            group_cache.put(gid, r);
        }
        return r;
    }
}
