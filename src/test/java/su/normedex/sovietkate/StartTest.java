package su.normedex.sovietkate;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensSignInWithoutAccount() {
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Intent main = Shadows.shadowOf(initial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent login = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity2.class.getName(), login.getComponent().getClassName());
        Robolectric.buildActivity(LoginActivity2.class, login).setup();
    }
}
