/*
 * Turns friends' stored birthdate strings into dates and builds a month-grouped row list for
 * display. It also keeps preference records of when each account's friends were last fetched and
 * on which day a birthday notification was shown. getParsedBirthdays reads database rows and
 * parses each "day.month[.year]" string. buildBirthdayTree groups the dates by month into header
 * and user rows, and getDayToSelect picks the first row not before today. checkBirthdaysIfRequired
 * starts BirthdayService only when notifications are enabled and none was recorded for today's day
 * of year.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

import su.normedex.sovietkate.api.User;

public class BirthdayHelper {
    
    /**
     * User row with its birthdate parsed into a Date in a fixed year; date is null when the string
     * yields no DateInfo.
     */
    static class ExUser extends User {
        private static final long serialVersionUID = 1L;
        Date date;
    };
    
    /**
     * Parsed parts of a birthdate string. month is 1-based as written, and year stays null when
     * the string has only day and month.
     */
    public static class DateInfo{
        public int day;
        public int month;
        public Integer year;        
    }
    
    /**
     * Prefix of the per-account preference key that holds the last friend refresh time; the
     * account id is appended to it.
     */
    static String lastRefreshPrefix = "last_birthdays_1_";
    /**
     * Orders users by day of month only. buildBirthdayTree applies it within a single month, so
     * days from different months are never compared.
     */
    private Comparator<ExUser> comparator = new Comparator<ExUser>() {        
        @Override public int compare(ExUser object1, ExUser object2) {
            if (object1.date.getDate() == object2.date.getDate()) return 0;
            return object1.date.getDate()>object2.date.getDate() ? 1 : -1;
        }
    };
    /**
     * Formats a day and a full month name in the default locale, for example "7 March".
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("d MMMM");

    public static void checkBirthdaysIfRequired(Context context) {
        if (!isBirthdayNotificationEnabled(context)) return;
        // Once today's notification is recorded, later calls on the same day do not start the
        // service.
        if (didNotifyToday(context)) return;
        BirthdayService.startService(context);        
    }
    
    public static boolean didNotifyToday(Context context) {
        GregorianCalendar today = new GregorianCalendar();
        // Only the day of year is compared, so the stored value ranges from 1 to 366, with -1
        // meaning never.
        int day = today.get(Calendar.DAY_OF_YEAR);
        return getLastNotificationDay(context) == day;
    }

    /**
     * Rows follow the buildBirthdayTree layout, with the Date at index 3 (null for month headers).
     * Returns the index of the first user whose day and month are today or later, or the last row
     * when all are earlier, or 0 if anything throws; an empty list yields -1. Example: on 10 May,
     * rows for 2 May and 15 May give the 15 May index.
     */
    public static int getDayToSelect(ArrayList<Object[]> data) {
        try {
            Date now = new Date();
            for (int i=0; i<data.size(); i++) {
                Date d = (Date) data.get(i)[3];
                if (d==null) continue;
                // All dates share one fixed year, so only month and day are compared with now.
                if ((d.getMonth()>now.getMonth()) || (d.getMonth()==now.getMonth() && d.getDate()>=now.getDate())) {
                    return i;
                }
            }
            return data.size()-1;
        } catch (Throwable ex){
            Helper.reportError(ex);
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns -1 when no notification day was ever saved, which matches no DAY_OF_YEAR value.
     */
    private static int getLastNotificationDay(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(last_notification_pref, -1);
    }
    
    private static String getLastRefreshPref(long user_id) {
        return lastRefreshPrefix+user_id;
    }
    
    public static long getLastRefresh(Context context, long user_id) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 means friends were never fetched for this account; BirthdayService uses that to
        // trigger a first download.
        return prefs.getLong(getLastRefreshPref(user_id), 0);
    }
    
    private CharSequence getMonth(int month, Context context) {
        // The default covers any month outside 0–11. Months are 0-based, as from Date.getMonth.
        int resId=R.string.december;
        switch(month){
            case 0: resId = R.string.jan; break;
            case 1: resId = R.string.feb; break;
            case 2: resId = R.string.march; break;
            case 3: resId = R.string.april; break;
            case 4: resId = R.string.may; break;
            case 5: resId = R.string.june; break;
            case 6: resId = R.string.july; break;
            case 7: resId = R.string.august; break;
            case 8: resId = R.string.september; break;
            case 9: resId = R.string.octomber; break;
            case 10: resId = R.string.november; break;
            case 11: resId = R.string.december; break;
        }
        return context.getText(resId);
    }

    /**
     * Reads friends' birthday rows for the account and closes the cursor even if parsing throws. A
     * user whose birthdate gives no date is kept in the list with a null date.
     */
    public static ArrayList<ExUser> getParsedBirthdays(long user_id) {
        ArrayList<ExUser> data = new ArrayList<BirthdayHelper.ExUser>();

        Cursor cur = null;
        try {
            cur = KApplication.db.fetchFriendBirthdays(user_id);
            while (cur.moveToNext()) {
                ExUser user = new ExUser();
                // The _id column is read as text and parsed to the numeric uid.
                user.uid = Long.parseLong(cur.getString(cur.getColumnIndex("_id")));
                user.birthdate = cur.getString(cur.getColumnIndex("birthdate"));
                user.first_name = cur.getString(cur.getColumnIndex("first_name"));
                user.last_name = cur.getString(cur.getColumnIndex("last_name"));
                user.photo_medium_rec = cur.getString(cur.getColumnIndex("photo_medium_rec"));
                user.date = parseDate(user.birthdate);
                data.add(user);
            }
        } finally{
            if (cur!=null) cur.close();
        }

        return data;
    }
    
    public static boolean isBirthdayNotificationEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to enabled when the preference was never set.
        return pref.getBoolean(context.getString(R.string.pref_birthday_notification_key), true);
    }

    public static Date parseDate(String birthdate) {
        DateInfo info = parseDateInfo(birthdate);
        // The string month is 1-based and Date's is 0-based. Year 112 is 2012 under Date's 1900
        // offset, a leap year so 29 February stays in February, and the time is noon. All
        // birthdays share that year, so "7.3.1990" and "7.3" both become 7 March 2012 12:00.
        return info!=null ? new Date(112, info.month-1, info.day, 12, 0, 0) : null;
    }

    /**
     * Splits on dots: "7.3" gives day 7, month 3 and a null year, and a string without a dot
     * returns null. Parse errors, including a null string, are caught and reported rather than
     * thrown.
     */
    public static DateInfo parseDateInfo(String birthdate) {
        DateInfo info = null;
        try {
            String[] parts = birthdate.split("\\.");
            if (parts.length>1) {
                info = new DateInfo();
                info.day = Integer.parseInt(parts[0]);
                info.month = Integer.parseInt(parts[1]);
                if (parts.length>2) info.year = Integer.parseInt(parts[2]);
            }
        } catch (Exception ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        }
        return info;
    }

    /**
     * Preference key for the day of year of the last notification.
     */
    static String last_notification_pref = "last_birthday_notification";

    private static void saveLastNotificationDay(int day, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor prefEditor = pref.edit();
        prefEditor.putInt(last_notification_pref, day);
        // commit writes the value to storage before returning.
        prefEditor.commit();
    }
    
    public static void setNotifiedToday(Context context) {
        GregorianCalendar today = new GregorianCalendar();
        int day = today.get(Calendar.DAY_OF_YEAR);
        saveLastNotificationDay(day, context);
    }

    public static void updateLastRefresh(Context context, long user_id) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor prefEditor = pref.edit();
        // Stores wall-clock milliseconds, which BirthdaysActivity compares against max_period.
        prefEditor.putLong(getLastRefreshPref(user_id), System.currentTimeMillis());
        prefEditor.commit();
    }

    public BirthdayHelper() {
    }

    /**
     * Each output row is an Object[4]. A month header is {0, 0, month name, null}, followed by
     * that month's users as {1, user, "d MMMM" text, date}. Months run upward from January and
     * users by day, and users with no parsed date are left out. Example: birthdays on 15 March and
     * 2 March give [March header, 2 March user, 15 March user].
     */
    public ArrayList<Object[]> buildBirthdayTree(long user_id, Context context) {
        ArrayList<ExUser> list = getParsedBirthdays(user_id);

        ArrayList<Integer> months = new ArrayList<Integer>();
        for (ExUser user: list) {
            if (user.date!=null && !months.contains(user.date.getMonth())) {
                months.add(user.date.getMonth());
            }
        }
        // Month numbers 0–11 are sorted so the tree runs from January to December.
        Collections.sort(months);

        ArrayList<Object[]> tree = new ArrayList<Object[]>();
        for (int i=0; i< months.size(); i++) {
            Object[] groupData = new Object[]{0, 0, getMonth(months.get(i), context), null};
            tree.add(groupData);
            ArrayList<ExUser> userList = new ArrayList<BirthdayHelper.ExUser>();
            for (ExUser user: list) {
                if (user.date != null && user.date.getMonth() == months.get(i)) userList.add(user);
            }
            Collections.sort(userList, comparator);
            for (int j=0; j<userList.size(); j++) {
                ExUser user = userList.get(j);
                Object[] userData = new Object[]{1, user, sdf.format(user.date), user.date};
                tree.add(userData);
            }
        }

        return tree;
    }
}
