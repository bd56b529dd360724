/*
 * Shows at most one notification per day listing friends whose birthday is today. An alarm set by
 * schedule fires daily at 10:00 and starts the service. handleStart stops at once when there is no
 * session or notifications are off. Otherwise it checks the cached friends straight away, or, when
 * they were never fetched for the account, downloads them on a new thread and checks from the
 * callback. checkBirthdays marks the day as notified even when nobody has a birthday, so later
 * starts that day do nothing.
 */
package su.normedex.sovietkate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import su.normedex.sovietkate.BirthdayHelper.ExUser;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.notifications.BirthdayNotification;
import su.normedex.sovietkate.session.Callback;

public class BirthdayService extends Service {
  
    /**
     * Account whose friends are checked; set in handleStart before the download can call back.
     */
    long account_id;
    
    /**
     * On error the cached friends are still checked. On success they are saved and the refresh
     * time stamped before checking.
     */
    Callback callback = new Callback(null) {
        @Override
        public void error(Throwable ex) {
            super.error(ex);
            checkBirthdays(account_id);
        }        
        
        @Override
        public void ready(Object result) {
            BirthdayHelper.updateLastRefresh(BirthdayService.this, account_id);
            ArrayList<User> friends = (ArrayList<User>)result;
            KApplication.db.createFriends(friends, account_id);
            checkBirthdays(account_id);
        };        
    };

    static void cancel(Context context) {
        PendingIntent pintent = createIntent(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pintent);       
    }

    /**
     * Using the same intent and request code 0 each time gives a matching PendingIntent, which
     * lets cancel and scheduleForced remove an earlier alarm.
     */
    private static PendingIntent createIntent(Context context) {
        Intent intent = new Intent(context, BirthdayService.class);
        PendingIntent pintent = PendingIntent.getService(context, 0, intent, 0);
        return pintent;
    }
    
    /**
     * Returns the next 10:00:00 local time: today if the hour is before 10, otherwise tomorrow. At
     * 09:30 that is 10:00 today; at 10:15 it is 10:00 tomorrow. Milliseconds keep their current
     * value.
     */
    private static long getScheduleTime() {
        GregorianCalendar at = new GregorianCalendar();
        if (at.get(Calendar.HOUR_OF_DAY) >= 10) at.add(Calendar.DAY_OF_YEAR, 1);
        at.set(Calendar.HOUR_OF_DAY, 10);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        final long TEN_AM = at.getTimeInMillis();
        return TEN_AM;
    }

    private ArrayList<ExUser> getTodayBirthdays(ArrayList<ExUser> list) {
        GregorianCalendar today  = new GregorianCalendar();
        // Calendar.DATE and the 0-based Calendar.MONTH match Date.getDate and getMonth on the
        // parsed dates.
        int day = today.get(Calendar.DATE);
        int month = today.get(Calendar.MONTH);
        
        ArrayList<ExUser> users = new ArrayList<ExUser>();
        for (ExUser user: list) {
            if (user.date.getDate() == day && user.date.getMonth() == month) {
                users.add(user);
            }
        }
        return users;
    }

    private void handleStart(Intent intent) {        
        Log.i("Kate.BirthdayService", "birthday time");
        if (KApplication.session == null || !BirthdayHelper.isBirthdayNotificationEnabled(this)) {
            Log.i("Kate.BirthdayService", "No session, service can't update");
            stopSelf();
            return;
        }
        account_id = Long.parseLong(KApplication.session.getMid());

        // 0 means this account's friends were never fetched, so they are downloaded first on a new
        // thread, and checkBirthdays then runs from the callback.
        if (BirthdayHelper.getLastRefresh(this, account_id)==0) {
            new Thread() { public void run() {
                updateData();
            }}.start();
            return;
        }
        checkBirthdays(account_id);
        stopSelf();
    }

    /**
     * Joins names as "First Last, First Last"; an empty list gives "".
     */
    private String makeNotificationMessage(ArrayList<ExUser> list) {
        String message = "";
        for (User user: list) {
            if (!message.equals("")) message +=  ", ";
            message += user.first_name + " " + user.last_name;
        }
        return message;
    }

    static void schedule(Context context) {        
        if (BirthdayHelper.isBirthdayNotificationEnabled(context)) {
            scheduleForced(context);
        }
    }
    
    static void scheduleForced(Context context) {        
        PendingIntent pintent = createIntent(context);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Drops any earlier alarm before the repeating one is set.
        am.cancel(pintent);

        long at = getScheduleTime();
        Log.i("Kate.BirthdayService", "at="+at);
        // RTC_WAKEUP wakes the device, and the alarm repeats every INTERVAL_DAY from the first
        // 10:00.
        am.setRepeating(AlarmManager.RTC_WAKEUP, at, AlarmManager.INTERVAL_DAY, pintent);
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, BirthdayService.class));
    }

    private void updateData() {
        Log.i("Kate.BirthdayService", "Update starting");
        try {
            KApplication.session.getFriends(account_id, BirthdaysActivity.fields, callback, null);
        } catch (Throwable ex) {
            Helper.reportError(ex);
            ex.printStackTrace();
        } finally {
            // Stops the service once getFriends returns or throws.
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent);
        // The system does not restart the service if it is killed; the next alarm starts it again.
        return START_NOT_STICKY;
    }

    void checkBirthdays(long user_id) {
        if (BirthdayHelper.didNotifyToday(this)) return;

        ArrayList<ExUser> users = BirthdayHelper.getParsedBirthdays(user_id);
        ArrayList<ExUser> birthday_users = getTodayBirthdays(users);

        if (birthday_users.size()!=0)
            BirthdayNotification.display(makeNotificationMessage(birthday_users), this);

        // Saved even when nobody has a birthday today, which ends further checks for the day.
        BirthdayHelper.setNotifiedToday(this);
    }
}
