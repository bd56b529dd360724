package su.normedex.sovietkate;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.sellavio.katextra.Prefs;

/**
 * The application Robolectric creates for each test in place of KApplication (it looks for
 * "Test" + the manifest's application class). A phone creates KApplication once per process;
 * tests create it once per test in one JVM, whose statics stay. This puts back the statics that
 * KApplication builds on once per process, and the stand-in server's data, so each test starts as
 * the app does; and at the test's end it lets the threads the app started finish, as they would
 * before a phone ends the process.
 */
public class TestKApplication extends KApplication {
    /** A phone's process starts with the platform's handler, to which ErrorAgent's handler hands each crash on. */
    private static final Thread.UncaughtExceptionHandler PLATFORM = (t, e) -> e.printStackTrace();
    private static String tmp;

    public TestKApplication() {
        // KateConstants.tmp as the first construction left it (onCreate cuts it afterwards).
        if (tmp == null)
            tmp = KateConstants.tmp;
        else
            KateConstants.tmp = tmp;
    }

    @Override
    public void onCreate() {
        longPoll.stop();
        sessions.clear();
        session = null;
        standin.StandIn.reset();
        // The JVM keeps the handler each earlier test's ErrorAgent.register installed, each wrapping
        // the one before; a crash would then be reported once per earlier test.
        Thread.setDefaultUncaughtExceptionHandler(PLATFORM);
        extraPrefs();
        // The saved searches are read from the preferences once per process.
        su.normedex.sovietkate.history.SearchHistoryHelper.reinit(this);
        super.onCreate();
    }

    /**
     * The extra settings' Prefs takes the application and its default preferences once, when the
     * class loads; this gives it this test's.
     */
    private void extraPrefs() {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            Object[][] fields = {{"context", this}, {"sharedPreferences", sp}, {"editor", sp.edit()}};
            for (Object[] f : fields) {
                Field field = Prefs.class.getDeclaredField((String) f[0]);
                field.setAccessible(true);
                field.set(null, f[1]);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Robolectric ends each test here, before it closes the test's database and clears its main
     * looper. The requests the app's threads still run would otherwise answer into the next test:
     * their callbacks write to its database and post to its looper for screens whose cursors are
     * closed. Stops the long poll and waits for those threads, running the main looper meanwhile
     * as the phone does; fails the test if they do not end within a minute.
     */
    @Override
    public void onTerminate() {
        longPoll.stop();
        long end = System.currentTimeMillis() + 60000;
        for (List<String> busy; !(busy = busyAppThreads()).isEmpty(); ) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("app threads still running at the test's end: " + busy);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        super.onTerminate();
    }

    /**
     * Runs the main looper, then names the other threads that run the app's (or a test's) code and
     * are not idle: idle are those parked without a time limit (a pool worker waiting for work) and
     * the stopped long poll's thread, which ends after its held request without touching anything.
     */
    private static List<String> busyAppThreads() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> busy = new ArrayList<String>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            if (t == Thread.currentThread() || t.getState() == Thread.State.WAITING
                    || t instanceof LongPoll.PollThread && ((LongPoll.PollThread) t).shouldStop)
                continue;
            for (StackTraceElement f : e.getValue()) {
                String c = f.getClassName();
                if (c.startsWith("su.normedex.") || c.startsWith("com.torrofen.") || c.startsWith("com.elvaza.") || c.startsWith("ru.sellavio.")) {
                    busy.add(t.getName() + " at " + f);
                    break;
                }
            }
        }
        return busy;
    }
}
