/*
 * Reads and saves the sleep-mode start and end times, which are kept as "H:M" strings under keys
 * named by string resources, with defaults of 23:00 and 7:00. It also decides whether the current
 * local time falls inside that window. The window is half-open and may wrap past midnight; an
 * equal start and end means it is never active.
 */
package com.elvaza.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.R;

public class SleepModeHelper {
    
    /**
     * A value without a colon or with non-numeric parts falls back to 7:00 after reporting the
     * error; parsed numbers are not range-checked.
     */
    public static int[] getEndTime(Context context) {
        int[] time = {7,0};
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String strTime = p.getString(context.getString(R.string.key_sleep_mode_end), "7:00");
        if (strTime != null && strTime.length() > 0)
            try {
                String[] arr = strTime.split(":");
                time[0] = Integer.parseInt(arr[0]);          
                time[1] = Integer.parseInt(arr[1]);          
            } catch (Exception e) {
                e.printStackTrace();
                Helper.reportError(e);
                time[0] = 7;
                time[1] = 0;
            }        
        return time;
    }
    
    /**
     * Same parsing as getEndTime, with 23:00 as the default and fallback.
     */
    public static int[] getStartTime(Context context) {
        int[] time = {23,0};
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String strTime = p.getString(context.getString(R.string.key_sleep_mode_start), "23:00");
        if (strTime != null && strTime.length() > 0)
            try {
                String[] arr = strTime.split(":");
                time[0] = Integer.parseInt(arr[0]);          
                time[1] = Integer.parseInt(arr[1]);          
            } catch (Exception e) {
                e.printStackTrace();
                Helper.reportError(e);
                time[0] = 23;
                time[1] = 0;
            }        
        return time;
    }
    
    /**
     * Zero-pads both parts; for example, {7, 5} gives "07:05". Returns null unless the array has
     * exactly two elements.
     */
    public static String getStringTime(int[] time) {
        if (time == null || time.length != 2)
            return null;
        int hour = time[0];
        int minute = time[1];
        StringBuilder sb = new StringBuilder();
        sb.append(hour < 10 ? "0" + String.valueOf(hour) : String.valueOf(hour));
        sb.append(":");
        sb.append(minute < 10 ? "0" + String.valueOf(minute) : String.valueOf(minute));
        return sb.toString();
    } 
    
    public static boolean isActiveSleepMode(Context context) {
        boolean res = false;
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            if (p.getBoolean(context.getString(R.string.key_sleep_mode_enabled), false)) {
                int[] start = getStartTime(context);
                int[] end = getEndTime(context);
                // An equal start and end means no window, so the result stays false.
                if (start[0] != end[0] || start[1] != end[1]) {
                    Calendar c = Calendar.getInstance();
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);
                    res = isContainsTime(start[0], start[1], end[0], end[1], hour, minute);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return res;
    }
    
    /**
     * Compares minutes since midnight over the half-open range [start, end). For 23:00 to 07:00,
     * start is 1380 and end is 420: 06:59 (419) and 23:30 (1410) are inside, and 07:00 (420) is
     * not. For 09:00 to 17:00 only times from 540 up to 539 + 480 count.
     */
    public static boolean isContainsTime(int h1, int m1, int h2, int m2, int ch, int cm) {
        boolean b = false;
        if (h1 == h2 && m1 == m2)
            return b;
        int allMin1 = h1 * 60 + m1;
        int allMin2 = h2 * 60 + m2;
        int allMinC = ch * 60 + cm;
        if (allMin1 < allMin2) {
            if (allMinC >= allMin1 && allMinC < allMin2)
                b = true;
        } else {
            // interval wraps past midnight
            if (allMinC >= 0 && allMinC < allMin2 || allMinC >= allMin1 && allMinC <= (23 * 60 + 59))
                b = true;
        }
        return b;
    }
    
    
    /**
     * Saved without padding, for example (7, 5) as "7:5", which getEndTime parses back to {7, 5}.
     */
    public static void saveEndTime(Context context, int h, int m){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(h));
        sb.append(":");
        sb.append(String.valueOf(m));
        p.edit().putString(context.getString(R.string.key_sleep_mode_end), sb.toString()).commit();
    }
   
    /**
     * Same format as saveEndTime, stored under the start key that getStartTime reads.
     */
    public static void saveStartTime(Context context, int h, int m){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        StringBuilder sb = new StringBuilder();
        sb.append(String.valueOf(h));
        sb.append(":");
        sb.append(String.valueOf(m));
        p.edit().putString(context.getString(R.string.key_sleep_mode_start), sb.toString()).commit();
    }
    
   
}
