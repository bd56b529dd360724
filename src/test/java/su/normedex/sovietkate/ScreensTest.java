/*
 * These Robolectric tests cover single app screens and components one at a time: widgets, the
 * message notification service, accounts, status, group statistics, birthdays, games, the block
 * screen, privacy and paint settings. signIn adds an account and then polls the app database until
 * that user's own profile is stored, so the screens find it. Most tests poll through SignIn.until,
 * because the app loads data on its own threads. Helpers build list rows straight from adapters
 * and read TextViews by id. Unique texts come from System.nanoTime, so an assertion cannot match
 * data left over from earlier runs.
 */
package su.normedex.sovietkate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

import su.normedex.sovietkate.account.Account;
import su.normedex.sovietkate.api.Api;
import su.normedex.sovietkate.api.PrivacyItem;
import su.normedex.sovietkate.chartview.ChartView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static Context app() {
        // Every test resolves resources, services and components against the Robolectric
        // application.
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in and waits until the account's own profile has reached the database. */
    private static Account signIn(String login, String password) {
        final Account a = SignIn.as(login, password);
        // The mid is parsed as a long for the database lookup, so a non-numeric mid would throw
        // here.
        SignIn.until("own profile", () -> KApplication.db.fetchUser(Long.parseLong(a.mid)) != null);
        return a;
    }

    /** A row of the list whose tag is the given value, as its adapter builds it. */
    private static View row(ListView list, Object tag) {
        ListAdapter ad = list.getAdapter();
        // A missing adapter ends the loop at once and returns null, so callers can poll until the
        // list is filled.
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            // Each row is built fresh, with no convertView, so the result does not depend on what
            // the list has laid out.
            View v = ad.getView(i, null, list);
            // The first row whose tag equals the given value wins. The tag is the receiver of
            // equals, so a null tag on a row does no harm.
            if (tag.equals(v.getTag()))
                return v;
        }
        return null;
    }

    private static String text(View root, int id) {
        // The id must name a TextView in the view's tree. Otherwise the cast or the missing view
        // throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The home-screen widgets draw their layouts when the widget manager asks them to update. */
    @Test
    public void widgetsUpdateWithTheirLayouts() throws Exception {
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        Api maria = KApplication.session.api;
        // System.nanoTime makes the post text unique, so the widget cannot pass by showing an
        // older post.
        String post = "Запись для виджета " + System.nanoTime();
        // The post goes on the wall of owner 2, the id that the MARIA account has in
        // accountsListSwitchesAccount.
        maria.createWallPost(2, post, null, null, false, false, false, null, null, null, 0, false, null, null);
        // The IVAN account is signed in last. Widgets are updated for that account.
        signIn(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app()));
        // Each widget gets its own app-widget id (11, 12, 13), so getViewFor tells their views
        // apart.
        int mini = update(widgets, KateWidgetMini.class, 11);
        int audio = update(widgets, KateWidgetAudio.class, 12);
        int messages = update(widgets, KateWidgetMessages.class, 13);
        int med = 14;
        // The news widget is only bound and gets no update broadcast. Its view can only come from
        // the UpdateService refresh below.
        widgets.bindAppWidgetId(med, new ComponentName(app(), KateWidgetMed.class));

        assertNotNull(widgets.getViewFor(mini).findViewById(R.id.btn_settings));
        assertNotNull(widgets.getViewFor(audio).findViewById(R.id.empty_player_label));
        assertEquals("Иван Петров", text(widgets.getViewFor(messages), R.id.tv_u_message_user));

        // the news widget shows the news the background refresh brings
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(app().getString(R.string.pk_regular_refresh), true).commit();
        // startCommand passes flags 0 and start id 1. This triggers the background refresh that
        // fills the news widget.
        Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
        SignIn.until("news widget", () -> widgets.getViewFor(med) != null);
        // The widget must show the post text and poster name.
        assertEquals(post, text(widgets.getViewFor(med), R.id.tv_news_text));
        assertEquals("Мария Смирнова", text(widgets.getViewFor(med), R.id.tv_news_name));
    }

    /** Binds a widget of the provider and hands it the update broadcast the widget host sends. */
    private static int update(ShadowAppWidgetManager widgets, Class<? extends AppWidgetProvider> provider, int id) throws Exception {
        ComponentName cn = new ComponentName(app(), provider);
        // The id is bound to the provider first, so the provider's update has a bound widget to
        // draw into.
        widgets.bindAppWidgetId(id, cn);
        // A fresh provider instance gets the update broadcast directly.
        // AppWidgetProvider.onReceive hands the ids extra, here just this one id, to onUpdate.
        provider.newInstance().onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // This idle lets work that the update posted finish before the view is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The message names the provider, so a failure shows which widget drew nothing.
        assertNotNull(provider.getSimpleName() + " drew nothing", widgets.getViewFor(id));
        return id;
    }

    /** A message from Maria, fetched as push asks, shows a notification with her name and text. */
    @Test
    public void newMessageNotificationCarriesSenderAndText() throws Exception {
        signIn(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        String body = "Привет, Иван! " + System.nanoTime();
        // The MARIA account sends to user 1, and the returned id string is what the notification
        // service is given.
        String id = KApplication.session.api.sendMessage(1L, 0, body, null, null, null, null, null, null, null, null, null);
        signIn(SignIn.IVAN, SignIn.IVAN_PASSWORD);

        MessageNotificationService service = Robolectric.buildIntentService(MessageNotificationService.class).create().get();
        // onHandleIntent is called directly with the message id as a long, as the service would
        // get it from its intent.
        service.onHandleIntent(new Intent(app(), MessageNotificationService.class).putExtra("message_id", Long.parseLong(id)));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted from another thread, so the test polls for it.
        SignIn.until("notification", () -> shadowOf(nm).getAllNotifications().size() > 0);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The title must be the sender's name and the text the message body.
        assertEquals("Мария Смирнова", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(body, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The accounts list shows both signed-in accounts; a tap on the other one switches to it. */
    @Test
    public void accountsListSwitchesAccount() {
        Account maria = signIn(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        signIn(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // The wait lasts until the MARIA account's user_name has been filled in, so the list row
        // can show her name.
        SignIn.until("names", () -> maria.user_name != null);
        AccountsActivity a = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.menu_list);
        // Exactly two rows are expected, one for each account signed in above.
        assertEquals(2, list.getAdapter().getCount());
        // The row position is taken from the account manager's list, the order the adapter is
        // expected to follow.
        int pos = KApplication.accountManager.accounts.indexOf(maria);
        View row = list.getAdapter().getView(pos, null, list);
        assertEquals("Мария Смирнова", text(row, R.id.text));
        list.performItemClick(row, pos, 0);
        // After the click, the current session belongs to mid "2".
        assertEquals("2", KApplication.session.getMid());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    /** The status screen shows the status from the server and sets a new one there. */
    @Test
    public void statusIsShownAndSet() throws Exception {
        signIn(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Api api = KApplication.session.api;
        // The status is read from the server first, so the screen's loaded text can be checked
        // against it.
        String old = api.getStatus(1L, null).text;
        StatusActivity a = Robolectric.buildActivity(StatusActivity.class).setup().get();
        EditText field = (EditText) a.findViewById(R.id.tb_status);
        // The non-empty check keeps the wait from passing while the field still holds its initial
        // empty text.
        SignIn.until("status", () -> old.equals(field.getText().toString()) && !old.isEmpty());
        String status = "Новый статус " + System.nanoTime();
        field.setText(status);
        a.findViewById(R.id.btn_status_save).performClick();
        // Saving talks to the server, so the test waits for the screen to close before checking.
        SignIn.until("saved", a::isFinishing);
        assertEquals(status, api.getStatus(1L, null).text);
        // Besides the server, the locally stored full user record must carry the new status.
        assertEquals(status, KApplication.db.fetchUserFull(1L).status);
    }

    /** The group's statistics of the last month are drawn as a chart: today's post is its peak, on the right. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void statsDrawTheirChart() throws Exception {
        signIn(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        // Owner -1 is used for the post, and group id 1 is what the screen is opened for below.
        // The post is meant to be today's peak.
        KApplication.session.api.createWallPost(-1, "Сегодня в клубе", null, null, false, true, false, null, null, null, 0, false, null, null);
        StatsActivity a = Robolectric.buildActivity(StatsActivity.class,
                new Intent(app(), StatsActivity.class).putExtra("su.normedex.sovietkate.group_id", 1L)).setup().get();
        // The chart container is shown only once the statistics have loaded. That visibility is
        // what the test waits for.
        SignIn.until("chart", () -> a.findViewById(R.id.llVisitorsViews).getVisibility() == View.VISIBLE);
        ChartView chart = (ChartView) a.findViewById(R.id.cvVisitorsViews);
        int w = 600, h = 300;
        // The chart is not in a sized window, so it is measured and laid out by hand at exactly
        // 600 by 300.
        chart.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, w, h);
        // An ARGB_8888 bitmap under native graphics keeps exact colours, so getPixel can be
        // compared with the line colour.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bmp));
        int line = a.getResources().getColor(R.color.chart_line2); // visitors, drawn over the views
        // topY starts at h, below every pixel, so the first match sets it. topX stays -1 if no
        // pixel has the line colour.
        int topX = -1, topY = h, lowY = 0;
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                if (bmp.getPixel(x, y) == line) {
                    // Columns are scanned left to right with a strict comparison, so topX is the
                    // leftmost x at the highest point.
                    if (y < topY) { topY = y; topX = x; }
                    lowY = Math.max(lowY, y);
                }
        // With w 600 and h 300, the peak must lie right of x 540 and above y 75. The line must
        // also reach below y 150 somewhere, so it is not flat.
        assertTrue("peak at " + topX + "," + topY, topX > w * 9 / 10 && topY < h / 4 && lowY > h / 2);
    }

    /** Birthdays, from the main screen's menu, lists the friends the server gives with their birthdays. */
    @Test
    public void birthdaysListFriends() {
        MainActivity main = MainMenuAndSearchTest.main();
        Intent birthdays = MainMenuAndSearchTest.open(main, main.getString(R.string.label_birthdays));
        BirthdaysActivity a = Robolectric.buildActivity(BirthdaysActivity.class, birthdays).setup().get();
        ListView list = (ListView) a.findViewById(R.id.friend_list);
        // Rows carry the user id as a string tag. The wait lasts until user "2" has a row.
        SignIn.until("friends", () -> row(list, "2") != null);
        assertEquals("Мария Смирнова", text(row(list, "2"), R.id.tv_text));
        assertTrue(text(row(list, "2"), R.id.tg_date).startsWith("3 "));
    }

    /** Games, from the main screen's menu, lists the user's games; a tap opens the game's store page. */
    @Test
    public void gamesListAndOpen() {
        MainActivity main = MainMenuAndSearchTest.main();
        Intent games = MainMenuAndSearchTest.open(main, main.getString(R.string.title_games));
        GamesActivity a = Robolectric.buildActivity(GamesActivity.class, games).setup().get();
        ListView list = (ListView) a.findViewById(R.id.lv_list);
        // The list has no adapter until the games have loaded, so both conditions are checked.
        SignIn.until("games", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Шахматы", text(row, R.id.tv_name));
        assertEquals(a.getString(R.string.members) + " 2", text(row, R.id.tv_stats));
        assertEquals(a.getString(R.string.label_friends) + " 1", text(row, R.id.tv_friends));
        list.performItemClick(row, 0, 0);
        // The row's tag is used as the id in the market URI that the click must start.
        assertEquals("market://details?id=" + row.getTag(), shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** A block password set from the settings locks the app's screens until it is typed; the main menu locks at once. */
    @Test
    public void blockScreenLocksUntilPassword() throws Exception {
        signIn(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        // The tap starts BlockActivity to set a password.
        ResourcesAndSettingsTest.tap(s, s.findPreference("change_block_password"));
        BlockActivity set = Robolectric.buildActivity(BlockActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        ((EditText) set.findViewById(R.id.block_password1)).setText("2468");
        ((EditText) set.findViewById(R.id.block_password2)).setText("2468");
        // Both password fields match, so saving must close the screen.
        set.findViewById(R.id.block_btn).performClick();
        assertTrue(set.isFinishing());
        ResourcesAndSettingsTest.tap(s, s.findPreference(s.getString(R.string.key_block_always)));
        BlockActivity.checkAlwaysBlock(app()); // as when the app's last screen closes

        Intent games = new Intent(app(), GamesActivity.class);
        // Only create is run. With the block on, the screen is expected to finish at once and
        // start the lock screen.
        GamesActivity g = Robolectric.buildActivity(GamesActivity.class, games).create().get();
        assertTrue(g.isFinishing());
        Intent lock = shadowOf(g).getNextStartedActivity();
        BlockActivity b = Robolectric.buildActivity(BlockActivity.class, lock).setup().get();
        EditText field = (EditText) b.findViewById(R.id.unblock_password);
        // This password differs from the stored one in its last digit.
        field.setText("2467");
        b.findViewById(R.id.unblock_btn).performClick();
        // A wrong password clears the field and leaves the block flag set.
        assertEquals("", field.getText().toString());
        assertTrue(BlockActivity.getBlockFlag(app()));
        // No button is pressed after the correct password. The screen must finish as soon as the
        // typed text matches.
        field.setText("2468");
        assertTrue(b.isFinishing());
        // Unlocking forwards to the screen that was blocked, which is the GamesActivity here.
        assertEquals(GamesActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertTrue(!BlockActivity.getBlockFlag(app()));

        // The main menu's lock item sets a password and locks at once; the main screen closes.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main menu's lock item is opened through the shared helper, which returns the intent
        // it started.
        Intent lockNow = MainMenuAndSearchTest.open(main, main.getString(R.string.label_block));
        BlockActivity now = Robolectric.buildActivity(BlockActivity.class, lockNow).setup().get();
        ((EditText) now.findViewById(R.id.block_password1)).setText("ab57");
        ((EditText) now.findViewById(R.id.block_password2)).setText("ab57");
        now.findViewById(R.id.block_btn).performClick();
        assertTrue(now.isFinishing() && BlockActivity.getBlockFlag(app()));
        // A cancelled result from the lock screen is delivered to the main screen, which must then
        // close.
        shadowOf(main).receiveResult(lockNow, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        // A password with letters is typed into a text field that still hides it.
        g = Robolectric.buildActivity(GamesActivity.class, games).create().get();
        b = Robolectric.buildActivity(BlockActivity.class, shadowOf(g).getNextStartedActivity()).setup().get();
        int type = ((EditText) b.findViewById(R.id.unblock_password)).getInputType();
        // After a password with letters, the unlock field is a hidden text field.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, type);
    }

    /** The privacy screen shows the server's settings; a value picked for one is saved there. */
    @Test
    public void privacySettingIsChanged() throws Exception {
        signIn(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        PrivacyActivity p = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        LinearLayout items = (LinearLayout) p.findViewById(R.id.items_container);
        SignIn.until("privacy", () -> items.getChildCount() > 0);
        // The loop keeps the last child tagged with the mail_send PrivacyItem. If there is none,
        // the row stays null and the cast below throws.
        View row = null;
        for (int i = 0; i < items.getChildCount(); i++)
            if (items.getChildAt(i).getTag() instanceof PrivacyItem && "mail_send".equals(((PrivacyItem) items.getChildAt(i).getTag()).key))
                row = items.getChildAt(i);
        PrivacyItem item = (PrivacyItem) row.getTag();
        // The target is whichever of "all" and "friends" the current first value is not, so the
        // save always changes something.
        String other = item.value.get(0).equals("friends") ? "all" : "friends";
        // A click on the row starts PrivacyItemActivity for a result.
        row.performClick();
        ShadowActivity.IntentForResult started = shadowOf(p).getNextStartedActivityForResult();
        PrivacyItemActivity edit = Robolectric.buildActivity(PrivacyItemActivity.class, started.intent).setup().get();
        Spinner spinner = (Spinner) edit.findViewById(R.id.sp_privacy_value);
        // The spinner position is the target value's index in supported_values.
        spinner.setSelection(item.supported_values.indexOf(other));
        // This idle lets the spinner's selection reach its listener before Done is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.btn_done).performClick();
        // Done saves to the server before the screen closes, so the test waits for finishing.
        SignIn.until("saved", edit::isFinishing);
        // The value is read back from the server. Only the mail_send entry is compared.
        for (PrivacyItem i : KApplication.session.api.getPrivacySettings().settings)
            if (i.key.equals("mail_send"))
                assertEquals(other, i.value.get(0));
        // The edit screen's result is handed back, so the privacy screen can redraw the row.
        shadowOf(p).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        String shown = p.getString(other.equals("all") ? R.string.privacy_all : R.string.privacy_friends);
        // The label for the new value must appear somewhere under the items container.
        SignIn.until("shown", () -> findText(items, shown));
    }

    private static boolean findText(View v, String text) {
        // The search is depth-first. Any TextView whose whole text equals the target ends it with
        // true.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (findText(((android.view.ViewGroup) v).getChildAt(i), text))
                    return true;
        // A view that is neither a matching TextView nor a group that holds one gives false.
        return false;
    }

    /**
     * The paint settings screen must show the brush opacity and hand it back to the paint screen
     * unchanged.
     */
    @Test
    public void paintSettingsKeepTheOpacity() {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        PaintActivity paint = Robolectric.buildActivity(PaintActivity.class).setup().get();
        // Menu item id 3 opens SettingsPaint for a result.
        shadowOf(paint).clickMenuItem(3);
        ShadowActivity.IntentForResult req = shadowOf(paint).getNextStartedActivityForResult();
        SettingsPaint settings = Robolectric.buildActivity(SettingsPaint.class, req.intent).setup().get();
        // The brush's opacity, 230 of 255, as the bar shows it.
        assertEquals(230, ((android.widget.SeekBar) settings.findViewById(R.id.settings_paint_brush_opacity)).getProgress());
        settings.findViewById(R.id.settings_paint_btn_save).performClick();
        // The result goes back with no data intent. Any opacity change therefore has to reach
        // PaintActivity another way.
        shadowOf(paint).receiveResult(req.intent, shadowOf(settings).getResultCode(), null);
        // brushOpacity is a static field, so its value after the result is what the next drawing
        // uses.
        assertEquals(230, PaintActivity.brushOpacity);
    }
}
