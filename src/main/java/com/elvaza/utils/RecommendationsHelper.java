/*
 * Keeps each account's set of hidden user ids in private preferences, cached in static fields for
 * the account used last. Each public call first drops the cache if the account changed, then loads
 * it when it is null.
 */
package com.elvaza.utils;

import android.app.Service;
import android.content.SharedPreferences;

import su.normedex.sovietkate.KApplication;

public class RecommendationsHelper {
    private static long cached_account_id;
    private static String str_user_ids;

    private static void checkForChangedAccount(long account_id){
        if (cached_account_id !=account_id) {
            cached_account_id = account_id;
            str_user_ids=null;
        }
    }


    private static String getUserIdString(long user_id){
        // Ids are wrapped in ';' on both sides. Hiding 5 then 12 stores ";5;;12;", and checking 1
        // searches for ";1;", which matches neither 15 nor 51.
        return ";"+String.valueOf(user_id)+";";
    }

    public static void hideUser(long account_id, long user_id){
        checkForChangedAccount(account_id);
        if (str_user_ids==null)
            str_user_ids = loadHiddenUsers(account_id);
        String s = getUserIdString(user_id);
        // Hiding the same user twice appends a second copy, which does not change what contains
        // reports.
        str_user_ids +=s;
        saveHiddenUsers(account_id, str_user_ids);
    }



    public static boolean isHiddenUser(long account_id, long user_id){
        checkForChangedAccount(account_id);
        if (str_user_ids==null)
            str_user_ids = loadHiddenUsers(account_id);
        String s = getUserIdString(user_id);
        return str_user_ids.contains(s);
    }

    private static String loadHiddenUsers(long account_id){
        SharedPreferences prefs=KApplication.current.getSharedPreferences("recommendations_pref", Service.MODE_PRIVATE);
        return prefs.getString("key_hidden_recommendations_"+String.valueOf(account_id), "");
    }

    private static void saveHiddenUsers(long account_id, String users_id){
        SharedPreferences prefs=KApplication.current.getSharedPreferences("recommendations_pref", Service.MODE_PRIVATE);
        prefs.edit().putString("key_hidden_recommendations_"+String.valueOf(account_id), users_id).commit();
    }

}
