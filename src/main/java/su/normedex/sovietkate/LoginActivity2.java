/*
 * Drives a login/password sign-in screen. The login button swaps the form for a progress view and
 * runs logIn on a worker thread, which posts the outcome back to the UI thread: it stores an
 * account, shows an error toast, or hands off to another login activity for validation. A captcha
 * answer re-enters logIn with the captcha sid and key. A first auth failure re-enters it once with
 * a transformed password. The "can't log in" link compares the device clock with a network time
 * source and then offers date settings or a fallback login flow, and a successful result from that
 * flow closes this screen too.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.utils.PasswordTransformer;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.UserAgent;
import com.elvaza.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import su.normedex.sovietkate.account.Account;
import su.normedex.sovietkate.api.LoginLogic;
import su.normedex.sovietkate.session.CaptchaDialog;

public class LoginActivity2 extends BaseActivity {

    EditText login;
    EditText pass;
    /**
     * Only one of these two views is visible at a time; showView switches between them.
     */
    View progressView, loginView;
    /**
     * These hold the last entered login and the password actually sent, which is the transformed
     * form on the retry.
     */
    String login1, password;
    LoginLogic loginLogic;
    /**
     * Network login must not run on the UI thread, so the click only switches to the progress view
     * and starts a worker thread. The first attempt has no captcha sid or key and uses the
     * untransformed password.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            showView(progressView);
            new Thread() {
                @Override
                public void run() {
                    logIn(null, null, false);
                }
            }.start();
        }
    };
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked removes the transformation so the password shows as plain text; unchecked
            // masks it again.
            if (isChecked)
                pass.setTransformationMethod(null);
            else
                pass.setTransformationMethod(new PasswordTransformationMethod());
        }
    };
    private View.OnClickListener cantLoginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            checkTime();
        }
    };

    /**
     * Returns the HTTP status code as text, or the thrown exception's toString, so the caller
     * always gets a printable string. The connection is disconnected in either case.
     */
    private static String checkUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = ProxyManager.getConnection(new URL(url));
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
            conn.setDoOutput(false);
            conn.setDoInput(true);

            // getResponseCode performs the request; the 30 s connect and read timeouts bound how
            // long the probing thread blocks.
            return Integer.toString(conn.getResponseCode());
        } catch (Throwable ex) {
            return ex.toString();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Called on the UI thread for a result-0 login, where index 1 of the result array holds the
     * access token and index 2 the mid. RESULT_OK tells the caller that sign-in succeeded.
     */
    private void done(Object[] a) {
        Account account = new Account();
        account.mid = (String) a[2];
        account.access_token = (String) a[1];
        KApplication.addAccount(account);
        setResult(RESULT_OK);
        finish();
    }

    private void htcPasswordFix() {
        // Only HTC models on SDK 19 or lower reach the change below, which switches the field to
        // plain text input with a masking transformation.
        if (!Build.MODEL.startsWith("HTC"))
            return;
        if (Build.VERSION.SDK_INT > 19)
            return;

        pass.setInputType(InputType.TYPE_CLASS_TEXT);
        pass.setTransformationMethod(new PasswordTransformationMethod());
    }

    /**
     * Runs on a worker thread. sid and key are null except when answering a captcha, and
     * transformed marks the single retry with PasswordTransformer applied. Element 0 of the result
     * is the code; the other elements depend on it.
     */
    private void logIn(final String sid, final String key, boolean transformed) {
        login1 = login.getText().toString();
        password = pass.getText().toString();
        if (transformed) password = PasswordTransformer.transform(password);
        loginLogic = new LoginLogic();
        final Object[] a = loginLogic.logInDirect(login1, password, sid, key, UserAgent.user_agent);
        final int result = (int) a[0];
        // Captured so the captcha callback and the UI runnable know whether this attempt already
        // used the transformed password.
        final boolean isRetry = transformed;

        // 2 - captcha required
        if (result == 2) {
            String img = (String) a[1];
            // For a captcha result, index 1 is the image and index 2 the sid that must be sent
            // back with the typed key.
            final String sid1 = (String) a[2];

            CaptchaDialog.display(this, img, new CaptchaDialog.CaptchaCallback() {
                @Override
                public void complete(final String enteredKey) {
                    new Thread() {
                        @Override
                        public void run() {
                            // Passing isRetry on means a captcha during the transformed attempt
                            // still sends the transformed password and cannot start another
                            // transform retry.
                            logIn(sid1, enteredKey, isRetry);
                        }
                    }.start();
                }

                @Override
                public void failedToDisplay() {
                }
            });
            // The progress view stays up until the captcha retry finishes.
            return;
        }

        // 1 - auth failed, retry once with the transformed password
        if (result == 1 && !transformed) {
            // Depth stays at one: the nested call passes transformed=true, so its own result 1
            // falls through to the access-denied toast.
            logIn(null, null, true);
            return;
        }

        // Views may only be touched on the UI thread. Codes other than 0, 1, 5 and 6 match no
        // branch and leave the progress view shown.
        runOnUiThread(new Runnable() {
            public void run() {
                if (result == 0) {
                    if (isRetry) {
                        // A success that needed the transformed password is sent to the error
                        // reporter so such cases can be tracked.
                        Helper.reportError(new Exception("Transformed login worked!"));
                    }
                    done(a);
                } else if (result == 1) {
                    Toast.makeText(getApplicationContext(), R.string.access_denied, Toast.LENGTH_LONG).show();
                    showView(loginView);
                } else if (result == 5) {
                    Toast.makeText(getApplicationContext(), R.string.need_phone_verification, Toast.LENGTH_LONG).show();
                    showView(loginView);
                } else if (result == 6) {
                    // For result 6, index 1 is a validation URI for the other login activity. That
                    // activity's RESULT_OK with account_created finishes this screen in
                    // onActivityResult.
                    String uri = (String) a[1];
                    Intent intent = new Intent(LoginActivity2.this, LoginActivity.class);
                    intent.putExtra("validation_uri", uri);
                    intent.putExtra("from_login", true);
                    startActivityForResult(intent, REQUEST_VALIDATION);
                    showView(loginView);
                }
            }
        });
    }

    /**
     * Probes four endpoints in sequence on a background thread and sends their results together as
     * one error report, giving a picture of connectivity.
     */
    private void reportUrlAvailabilityInThread() {
        new Thread() {
            public void run() {
                try {
                    String r1 = checkUrl("http://ya.ru");
                    String r2 = checkUrl("http://vk.com");
                    String r3 = checkUrl("http://api.vk.com");
                    String r4 = checkUrl("https://api.vk.com");
                    int p4 = r4.indexOf("current time:");
                    // Cuts the text right after the "current time:" marker and appends " xxx". For
                    // example, "... current time: 1234" becomes "... current time: xxx", so the
                    // report omits the time value.
                    if (p4 != -1) r4 = r4.substring(0, p4 + "current time:".length()) + " xxx";
                    String err_msg = "r1=" + r1 + " r2=" + r2 + " r3=" + r3 + " r4=" + r4;
                    Helper.reportError(new Exception(err_msg));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
            }
        }.start();
    }

    private void showOnlineSettingsDialog() {
        // Item 0 of online_settings means online and item 1 offline; the preselected item mirrors
        // the current flag.
        int checked = 0;
        if (!KApplication.online.isEnabled()) checked = 1;
        DialogInterface.OnClickListener list_listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                KApplication.online.setOnlineFlag(which == 0);
                dialog.dismiss();
                // Choosing the second item clears the online flag and also shows the offline
                // alert.
                if (which == 1) {
                    DashboardFragment.offlineAlert(LoginActivity2.this);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.online);
        builder.setSingleChoiceItems(R.array.online_settings, checked, list_listener);
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Offers the fallback login activity or an instructions dialog. It must be called on the UI
     * thread.
     */
    private void showReserveLoginDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.error_vk_blocked)
                .setPositiveButton(R.string.reserv_login, startReserveClick)
                .setNegativeButton(getString(R.string.instructions), instructionsClick)
                .create().show();
    }

    /**
     * checkTime's worker thread cannot show dialogs itself, so it goes through this wrapper.
     */
    private void showReserveLoginDialogOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showReserveLoginDialog();
            }
        });
    }

    /**
     * Shown when the clock is off by more than 31 days. Its buttons open the system date settings
     * or move on to the fallback login dialog.
     */
    private void showTimeDialogOnUiThread() {
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(LoginActivity2.this)
                        .setMessage(R.string.wrong_time_dialog11)
                        .setPositiveButton(R.string.wrong_time_dialog12, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                            }
                        })
                        .setNegativeButton(getString(R.string.instructions), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showReserveLoginDialog();
                            }
                        })
                        .create().show();
            }
        });
    }

    private void startReserveLogin() {
        Intent intent = new Intent(LoginActivity2.this, LoginActivity.class);
        // REQUEST_LOGIN ties this launch to onActivityResult, where a successful result also
        // finishes this screen.
        startActivityForResult(intent, REQUEST_LOGIN);
    }

    void checkTime() {
        // The time fetch runs off the UI thread. A failed fetch returns 0, which skips the clock
        // warning and goes straight to the fallback dialog.
        new Thread() {
            public void run() {
                showProgressBar(true);
                long now = System.currentTimeMillis() / 1000;
                long correct = getCorrectTime();
                showProgressBar(false);
                // If the activity is closing after the network wait, no dialog is shown.
                if (isFinishing()) return;
                // The threshold is 31 * 24 * 3600 = 2,678,400 s. For example, a clock 40 days
                // behind differs by 3,456,000 s and gets the time dialog, while a 10-day error
                // does not.
                if (correct != 0 && Math.abs(correct - now) > 31 * 24 * 3600) {
                    showTimeDialogOnUiThread();
                } else {
                    showReserveLoginDialogOnUiThread();
                }
            }
        }.start();
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Ids 2 and 300 are the ones onOptionsItemSelected dispatches on.
        menu.add(0, 2, 3050, R.string.online);
        menu.add(0, 300, 3050, R.string.confmenu_proxy);
        return true;
    }

    /**
     * Returns seconds since the Unix epoch from an external time service. It returns 0 on a -1
     * response code, an unparsable body or any error, and callers treat 0 as unknown.
     */
    long getCorrectTime() {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("https://currentmillis.com/time/seconds-since-unix-epoch.php").openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setUseCaches(false);
            conn.setDoOutput(false);
            conn.setDoInput(true);
            UserAgent.set(conn);

            // A code of -1 means no valid HTTP response, so no body is read.
            if (conn.getResponseCode() == -1) {
                return 0;
            }
            InputStream stream = new BufferedInputStream(conn.getInputStream());
            String response = Utils.convertStreamToString(stream);
            return Long.parseLong(response);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return 0;
    }

    private DialogInterface.OnClickListener startReserveClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            startReserveLogin();
        }
    };
    private DialogInterface.OnClickListener instructionsClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            new AlertDialog.Builder(LoginActivity2.this)
                    .setMessage(R.string.reserv_login_instructions)
                    .setPositiveButton(R.string.ok, null)
                    .create().show();
            // Opening the instructions also starts a background connectivity report.
            reportUrlAvailabilityInThread();
        }
    };

    /**
     * These request codes tell the fallback login apart from the validation flow in
     * onActivityResult.
     */
    private final int REQUEST_LOGIN = 1;
    private final int REQUEST_VALIDATION = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both successful child flows pass RESULT_OK on to this activity's caller and close this
        // screen.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        if (requestCode == REQUEST_VALIDATION && resultCode == RESULT_OK) {
            // RESULT_OK alone is not enough here; the child must also set account_created,
            // otherwise the form stays open.
            if (data != null && data.getBooleanExtra("account_created", false)) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        setHeaderTitle(R.string.login_screen);
        setupMenuButton();

        loginView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);

        login = (EditText) this.findViewById(R.id.editTextLogin);
        pass = (EditText) this.findViewById(R.id.editTextPass);
        Button btnLogin = (Button) this.findViewById(R.id.buttonLogin);
        btnLogin.setOnClickListener(listener);

        TextView support_link = (TextView) findViewById(R.id.support_link);
        // The support_link string is rendered as HTML, and LinkMovementMethod makes its links
        // tappable.
        support_link.setText(Html.fromHtml(getString(R.string.support_link)));
        support_link.setMovementMethod(LinkMovementMethod.getInstance());

        CheckBox showPassword = (CheckBox) findViewById(R.id.show_password);
        showPassword.setOnCheckedChangeListener(checkedChangeListener);

        findViewById(R.id.cant_login).setOnClickListener(cantLoginListener);

        setButtonsBg();
        // This must run after pass has been found, because it changes that field.
        htcPasswordFix();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        fillMenuItems(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 2:
                showOnlineSettingsDialog();
                break;
            case 300:
                Intent intent = new Intent(this, ProxyActivity.class);
                startActivity(intent);
                break;
        }
        // Handled ids are also passed to the base class, as are all others.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the given view and hides the other one; any other argument hides both.
     */
    void showView(View view) {
        loginView.setVisibility(view == loginView ? View.VISIBLE : View.GONE);
        progressView.setVisibility(view == progressView ? View.VISIBLE : View.GONE);
    }
}
