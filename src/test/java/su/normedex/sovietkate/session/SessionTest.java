/*
 * Drives KApplication.session requests with Box callbacks and checks both results and the error
 * paths the app reacts to. The tests cover reading friends and creating a wall post, then reading
 * it back. They also cover a captcha dialog shown while a request runs on its own thread, then
 * cancelled, dismissed or answered and retried. Two more cover error 6, which is refused and then
 * sent again until served, and error 5 with a bad token, which first shows a toast and on the next
 * call a sign-in notification. Each test signs in first, and some replace or change session state
 * such as its api or access token.
 */
package su.normedex.sovietkate.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.KateConstants;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.SignIn;
import su.normedex.sovietkate.NewNoteActivity;
import su.normedex.sovietkate.api.Api;
import su.normedex.sovietkate.api.KException;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.api.WallMessage;
import su.normedex.sovietkate.api.WallResponse;

import org.json.JSONException;

/** Session requests through Api against the stand-in: results, and the error paths of Session.execute. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /** Keeps what a request hands its callback; error still takes the app's own reaction. */
    static class Box extends Callback {
        /**
         * Volatile because request threads write these fields while the test thread polls done().
         */
        volatile Object data;
        volatile Throwable err;

        Box(Activity a) {
            super(a);
        }

        public void ready(Object d) {
            data = d;
        }

        public void error(Throwable ex) {
            err = ex;
            // Passing the error on keeps Callback's own reaction, such as the toast the auth test
            // checks.
            super.error(ex);
        }

        /**
         * True once either field is set; a request that calls ready with null would never count as
         * done.
         */
        boolean done() {
            return data != null || err != null;
        }
    }

    /** A screen that asks nothing itself, to host the dialogs and toasts. */
    static Activity screen() {
        return Robolectric.buildActivity(NewNoteActivity.class).setup().get();
    }

    static WallMessage post(long owner, long id) {
        Box b = new Box(null);
        // Scans the returned wall items for the given id and returns null if it is not among them.
        KApplication.session.getWallMessages(owner, 100, 0, null, b, null);
        assertNull(b.err);
        for (WallMessage w : ((WallResponse) b.data).items)
            if (w.id == id)
                return w;
        return null;
    }

    @Test
    public void listAndWriteCallsReturnModelsAndId() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Box friends = new Box(null);
        KApplication.session.getFriends(1L, "photo_100,online", friends, null);
        User maria = ((ArrayList<User>) friends.data).get(0);
        assertEquals(2, maria.uid);
        assertEquals("Мария", maria.first_name);
        assertNotNull(maria.photo_medium_rec);

        Box posted = new Box(null);
        KApplication.session.createWallPost(1, "Запись из теста", null, null, false, false, false, null, null, null, 0, false, posted, null);
        // The created post's id comes back as a Long and is checked by reading the wall again.
        long id = (Long) posted.data;
        assertEquals("Запись из теста", post(1, id).text);
    }

    /** Posts a text that makes the stand-in ask for a captcha, from a request thread as the screens do; returns the dialog. */
    static AlertDialog askCaptcha(final Activity activity, final Box box) {
        // The dialog shown before is remembered so the wait below can tell the new captcha dialog
        // from one left by an earlier call.
        Dialog before = ShadowDialog.getLatestDialog();
        // The post runs on its own thread so the test thread stays free to wait for the dialog and
        // press its buttons.
        new Thread(() -> KApplication.session.createWallPost(1, "Это капча", null, null, false, false, false, null, null, null, 0, false, box, activity)).start();
        SignIn.until("captcha dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void captchaIsAskedAndTheAnswerRetried() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Activity activity = screen();
        Box cancelled = new Box(activity);
        askCaptcha(activity, cancelled).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SignIn.until("cancel reported", cancelled::done);
        assertEquals(KApplication.current.getString(2131624037), cancelled.err.getMessage());
        Box backed = new Box(activity);
        // Dismissing the dialog must also report back; only completion is checked, not the
        // outcome.
        askCaptcha(activity, backed).cancel();
        SignIn.until("back reported", backed::done);

        Box posted = new Box(activity);
        AlertDialog d = askCaptcha(activity, posted);
        ((EditText) d.findViewById(R.id.et_captcha)).setText("4815");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignIn.until("retry", posted::done);
        assertNull(posted.err);
        assertEquals("Это капча", post(1, (Long) posted.data).text);
    }

    @Test
    public void floodErrorIsRetriedUntilServed() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        final AtomicInteger sent = new AtomicInteger();
        final Session s = KApplication.session;
        // The session's api is replaced by one that counts every getProfiles call, so a retry
        // shows as a count above the number of requests.
        s.api = new Api(s.account.access_token, KateConstants.API_ID) {
            public ArrayList<User> getProfiles(ArrayList<Long> uids, ArrayList<String> domains, String fields, String name_case, String captcha_key, String captcha_sid) throws IOException, JSONException, KException {
                sent.incrementAndGet();
                return super.getProfiles(uids, domains, fields, name_case, captcha_key, captcha_sid);
            }
        };
        // The stand-in refuses every request with 6 until some were sent again, then applies its
        // own limit anew to the retries of all of them.
        int limit = standin.StandIn.floodLimit(0);
        // Seventy requests, each on its own thread and each asking for uid 2.
        final int n = 70;
        // The latch holds every thread until all have started, so the requests go out together.
        final CountDownLatch start = new CountDownLatch(1);
        final Box[] boxes = new Box[n];
        Thread[] threads = new Thread[n];
        for (int i = 0; i < n; i++) {
            final Box b = boxes[i] = new Box(null);
            final ArrayList<Long> uids = new ArrayList<Long>();
            uids.add(2L);
            threads[i] = new Thread(() -> {
                try {
                    start.await();
                } catch (InterruptedException e) {
                    return;
                }
                s.getProfiles(uids, null, null, null, b, null);
            });
            threads[i].start();
        }
        start.countDown();
        // Waits until more than 70 calls were sent, meaning at least one was retried, then puts
        // the earlier limit back so the retries can be served.
        SignIn.until("a request sent again", () -> sent.get() > n);
        standin.StandIn.floodLimit(limit);
        for (Thread t : threads)
            t.join(30000);
        for (Box b : boxes) {
            assertNull(b.err);
            assertEquals("Мария", ((ArrayList<User>) b.data).get(0).first_name);
        }
        assertTrue("some requests were refused with 6 and sent again: " + sent.get(), sent.get() > n);
    }

    @Test
    public void authErrorReachesCallbackThenAsksToSignInAgain() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Activity activity = screen();
        KApplication.session.setAccessToken("no-such-token");
        NotificationManager nm = (NotificationManager) KApplication.current.getSystemService(Context.NOTIFICATION_SERVICE);
        Box first = new Box(activity);
        KApplication.session.getProfiles(null, null, null, null, first, activity);
        // Running the main looper's queue lets the toast posted by the error handling appear
        // before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(5, ((KException) first.err).error_code);
        assertEquals(first.err.getMessage(), ShadowToast.getTextOfLatestToast());
        // After the first auth error no notification is posted yet.
        assertEquals(0, shadowOf(nm).size());

        Box second = new Box(activity);
        KApplication.session.getProfiles(null, null, null, null, second, activity);
        assertEquals(5, ((KException) second.err).error_code);
        // The second auth error posts notification 4 asking the user to sign in again.
        assertEquals(KApplication.current.getString(R.string.relogin_required), shadowOf(shadowOf(nm).getNotification(4)).getContentText());
    }
}
