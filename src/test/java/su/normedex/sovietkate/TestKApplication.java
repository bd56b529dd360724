package su.normedex.sovietkate;

/**
 * The application Robolectric creates for each test in place of KApplication (it looks for
 * "Test" + the manifest's application class). A phone creates KApplication once per process;
 * tests create it once per test in one JVM, whose statics stay. This puts back the statics that
 * KApplication builds on once per process, and the stand-in server's data, so each test starts as
 * the app does.
 */
public class TestKApplication extends KApplication {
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
        // A phone always has the platform's default handler, to which ErrorAgent's handler hands
        // each crash on; a plain JVM has none.
        if (Thread.getDefaultUncaughtExceptionHandler() == null)
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        super.onCreate();
    }
}
