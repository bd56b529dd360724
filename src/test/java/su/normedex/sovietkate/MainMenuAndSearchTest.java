/*
 * Robolectric tests that drive the main screen's options menu and the search screens as a user
 * would. main() signs in as Ivan and builds MainActivity, and menu() rebuilds the options menu the
 * way the system does when it opens. open() taps an item and returns the screen it started, taken
 * from the activity's shadow or else the application's. Robolectric only records the activities a
 * screen starts, so each test builds the next screen from that recorded intent. Results travel
 * back the same way: they are read off the finished screen and handed to its caller with
 * receiveResult. until() moves the looper's clock forward while polling, so work the screens post
 * or delay can run.
 */
package su.normedex.sovietkate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import ru.sellavio.katextra.Preferences;
import su.normedex.sovietkate.history.HistoryActivity;

/** The main screen's menu and the search screens, through the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuAndSearchTest {

    /** Ivan signed in, on the main screen. */
    static MainActivity main() {
        // Signing in comes before the build, so setup() runs the activity's lifecycle with Ivan's
        // account already in place.
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The main screen's options menu, as the system builds it when the menu opens. */
    private static Menu menu(MainActivity main) {
        // A fresh RoboMenu on every call means the menu reflects the current settings, not items
        // cached from an earlier build.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // onPrepareOptionsMenu runs after onCreateOptionsMenu, as on a device, so any visibility
        // it sets shows in the returned menu; extraSettingsHideMainMenuItem depends on that.
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Returns the first item whose title text equals title exactly, or null when none does;
     * callers either assert on the result or dereference it directly.
     */
    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(menu.getItem(i).getTitle().toString()))
                return menu.getItem(i);
        return null;
    }

    /** Taps the main menu's item of that title, which is shown; returns the screen it opens. */
    static Intent open(MainActivity main, String title) {
        MenuItem item = item(menu(main), title);
        // The null check comes first, so a missing item fails with the title in the message
        // instead of throwing NullPointerException.
        assertTrue(title + " shown", item != null && item.isVisible());
        main.onOptionsItemSelected(item);
        // Some items start their screen through the activity and others through the application
        // context, so both shadows are checked in that order; the result is null when the item
        // only shows a dialog, as «Открыть ссылку» does.
        Intent started = shadowOf(main).getNextStartedActivity();
        return started != null ? started : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs the main looper, its clock going on, until the condition holds. */
    private static void until(String what, java.util.function.BooleanSupplier condition) {
        // SignIn.until does the repeating; each poll first idles the main looper for 50 ms of
        // scheduler time, so delayed posts and timers move on between checks.
        SignIn.until(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** «История» lists the two pages just visited, the latest first. */
    @Test
    public void historyListsPagesJustVisited() {
        MainActivity main = main();
        // The search button records the search screen's intent; FriendsAndGroupsTest.search builds
        // that screen and runs the query on it.
        main.findViewById(R.id.search_button).performClick();
        ListView users = FriendsAndGroupsTest.search(shadowOf(main).getNextStartedActivity(), "Мария");
        until("user found", () -> FriendsAndGroupsTest.rows(users).contains("Мария Смирнова"));
        // Building the profile screen counts as the first visit; the community opened after it
        // must therefore come first in the history.
        Robolectric.buildActivity(ProfileInfoActivity.class, FriendsAndGroupsTest.click(users, "Мария Смирнова")).setup();

        // The profile tab's communities link opens GroupsActivity2 for Ivan's own communities.
        main.getSupportFragmentManager().findFragmentByTag("ProfileTab").getView().findViewById(R.id.txt_groups).performClick();
        GroupsActivity2 groups = Robolectric.buildActivity(GroupsActivity2.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView lv = (ListView) groups.findViewById(R.id.list);
        until("communities", () -> FriendsAndGroupsTest.rows(lv).contains("Клуб любителей книг"));
        // Opening the community second makes it the latest visit, which row 0 checks below.
        Robolectric.buildActivity(GroupActivity.class, FriendsAndGroupsTest.click(lv, "Клуб любителей книг")).setup();

        Intent history = open(main, main.getString(R.string.label_history));
        HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class, history).setup().get();
        ListView list = (ListView) h.findViewById(R.id.history_list);
        // Rows are split on newlines, so rows[0] is the top row (the community) and rows[1] is the
        // profile.
        String[] rows = FriendsAndGroupsTest.rows(list).split("\n");
        assertTrue(rows[0], rows[0].contains("Клуб любителей книг"));
        assertTrue(rows[1], rows[1].contains("Мария Смирнова"));
    }

    /** «Функции Extra» opens the extra settings; a main-menu item switched off there is hidden. */
    @Test
    public void extraSettingsHideMainMenuItem() throws Exception {
        MainActivity main = main();
        // The games title is read before the settings change, so it can be looked up in the
        // rebuilt menu.
        String games = main.getString(R.string.title_games);
        Intent extra = open(main, "Функции Extra");
        // The item must open the Preferences class from ru.sellavio.katextra, not a screen of this
        // app.
        assertEquals(Preferences.class.getName(), extra.getComponent().getClassName());
        Preferences p = Robolectric.buildActivity(Preferences.class, extra).setup().get();
        // Each tap toggles one switch preference; the two keys hide the games item and the
        // open-link item.
        ResourcesAndSettingsTest.tap(p, p.findPreference("ex_menu_games_disable"));
        ResourcesAndSettingsTest.tap(p, p.findPreference("ex_menu_open_link_disable"));

        // The menu is rebuilt after the taps, so it reads the preferences as they are now.
        Menu menu = menu(main);
        assertFalse(item(menu, games).isVisible());
        assertFalse(item(menu, main.getString(R.string.open_link)).isVisible());
        // Birthdays stays visible, which shows that only the two switched items were hidden, not
        // the whole menu.
        assertTrue(item(menu, main.getString(R.string.label_birthdays)).isVisible());
    }

    /** «Открыть ссылку» opens a vk.com link in the app, and tells of a link it can't open. */
    @Test
    public void openLinkFromMainMenu() {
        MainActivity main = main();
        // vk.com/id2 resolves to user 2's profile, whose name line must read Maria's name once it
        // loads.
        ProfileInfoActivity profile = Robolectric.buildActivity(ProfileInfoActivity.class, openLink(main, "https://vk.com/id2")).setup().get();
        until("profile", () -> "Мария Смирнова".equals(FriendsAndGroupsTest.text(profile, R.id.tv_profile_info_user_name)));
        // A friends-list link has no screen to open, so no activity is started and an error toast
        // is shown instead.
        assertEquals(null, openLink(main, "https://vk.com/friends"));
        assertEquals(main.getString(R.string.error_open_link), ShadowToast.getTextOfLatestToast());
    }

    /** Types the link into the main menu's «Открыть ссылку» dialog and presses OK; returns the screen it opens. */
    private static Intent openLink(MainActivity main, String link) {
        // Here open returns null, because the item shows a dialog instead of starting a screen.
        open(main, main.getString(R.string.open_link));
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ((ViewGroup) d.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(link);
        // Pressing OK hands the typed link to the dialog's handler.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the handler posted before the started intent is read; the result is
        // null when the link cannot be opened.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The messages tab's search finds a message by its text, and the conversations by name: a tap
     * opens one. A query searched once is offered again in the search field.
     */
    @Test
    public void messagesTabSearchFindsMessage() {
        MainActivity main = main();
        // Switching to the messages tab first makes the search button open a message search
        // instead of a people search.
        SignInAndMessagesTest.messagesTab(main);
        main.findViewById(R.id.search_button).performClick();
        ListView found = FriendsAndGroupsTest.search(shadowOf(main).getNextStartedActivity(), "как дела");
        until("message found", () -> FriendsAndGroupsTest.rows(found).contains("Привет! Как дела?"));
        // Exactly one message matches the query "как дела".
        assertEquals(1, found.getAdapter().getCount());

        // A second search screen is opened to check that the first query was saved.
        main.findViewById(R.id.search_button).performClick();
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AutoCompleteTextView field = (AutoCompleteTextView) s.findViewById(R.id.tb_search);
        // The prefix "ка" must offer exactly the one earlier query as a suggestion.
        field.setText("ка");
        until("saved query offered", () -> field.getAdapter().getCount() == 1 && "как дела".equals(field.getAdapter().getItem(0)));
        field.setText("Мария");
        // Searching by name fills the conversations list, not the messages list.
        s.findViewById(R.id.btn_search).performClick();
        ListView dialogs = (ListView) s.findViewById(R.id.lv_search_dialogs);
        until("conversation found", () -> FriendsAndGroupsTest.rows(dialogs).contains("Мария Смирнова"));
        Intent thread = FriendsAndGroupsTest.click(dialogs, "Мария Смирнова");
        assertEquals(MessageThreadActivity.class.getName(), thread.getComponent().getClassName());
        // The thread is keyed by user 2, the same id that vk.com/id2 resolves to in
        // openLinkFromMainMenu.
        assertEquals(2L, thread.getLongExtra("su.normedex.sovietkate.message_uid", 0));
    }

    /** People search with the sex, then the city, set on the parameters screen lists only who matches. */
    @Test
    public void peopleSearchBySexAndCity() {
        MainActivity main = main();
        main.findViewById(R.id.search_button).performClick();
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView users = (ListView) s.findViewById(R.id.lv_serach_list);

        // Position 1 of the sex spinner filters to women; the screen is opened anew before each
        // change.
        SearchParamsActivity p = params(s);
        ((Spinner) p.findViewById(R.id.form_search_sp_sex)).setSelection(1);
        done(s, p);
        until("women", () -> FriendsAndGroupsTest.rows(users).contains("Мария Смирнова"));
        // Exactly one woman matches.
        assertEquals(1, users.getAdapter().getCount());

        p = params(s);
        // On reopening, the parameters screen shows the sex chosen before, which is then reset to
        // 0, and the country is set to position 1.
        assertEquals(1, ((Spinner) p.findViewById(R.id.form_search_sp_sex)).getSelectedItemPosition());
        ((Spinner) p.findViewById(R.id.form_search_sp_sex)).setSelection(0);
        ((Spinner) p.findViewById(R.id.form_search_sp_country)).setSelection(1);
        AutoCompleteTextView city = (AutoCompleteTextView) p.findViewById(R.id.form_search_ed_hometown);
        // The city field appears only once a country is chosen, so the test waits for it to be
        // shown.
        until("city field", city::isShown);
        city.setText("моск");
        // The popup must show cities fetched for "моск" through CitySpinnerAdapter, not some other
        // adapter.
        until("cities offered", () -> city.isPopupShowing() && city.getAdapter() instanceof CitySpinnerAdapter);
        city.setListSelection(0);
        // Completing with selection 0 writes the first suggested city into the field.
        city.performCompletion();
        assertEquals("Москва", city.getText().toString());
        done(s, p);
        // With sex cleared and Moscow chosen, exactly the two men listed there match.
        until("Moscow", () -> FriendsAndGroupsTest.rows(users).contains("Иван Петров") && FriendsAndGroupsTest.rows(users).contains("Сергей Козлов"));
        assertEquals(2, users.getAdapter().getCount());
        // The parameters button then sums up the chosen filter as country and city.
        assertEquals("Россия, Москва", ((TextView) s.findViewById(R.id.btn_search_params)).getText().toString());
    }

    /** A member picked in the search for a new manager of Ivan's community is named on the manager's screen. */
    @Test
    public void pickedManagerIsNamed() {
        MainActivity main = main();
        main.getSupportFragmentManager().findFragmentByTag("ProfileTab").getView().findViewById(R.id.txt_groups).performClick();
        GroupsActivity2 groups = Robolectric.buildActivity(GroupsActivity2.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView lv = (ListView) groups.findViewById(R.id.list);
        until("communities", () -> FriendsAndGroupsTest.rows(lv).contains("Клуб любителей книг"));
        GroupActivity g = Robolectric.buildActivity(GroupActivity.class, FriendsAndGroupsTest.click(lv, "Клуб любителей книг")).setup().get();
        // Menu item 10 appears only once the community has loaded, so the test waits for it before
        // clicking.
        until("admin menu", () -> FriendsAndGroupsTest.offers(g, 10));
        shadowOf(g).clickMenuItem(10);
        // The management dialog's contacts item opens the managers screen.
        AudioAndVideoTest.choose(R.string.contact_management);
        GroupManagementActivity m = Robolectric.buildActivity(GroupManagementActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        ListView managers = (ListView) m.findViewById(R.id.lv_list);
        until("managers", () -> managers.getAdapter() != null && managers.getAdapter().getCount() > 0);
        // The row to click is the one tagged with a User whose role is "add"; this row starts the
        // member search.
        for (int i = 0; i < managers.getAdapter().getCount(); i++) {
            android.view.View row = managers.getAdapter().getView(i, null, managers);
            if (row.getTag() instanceof su.normedex.sovietkate.api.User && "add".equals(((su.normedex.sovietkate.api.User) row.getTag()).role))
                managers.performItemClick(row, i, i);
        }
        // The add row starts a search for a result, and its intent is taken from the managers
        // screen.
        ShadowActivity.IntentForResult toSearch = shadowOf(m).getNextStartedActivityForResult();
        ListView found = FriendsAndGroupsTest.search(toSearch.intent, "Мария");
        until("member found", () -> FriendsAndGroupsTest.rows(found).contains("Мария Смирнова"));
        // Clicking a found member finishes the search screen with a result instead of opening a
        // profile.
        FriendsAndGroupsTest.click(found, "Мария Смирнова");
        SearchActivity s = (SearchActivity) found.getContext();
        assertTrue(s.isFinishing());
        // Robolectric does not pass results between screens by itself, so the code and intent are
        // handed to the managers screen here.
        shadowOf(m).receiveResult(toSearch.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // Receiving the result makes the managers screen start the edit screen for the picked
        // member.
        EditGroupManagerActivity e = Robolectric.buildActivity(EditGroupManagerActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
        assertEquals("Мария Смирнова", ((TextView) e.findViewById(R.id.tv_user_name)).getText().toString());
    }

    /** Opens the parameters screen from the search screen's button. */
    private static SearchParamsActivity params(SearchActivity s) {
        s.findViewById(R.id.btn_search_params).performClick();
        // The intent is peeked, not taken, so done() can later take it with
        // getNextStartedActivityForResult and pass it to receiveResult.
        return Robolectric.buildActivity(SearchParamsActivity.class, shadowOf(s).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Presses «Искать» on the parameters screen and hands its answer back to the search screen. */
    private static void done(SearchActivity s, SearchParamsActivity p) {
        // Idling first lets pending spinner selections and lookups finish before the screen reads
        // its fields on OK.
        shadowOf(Looper.getMainLooper()).idle();
        p.findViewById(R.id.form_search_btn_ok).performClick();
        // OK must finish the parameters screen; its result code and intent are then handed to the
        // search screen.
        assertTrue(p.isFinishing());
        ShadowActivity.IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
        shadowOf(s).receiveResult(started.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }
}
