/*
 * Lets the user turn contact sync for the current account on or off and set its options. onCreate
 * loads saved settings into the static syncSettings and ticks the checkbox if the sync account
 * already exists. While the box is unticked, the other controls are disabled. Pressing OK with the
 * box ticked saves the settings and makes sure the account exists. Pressing OK with it unticked
 * asks for confirmation, then deletes the synced contacts and the account. Settings are kept in
 * default shared preferences under sync_type, lists and sync_with_phones_only. The screen also
 * requests WRITE_CONTACTS and closes if it is denied.
 */
package su.normedex.sovietkate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

import su.normedex.sovietkate.sync.SyncLogic;

public class SyncActivity extends BaseActivity {

    /**
     * Static and shared, and replaced by readSettings on every onCreate. saveSettings persists
     * whatever this object holds when OK is pressed.
     */
    public static SyncSettings syncSettings = new SyncSettings();
    Button select_button;
    Button start_button;
    Button photo_button;
    CheckBox checkbox;
    CheckBox with_phones_only;
    String user_id;
    /**
     * Index chosen in the photo size dialog. -1 means nothing has been chosen yet.
     */
    int selected;

    /**
     * OK has three outcomes. A ticked box saves settings and ensures the account. An unticked box
     * with an existing account asks before removing it. Otherwise the screen just closes.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        public void onClick(View v) {
            String user_name = KApplication.session.getAccount().user_name;

            if (checkbox.isChecked()) {
                // Settings are written before the account is ensured, so they are already stored
                // by the time the account exists.
                saveSettings();
                SyncLogic.ensureAccountExists(user_id, SyncActivity.this, user_name);
                finish();
            } else if (SyncLogic.accountExists(user_id, SyncActivity.this)) {
                displayRemoveConfirmation();
            } else {
                finish();
            }
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener selectListener = new View.OnClickListener() {
        public void onClick(View v) {
            startActivity(new Intent(SyncActivity.this, SyncSelectionActivity.class));
        }
    };

    private DialogInterface.OnClickListener positiveClick =
            new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Raw contacts are deleted first, while the account they belong to still
                    // exists, and only then is the account removed.
                    SyncLogic.deleteRawContacts(user_id, SyncActivity.this);
                    SyncLogic.removeAccount(user_id, SyncActivity.this);
                    finish();
                }
            };

    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Any change to the checkbox re-applies which controls are enabled.
            enableScreen();
        }
    };

    private View.OnClickListener photoSizeListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Reset each time the dialog opens, so pressing OK without tapping an option leaves
            // the stored size unchanged. The dialog opens with the current size from SyncLogic
            // preselected.
            selected = -1;
            CharSequence[] items = {getText(R.string.thumb), getText(R.string.normal), getText(R.string.rec)};
            int checkedItem = SyncLogic.getPhotoSize();
            AlertDialog.Builder builder = new AlertDialog.Builder(SyncActivity.this);
            builder.setTitle(R.string.thumb_normal_rec_disabled);
            builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Запоминаем выбранный пункт
                    selected = which;
                }
            });

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (selected != -1) {
                        SyncLogic.setPhotoSize(selected);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        }
    };

    /**
     * The selection, photo size and phones-only controls are usable only while sync is ticked.
     */
    private void enableScreen() {
        boolean ischecked = checkbox.isChecked();
        select_button.setEnabled(ischecked);
        photo_button.setEnabled(ischecked);
        with_phones_only.setEnabled(ischecked);
    }

    private void displayRemoveConfirmation() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.remove_from_phone_contacts)
                .setPositiveButton(R.string.ok, positiveClick).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Parses the comma-joined group ids: "3,7" becomes [3, 7]. An empty string splits into one
     * empty piece, which is skipped, giving an empty list. A non-numeric piece makes
     * Integer.parseInt throw. Missing keys default to sync_type 0 and phones-only true, the same
     * as SyncSettings.
     */
    public static SyncSettings readSettings(Context ctx) {
        SyncSettings s = new SyncSettings();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        s.sync_type = prefs.getInt("sync_type", 0);
        String lists = prefs.getString("lists", "");
        String[] s_users = lists.split(",");
        s.checkedGroups = new ArrayList<>();
        for (String s_us : s_users) {
            if (!s_us.equals(""))
                s.checkedGroups.add(Integer.parseInt(s_us));
        }

        s.with_phones_only = prefs.getBoolean("sync_with_phones_only", true);

        return s;
    }

    /**
     * Joins the group ids with commas, with no comma before the first: [3, 7] becomes "3,7" and an
     * empty list becomes "". The phones-only value comes from the checkbox, not from syncSettings.
     * commit writes the values synchronously.
     */
    private void saveSettings() {

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt("sync_type", syncSettings.sync_type);

        String lists = "";
        for (Integer u : syncSettings.checkedGroups) {
            if (!lists.equals(""))
                lists += ",";
            lists += u;
        }
        editor.putString("lists", lists);

        editor.putBoolean("sync_with_phones_only", with_phones_only.isChecked());

        editor.commit();
    }

    /**
     * Checks the app's FLAG_EXTERNAL_STORAGE bit. If the package cannot be found, the result stays
     * false.
     */
    @SuppressLint("SdCardPath")
    public boolean isInstalledOnSdCard() {
        PackageManager pm = getPackageManager();
        boolean res = false;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);

            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
                res = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        setHeaderTitle(R.string.sync);

        setButtonsBg();

        // Settings must be loaded before the phones-only checkbox is set from them below.
        syncSettings = readSettings(this);

        select_button = findViewById(R.id.btn_select);

        start_button = findViewById(R.id.btn_left);
        start_button.setText(R.string.ok);
        start_button.setOnClickListener(listener);

        checkbox = findViewById(R.id.checkbox);
        checkbox.setOnCheckedChangeListener(checkListener);

        findViewById(R.id.btn_right).setOnClickListener(cancelListener);
        photo_button = findViewById(R.id.btn_photo);
        photo_button.setOnClickListener(photoSizeListener);

        with_phones_only = findViewById(R.id.cb_sync_with_phones_only);
        with_phones_only.setChecked(syncSettings.with_phones_only);

        if (isInstalledOnSdCard())
            findViewById(R.id.sdcard_warning).setVisibility(View.VISIBLE);

        user_id = KApplication.session.getMid();
        // The checkbox listener is already attached, so ticking it here triggers enableScreen. The
        // explicit call below also covers the unticked case.
        if (SyncLogic.accountExists(user_id, this))
            checkbox.setChecked(true);

        enableScreen();

        select_button.setOnClickListener(selectListener);

        // Request code 1 is matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_CONTACTS},
                    1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as happens when the request is interrupted, counts
                // as a denial and closes the screen.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    finish();
                }
            }
        }
    }

    /**
     * Holds the sync type, the selected group ids and the phones-only flag. The field defaults
     * match the fallbacks in readSettings.
     */
    public static class SyncSettings {
        public int sync_type = 0;
        public ArrayList<Integer> checkedGroups = new ArrayList<>();
        public boolean with_phones_only = true;
    }
}
