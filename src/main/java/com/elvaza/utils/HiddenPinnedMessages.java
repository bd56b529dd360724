/*
 * Remembers, per peer, the one pinned message the user hid, in a static map loaded lazily from the
 * "hpm" preferences file. Entries are stored as "peer=message" pairs joined by semicolons, and
 * every change rewrites the whole string.
 */
package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import su.normedex.sovietkate.KApplication;

public class HiddenPinnedMessages {
    private static HashMap<Long, Long> ids;

    public static void hide(Long peerId, long messageId) {
        if (ids == null) load();
        // Only one hidden message is kept per peer, so hiding another one replaces the previous
        // entry.
        ids.put(peerId, messageId);
        save();
    }

    public static boolean isHidden(Long peerId, long messageId) {
        if (ids == null) load();
        // A newer pinned message has a different id, so it is not hidden even though the peer
        // still has an entry.
        return ids.containsKey(peerId) && ids.get(peerId) == messageId;
    }

    private static void load() {
        ids = new HashMap<>();
        SharedPreferences pref = KApplication.current.getSharedPreferences("hpm", Context.MODE_PRIVATE);
        String idsStrings = pref.getString("ids", "");
        // Empty pieces, such as the one from the empty default, are skipped, so "5=10;7=12" loads
        // two entries.
        for (String s : idsStrings.split(";")) {
            if(s.length()!=0) {
                String[] splitted = s.split("=");
                ids.put(Long.parseLong(splitted[0]), Long.parseLong(splitted[1]));
            }
        }
}

    private static void save() {
        String res = "";
        for (Map.Entry<Long, Long> entry : ids.entrySet()) {
            if (res.length() > 0) {
                res += ";";
            }
            res += entry.getKey()+"="+entry.getValue();
        }
        SharedPreferences pref = KApplication.current.getSharedPreferences("hpm", Context.MODE_PRIVATE);
        pref.edit().putString("ids", res).commit();
    }

    public static void show(Long peerId) {
        if (ids == null) load();
        ids.remove(peerId);
        save();
    }
}
