/*
 * Drives the app's friends, profile, community, search, bookmark and black-list screens under
 * Robolectric, and checks both what the screens show and what the session's api then reports.
 * Static helpers read views as text (texts, rows), find and click list rows, press dialog buttons
 * and items, and wait with until, which moves the main looper's clock on each round so posted and
 * delayed work runs. Each test signs in through SignIn.as and then reads KApplication.session for
 * its server-side checks; when a test signs in twice, the later calls act through the last
 * account. Loads that run in the background are awaited rather than assumed, so an assertion that
 * follows an until relies on that until's condition having held.
 */
package su.normedex.sovietkate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Friends, profiles, communities, search and bookmarks, through the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FriendsAndGroupsTest {

    /** All texts of the TextViews under v, joined by "|". */
    static String texts(View v) {
        // Texts come in depth-first order, parent before children. A row with a name TextView
        // followed by a role TextView gives "name|role|", which is why callers match "name|" with
        // the trailing bar.
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Hidden and gone views are skipped along with all their children, so a text counts only
        // while it is on screen. A null child ends that branch.
        if (v == null || v.getVisibility() != View.VISIBLE)
            return;
        // TextView subclasses such as Button and EditText add their text too. An empty text still
        // adds a lone bar.
        if (v instanceof TextView)
            sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The rows a list shows: each row view built by its adapter, read as text, one line each. */
    static String rows(android.widget.AdapterView<?> lv) {
        // Each row is built fresh by getView with no recycled view, so its text reflects the
        // adapter's current data even if the list was never laid out. A null list or adapter gives
        // an empty string, so a contains condition stays false and the wait goes on.
        StringBuilder sb = new StringBuilder();
        if (lv != null && lv.getAdapter() != null)
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                sb.append(texts(lv.getAdapter().getView(i, null, lv))).append('\n');
        return sb.toString();
    }

    static ListView list(View root) {
        // Searches the whole tree under root, so either a page's view or a pager holding pages can
        // be passed. The cast fails if lv_user_list is not a ListView.
        return (ListView) root.findViewById(R.id.lv_user_list);
    }

    static void idle() {
        // Runs everything already due on the main looper without moving its clock, so delayed
        // messages stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** As SignIn.until, with the main looper's clock moving on, so that delayed work runs too. */
    static void until(String what, BooleanSupplier condition) {
        // Each round moves the main looper's clock 100 ms ahead before testing the condition, so
        // delayed handler posts in the screens come due. How often the rounds repeat and when they
        // give up is left to SignIn.until.
        SignIn.until(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The view of the pager page with the tab id, after selecting it as the tab bar does. */
    static View page(FriendsActivity2 a, String tab) {
        // The friends screen's pages live in the FriendsActivity fragment in contentFrame. Calling
        // onTabSelected on it directly does what a tap on the tab bar would, without going through
        // the bar's views.
        FriendsActivity f = (FriendsActivity) a.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        f.onTabSelected(tab);
        // Idling lets the pager create the page fragment before its view is read; without it
        // getView may still be null.
        idle();
        // The tab id maps to an index in tabs and from there to that tab's fragment. The page's
        // root view is returned, and list() finds the rows under it.
        return f.tabs.get(f.tabs.getTabIndex(tab)).fragment.getView();
    }

    @Test
    public void friendsScreenShowsFriendsOnlineAndAcceptsRequest() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Intent i = new Intent(KApplication.current, FriendsActivity2.class);
        // The user_id extra is the signed-in account's own id, so the screen lists that account's
        // friends.
        i.putExtra("su.normedex.sovietkate.user_id", KApplication.session.getMid());
        FriendsActivity2 a = Robolectric.buildActivity(FriendsActivity2.class, i).setup().get();
        View all = page(a, "All");
        // Records when the All page was created, so the wait below can let BaseFragment's 200 ms
        // requery threshold pass.
        long opened = System.nanoTime();
        until("friends listed", () -> rows(list(all)).contains("Мария Смирнова"));

        View requests = page(a, "Requests");
        until("request listed", () -> rows(list(requests)).contains("Сергей Козлов"));
        ListView lv = list(requests);
        // The pending request is expected at position 0 of the Requests list, and its own add
        // button accepts it.
        View row = lv.getAdapter().getView(0, null, lv);
        row.findViewById(R.id.btnAdd).performClick();
        // friendStatus reads isFriend for user 3. In these tests 3 follows accepting a request, 1
        // follows sending one and 0 follows cancelling one.
        until("request accepted on the server", () -> friendStatus(3) == 3);

        // Going to Online takes back the All page the pager let go of. Its cursor is requeried only
        // when the page was made more than 200 ms before (BaseFragment); a person's taps are that
        // far apart, a test's need not be.
        until("a person's pace", () -> System.nanoTime() - opened > 200000000L);
        View online = page(a, "Online");
        // The refresh button is pressed so the Online page loads its list from the server.
        a.findViewById(R.id.refresh_button).performClick();
        until("online friend listed", () -> rows(list(online)).contains("Сергей Козлов"));
        // The other friend must be absent, which shows the Online page is filtered rather than
        // listing every friend.
        assertTrue(!rows(list(online)).contains("Мария"));
    }

    static String text(android.app.Activity a, int id) {
        // Returns null when the id is not in the activity's current layout, so an until condition
        // waits instead of throwing.
        TextView tv = (TextView) a.findViewById(id);
        return tv == null ? null : tv.getText().toString();
    }

    @Test
    public void profileShowsNameStatusAndCounters() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // Going online and then offline as the IVAN account gives that account a last-seen time,
        // which the profile then shows under "был в сети" to the MARIA account.
        KApplication.session.api.setOnline(null, null);
        KApplication.session.api.setOffline();
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        ProfileInfoActivity a = profile("1", "Иван Петров");
        assertTrue(text(a, R.id.tv_profile_info_last_seen).startsWith("был в сети"));
        // The friend count comes from the api rather than a fixed number, so the assertion follows
        // whatever friends user 1 has on the server.
        int friends = KApplication.session.api.getFriends(1L, null, null, null, null).size();
        // profile() waited only for the name, so the status and the group count are awaited here.
        // The remaining counters are asserted directly once this holds.
        until("status and counters", () -> "Читаю книги".equals(text(a, R.id.tv_status)) && "2".equals(text(a, R.id.tv_profile_info_groups_count)));
        assertEquals(String.valueOf(friends), text(a, R.id.tv_profile_info_friends_count));
        assertEquals("2", text(a, R.id.tv_profile_info_audios_count));
        assertEquals("1", text(a, R.id.tv_profile_info_videos_count));
        assertEquals("1", text(a, R.id.tv_profile_info_albums_count));
    }

    /** Presses the positive button of the dialog last shown. */
    static void confirm() {
        // Idles first so that a dialog shown from a posted message exists before getLatestDialog
        // reads it. The cast expects the support-library AlertDialog.
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so the work posted by the click runs before the caller goes on.
        idle();
    }

    static boolean member(long gid) {
        try {
            // Fetches the one group by id and reads is_member. An api exception is rethrown
            // unchecked so this can run inside a BooleanSupplier.
            return KApplication.session.api.getGroups(new ArrayList<Long>(Arrays.asList(gid)), null, null).get(0).is_member;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void communitiesListedAndCommunityJoinedAndLeft() {
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        Intent i = new Intent(KApplication.current, GroupsActivity2.class);
        // The id is passed as a long here, while the friends and profile screens get a String id.
        i.putExtra("su.normedex.sovietkate.user_id", 2L);
        GroupsActivity2 a = Robolectric.buildActivity(GroupsActivity2.class, i).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.list);
        until("communities listed", () -> rows(lv).contains("Клуб любителей книг") && rows(lv).contains("Новости города"));

        // click() returns the intent that tapping the row started. The GroupActivity is built from
        // that intent, because Robolectric records started activities without launching them.
        GroupActivity g = Robolectric.buildActivity(GroupActivity.class, click(lv, "Новости города")).setup().get();
        until("community shown", () -> "Новости города".equals(text(g, R.id.tv_name)) && "3".equals(text(g, R.id.tv_members_count)));
        // Join is hidden because the account is already a member of this community.
        assertEquals(View.GONE, g.findViewById(R.id.tv_group_join).getVisibility());

        // Menu item id 2 brings up a confirmation dialog, and confirm() presses its positive
        // button to leave.
        shadowOf(g).clickMenuItem(2);
        confirm();
        // The server's membership and the screen's join row are awaited separately, so both the
        // request and the screen's update are checked.
        until("left on the server", () -> !member(2));
        until("join offered", () -> g.findViewById(R.id.tv_group_join).getVisibility() == View.VISIBLE);

        g.findViewById(R.id.tv_join).performClick();
        confirm();
        until("joined on the server", () -> member(2));
        until("join hidden", () -> g.findViewById(R.id.tv_group_join).getVisibility() == View.GONE);

        // The book club's page shows its link and its goods.
        GroupActivity club = Robolectric.buildActivity(GroupActivity.class, click(lv, "Клуб любителей книг")).setup().get();
        // The link count arrives with the page's load, so it is awaited before the goods row is
        // checked.
        until("links counted", () -> "1".equals(text(club, R.id.tv_links_count)));
        assertEquals(View.VISIBLE, club.findViewById(R.id.tv_goods).getVisibility());
        club.findViewById(R.id.tv_links).performClick();
        // The intent started by tapping the links row builds a real GroupLinksActivity, whose list
        // is read straight after setup.
        GroupLinksActivity links = Robolectric.buildActivity(GroupLinksActivity.class, shadowOf(club).getNextStartedActivity()).setup().get();
        assertTrue(rows((ListView) links.findViewById(R.id.lv_list)).contains("Правила клуба"));
        club.findViewById(R.id.tv_goods).performClick();
        // For goods, only the class of the started activity is checked.
        assertEquals(MarketAlbumsActivity.class.getName(), shadowOf(club).getNextStartedActivity().getComponent().getClassName());
    }

    /** A community is created from the form; Save is off while the request runs, so it is made once. */
    @Test
    public void communityCreatedOnce() {
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        NewGroupActivity a = Robolectric.buildActivity(NewGroupActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.ed_title)).setText("Шахматный клуб");
        View save = a.findViewById(R.id.create);
        // Save is checked at once after the click, before any idle, so it is still off while the
        // create request is pending. This is what keeps a second tap from making a second
        // community.
        save.performClick();
        assertTrue(!save.isEnabled());
        // The form finishing is taken as the sign that the create call has returned.
        until("created", a::isFinishing);
        assertEquals(a.getString(R.string.communities_created), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declinedInvitationStaysGone() throws Exception {
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        // As the MARIA account, invites user 1 to group 3, so the IVAN account signed in next has
        // a pending invitation.
        KApplication.session.api.groupsInvite(3, new ArrayList<Long>(Arrays.asList(1L)), null, null);
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        GroupsActivity2 groups = Robolectric.buildActivity(GroupsActivity2.class, new Intent()).setup().get();
        // Menu item id 2 on the communities screen starts the invitations screen, which is then
        // built from the recorded intent.
        shadowOf(groups).clickMenuItem(2);
        GroupsInvitesActivity a = Robolectric.buildActivity(GroupsInvitesActivity.class, shadowOf(groups).getNextStartedActivity()).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.group_list);
        until("invitation listed", () -> rows(lv).contains("Закрытый клуб"));
        // Row 0 is the invitation, and its cancel button declines it.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.cancel_btn).performClick();
        until("declined", () -> lv.getAdapter().getCount() == 0);
        // The row goes at once; the decline reaches the server from the adapter's own thread.
        until("declined on the server", () -> {
            try {
                return KApplication.session.api.getGroupsInvites(null, null).isEmpty();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A second screen loads afresh. Once refreshState goes false its load is done, and an
        // empty list then shows the decline has lasted.
        GroupsInvitesActivity again = Robolectric.buildActivity(GroupsInvitesActivity.class, new Intent()).setup().get();
        until("asked again", () -> !again.refreshState);
        assertEquals(0, ((ListView) again.findViewById(R.id.group_list)).getAdapter().getCount());
    }

    /** Presses the item that reads text in the list dialog last shown. */
    private static void pickText(String text) {
        idle();
        ListView lv = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Rows are split on newlines and each ends in "|" from texts(), so only a row whose whole
        // text is the given text matches. A row with further TextViews is not found.
        int i = Arrays.asList(rows(lv).split("\n")).indexOf(text + "|");
        // Fails with the dialog's full contents when the item is missing.
        assertTrue(text + " not in " + rows(lv), i >= 0);
        pick(i);
    }

    @Test
    public void managerMadeEditorAndContact() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Intent i = new Intent(KApplication.current, GroupActivity.class).putExtra("su.normedex.sovietkate.group_id", 1L);
        GroupActivity g = Robolectric.buildActivity(GroupActivity.class, i).setup().get();
        // The contact count of 0 is awaited too, so the later change to 1 is seen as a change.
        until("community shown", () -> "Клуб любителей книг".equals(text(g, R.id.tv_name)) && "0".equals(text(g, R.id.tv_contacts_count)));
        // Menu item id 10 opens a list dialog, and the contact-management entry is then picked by
        // its string.
        shadowOf(g).clickMenuItem(10);
        pickText(g.getString(R.string.contact_management));
        GroupManagementActivity m = Robolectric.buildActivity(GroupManagementActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        ListView managers = (ListView) m.findViewById(R.id.lv_list);
        // The row text is the name and then the role, joined by texts().
        until("managers listed", () -> rows(managers).contains("Иван Петров|" + m.getString(R.string.role_administrator)));
        // Clicking row 0 opens the per-manager action dialog, where Edit is picked.
        managers.performItemClick(managers.getAdapter().getView(0, null, managers), 0, 0);
        pickText(m.getString(R.string.edit));
        // The editor is started for a result. The recorded intent is kept so the result can be
        // delivered back to the same request.
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = shadowOf(m).getNextStartedActivityForResult();
        EditGroupManagerActivity e = Robolectric.buildActivity(EditGroupManagerActivity.class, edit.intent).setup().get();
        ((android.widget.RadioButton) e.findViewById(R.id.rb_editor)).setChecked(true);
        ((android.widget.CheckBox) e.findViewById(R.id.cb_is_contact)).setChecked(true);
        ((TextView) e.findViewById(R.id.ed_contact_position)).setText("Ведущий встреч");
        e.findViewById(R.id.btn_new_save).performClick();
        until("saved", e::isFinishing);
        // Robolectric does not pass results between built activities, so the editor's result code
        // is handed to the management screen by hand, which lets it show the new role.
        shadowOf(m).receiveResult(edit.intent, shadowOf(e).getResultCode(), null);
        until("editor shown", () -> rows(managers).contains("Иван Петров|" + m.getString(R.string.role_editor)));

        // The group's page counts the contact, and its contacts screen shows him with his position.
        shadowOf(g).clickMenuItem(3);
        // Menu item id 3, clicked just above, reloads the community page, and its contact count
        // should go from 0 to 1.
        until("contact counted", () -> "1".equals(text(g, R.id.tv_contacts_count)));
        g.findViewById(R.id.tv_contacts).performClick();
        GroupContactsActivity c = Robolectric.buildActivity(GroupContactsActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        until("contact listed", () -> rows((ListView) c.findViewById(R.id.simple_list)).contains("Иван Петров|Ведущий встреч"));
    }

    /** Types q into the search screen the intent opens and presses search; returns the result list. */
    static ListView search(Intent open, String q) {
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, open).setup().get();
        ((TextView) s.findViewById(R.id.tb_search)).setText(q);
        // The result list is returned right after the click, and callers wait on its rows.
        s.findViewById(R.id.btn_search).performClick();
        return (ListView) s.findViewById(R.id.lv_serach_list);
    }

    static Intent click(ListView lv, String text) {
        // Finds the first row whose text contains the given text and clicks it with both position
        // and id set to its index. If no row matches, fails and lists every row.
        String[] r = rows(lv).split("\n");
        for (int i = 0; i < r.length; i++)
            if (r[i].contains(text)) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                // The cast requires the list's context to be its Activity, whose recorded started
                // intent is returned.
                return shadowOf((android.app.Activity) lv.getContext()).getNextStartedActivity();
            }
        throw new AssertionError(text + " not in " + rows(lv));
    }

    @Test
    public void searchFindsUserAndCommunity() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        FriendsActivity2 f = Robolectric.buildActivity(FriendsActivity2.class, new Intent()).setup().get();
        f.findViewById(R.id.search_button).performClick();
        // The intent started by the friends screen's search button opens a search screen set up
        // for people.
        ListView users = search(shadowOf(f).getNextStartedActivity(), "Сергей Козлов");
        until("user found", () -> rows(users).contains("Сергей Козлов"));
        // Exactly one result, so the search filters by the query rather than listing everyone.
        assertEquals(1, users.getAdapter().getCount());
        Intent profile = click(users, "Сергей Козлов");
        assertEquals(ProfileInfoActivity.class.getName(), profile.getComponent().getClassName());
        // The profile's user id is passed as the String "3", not a number.
        assertEquals("3", profile.getStringExtra("su.normedex.sovietkate.user_id"));

        Intent i = new Intent(KApplication.current, GroupsActivity2.class);
        GroupsActivity2 g = Robolectric.buildActivity(GroupsActivity2.class, i).setup().get();
        g.findViewById(R.id.search_button).performClick();
        ListView groups = search(shadowOf(g).getNextStartedActivity(), "книг");
        until("community found", () -> rows(groups).contains("Клуб любителей книг"));
        assertEquals(1, groups.getAdapter().getCount());
        // The group id is a long extra; the 0 default would only come back if the extra were
        // missing.
        assertEquals(1L, click(groups, "Клуб любителей книг").getLongExtra("su.normedex.sovietkate.group_id", 0));
    }

    /**
     * Depth-first search that returns v itself if it is an AdapterView. It returns null when there
     * is none, in which case the callers' getCount throws.
     */
    static android.widget.AdapterView<?> firstList(View v) {
        if (v instanceof android.widget.AdapterView)
            return (android.widget.AdapterView<?>) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.AdapterView<?> l = firstList(((ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }

    @Test
    public void bookmarksListWhatTheServerHolds() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        FavesActivity2 a = Robolectric.buildActivity(FavesActivity2.class, new Intent()).setup().get();
        // The bookmarks pages are held by the FavesActivity fragment in activity1_fragment2.
        FavesActivity f = (FavesActivity) a.getSupportFragmentManager().findFragmentById(R.id.activity1_fragment2);
        // In page order, as swipes go. A page the pager lets go of and takes back within 200 ms of
        // its creation keeps its cursor deactivated (BaseFragment requeries only after 200 ms),
        // quicker than any person taps; a test jumping between tabs would get there.
        String[][] expect = {{"people", "Мария Смирнова"}, {"groups", "Клуб любителей книг"}, {"photos", null},
                {"videos", "Открытие парка"}, {"posts", "Хорошая погода сегодня."}, {"links", "Правила клуба"}};
        // Pages are visited in tab order. For photos there is no text to match, so the page passes
        // once its list holds exactly one item.
        for (String[] e : expect) {
            f.onTabSelected(e[0]);
            idle();
            View page = f.tabs.get(f.tabs.getTabIndex(e[0])).fragment.getView();
            until(e[0], () -> e[1] == null ? firstList(page).getCount() == 1 : rows(firstList(page)).contains(e[1]));
        }
    }

    static ProfileInfoActivity profile(String uid, String name) {
        // The profile screen takes the user id as a String extra.
        Intent i = new Intent(KApplication.current, ProfileInfoActivity.class);
        i.putExtra("su.normedex.sovietkate.user_id", uid);
        ProfileInfoActivity a = Robolectric.buildActivity(ProfileInfoActivity.class, i).setup().get();
        // Waits only for the name, so other fields may still be loading when this returns.
        until(name, () -> name.equals(text(a, R.id.tv_profile_info_user_name)));
        return a;
    }

    /** The profile's own menu items stay after the screen is recreated, as on turning the phone. */
    @Test
    public void profileMenuStaysAfterRecreation() {
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        Intent i = new Intent(KApplication.current, ProfileInfoActivity.class).putExtra("su.normedex.sovietkate.user_id", "1");
        // recreate() tears the activity down and rebuilds it, as on a rotation, so the menu below
        // is built from the restored screen.
        ProfileInfoActivity a = Robolectric.buildActivity(ProfileInfoActivity.class, i).setup().recreate().get();
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(a);
        // Only onPrepareOptionsMenu is called on an empty RoboMenu, so item 35 has to be added
        // during prepare to be found.
        a.onPrepareOptionsMenu(menu);
        assertTrue("copy link offered", menu.findItem(35) != null);
    }

    static int friendStatus(long uid) {
        try {
            // isFriend's int result is returned unchanged; failures are rethrown unchecked for use
            // inside conditions.
            return KApplication.session.api.isFriend(uid, null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void profileOffersFriendRequestOnlyToNonFriends() {
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        ProfileInfoActivity friend = profile("1", "Иван Петров");
        // The add-friend row is awaited as gone, since it may still be shown before the friend
        // status loads.
        until("no add button for a friend", () -> friend.findViewById(R.id.add_friend_region).getVisibility() == View.GONE);

        ProfileInfoActivity other = profile("3", "Сергей Козлов");
        View add = other.findViewById(R.id.add_friend_region);
        assertEquals(View.VISIBLE, add.getVisibility());
        ((ViewGroup) add).getChildAt(0).performClick();
        confirm();
        until("request sent to the server", () -> friendStatus(3) == 1);

        // A new profile screen is opened so that it reads the sent request from the server.
        ProfileInfoActivity sent = profile("3", "Сергей Козлов");
        until("request shown", () -> "Заявка отправлена".equals(text(sent, R.id.friend_status)));
        // Menu item id 1019 cancels the sent request.
        shadowOf(sent).clickMenuItem(1019);
        until("request cancelled on the server", () -> friendStatus(3) == 0);
        until("request no longer shown", () -> sent.findViewById(R.id.friend_status).getVisibility() == View.GONE);
        assertEquals("Заявка отменена", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, sent.findViewById(R.id.add_friend_region).getVisibility());
    }

    /** Picks the item at position in the list dialog last shown. */
    static void pick(int position) {
        // Idles first so the list dialog exists, then clicks the row at the given position with
        // position and id equal.
        idle();
        ListView lv = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        // Idles so the pick's posted work runs before the caller's next step.
        idle();
    }

    @Test
    public void friendsFilteredByNameAndSex() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        FriendsActivity2 a = Robolectric.buildActivity(FriendsActivity2.class, new Intent()).setup().get();
        View all = page(a, "All");
        until("friends listed", () -> rows(list(all)).contains("Мария Смирнова"));
        TextView filter = (TextView) all.findViewById(R.id.users_list_input_search);
        // A partial surname filters as typing; clearing the text below restores the full list
        // before the sex filter is tried.
        filter.setText("Козл");
        until("filtered out", () -> !rows(list(all)).contains("Мария"));
        filter.setText("Смир");
        until("filtered in", () -> rows(list(all)).contains("Мария Смирнова"));
        filter.setText("");

        // Menu item id 506 opens the sex choice. Entry 1 leaves only the male friends and entry 0
        // the female ones, as the waits check.
        shadowOf(a).clickMenuItem(506);
        pick(1);
        until("male only", () -> !rows(list(all)).contains("Мария"));
        shadowOf(a).clickMenuItem(506);
        pick(0);
        until("female only", () -> rows(list(all)).contains("Мария Смирнова"));

        shadowOf(a).clickMenuItem(505);
        // Menu item id 505 shows its dialog only after a load, so the dialog is awaited before an
        // entry is picked.
        until("friend lists offered", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        pick(1);
        // Entry 1 is a friend list with no members, so the page empties.
        until("empty list", () -> list(all).getAdapter().getCount() == 0);
        shadowOf(a).clickMenuItem(505);
        pick(6);
        // Entry 6 is a list held on the server, whose only member must be the single row.
        until("server list", () -> rows(list(all)).equals("Мария Смирнова|\n"));
    }

    @Test
    public void closedCommunityTakesJoinRequest() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Intent i = new Intent(KApplication.current, GroupActivity.class);
        i.putExtra("su.normedex.sovietkate.group_id", 3L);
        GroupActivity g = Robolectric.buildActivity(GroupActivity.class, i).setup().get();
        // Group 3 is a closed community, so its join button reads as a request to join.
        until("community shown", () -> "Закрытый клуб".equals(text(g, R.id.tv_name)));
        assertEquals("Подать заявку", text(g, R.id.tv_join));
        g.findViewById(R.id.tv_join).performClick();
        confirm();
        until("request sent", () -> "Заявка на вступление отправлена".equals(ShadowToast.getTextOfLatestToast()));
        // After the request the account is still not a member, and the join row stays visible.
        assertTrue(!member(3));
        assertEquals(View.VISIBLE, g.findViewById(R.id.tv_group_join).getVisibility());

        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        // The join requests can be read as the MARIA account; the first requester's uid is 1, the
        // account that asked.
        assertEquals(1, KApplication.session.api.getRequestsGroups(3, null, null, null).get(0).uid);
    }

    static boolean offers(android.app.Activity a, int item) {
        // Builds a throwaway menu the way the system does, create then prepare, so it shows what
        // the screen offers now without touching its real menu.
        RoboMenu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m.findItem(item) != null;
    }

    static boolean faveUser(long uid) {
        try {
            // Scans the bookmarked users for uid. Api errors are rethrown unchecked for use inside
            // until.
            for (su.normedex.sovietkate.api.User u : KApplication.session.api.getFaveUsers(null, null, null))
                if (u.uid == uid)
                    return true;
            return false;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void bookmarkAddedFromProfileAndRemovedFromBookmarks() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        ProfileInfoActivity p = profile("3", "Сергей Козлов");
        // Item 1023 is awaited because the menu offers it only once the profile's data is in.
        until("bookmark offered", () -> offers(p, 1023));
        shadowOf(p).clickMenuItem(1023);
        until("bookmarked on the server", () -> faveUser(3));

        FavesActivity2 a = Robolectric.buildActivity(FavesActivity2.class, new Intent()).setup().get();
        // Searching from the pager finds the first lv_user_list under it, the page shown first.
        ListView lv = list(a.findViewById(R.id.pager));
        until("bookmark listed", () -> rows(lv).contains("Сергей Козлов"));
        int row = Arrays.asList(rows(lv).split("\n")).indexOf("Сергей Козлов|");
        // The long click goes straight through the list's listener with the row's own view,
        // position and id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(row, null, lv), row, row);
        // Entry 2 of the row's action dialog removes the bookmark, and confirm() accepts the
        // prompt that follows.
        pick(2);
        confirm();
        until("bookmark removed", () -> !rows(lv).contains("Сергей Козлов"));
        assertTrue(!faveUser(3));
    }

    @Test
    public void blackListListsTheBanned() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        ProfileInfoActivity p = profile("3", "Сергей Козлов");
        // Menu item id 36 adds the user to the black list once the menu offers it.
        until("black list offered", () -> offers(p, 36));
        shadowOf(p).clickMenuItem(36);
        until("banned on the server", () -> {
            try {
                return KApplication.session.api.getBlackList(null, null).stream().anyMatch(u -> u.uid == 3);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        // The black_list preference in Settings starts the black-list screen, which is then built
        // from the recorded intent.
        ResourcesAndSettingsTest.tap(s, s.findPreference("black_list"));
        BlackListActivity b = Robolectric.buildActivity(BlackListActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        // The whole list must be exactly the one banned user.
        until("banned listed", () -> rows((ListView) b.findViewById(R.id.lv_black_list)).equals("Сергей Козлов|\n"));
    }

    @Test
    public void friendListsDialogTicksTheFriendsLists() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        ProfileInfoActivity p = profile("2", "Мария Смирнова");
        shadowOf(p).clickMenuItem(1021);
        // The dialog for menu item id 1021 appears only after the lists load, so it is awaited
        // before being read.
        until("lists dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView lv = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Лучшие друзья", String.valueOf(lv.getAdapter().getItem(0)));
        // Entry 0 is ticked because user 2 belongs to that list.
        assertTrue(lv.isItemChecked(0));
    }

    @Test
    public void groupDiscussionsListTopicsAndOneIsClosed() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Intent i = new Intent(KApplication.current, GroupActivity.class).putExtra("su.normedex.sovietkate.group_id", 1L);
        GroupActivity g = Robolectric.buildActivity(GroupActivity.class, i).setup().get();
        until("community shown", () -> "Клуб любителей книг".equals(text(g, R.id.tv_name)));
        g.findViewById(R.id.tv_topics).performClick();
        Intent topics = shadowOf(g).getNextStartedActivity();
        // Resolving through the package manager checks that the started intent reaches
        // GroupTopicsActivity under the manifest, not just by its class name.
        assertEquals(GroupTopicsActivity.class.getName(), g.getPackageManager().resolveActivity(topics, 0).activityInfo.name);
        GroupTopicsActivity t = Robolectric.buildActivity(GroupTopicsActivity.class, topics).setup().get();
        ListView lv = (ListView) t.findViewById(R.id.listBOURD);
        until("topics", () -> rows(lv).contains("Что читаем в этом месяце"));
        // A long click on the first topic opens its action dialog, where the close entry is picked
        // by its string.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
        pickText(t.getString(R.string.close_topic));
        until("closed on the server", () -> closed(1, 1));
        // A new screen is built from the same intent so the topic's state is read afresh from the
        // server.
        GroupTopicsActivity again = Robolectric.buildActivity(GroupTopicsActivity.class, topics).setup().get();
        ListView lv2 = (ListView) again.findViewById(R.id.listBOURD);
        // The row's tag_is_closed tag holds the Integer 1 for a closed topic.
        until("shown closed", () -> lv2.getAdapter().getCount() == 1 && Integer.valueOf(1).equals(lv2.getAdapter().getView(0, null, lv2).getTag(R.id.tag_is_closed)));
        lv2.getOnItemLongClickListener().onItemLongClick(lv2, lv2.getAdapter().getView(0, null, lv2), 0, 0);
        pickText(t.getString(R.string.open_topic));
        until("open on the server", () -> !closed(1, 1));
    }

    private static boolean closed(long gid, long tid) {
        try {
            // Reads up to 100 topics from offset 0 and reports whether topic tid has is_closed ==
            // 1.
            for (su.normedex.sovietkate.api.GroupTopic x : KApplication.session.api.getGroupTopics(gid, null, 0, 100, 0))
                if (x.tid == tid)
                    return x.is_closed == 1;
            // AssertionError is an Error, not an Exception, so it passes the catch below
            // unwrapped.
            throw new AssertionError("no topic " + tid);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void profileExtraInfoShown() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        ProfileInfoActivity p = profile("2", "Мария Смирнова");
        p.findViewById(R.id.ll_profile_additional_info).performClick();
        ExtraProfileActivity2 e = Robolectric.buildActivity(ExtraProfileActivity2.class, shadowOf(p).getNextStartedActivity()).setup().get();
        // The interests are awaited; the other fields come from the same load and are then
        // asserted directly.
        until("interests", () -> "Театр, прогулки по городу".equals(text(e, R.id.tv_profile_interests)));
        assertEquals("«Мастер и Маргарита»", text(e, R.id.tv_profile_books));
        assertEquals("Люблю кошек и долгие прогулки.", text(e, R.id.tv_profile_about));
        // The phone number is searched for in all visible texts of the contacts container rather
        // than in a single view.
        assertTrue(texts(e.findViewById(R.id.contacts_container)).contains("+7 921 000-00-02"));
    }

    @Test
    public void vkLinkFromAnotherAppOpensProfile() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // A browsable VIEW intent, as a browser or another app would send for a profile link.
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://vk.com/id2")).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks that the manifest's intent filter routes
        // the link to LinkActivity.
        android.content.pm.ResolveInfo handler = KApplication.current.getPackageManager().resolveActivity(view, 0);
        assertEquals(LinkActivity.class.getName(), handler.activityInfo.name);
        LinkActivity link = Robolectric.buildActivity(LinkActivity.class,
                view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name)).setup().get();
        // LinkActivity starts the profile screen during setup, so its next started intent is
        // available at once.
        Intent opened = shadowOf(link).getNextStartedActivity();
        ProfileInfoActivity p = Robolectric.buildActivity(ProfileInfoActivity.class, opened).setup().get();
        until("Maria's profile", () -> "Мария Смирнова".equals(text(p, R.id.tv_profile_info_user_name)));
        // After handing the link on, LinkActivity has finished.
        assertTrue(link.isFinishing());
        LinkActivity page = Robolectric.buildActivity(LinkActivity.class, new Intent(view).setData(android.net.Uri.parse("https://vk.com/citynews"))).setup().get();
        // A community short name is looked up in the background, so the started activity is peeked
        // until it appears; its group_id extra must be 2.
        until("the public page", () -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals(2L, shadowOf(page).getNextStartedActivity().getLongExtra("su.normedex.sovietkate.group_id", 0));
    }
}
