package su.normedex.sovietkate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.sellavio.katextra.Preferences;
import su.normedex.sovietkate.session.Session;

/** The extra settings screen (ru.sellavio.katextra.Preferences): a setting made there takes effect in the running app. */
@RunWith(RobolectricTestRunner.class)
public class ExtraSettingsTest {

    /** Ivan sets the text of the reading notice; when Maria reads his messages, the long poll brings the toast with her name. */
    @Test
    public void readingNoticeShowsWhenOtherSideReads() throws Exception {
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Robolectric.buildActivity(MainActivity.class).setup();

        Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
        EditTextPreference text = (EditTextPreference) p.findPreference("extra_reading_text");
        ResourcesAndSettingsTest.tap(p, text);
        text.getEditText().setText("<Пользователь> прочла ваше письмо");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a text with the keyword switches the notice on
        assertTrue(((CheckBoxPreference) p.findPreference("ex_reading_toast")).isChecked());

        Session maria = null;
        for (Session s : KApplication.sessions)
            if (s.getMid().equals("2"))
                maria = s;
        maria.api.markAsRead(null, 1L);
        SignIn.until("reading notice", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return "Мария Смирнова прочла ваше письмо".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /** The custom proxy saved with its port left empty: the app still signs in. */
    @Test
    public void customProxyWithEmptyPortStillSignsIn() throws Exception {
        SignIn.as(SignIn.IVAN, SignIn.IVAN_PASSWORD);
        Preferences p = Robolectric.buildActivity(Preferences.class).setup().get();
        ResourcesAndSettingsTest.tap(p, p.findPreference("extra_input_proxy_data"));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(3)).setText("");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignIn.as(SignIn.MARIA, SignIn.MARIA_PASSWORD);
    }
}
