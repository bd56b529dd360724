/*
 * Robolectric tests of what a message's menu does in a conversation, in the start-of-thread and
 * important lists, in forwarded messages, in bookmarks and in chat invites. Each test signs in,
 * builds each screen from the intent the previous one recorded, taps a row, and picks a menu item
 * by its string resource's text. It then waits until both the views and the server's store agree.
 * The store is read as one JSON array per kind through StandIn.held, and held(), heldMessage() and
 * holds() search those arrays. Some tests keep a Session object so they can act as one user after
 * signing in as another.
 */
package su.normedex.sovietkate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static su.normedex.sovietkate.SignInAndMessagesTest.idle;
import static su.normedex.sovietkate.SignInAndMessagesTest.texts;
import static su.normedex.sovietkate.SignInAndMessagesTest.until;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import su.normedex.sovietkate.session.Session;

/**
 * A message's menu in a conversation (tap a row), a bookmarked link's menu, and joining a chat by
 * its invite link, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageMenuTest {

    /**
     * StandIn.start runs before every test, ahead of any sign-in the test does.
     */
    @Before
    public void startStandIn() {
        standin.StandIn.start();
    }

    /** Main screen -> messages tab -> the dialog's row: its thread. */
    private static MessageThreadActivity openThread(MainActivity main, String dialog) {
        // The dialogs list comes from the messages tab, and the test waits until it shows the
        // named dialog.
        ListView dialogs = SignInAndMessagesTest.messagesTab(main);
        until("dialog " + dialog, () -> texts(dialogs).contains(dialog));
        int row = SignInAndMessagesTest.rowWith(dialogs, dialog);
        // rowWith gives a child index, which is passed as the position; this matches the adapter
        // position only while the list is scrolled to the top.
        dialogs.performItemClick(dialogs.getChildAt(row), row, 0);
        return Robolectric.buildActivity(MessageThreadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The row of the list whose message text is exactly text, or null. */
    private static View row(AbsListView list, String text) {
        // Only the children laid out now are scanned, so a row scrolled out of view is not found;
        // isShown skips message text views that are hidden in a row.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView body = list.getChildAt(i).findViewById(R.id.message_text);
            if (body != null && body.isShown() && text.equals(body.getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the message's row, as a person does. */
    private static void tap(AbsListView list, String text) {
        // The test waits for the row first, because messages are laid out after they load or are
        // sent.
        until("row " + text, () -> row(list, text) != null);
        View v = row(list, text);
        int i = list.indexOfChild(v);
        // The child index becomes an adapter position by adding the first visible position; for
        // example, first visible 3 and child 2 give position 5, and the id is read for that
        // position.
        list.performItemClick(v, list.getFirstVisiblePosition() + i, list.getAdapter().getItemId(list.getFirstVisiblePosition() + i));
        // Idling lets the click's menu dialog appear before choose() reads it.
        idle();
    }

    /** Presses the item of the open menu that reads the string's text. */
    private static void choose(Activity a, int item) {
        // The latest dialog is the menu that the preceding tap opened.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        int i = 0;
        // Items are matched by the text of the string resource against each item's toString,
        // starting from 0.
        while (!a.getString(item).equals(items.getAdapter().getItem(i).toString()))
            i++;
        // The position is also passed as the id, and no row view is given.
        items.performItemClick(null, i, i);
        idle();
    }

    /**
     * Parses the JSON text that StandIn holds for the kind, turning JSONException into an
     * unchecked exception so the method can be called inside until() lambdas.
     */
    private static JSONArray store(String kind) {
        try {
            return new JSONArray(standin.StandIn.held(kind));
        } catch (org.json.JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** What the stand-in's store holds of the kind with the id, or null. */
    private static JSONObject held(String kind, long id) {
        // This is a linear scan that returns the first entry whose id matches; an entry without an
        // id reads as 0 through optLong.
        JSONArray a = store(kind);
        for (int i = 0; i < a.length(); i++)
            if (a.optJSONObject(i).optLong("id") == id)
                return a.optJSONObject(i);
        return null;
    }

    /** The latest message the stand-in holds with the text, or null. */
    private static JSONObject heldMessage(String text) {
        // The scan runs from the end, so if the same text is held twice, the latest message is
        // returned.
        JSONArray a = store("message");
        for (int i = a.length() - 1; i >= 0; i--)
            if (text.equals(a.optJSONObject(i).optString("text")))
                return a.optJSONObject(i);
        return null;
    }

    /**
     * Returns true when the named array of o contains value; a null o, or a missing array, gives
     * false. For example, {"_deleted":[1]} with value 1 gives true.
     */
    private static boolean holds(JSONObject o, String list, long value) {
        JSONArray a = o == null ? null : o.optJSONArray(list);
        for (int i = 0; a != null && i < a.length(); i++)
            if (a.optLong(i) == value)
                return true;
        return false;
    }

    /** The message's row shows it sent: its date, no send state. */
    private static boolean shownSent(AbsListView list, String text) {
        View v = row(list, text);
        // A row that is missing, or that shows the error icon, does not count as sent.
        if (v == null || v.findViewById(R.id.error_icon).isShown())
            return false;
        // While a message is unsent, its date field shows the sending or waiting state text
        // instead of a date.
        String date = ((TextView) v.findViewById(R.id.message_date)).getText().toString();
        return !date.equals(list.getContext().getString(R.string.message_state_sending))
                && !date.equals(list.getContext().getString(R.string.message_state_waiting));
    }

    private static void send(MessageThreadActivity thread, String text) {
        ((EditText) thread.findViewById(R.id.et_new_message)).setText(text);
        thread.findViewById(R.id.button_send_message).performClick();
    }

    @Test
    public void ownMessagesEditedMarkedImportantAndTwoDeleted() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageThreadActivity thread = openThread(main, "Мария Смирнова");
        ListView list = thread.findViewById(R.id.lv_message_thread);
        // The nanoTime suffix makes both texts unique, so heldMessage finds these messages and not
        // older ones with the same words.
        String first = "Первое " + System.nanoTime(), second = "Второе " + System.nanoTime();
        send(thread, first);
        // Each send is waited for both on screen and in the server's store before the next one.
        until("first sent", () -> shownSent(list, first) && heldMessage(first) != null);
        send(thread, second);
        until("second sent", () -> shownSent(list, second) && heldMessage(second) != null);
        // Ids are read from the store, so the later checks follow the same messages after their
        // texts change.
        long firstId = heldMessage(first).getLong("id"), secondId = heldMessage(second).getLong("id");

        // Edit: the menu of one's own message, its edit box, «Готово».
        tap(list, first);
        // The edit item opens a dialog whose et_message box receives the new text.
        choose(thread, R.string.edit_message);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        String edited = first + ", исправлено";
        ((EditText) edit.findViewById(R.id.et_message)).setText(edited);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row must show the edited text, and the stored message must hold it too.
        until("edited", () -> row(list, edited) != null && edited.equals(held("message", firstId).optString("text")));

        // Mark important: the row's date gets the star.
        tap(list, second);
        // Marking is checked in two places: the stored _important list and a star at the end of
        // the row's date.
        choose(thread, R.string.mark_important);
        until("important", () -> holds(held("message", secondId), "_important", 1)
                && ((TextView) row(list, second).findViewById(R.id.message_date)).getText().toString().endsWith("★"));

        // Delete two: «Удалить» on one selects it, a tap selects the other, «Удалить(2)», confirm.
        tap(list, edited);
        // «Удалить» puts the thread into selection with this message selected, so the next tap
        // adds a message instead of opening a menu.
        choose(thread, R.string.Delete);
        tap(list, second);
        TextView done = thread.findViewById(R.id.btn_done);
        // The bar's button shows the selected count in brackets after the action's name.
        assertEquals(thread.getString(R.string.Delete) + "(2)", done.getText().toString());
        done.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both rows must leave the list, and both stored messages must be flagged in _deleted.
        until("both deleted", () -> row(list, edited) == null && row(list, second) == null
                && holds(held("message", firstId), "_deleted", 1) && holds(held("message", secondId), "_deleted", 1));
        // The other message stays, which shows that only the selected ones were deleted.
        assertTrue(texts(list).contains("Увидимся в субботу?"));
    }

    @Test
    public void messagesMarkedImportantFromThreadStartAreListedAsImportant() throws Exception {
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        // Signed in as Maria, this sends a third message to user 1, so Maria has three messages in
        // the thread.
        KApplication.session.api.sendMessage(1L, 0, "И ещё одно", null, null, null, null, null, null, null, null, null);
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageThreadActivity thread = openThread(main, "Мария Смирнова");
        // The thread's menu «К началу переписки», then the menu of two of Maria's three messages there.
        shadowOf(thread).clickMenuItem(R.id.documents_images);
        DialogAttachmentsActivity start = Robolectric.buildActivity(DialogAttachmentsActivity.class, shadowOf(thread).getNextStartedActivity()).setup().get();
        AbsListView list = start.findViewById(R.id.list_message_thread);
        tap(list, "Привет! Как дела?");
        choose(start, R.string.mark_as_important);
        // The mark is checked in the store, on the row's star, and in the local database row
        // fetched through KApplication.db.
        until("important", () -> holds(held("message", 1), "_important", 1)
                && ((TextView) row(list, "Привет! Как дела?").findViewById(R.id.message_date)).getText().toString().endsWith("★")
                && KApplication.db.fetchMessage(1, 1, 0).important);
        tap(list, "Увидимся в субботу?");
        choose(start, R.string.mark_as_important);
        until("second important", () -> holds(held("message", 5), "_important", 1));

        // The messages tab's menu «Важные сообщения» lists just those two.
        shadowOf(main).clickMenuItem(63);
        DialogAttachmentsActivity important = Robolectric.buildActivity(DialogAttachmentsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AbsListView marked = important.findViewById(R.id.list_message_thread);
        until("important listed", () -> row(marked, "Привет! Как дела?") != null && row(marked, "Увидимся в субботу?") != null);
        // Exactly the two marked messages are listed, not Maria's third one.
        assertEquals(2, marked.getAdapter().getCount());
    }

    @Test
    public void twoMessagesForwardedToAnotherDialog() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageThreadActivity thread = openThread(main, "Мария Смирнова");
        ListView list = thread.findViewById(R.id.lv_message_thread);

        // «Переслать» on one message, a tap on another, then the bar's «Переслать(2)».
        tap(list, "Привет! Как дела?");
        // «Переслать» selects this message, and the following tap adds the second one.
        choose(thread, R.string.Forward_Selected);
        tap(list, "Увидимся в субботу?");
        TextView done = thread.findViewById(R.id.btn_done);
        assertEquals(thread.getString(R.string.Forward_Selected) + "(2)", done.getText().toString());
        // The bar's button opens MembersActivity to pick where to forward them.
        done.performClick();

        // The picker's dialogs page, the chat, and the compose screen's send.
        MembersActivity picker = Robolectric.buildActivity(MembersActivity.class, shadowOf(thread).getNextStartedActivity()).setup().get();
        android.support.v4.view.ViewPager pager = picker.findViewById(R.id.pager);
        // Page 1 of the picker holds the dialogs list; idling lays it out.
        pager.setCurrentItem(1);
        idle();
        ListView dialogs = pager.findViewById(R.id.messages_list);
        until("chat offered", () -> texts(dialogs).contains("Книжный клуб"));
        int row = SignInAndMessagesTest.rowWith(dialogs, "Книжный клуб");
        dialogs.performItemClick(dialogs.getChildAt(row), row, 0);
        // Picking the chat starts the compose screen for a result.
        Intent toCompose = shadowOf(picker).getNextStartedActivityForResult().intent;
        NewMessageActivity compose = Robolectric.buildActivity(NewMessageActivity.class, toCompose).setup().get();
        ((EditText) compose.findViewById(R.id.textarea_new_message_text)).setText("Смотрите");
        // Opened again for the same dialog, the screen brings back the text typed there.
        compose = Robolectric.buildActivity(NewMessageActivity.class, toCompose).setup().get();
        assertEquals("Смотрите", ((EditText) compose.findViewById(R.id.textarea_new_message_text)).getText().toString());
        compose.findViewById(R.id.btn_new_message_send).performClick();
        until("forwarded", () -> heldMessage("Смотрите") != null);
        JSONObject sent = heldMessage("Смотрите");
        // The message must be addressed to the chat's peer id, and fwd_messages must hold both
        // forwarded messages.
        assertEquals(2000000001L, sent.getLong("_to"));
        JSONArray fwd = sent.getJSONArray("fwd_messages");
        assertEquals(2, fwd.length());

        // The chat shows the message with both forwarded; a tap on them opens them, and a tap on
        // one there opens its menu.
        MessageThreadActivity chat = openThread(main, "Книжный клуб");
        ListView chatList = chat.findViewById(R.id.lv_message_thread);
        until("forwarded shown", () -> row(chatList, "Смотрите") != null
                && texts(row(chatList, "Смотрите")).contains("Привет! Как дела?") && texts(row(chatList, "Смотрите")).contains("Увидимся в субботу?"));
        // A tap on the forwarded block (wall_wrap) opens ForwardedMessagesActivity.
        row(chatList, "Смотрите").findViewById(R.id.wall_wrap).performClick();
        ForwardedMessagesActivity forwarded = Robolectric.buildActivity(ForwardedMessagesActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        ListView fwdList = forwarded.findViewById(R.id.lv_messages);
        // Both forwarded messages are laid out as rows.
        until("two forwarded listed", () -> fwdList.getChildCount() == 2);
        tap(fwdList, "Увидимся в субботу?");
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        // Tapping a forwarded message opens its own menu, whose first item is «copy text».
        assertEquals(forwarded.getString(R.string.copy_text), menu.getListView().getAdapter().getItem(0).toString());
    }

    @Test
    public void pinnedBarShowsAfterPinAndGoesAfterUnpin() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageThreadActivity chat = openThread(main, "Книжный клуб");
        ListView list = chat.findViewById(R.id.lv_message_thread);
        View bar = chat.findViewById(R.id.pinned_container);

        tap(list, "Привет!");
        choose(chat, R.string.pin_message);
        // Pinning must set chat 1's _pinned in the store and show the bar with the message's text.
        until("pinned", () -> held("chat", 1).optLong("_pinned") == 4 && bar.isShown()
                && "Привет!".equals(((TextView) bar.findViewById(R.id.chat_pinned_message_text)).getText().toString()));

        tap(list, "Привет!");
        choose(chat, R.string.unpin_message);
        // Unpinning must remove the _pinned key entirely and set the bar to GONE, not just hide
        // it.
        until("unpinned", () -> !held("chat", 1).has("_pinned") && bar.getVisibility() == View.GONE);
    }

    @Test
    public void failedMessageRetriedFromItsMenu() throws Exception {
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        // Maria's session is kept because the next sign-in replaces KApplication.session, and her
        // API is still needed afterwards.
        Session maria = KApplication.session;
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // Maria has Ivan on her black list: his message to her fails.
        maria.api.addToBlackList(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageThreadActivity thread = openThread(main, "Мария Смирнова");
        ListView list = thread.findViewById(R.id.lv_message_thread);
        String text = "Повтор " + System.nanoTime();
        send(thread, text);
        // The failure shows as the error icon on the row.
        until("failed", () -> row(list, text) != null && row(list, text).findViewById(R.id.error_icon).isShown());
        // The failed message never reaches the store.
        assertNull(heldMessage(text));

        // She lets him write again; «Повторить» in the failed message's menu sends it.
        maria.api.deleteFromBlackList(1);
        tap(list, text);
        choose(thread, R.string.Retry);
        until("sent on retry", () -> heldMessage(text) != null && shownSent(list, text));
    }

    @Test
    public void bannedUsersPhotoOpensProfile() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // User 3 is banned from community 1 through the API, before any screen opens.
        KApplication.session.api.addGroupBanUser(1, 3, null, null, null, false);
        // The community screen is opened directly with its id extra, as a long.
        Intent i = new Intent(KApplication.current, GroupActivity.class);
        i.putExtra("su.normedex.sovietkate.group_id", 1L);
        GroupActivity g = Robolectric.buildActivity(GroupActivity.class, i).setup().get();
        until("community shown", () -> "Клуб любителей книг".equals(((TextView) g.findViewById(R.id.tv_name)).getText().toString()));
        // The community's management menu, «Чёрный список», the banned user's photo.
        shadowOf(g).clickMenuItem(10);
        choose(g, R.string.blacklist);
        GroupBannedActivity banned = Robolectric.buildActivity(GroupBannedActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        // firstList finds the list anywhere under the screen's content view.
        ListView list = (ListView) FriendsAndGroupsTest.firstList(banned.findViewById(android.R.id.content));
        until("banned listed", () -> texts(list).contains("Сергей Козлов"));
        // The photo in the banned user's row is clicked, not the row itself.
        list.getChildAt(SignInAndMessagesTest.rowWith(list, "Сергей Козлов")).findViewById(R.id.ivAphoto).performClick();
        Intent toProfile = shadowOf(banned).getNextStartedActivity();
        assertEquals(ProfileInfoActivity.class.getName(), toProfile.getComponent().getClassName());
        // Unlike the long extras elsewhere, the profile's user id is passed as the string "3".
        assertEquals("3", toProfile.getStringExtra("su.normedex.sovietkate.user_id"));
    }

    @Test
    public void bookmarkedLinkRemovedFromItsMenu() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The profile tab's «Закладки», then its links page.
        View profile = main.getSupportFragmentManager().findFragmentByTag("ProfileTab").getView();
        profile.findViewById(R.id.txt_faves).performClick();
        FavesActivity2 faves = Robolectric.buildActivity(FavesActivity2.class, shadowOf(main).getNextStartedActivity()).setup().get();
        FavesActivity f = (FavesActivity) faves.getSupportFragmentManager().findFragmentById(R.id.activity1_fragment2);
        // Selecting the links tab creates that page, and idling lays it out before its list is
        // looked up.
        f.onTabSelected("links");
        idle();
        ListView links = (ListView) FriendsAndGroupsTest.firstList(f.tabs.get(f.tabs.getTabIndex("links")).fragment.getView());
        until("link listed", () -> texts(links).contains("Правила клуба"));

        int row = SignInAndMessagesTest.rowWith(links, "Правила клуба");
        // The long-click listener is called directly with the row, which opens the link's menu.
        links.getOnItemLongClickListener().onItemLongClick(links, links.getChildAt(row), row, row);
        choose(faves, R.string.remove_from_faves);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The link must leave the list, and the store must no longer hold it.
        until("link removed", () -> !texts(links).contains("Правила клуба") && held("fave_link", 1) == null);
    }

    @Test
    public void inviteLinkShowsChatPreviewAndJoins() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // Ivan's session is kept so the chat membership and the link can be set up before Maria
        // signs in.
        Session ivan = KApplication.session;
        // Maria is not in the chat; Ivan sends her its invite link.
        ivan.api.removeUserFromChat(1, 2);
        String link = "https://vk.me/join/bookclub";
        ivan.api.sendMessage(2L, 0, link, null, null, null, null, null, null, null, null, null);
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        // This checks the starting state: Maria is not among the chat's members.
        assertFalse(holds(held("chat", 1), "_members", 2));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageThreadActivity thread = openThread(main, "Иван Петров");
        ListView list = thread.findViewById(R.id.lv_message_thread);
        tap(list, link);
        // The message's «Links» item lists the links in it, and the first one is opened.
        choose(thread, R.string.Links);
        ListView links = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        links.performItemClick(null, 0, 0);
        Intent toInvite = shadowOf(thread).getNextStartedActivity();
        assertEquals(ChatInviteActivity.class.getName(), toInvite.getComponent().getClassName());

        ChatInviteActivity invite = Robolectric.buildActivity(ChatInviteActivity.class, toInvite).setup().get();
        TextView title = invite.findViewById(R.id.title);
        until("preview", () -> "Книжный клуб".equals(title.getText().toString()));
        // The preview alone does not finish the screen; only joining does.
        assertFalse(invite.isFinishing());
        TextView join = invite.findViewById(R.id.add);
        assertEquals("Вступить в беседу", join.getText().toString());
        join.performClick();
        // The join callback finishes the screen before it opens the chat, on its own thread.
        until("joined", () -> holds(held("chat", 1), "_members", 2) && invite.isFinishing()
                && shadowOf(invite).peekNextStartedActivity() != null);
        assertEquals(1L, shadowOf(invite).getNextStartedActivity().getLongExtra("su.normedex.sovietkate.chat_id", 0));
    }
}
