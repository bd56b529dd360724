/*
 * Keeps a per-device set of chats whose notifications are turned off, stored as one preference
 * string of ids each wrapped in semicolons, such as ";123;;-45;". A conversation without a chat id
 * is keyed by the negated sender id, so that it sits in the same string as chat ids under its own
 * distinct value.
 */
package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import su.normedex.sovietkate.R;

public class ChatNotificationsHelper {

    /**
     * A null or zero chat_id falls back to the negated from_id. When both are missing the result
     * is false without reading preferences.
     */
    public static boolean isDisabledChat(Context context, Long from_id, Long chat_id) {
        if (chat_id == null || chat_id == 0) {
            if (from_id == null || from_id == 0) {
                chat_id = null;
            } else {
                chat_id = from_id *(-1);
            }
        }

        return chat_id != null && loadDisabledChats(context).contains(getChatIdString(chat_id));
    }

    public static void setDisabledChat(Context context, long from_id, long chat_id, boolean disabled) {
        long disabled_id = chat_id == 0 ? from_id * (-1) : chat_id;
        String exists = loadDisabledChats(context);
        String id = getChatIdString(disabled_id);
        // Disabling appends the wrapped id, so repeating it stores duplicates, and enabling
        // removes every occurrence. The semicolons keep ";5;" from matching inside ";15;".
        String result = disabled ? exists+id : exists.replace(id, "");
        saveDisabledChats(context, result);
    }

    private static String getChatIdString(long id) {
        return ";"+String.valueOf(id)+";";
    }

    private static String loadDisabledChats(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(context.getString(R.string.disabled_chats), "");
    }

    private static void saveDisabledChats(Context context, String chats) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(context.getString(R.string.disabled_chats), chats).commit();
    }
}
