/*
 * Decides whether to offer a group invitation using a stored one-in-N chance, per-name shown flags
 * in default preferences, and a check for one fixed group id.
 */
package com.elvaza.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collection;
import java.util.Random;

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.api.Group;

public class GroupInvite {
    public static boolean alreadyInGroup(Collection<Group> groups) {
        for (Group gr : groups) {
            // Only this single gid counts; groups with other ids are ignored.
            if (gr.gid == 26062647L) {
                return true;
            }
        }
        return false;
    }

    private static int getRatio() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return pref.getInt("invite_ration", 0);
    }

    /**
     * Each name has its own flag under "invite_shown_" plus the name, which stays false until
     * setShown is called.
     */
    public static boolean getShown(String name) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return pref.getBoolean("invite_shown_"+name, false);
    }

    /**
     * Returns true with probability 1/ratio: with ratio 4, nextInt(4) yields 0 one time in four. A
     * ratio of 0 always gives false, and a negative ratio makes nextInt throw.
     */
    public static boolean randomRatio() {
        int ratio = getRatio();
        if (ratio==0) {
            return false;
        }

        Random r = new Random();
        return r.nextInt(ratio) == 0;
    }

    public static void setRatio( int ratio) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        pref.edit().putInt("invite_ration", ratio).commit();
    }

    public static void setShown(String name) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        pref.edit().putBoolean("invite_shown_"+name, true).commit();
    }
}
