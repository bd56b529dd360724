/*
 * These Robolectric tests check the app's resources and settings screens against what the app then
 * reads. Each test signs in the IVAN account before building a screen. The layout and menu test
 * inflates every resource that has an XML file under src/main/res and collects every failure, so
 * one run reports all broken resources at once. The settings tests go from a preference tap,
 * through the screen that the tap starts, to the stored value. tap and pickSwatch drive the main
 * looper so that posted work runs before the next assertion.
 */
package su.normedex.sovietkate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.sellavio.katextra.Preferences;
import su.normedex.sovietkate.color_picker.widget.ColorPickerPreference;
import su.normedex.sovietkate.push.Push;
import su.normedex.sovietkate.theme.ColorTheme;
import su.normedex.sovietkate.theme.ThemeSettingsHelper;

@RunWith(RobolectricTestRunner.class)
public class ResourcesAndSettingsTest {

    /** Every layout and menu of the app inflates in a screen of the app, with its theme. */
    @Test
    public void everyLayoutAndMenuInflates() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> failed = new ArrayList<>();
        for (Field f : R.layout.class.getFields()) {
            // R.layout also lists ids whose XML has no file here. The check for an existing file
            // is what tells the app's own layouts apart.
            if (!new File("src/main/res/layout/" + f.getName() + ".xml").exists())
                continue; // a library's layout
            try {
                // in a fragment of its own, as the tab screens do, so that <fragment> ids don't meet
                Fragment host = new Fragment();
                // commitNow attaches the host at once, so the host can hand out its layout
                // inflater on the next line.
                a.getSupportFragmentManager().beginTransaction().add(host, null).commitNow();
                // The FrameLayout parent lets root layout params resolve. Passing false keeps the
                // inflated view out of that parent, so nothing builds up across iterations.
                host.getLayoutInflater().inflate(f.getInt(null), new FrameLayout(a), false);
            } catch (Throwable e) {
                // Any Throwable, including errors from a bad view class, is recorded rather than
                // thrown, so the loop goes on to the next layout.
                failed.add("layout " + f.getName() + ": " + e);
            }
        }
        for (Field f : R.menu.class.getFields()) {
            if (!new File("src/main/res/menu/" + f.getName() + ".xml").exists())
                continue;
            try {
                // The Menu of a PopupMenu with no anchor is only a target to inflate into. Nothing
                // is shown.
                a.getMenuInflater().inflate(f.getInt(null), new PopupMenu(a, null).getMenu());
            } catch (Throwable e) {
                failed.add("menu " + f.getName() + ": " + e);
            }
        }
        // The message joins each failure on its own line, so a failing run names every layout and
        // menu that broke.
        assertEquals(String.join("\n", failed), 0, failed.size());
    }

    /** Settings opens from R.xml.settings; a checkbox changed there is what the app then reads. */
    @Test
    public void settingChangedIsWhatTheAppReads() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(s);

        // One tap turns the checkbox off from its on state. The next two asserts check the image
        // loader's in-memory flag and then the stored value.
        tap(s, s.findPreference(s.getText(R.string.key_accept_images)));
        assertFalse(KApplication.getImageLoader().download_images);
        // The read uses a default of true, so a key that was never written would fail this assert
        // just as a stored true would.
        assertFalse(prefs.getBoolean(s.getString(R.string.key_download_images), true));

        // Push must start enabled here, or the assert after the tap would prove nothing.
        assertTrue(Push.isEnabled());
        tap(s, s.findPreference(s.getText(R.string.key_push_enabled)));
        assertFalse(Push.isEnabled());
    }

    /** A colour preference opens ColorPickerActivity; the swatch picked there is stored. */
    @Test
    public void colourPickedIsStored() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        // The tap starts ColorPickerActivity for a result. pickSwatch takes that pending start
        // from the shadow.
        tap(s, s.findPreference("key_theme_general_color1"));
        int color = pickSwatch(s, 4);
        // The preference itself must hold the picked colour after the result is handed back.
        assertEquals(color, ((ColorPickerPreference) s.findPreference("key_theme_general_color1")).getValue());
        // The current theme key, "0" when unset, selects whose colours getThemeColors returns.
        // Index 0 is the colour this preference edits.
        String theme = PreferenceManager.getDefaultSharedPreferences(s).getString("key_theme", "0");
        assertEquals(color, ThemeSettingsHelper.getThemeColors(s, theme)[0]);

        // the extra settings' like colour goes the same way
        Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
        tap(p, p.findPreference("extra_like_color"));
        // A second, different swatch index shows that the value comes from the click and not from
        // a default.
        assertEquals(pickSwatch(p, 2), ColorTheme.getColorTheme().getLikeColor());
    }

    /** Runs the colour picker the activity started, clicks swatch n, hands the result back. */
    private static int pickSwatch(Activity caller, int n) {
        // This call takes the pending start from the caller's shadow, so each pickSwatch call
        // expects exactly one fresh picker start.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(ColorPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The picker is built with the caller's own intent, so any extras the preference set reach
        // it.
        ColorPickerActivity picker = Robolectric.buildActivity(ColorPickerActivity.class, started.intent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        // The swatch comes straight from the adapter with no convertView, because the grid may
        // have no laid-out children in the test.
        View swatch = grid.getAdapter().getView(n, null, grid);
        // The click goes through the grid's item-click listener with position n and id 0.
        grid.performItemClick(swatch, n, 0);
        // One pick is expected to end the picker.
        assertTrue(picker.isFinishing());
        // The picker's result code and intent go back to the caller as if the picker had returned.
        shadowOf(caller).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // This idle lets work that onActivityResult posted finish before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each swatch view carries its colour as an Integer tag. That tag is the expected value
        // for the caller.
        return (Integer) swatch.getTag();
    }

    /** The proxy switched on in its screen stays on after an update check from the settings. */
    @Test
    public void updateCheckLeavesProxyOn() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Settings s = Robolectric.buildActivity(Settings.class).setup().get();
        tap(s, s.findPreference("proxy"));
        // ProxyActivity is built from the intent the settings screen started.
        ProxyActivity p = Robolectric.buildActivity(ProxyActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        ((android.widget.CheckBox) p.findViewById(R.id.checkbox)).setChecked(true);
        // Saving is what stores the checkbox state. Only setting the checkbox would leave nothing
        // to survive.
        p.findViewById(R.id.btn_save).performClick();
        tap(s, s.findPreference("key_update"));
        // The wait ends once the latest toast equals the latest_version text, which is the sign
        // that the update check has answered.
        SignIn.until("update checked", () -> s.getString(R.string.latest_version).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(com.elvaza.utils.ProxyManager.getEnabled());
        tap(s, s.findPreference("proxy"));
        // A fresh ProxyActivity shows the stored setting, so the proxy must still be on after the
        // round trip and not just in memory.
        ProxyActivity again = Robolectric.buildActivity(ProxyActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        assertTrue(((android.widget.CheckBox) again.findViewById(R.id.checkbox)).isChecked());
    }

    /** A tap on a preference's row, as its screen's list hands it on. */
    static void tap(PreferenceActivity a, Preference p) throws Exception {
        // Preference.performClick(PreferenceScreen) is not public, so it is reached by reflection
        // and made accessible.
        Method click = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
        click.setAccessible(true);
        // The preference's own screen is passed in, as the preference list does on a row click.
        click.invoke(p, a.getPreferenceScreen());
        // Click handlers often post their work, so the looper is idled before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
