package su.normedex.sovietkate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (not a test: its name keeps it out of the normal test run):
 * mvn -B test -Dtest=StartProgram [-Dlogin=... -Dpassword=...]
 * Starts the server stand-in, lets Robolectric create KApplication from the manifest, launches
 * the launcher activity as the phone does and follows it to the screen it opens; prints what each
 * screen shows and writes its picture to target/screens/NAME.png. Given a login and password, it
 * types them into the sign-in screen, presses its button and shows the main screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KApplication.class, qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        standin.StandIn.start();
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Intent next = shadowOf(initial).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        Intent toLogin = shadowOf(main).getNextStartedActivityForResult().intent;
        // The sign-in screen covers the main screen, which stops until it comes back.
        controller.pause().stop();
        final LoginActivity2 login = Robolectric.buildActivity(LoginActivity2.class, toLogin).setup().get();
        show(login, "signin");

        String name = System.getProperty("login"), password = System.getProperty("password");
        if (name == null || password == null) {
            System.out.println("(give -Dlogin=... -Dpassword=... to sign in)");
            return;
        }
        ((EditText) login.findViewById(R.id.editTextLogin)).setText(name);
        ((EditText) login.findViewById(R.id.editTextPass)).setText(password);
        System.out.println("Typed the login and password, pressed «" + ((TextView) login.findViewById(R.id.buttonLogin)).getText() + "»");
        login.findViewById(R.id.buttonLogin).performClick();
        final View form = login.findViewById(R.id.login_form);
        run(20, () -> login.isFinishing() || form.getVisibility() == View.VISIBLE);
        if (!login.isFinishing()) {
            System.out.println("Not signed in: " + ShadowToast.getTextOfLatestToast());
            show(login, "signin-refused");
            throw new AssertionError("sign-in refused");
        }
        shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        controller.restart().resume();
        // The main screen's tabs load their data from the server meanwhile.
        run(3, () -> false);
        show(main, "main");
    }

    /** Runs the main looper, its clock going on, while the app's threads work; at most the given seconds. */
    static void run(int seconds, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println();
        System.out.println("== Screen " + activity.getClass().getSimpleName() + " «" + activity.getTitle() + "»");
        print(activity.getWindow().getDecorView(), "");
        save(activity.getWindow().getDecorView(), name);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
            System.out.println("== Dialog over it");
            print(dialog.getWindow().getDecorView(), "");
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
    }

    /** Each shown text and control, indented by its depth in the view tree. */
    static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0 && v.getHeight() == 0 && v.isLaidOut())
            return;
        String inner = indent;
        String id = v.getId() > 0 && (v.getId() >>> 24) != 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString();
            if ((t.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 && text.length() > 0)
                text = text.replaceAll(".", "•");
            String hint = t.getHint() == null ? "" : " (hint «" + t.getHint() + "»)";
            if (text.length() > 0 || hint.length() > 0 || v instanceof EditText)
                System.out.println(indent + v.getClass().getSimpleName() + (id == null ? "" : " #" + id) + " «" + text.replace('\n', ' ') + "»" + hint);
        } else if (v.isClickable() && id != null) {
            System.out.println(indent + v.getClass().getSimpleName() + " #" + id + (v.isSelected() ? " (control, selected)" : " (control)"));
            inner = indent + "  ";
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), inner);
    }

    static void save(View v, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        v.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-> " + file + " (" + v.getWidth() + "x" + v.getHeight() + ")");
    }
}
