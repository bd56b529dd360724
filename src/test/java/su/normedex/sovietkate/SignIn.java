package su.normedex.sovietkate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import su.normedex.sovietkate.account.Account;
import su.normedex.sovietkate.api.LoginLogic;

import com.elvaza.utils.UserAgent;

/**
 * Test helper: signs a seeded user of the stand-in server in the way LoginActivity2 does, by
 * login and password, and adds the account to the app.
 */
public class SignIn {
    public static final String IVAN = "ivan@example.com", IVAN_PASSWORD = "ivan-pass-1";
    public static final String MARIA = "maria@example.com", MARIA_PASSWORD = "maria-pass-2";

    public static Account as(String login, String password) {
        standin.StandIn.start();
        Object[] a = new LoginLogic().logInDirect(login, password, null, null, UserAgent.user_agent);
        assertEquals("sign-in result", 0, a[0]);
        Account account = new Account();
        account.mid = (String) a[2];
        account.access_token = (String) a[1];
        KApplication.addAccount(account);
        return account;
    }

    /**
     * Runs the main looper until the condition holds, while the app's own threads do their
     * network work; fails after about 20 seconds.
     */
    public static void until(String what, BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
