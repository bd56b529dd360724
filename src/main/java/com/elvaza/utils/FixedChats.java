/*
 * Keeps a per-account list of pinned chat ids, persisted in default preferences under "fixchats_"
 * plus the account id as a comma-joined string. Each public method reads the current account id
 * from the session and loads that account's list once into a static cache. Every later read or
 * change works on the cached list, and add and remove write the whole list back.
 */
package com.elvaza.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import su.normedex.sovietkate.KApplication;

public class FixedChats {

    /**
     * Maps an account id to its loaded list. Entries are never evicted, and get() hands out these
     * same list objects, so changes made by callers show up here.
     */
    private static HashMap<Long, ArrayList<Long>> cache = new HashMap<Long, ArrayList<Long>>();

    public static void add(long id) {
        long my_id = Long.parseLong(KApplication.session.getMid());
        ArrayList<Long> chats = get(my_id);
        // add does not check for duplicates, so adding an id twice stores it twice, and remove
        // then drops only one copy.
        chats.add(id);
        saveChats(my_id, chats);
    }

    public static ArrayList<Long> get() {
        long my_id = Long.parseLong(KApplication.session.getMid());
        return get(my_id);
    }

    private static ArrayList<Long> get(long user_id) {
        ArrayList<Long> chats = cache.get(user_id);
        if (chats == null) {
            chats = initChats(user_id);
            cache.put(user_id, chats);
        }
        return chats;
    }

    private static ArrayList<Long> initChats(long user_id) {
        ArrayList<Long> chats = new ArrayList<Long>();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        String chats_str = pref.getString("fixchats_" + user_id, null);
        if (!TextUtils.isEmpty(chats_str)) {
            String[] splitted = chats_str.split(",");
            for (String s : splitted) {
                if (!TextUtils.isEmpty(s)) {
                    // Empty pieces are skipped, so a string like "5,,7" yields [5, 7].
                    chats.add(Long.parseLong(s));
                }
            }
        }
        return chats;
    }

    public static boolean isFixed(long id) {
        long my_id = Long.parseLong(KApplication.session.getMid());
        return get(my_id).contains(id);
    }

    public static void remove(long id) {
        long my_id = Long.parseLong(KApplication.session.getMid());
        ArrayList<Long> chats = get(my_id);
        chats.remove(Long.valueOf(id));
        saveChats(my_id, chats);
    }

    private static void saveChats(long user_id, ArrayList<Long> chats) {
        String chats_str = TextUtils.join(",", chats);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        pref.edit().putString("fixchats_" + user_id, chats_str).commit();
    }
}
