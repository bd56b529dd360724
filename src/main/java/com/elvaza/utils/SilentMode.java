/*
 * Stores silent mode as an absolute end time in milliseconds under "key_silent_mode"; 0 or a time
 * already past means off, and the summary shows the remaining hours and minutes.
 */
package com.elvaza.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;

public class SilentMode {

    /**
     * For example, a value set to now plus one hour is enabled until that moment passes; 0 is
     * never enabled.
     */
    public static boolean isEnabled(){
        final long silent_value = getSilentValue();
        return (silent_value!=0) && (silent_value > System.currentTimeMillis());
    }

    public static long getSilentValue(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        return prefs.getLong("key_silent_mode", 0);
    }

    public static void saveSilentValue(long value){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        prefs.edit().putLong("key_silent_mode", value).commit();
    }

    /**
     * Integer division drops leftover seconds. For example, 3725 s remaining gives 62 minutes,
     * then 1 hour and 2 minutes, shown as "1:02" after the enabled label. No time left shows the
     * disabled label.
     */
    public static String getSilentSummary(){
        long timeval = getSilentValue();
        long diffSeconds = (timeval - System.currentTimeMillis()) / 1000;

        String res;
        if (diffSeconds > 0) {
            long minutes = diffSeconds / 60;
            long hours = minutes / 60;
            minutes = (minutes % 60);
            String delim;
            if (minutes < 10)
                delim=":0";
            else
                delim=":";
            res = KApplication.current.getText(R.string.enabled)+" " + hours + delim + minutes;
        } else
            res = (String) KApplication.current.getText(R.string.disabled);
        return res;
    }

}
