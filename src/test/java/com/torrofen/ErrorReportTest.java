/*
 * Checks under Robolectric that an exception thrown on a background thread becomes exactly one
 * crash report posted to the StandIn server. It also checks that the report's JSON keeps the
 * package name, the force-close flag, and the exception's class and message intact.
 */
package com.torrofen;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.SignIn;

/** Crash reports: the handler KApplication.onCreate registers keeps a crash, and Sender posts it to the report server. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    @Test
    public void crashOnAThreadIsPostedOnceToTheReportServer() throws Exception {
        // StandIn is started first, so the report sent after the crash reaches it.
        standin.StandIn.start();
        Thread t = new Thread(() -> {
            // The Cyrillic and quoted message lets the last assert check that JSON escaping and
            // encoding keep it unchanged.
            throw new IllegalStateException("Сбой \"в\" потоке");
        });
        t.start();
        // join only waits for the thread to die; sending is not finished by then, hence the
        // polling below.
        t.join();
        File dir = new File(KApplication.current.getFilesDir(), "crash_reports");
        // Done means both the server holds the report and the files kept in crash_reports are gone
        // after sending.
        SignIn.until("report sent", () -> standin.StandIn.held("crash_report").contains("IllegalStateException") && dir.list().length == 0);

        JSONArray reports = new JSONArray(standin.StandIn.held("crash_report"));
        assertEquals(1, reports.length());
        assertEquals("3", reports.getJSONObject(0).getString("project_id"));
        // data is a JSON string nested in the report object, so it is parsed a second time.
        JSONObject data = new JSONObject(reports.getJSONObject(0).getString("data"));
        assertEquals(KApplication.current.getPackageName(), data.getString("package_name"));
        assertEquals(1, data.getInt("force_close"));
        JSONObject ex = data.getJSONArray("exceptions").getJSONObject(0);
        assertEquals("java.lang.IllegalStateException", ex.getString("name"));
        assertEquals("Сбой \"в\" потоке", ex.getString("message"));
    }
}
