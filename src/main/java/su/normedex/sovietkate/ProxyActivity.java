/*
 * Lets the user turn the proxy on or off, edit its server and port, test it and open a list of
 * free server sites. Every edit is written straight to ProxyManager as it happens, so there is no
 * separate save step and the OK button only closes the screen. The check runs on a background
 * thread and posts its result back to the UI thread. Any edit to the fields clears the last
 * result. The free-server list is reached from the options menu through item id 201.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.UkrBlockChecker;

public class ProxyActivity extends BaseActivity {
    CheckBox checkbox;
    TextView statusView;
    Button btn_check;

    /**
     * Starts the connection check on a new thread, then shows the checking text, disables the
     * button and shows progress. This method runs on the UI thread, so the result posted through
     * runOnUiThread can't run before it returns. The checking text therefore never overwrites a
     * finished result, even though the thread starts first.
     */
    private void checkProxy(){
        Thread thread_check_proxy = new Thread() {
            @Override
            public void run() {

                final boolean result = UkrBlockChecker.checkUrlWithProxyOkHttp("https://api.vk.com");
                ProxyActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // The button stays disabled while a check is running and is enabled again
                        // only here, so this button starts only one check at a time.
                        btn_check.setEnabled(true);
                        showProgressBar(false);
                        if (result) {
                            statusView.setText("Работает, можно использовать для подключения.");
                        } else
                            statusView.setText("Не работает, попробуйте ввести другие адрес и порт. Тип прокси должен быть HTTP.");
                    }
                });
            }
        };
        thread_check_proxy.start();
        statusView.setVisibility(View.VISIBLE);
        statusView.setText(R.string.checking_proxy);
        btn_check.setEnabled(false);
        showProgressBar(true);
    }

    /**
     * items and urls are parallel arrays, and the dialog passes the tapped row's index as which;
     * tapping the second title opens urls[1]. Both arrays must keep the same length and order.
     */
    private void showListProxy() {

        CharSequence[] items = {"HideMy.name", "Spys.one", "ProxyListPlus", "Free Proxy List"};
        final String[] urls = {"https://hidemyna.me/ru/proxy-list/?type=hs#list", "http://spys.one/proxies/",
                "https://list.proxylistplus.com/Fresh-HTTP-Proxy-List-1", "https://free-proxy-list.net/"};

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Helper.openUrlInBrowser(urls[which], ProxyActivity.this, true);
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Список бесплатных серверов")
                .setItems(items, listener);
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Writes the checkbox state to ProxyManager on every toggle, so the setting takes effect
     * without pressing OK.
     */
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ProxyManager.setEnabled(isChecked);
        }
    };

    @Override
    protected boolean fillMenuItems(Menu menu) {
        // Group 0, item id 201, order 3050; the id must match the case in onOptionsItemSelected
        // that opens the server list.
        menu.add(0, 201, 3050, "Список бесплатных серверов");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proxy_activity);
        setHeaderTitle(R.string.proxy_server);

        setButtonsBg();

        checkbox = (CheckBox) findViewById(R.id.checkbox);
        // The saved state is applied before the listener is attached, so restoring it doesn't call
        // ProxyManager.setEnabled again.
        checkbox.setChecked(ProxyManager.getEnabled());
        checkbox.setOnCheckedChangeListener(checkListener);

        Button btn_ok = findViewById(R.id.btn_save);
        btn_ok.setText("OK");
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Edits are already stored as they are typed, so only the OK button is left visible.
        findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        findViewById(R.id.btn_left).setVisibility(View.GONE);

        statusView = (TextView) findViewById(R.id.status);
        btn_check = (Button) findViewById(R.id.btn_check);
        btn_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkProxy();
            }
        });



        final EditText et_server = findViewById(R.id.proxy_server);
        final EditText et_port = findViewById(R.id.proxy_port);

        // An empty stored server leaves the field blank, and a port of 0 or less leaves the port
        // field blank instead of showing "0".
        String server = ProxyManager.getServer();
        if (server.length() > 0) et_server.setText(server);

        int port = ProxyManager.getPort();
        if (port > 0) et_port.setText(String.valueOf(port));

        // The watchers are added only after the fields are filled, so loading the saved values
        // neither writes them back nor clears the status. Each keystroke stores the whole current
        // text and clears the old check result, which may no longer match the settings.
        et_server.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ProxyManager.setServer(s.toString());
                statusView.setText("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        et_port.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty or non-numeric text, and numbers outside the int range, fail to parse and
                // store port 0; deleting every digit, for example, saves 0.
                int port = 0;
                try {
                    port = Integer.parseInt(s.toString());
                } catch (NumberFormatException ex) { }
                ProxyManager.setPort(port);
                statusView.setText("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        setupMenuButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 201 opens the free-server list and 200 opens SendLogActivity; the base class still
        // receives the item afterwards, whatever its id.
        switch (item.getItemId()){
            case 200:
                startActivity(new Intent(this, SendLogActivity.class));
                break;
            case 201:
                showListProxy();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
