/*
 * These tests cover sign-in from the launcher and messaging between seeded accounts, run against
 * the StandIn server that startStandIn starts before each test. launch goes launcher, then main
 * screen, then login for result. The tests feed results back by hand and resume the main screen.
 * Conversations are checked both in the app's stored thread, through containsText, and in visible
 * views, through texts and rowWith. until moves the main looper's clock on at each poll, because
 * the app posts delayed work that a plain idle would never run. One test stops the server and
 * starts it again in a finally block, so later tests still have it.
 */
package su.normedex.sovietkate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import su.normedex.sovietkate.api.Message;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.session.Session;

/** Sign-in through the launcher and LoginActivity2, the main screen, and messaging between two seeded users. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndMessagesTest {

    @Before
    public void startStandIn() {
        // The server must be running before any sign-in. The later call to start in a finally
        // block relies on start also working after a stop.
        standin.StandIn.start();
    }

    static void idle() {
        // Only work already due on the main looper runs. Delayed posts stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As SignIn.until, with the main looper's clock going on as the wait goes (the app posts delayed work). */
    static void until(String what, BooleanSupplier condition) {
        SignIn.until(what, () -> {
            // Each poll moves the looper clock on by 50 ms, in addition to SignIn.until's own 50
            // ms sleep. This lets delayed posts fall due within the wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Launcher -> MainActivity -> LoginActivity2 (no account stored). */
    static ActivityController<MainActivity> launch() {
        // No account is stored, so the launcher is expected to start MainActivity, which then asks
        // for login.
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Intent main = shadowOf(initial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // MainActivity is built from the launcher's own intent and brought up with setup.
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // A view that is not VISIBLE gives an empty string for itself and its whole subtree.
        // Hidden rows and panels therefore never count as shown.
        if (v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The main screen's messages tab, pressed; its dialogs list. */
    static ListView messagesTab(MainActivity main) {
        // The tab buttons live in the fragment tagged "tabs". The fragment must already have its
        // view, or this throws.
        main.getSupportFragmentManager().findFragmentByTag("tabs").getView().findViewById(R.id.tab_messages_button).performClick();
        idle();
        // The list is looked up across the whole activity after the click has been idled through.
        return (ListView) main.findViewById(R.id.messages_list);
    }

    static int rowWith(ListView list, String text) {
        int row = 0;
        // Only laid-out children are searched. If no child holds the text, getChildAt eventually
        // returns null and texts throws.
        while (!texts(list.getChildAt(row)).contains(text))
            row++;
        return row;
    }

    @Test
    public void signInByPasswordOpensMainScreenWithTabs() {
        ActivityController<MainActivity> main = launch();
        // With no account stored, the main screen starts LoginActivity2 for a result.
        Intent toLogin = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity2.class.getName(), toLogin.getComponent().getClassName());
        // The main screen is paused and stopped while login is in front, as on a device.
        main.pause().stop();
        final LoginActivity2 login = Robolectric.buildActivity(LoginActivity2.class, toLogin).setup().get();

        type(login, R.id.editTextLogin, SignIn.IVAN);
        type(login, R.id.editTextPass, SignIn.IVAN_PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        until("sign-in", () -> login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The IVAN account has mid "1" on this server.
        assertEquals("1", KApplication.session.getMid());

        shadowOf(main.get()).receiveResult(toLogin, Activity.RESULT_OK, null);
        // The result is delivered first. Restart and resume then run as when returning from login.
        main.restart().resume();
        assertFalse(main.get().isFinishing());
        View tabs = main.get().getSupportFragmentManager().findFragmentByTag("tabs").getView();
        assertTrue(tabs.isShown());
        String shown = texts(tabs);
        // Each tab's title must appear in the visible text of the tabs fragment.
        for (int s : new int[]{R.string.title_news, R.string.title_messages, R.string.ttl_myprofile})
            assertTrue(shown, shown.contains(main.get().getString(s)));
        // The first tab (the own page) is shown and its button highlighted; the page names the user.
        assertTrue(tabs.findViewById(R.id.tab_profile_button).isSelected());
        final View page = main.get().getSupportFragmentManager().findFragmentByTag("ProfileTab").getView();
        until("own page", () -> texts(page).contains("Иван Петров"));
        // After sign-in, the long poll for new events must be running.
        assertTrue(KApplication.longPoll.isStarted());
    }

    @Test
    public void refusalCaptchaAndValidationAtSignIn() {
        ActivityController<MainActivity> main = launch();
        Intent toLogin = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        final LoginActivity2 login = Robolectric.buildActivity(LoginActivity2.class, toLogin).setup().get();
        final View form = login.findViewById(R.id.login_form);

        type(login, R.id.editTextLogin, SignIn.IVAN);
        type(login, R.id.editTextPass, "wrong-pass");
        login.findViewById(R.id.buttonLogin).performClick();
        // The form is hidden as soon as the request goes out and must come back after the refusal.
        assertEquals(View.GONE, form.getVisibility());
        until("refusal", () -> form.getVisibility() == View.VISIBLE);
        assertEquals(login.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A refused sign-in leaves no session behind.
        assertNull(KApplication.session);

        // The stand-in asks for a captcha while a parameter holds its word; the key is sent back with the retry.
        ShadowToast.reset();
        type(login, R.id.editTextPass, "капча-" + SignIn.IVAN_PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        // The captcha is a dialog shown from the sign-in thread's answer, so the test polls for
        // it.
        until("captcha", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog captcha = ShadowDialog.getLatestDialog();
        ((EditText) captcha.findViewById(R.id.et_captcha)).setText("4815");
        ((AlertDialog) captcha).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("answer after captcha", () -> ShadowToast.getTextOfLatestToast() != null);
        // The captcha round still ends in a refusal, because the password is not the account's
        // real one.
        assertEquals(login.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, form.getVisibility());
        assertFalse(login.isFinishing());

        // An account that needs validation is sent to the validation page.
        type(login, R.id.editTextLogin, "sergey@example.com");
        type(login, R.id.editTextPass, "sergey-pass-3");
        login.findViewById(R.id.buttonLogin).performClick();
        // peek leaves the started intent in place, and the next line then takes it.
        until("validation", () -> shadowOf(login).peekNextStartedActivityForResult().intent.getComponent().getClassName()
                .equals(LoginActivity.class.getName()));
        Intent validation = shadowOf(login).getNextStartedActivityForResult().intent;
        // The validation page gets a validation_uri extra that points at the security_check page.
        assertTrue(validation.getStringExtra("validation_uri").contains("security_check"));
        assertNull(KApplication.session);

        // With the server down, the form comes back for another try.
        standin.StandIn.stop();
        try {
            type(login, R.id.editTextLogin, SignIn.IVAN);
            type(login, R.id.editTextPass, SignIn.IVAN_PASSWORD);
            login.findViewById(R.id.buttonLogin).performClick();
            assertEquals(View.GONE, form.getVisibility());
            until("form after no answer", () -> form.getVisibility() == View.VISIBLE);
            assertFalse(login.isFinishing());
            assertNull(KApplication.session);
        } finally {
            // The finally block starts the server again even if an assert fails, so later tests
            // still have it.
            standin.StandIn.start();
        }
    }

    @Test
    public void messageSentInThreadReachesOtherUser() {
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // The IVAN account's session is kept, so it can send a reply after the app has switched to
        // the MARIA account.
        Session ivan = KApplication.session;
        String text = "Привет, Мария " + System.nanoTime();

        // Ivan opens the dialog with user 2 as the app does, types and presses send.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The helper starts the thread screen from the main screen. That intent is taken next.
        Helper.showMessages(2L, main);
        MessageThreadActivity thread = Robolectric.buildActivity(MessageThreadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The thread's history comes first: its answer replaces the stored thread, and would drop
        // a message sent before it arrived. Only the history holds the dialog's first message.
        until("dialog history", () -> containsText(MessageThreadFragment.getMessagesFromDb(2, 0, 1, false, 0), "Привет! Как дела?"));
        type(thread, R.id.et_new_message, text);
        thread.findViewById(R.id.button_send_message).performClick();
        until("sent message stored", () -> containsText(MessageThreadFragment.getMessagesFromDb(2, 0, 1, false, 0), text));
        // A sent message clears the input field.
        assertEquals("", ((EditText) thread.findViewById(R.id.et_new_message)).getText().toString());

        // And in the group chat he shares with her.
        String toChat = "Всем, " + text;
        // The chat is opened by chat id 1 rather than by user, so it is the group chat.
        Intent chat = new Intent(main, MessageThreadActivity.class).putExtra("su.normedex.sovietkate.chat_id", 1L);
        MessageThreadActivity chatThread = Robolectric.buildActivity(MessageThreadActivity.class, chat).setup().get();
        until("chat history", () -> containsText(MessageThreadFragment.getMessagesFromDb(0, 1, 1, false, 0), "Всем привет!"));
        type(chatThread, R.id.et_new_message, toChat);
        chatThread.findViewById(R.id.button_send_message).performClick();
        // The chat message is checked in the stored chat thread, read the same way as the dialog.
        until("sent to chat", () -> containsText(MessageThreadFragment.getMessagesFromDb(0, 1, 1, false, 0), toChat));

        // He switches to Maria's account on the accounts screen; the main screen starts again.
        shadowOf(main).clickMenuItem(1101);
        Intent toAccounts = shadowOf(main).getNextStartedActivityForResult().intent;
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, toAccounts).setup().get();
        ListView accountList = (ListView) accounts.findViewById(R.id.menu_list);
        // Position 0 is clicked with no view. The assert below shows that this row is the account
        // with mid "2".
        accountList.performItemClick(null, 0, 0);
        shadowOf(main).receiveResult(toAccounts, shadowOf(accounts).getResultCode(), null);
        assertEquals("2", KApplication.session.getMid());
        // Switching accounts makes the main screen start itself again. The test follows that
        // intent.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // Her dialogs list shows the dialog with Ivan; a tap opens her thread with the message.
        final ListView dialogs = messagesTab(main);
        // The list must show the dialog text, the sender's name and the chat message before any
        // row is picked.
        until("dialogs listed", () -> texts(dialogs).contains(text) && texts(dialogs).contains("Иван Петров") && texts(dialogs).contains(toChat));
        int row = rowWith(dialogs, "Иван Петров");
        dialogs.performItemClick(dialogs.getChildAt(row), row, 0);
        Intent toThread = shadowOf(main).getNextStartedActivity();
        // The thread is opened by user id 1, the other side of this dialog.
        assertEquals(1L, toThread.getLongExtra("su.normedex.sovietkate.message_uid", 0));
        final MessageThreadActivity mariaThread = Robolectric.buildActivity(MessageThreadActivity.class, toThread).setup().get();
        final View list = mariaThread.findViewById(R.id.lv_message_thread);
        until("message in Maria's thread", () -> texts(list).contains(text));

        // While her thread is open, Ivan's answer reaches it through the long poll.
        String reply = "Ответ " + System.nanoTime();
        // The reply goes through the kept IVAN session while the app shows the MARIA account. The
        // callback ignores the result.
        ivan.sendMessage(2L, 0, reply, null, null, null, null, null, null, null, new Callback(null) {
            @Override
            public void ready(Object data) {
            }
        }, null);
        // The open thread receives the reply only through long-poll delivery. It is never reloaded
        // here.
        until("long poll delivery", () -> texts(list).contains(reply));
    }

    @Test
    public void longPressDeletesDialog() {
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView dialogs = messagesTab(main);
        until("dialogs listed", () -> texts(dialogs).contains("Иван Петров") && texts(dialogs).contains("Книжный клуб"));
        int row = rowWith(dialogs, "Иван Петров");
        // The long-click listener is invoked directly with the row's view and position.
        dialogs.getOnItemLongClickListener().onItemLongClick(dialogs, dialogs.getChildAt(row), row, 0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        int item = 0;
        // The menu item is found by its label. A label that is missing runs the index past the
        // adapter and throws.
        while (!main.getString(R.string.delete_conversation).equals(items.getAdapter().getItem(item).toString()))
            item++;
        items.performItemClick(null, item, item);
        // Deleting goes through a confirm button in the main screen's layout.
        main.findViewById(R.id.btnDelete).performClick();
        until("dialog gone", () -> !texts(dialogs).contains("Иван Петров"));
        // Only the chosen dialog is removed. The group chat stays listed.
        assertTrue(texts(dialogs).contains("Книжный клуб"));

        final ArrayList<Message> left = new ArrayList<>();
        until("deleted on the server", () -> {
            // The list is emptied on each poll, so only the latest answer is judged.
            left.clear();
            KApplication.session.getMessagesDialogs(0, 30, new Callback(null) {
                @Override
                public void ready(Object data) {
                    left.addAll((ArrayList<Message>) data);
                }
            }, null);
            // An empty list means no answer yet. A personal dialog has a null or 0 chat id, so
            // only uid 1 without a chat must be gone.
            return !left.isEmpty() && left.stream().noneMatch(m -> m.uid == 1 && (m.chat_id == null || m.chat_id == 0));
        });
    }

    @Test
    public void recordedVoiceMessageSentAsOne() throws Exception {
        // The recorder needs mounted external storage and the audio permission before it will
        // start.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Helper.showMessages(2L, main);
        MessageThreadActivity thread = Robolectric.buildActivity(MessageThreadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The history must arrive before sending, for the reason given in
        // messageSentInThreadReachesOtherUser.
        until("dialog history", () -> containsText(MessageThreadFragment.getMessagesFromDb(2, 0, 1, false, 0), "Привет! Как дела?"));

        // The voice button opens the recorder; what the microphone gave is in its file when it stops.
        thread.findViewById(R.id.button_send_voice).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult rec = shadowOf(thread).getNextStartedActivityForResult();
        ActivityController<RecordEpisodeActivity> screen = Robolectric.buildActivity(RecordEpisodeActivity.class, rec.intent).setup();
        // A rotation while recording releases the old screen's recorder; the new screen records anew.
        android.media.MediaRecorder first = org.robolectric.util.ReflectionHelpers.getField(screen.get(), "recorder");
        screen.recreate();
        // The old screen's recorder must have been released by the time the screen is rebuilt.
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        RecordEpisodeActivity recorder = screen.get();
        recorder.findViewById(R.id.btn_save).performClick();
        Intent recorded = shadowOf(recorder).getResultIntent();
        // The path the recorder returned gets 5000 bytes, so the upload sends a non-empty file.
        java.nio.file.Files.write(new java.io.File(recorded.getStringExtra("file")).toPath(), new byte[5000]);
        shadowOf(thread).receiveResult(rec.intent, shadowOf(recorder).getResultCode(), recorded);
        // The send button appears only once the upload has finished.
        until("voice uploaded", () -> thread.findViewById(R.id.button_send_message).getVisibility() == View.VISIBLE);
        thread.findViewById(R.id.button_send_message).performClick();
        final View list = thread.findViewById(R.id.lv_message_thread);
        until("voice message shown", () -> texts(list).contains(thread.getString(R.string.audio_msg)));

        // Maria's thread, read from the server, shows it as a voice message too.
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        MessageThreadActivity hers = Robolectric.buildActivity(MessageThreadActivity.class,
                new Intent(main, MessageThreadActivity.class).putExtra("su.normedex.sovietkate.message_uid", 1L)).setup().get();
        final View herList = hers.findViewById(R.id.lv_message_thread);
        until("her history", () -> texts(herList).contains("Увидимся в субботу?"));
        // Her history loads first. The voice message label must then appear in it too.
        until("voice message in her thread", () -> texts(herList).contains(thread.getString(R.string.audio_msg)));
    }

    static boolean containsText(java.util.List<Message> list, String text) {
        // Only an exact body match counts, and the search stops at the first one.
        for (Message m : list)
            if (text.equals(m.body))
                return true;
        return false;
    }
}
