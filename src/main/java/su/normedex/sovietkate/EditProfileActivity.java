/*
 * Screen for editing the current user's profile: it prefills names from the local user cache, then
 * fills the whole form from a profile request, and sends the edited values back through
 * KApplication.session. Each server call runs on a new worker Thread and reports to one of the
 * Callback fields. Those handlers restore the buttons and progress bar and post UI work with
 * runOnUiThread, mostly after an isFinishing check. Values move from widgets into plain fields:
 * listeners and displayData keep some of them current, and updateValueFields copies every widget
 * into them just before saveInThread reads them. Countries load in stages into a static list
 * shared by all instances, while cities are fetched per country or per typed text and matched back
 * to ids by title.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import su.normedex.sovietkate.api.City;
import su.normedex.sovietkate.api.Country;
import su.normedex.sovietkate.api.ProfileInfo;
import su.normedex.sovietkate.api.SaveProdfileInfoResult;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class EditProfileActivity extends BaseActivity {

    /**
     * Shared by all instances and kept for the life of the process; holds either three group
     * placeholders built by fillCountries or the list last returned by getCountriesByCode. Spinner
     * position p maps to index p - 1 here, because position 0 is the "not selected" label.
     */
    public static ArrayList<Country> countries = new ArrayList<Country>();
    /**
     * Set once the first, shorter country list has arrived; with full_countries_loaded it forms
     * three stages: placeholders, short list, full list. The shown code only ever sets these flags
     * to true.
     */
    public static boolean countries_loaded = false;
    /**
     * Spinner position that starts the first country load while only placeholders are present, as
     * checked in sp_country_listener.
     */
    public static int c1 = 4;
    /**
     * Position of the "show more" label while the short list is shown; countries_callback resets
     * it to size + 1, e.g. 10 countries give labels 0..11 with "show more" at 11.
     */
    public static int c2 = 18;
    public static boolean full_countries_loaded = false;

    private TextView tv_label_new_name;
    private TextView tv_label_cancel_request;
    private View ll_edited_values;
    private Button btn_save;
    private Button btn_cancel;
    private TextView tv_label_change_partner;
    private TextView tv_label_delete_partner;
    private TextView tv_relation_partner;
    private LinearLayout ll_relation_partner;
    private LinearLayout ll_relation_partner_buttons;
    private Button btn_bdate;
    private EditText ed_first_name;
    private EditText ed_last_name;
    private EditText ed_maiden_name;
    private EditText ed_hometown;
    private Spinner sp_sex;
    private Spinner sp_status;
    private Spinner sp_bdate_visibility;
    private Spinner sp_country;
    private AutoCompleteTextView sp_city;

    /**
     * Values sent by saveInThread; updateValueFields fills them from the widgets right before
     * saving, and displayData and the listeners set some earlier. A null here is passed on as
     * null.
     */
    private String first_name = null;
    private String last_name = null;
    private String maiden_name = null;
    /**
     * Id of a pending name-change request; set by displayData only for a "processing" request with
     * an id, and cleared after a cancel succeeds.
     */
    private Long cancel_request_id = null;
    private Integer sex = null;
    private Integer relation = null;
    /**
     * Becomes 0 when the partner is removed, so the next save sends 0 instead of null.
     */
    private Long relation_partner_id = null;
    /**
     * Day.month.year text such as "5.3.1990", taken from the server or rebuilt by
     * updateValueFields from the three birth fields.
     */
    private String bdate = null;
    private Integer bdate_visibility = null;
    private String home_town = null;

	private Integer country_id = null;
	private Integer city_id = null;
    /**
     * Month is kept 1-based (1..12), while DatePicker and Calendar use 0-based months, so every
     * hand-over adds or subtracts one.
     */
    private Integer birth_day = null;
    private Integer birth_month = null;
    private Integer birth_year = null;

    /**
     * Cities from the latest getCitiesByCountry response, in the same order as the autocomplete
     * labels; used to turn a typed title back into an id.
     */
    private ArrayList<City> cities = new ArrayList<City>();

    /**
     * When false, countries_callback does not open the country dropdown after a load;
     * displayCountry clears it for loads it starts itself, and changeAllowPerformClickWithDelay
     * sets it again.
     */
    private boolean allow_perform_click = true;

    /**
     * On success the form is filled and Save/Cancel are enabled; a null result leaves the buttons
     * disabled, as onCreate left them.
     */
    private Callback get_profile_info_callback = new Callback(this) {
        @Override
        public void error(Throwable e) {
            showProgressBar(false);
            super.error(e);
            displayToast(R.string.error_loading_profile_data);
        }

        @Override
        public void ready(Object obj) {
            showProgressBar(false);
            ProfileInfo info = (ProfileInfo)obj;
            if (info!=null) {
                displayDataInUiThread(info);
                setEnabledButtonsInUI(true);
            }
        }
    };

    private OnClickListener cancel_OnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private OnClickListener save_OnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Widgets are copied into fields first, because saveInThread reads only the fields;
            // the buttons stay disabled until save_profile_info_callback enables them again.
            updateValueFields();
            setEnabledButtonsInUI(false);
            saveInThread();
        }
    };

    private OnClickListener bdate_OnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a complete stored birth date the picker opens at 1 January 2000, since month
            // 0 is January in DatePicker.
            int day = 1, month = 0, year = 2000;
            if (birth_day!=null && birth_day>0 && birth_month!=null && birth_month>0 && birth_year!=null && birth_year>0) {
                day = birth_day;
                // Stored month is 1-based and DatePicker wants 0-based, so a stored month of 3
                // opens the picker at 2.
                month = birth_month - 1;
                year = birth_year;
            }
            DatePickerDialog.OnDateSetListener dsl = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                    // Only the three parts change here; bdate itself is rebuilt from them in
                    // updateValueFields when saving.
                    birth_day = day;
                    birth_month = month + 1;
                    birth_year = year;
                    updateBdateButtonLabel();
                }
            };
            DatePickerDialog dp = new DatePickerDialog(EditProfileActivity.this, dsl, year, month, day);
            dp.show();
        }
    };

    private AdapterView.OnItemSelectedListener sex_change_listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            // The spinner position is used directly as the sex value, and the maiden name box is
            // shown or hidden to match.
            sex = position;
            checkVisibilityMaidenTextBox();
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    };

    private AdapterView.OnItemSelectedListener status_change_listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            // The spinner position is used directly as the relation value, and the partner row
            // follows it.
            relation = position;
            checkVisibilityRelationPartnerTextBox();
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    };

    /**
     * A save counts as done only when result.changed is 1. With a name request in the result,
     * "processing" finishes with a toast repeating the requested name, "success" finishes with the
     * standard message, and any other status shows the error toast and keeps the screen open.
     */
    private Callback save_profile_info_callback = new Callback(this) {
        @Override
        public void error(Throwable e) {
            showProgressBar(false);
            setEnabledButtonsInUI(true);
            super.error(e);
            displayToast(R.string.error_save_profile_data);
        }

        @Override
        public void ready(Object obj) {
            showProgressBar(false);
            setEnabledButtonsInUI(true);
            SaveProdfileInfoResult result = (SaveProdfileInfoResult)obj;
            if (result!=null && result.changed==1) {
                if (result.nameRequest!=null) {
                    if ("processing".equals(result.nameRequest.status)) {
                        String str = getString(R.string.save_name_success) + ". " + getString(R.string.save_name_success_text_1) + " " + result.nameRequest.first_name + " " + result.nameRequest.last_name + " " + getString(R.string.save_name_success_text_2);
                        OnSavedInUiThread(str);
                    }else
                    if ("success".equals(result.nameRequest.status)) {
                        OnSavedInUiThread(null);
                    }else {
                        displayToast(R.string.error_save_profile_data);
                    }
                }else {
                    OnSavedInUiThread(null);
                }
            }else {
                displayToast(R.string.error_save_profile_data);
            }
        }
    };

    /**
     * Shows text if it is not empty, otherwise the generic success message, then returns RESULT_OK
     * to the caller and closes the screen; nothing happens if the activity is already finishing.
     */
    private void OnSavedInUiThread(final String text) {
        if (this.isFinishing()) return;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(text)) {
                    displayToast(text);
                }else{
                    displayToast(R.string.edit_profile_success);
                }
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    private OnClickListener change_relation_partner_OnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(EditProfileActivity.this, MembersActivity.class);
            // Request code 1 is the one matched in onActivityResult.
            startActivityForResult(intent, 1);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==1 && resultCode==Activity.RESULT_OK) {
            // The chosen id comes back in this extra; a missing or zero id is ignored, so the
            // current partner stays.
            long member_id = data.getLongExtra("su.normedex.sovietkate.member_id", 0);
            if (member_id>0) {
                UpdateRelationPartner(member_id);
            }
        }
    }

    /**
     * The id is stored even when the user is not in the local database; the label then falls back
     * to the "not shown" text and the change/delete buttons are hidden.
     */
    private void UpdateRelationPartner(long member_id) {
        relation_partner_id = member_id;
        User user = KApplication.db.fetchUser(member_id);
        if (user!=null) {
            tv_relation_partner.setText(getString(R.string.filter_label_relation_partner) + ": " + user.first_name + " " + user.last_name);
            ll_relation_partner_buttons.setVisibility(View.VISIBLE);
        }else{
            tv_relation_partner.setText(R.string.labels_not_show);
            ll_relation_partner_buttons.setVisibility(View.GONE);
        }
    }

    private OnClickListener delete_relation_partner_OnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // 0 rather than null, so the next save passes an explicit empty partner.
            relation_partner_id = (long)0;
            tv_relation_partner.setText(R.string.labels_not_show);
            ll_relation_partner_buttons.setVisibility(View.GONE);
        }
    };

    private OnClickListener cancel_request_OnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setEnabledButtonsInUI(false);
            cancelRequestInThread();
        }
    };

    /**
     * On success the pending name request is hidden; on error only the buttons and the progress
     * bar are restored.
     */
    private Callback cancel_request_info_callback = new Callback(this) {
        @Override
        public void error(Throwable e) {
            showProgressBar(false);
            setEnabledButtonsInUI(true); 
            super.error(e);
        }

        @Override
        public void ready(Object obj) {
            showProgressBar(false);
            setEnabledButtonsInUI(true);
            onCancelRequestInUiThread();
        }
    };


    /**
     * Three cases: in the short list the "show more" position c2 fetches the full list; with only
     * placeholders, position c1 fetches the short list; any other position is treated as a country
     * and its cities are loaded, with position 0 clearing them. The city field is shown or hidden
     * afterwards in all three cases.
     */
    private AdapterView.OnItemSelectedListener sp_country_listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            if (countries_loaded && !full_countries_loaded && position == c2) {
                loadCountries(1);
            }else
            if (!countries_loaded && position == c1) {
                loadCountries(0);
            }else{
                loadCitiesByCountry(position);
            }
            checkCityVisibility();
        }
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    };

    /**
     * On error the spinner is only re-enabled, and the country list stays as it was.
     */
    private Callback countries_callback = new Callback(this) {
        @Override
        public void error(Throwable e) {
            showProgressBar(false);
            super.error(e);
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disableCountriesSpinner(false);
                    }
                });
            }
        }
        @Override
        public void ready(Object obj) {
            showProgressBar(false);
            final ArrayList<Country> new_countries = (ArrayList<Country>)obj;
            if (new_countries!=null) {
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The static list is replaced in place, so every instance sees the new
                            // list.
                            countries.clear();
                            countries.addAll(new_countries);
                            // The first response moves to the short stage and puts "show more"
                            // after the leading label and all countries; the next one moves to the
                            // full stage.
                            if (!countries_loaded && !full_countries_loaded) {
                                countries_loaded = true;
                                c2 = new_countries.size() + 1;
                            }else if (countries_loaded && !full_countries_loaded) {
                                full_countries_loaded = true;
                            }

                            // The adapter is rebuilt before the saved country is selected;
                            // displayCountry may start yet another load if that country is still
                            // not listed.
                            fillCountries();
                            disableCountriesSpinner(false);
                            displayCountry();

                            // Opens the dropdown only for loads the user started by picking "show
                            // more"; loads started by displayCountry have cleared the flag.
                            if (allow_perform_click) {
                                performClickCountriesSpinner();
                            }
                        }
                    });
                }
            }
        }
    };

    private Callback cities_callback = new Callback(this) {
        @Override
        public void ready(Object obj) {
            // A null response still reaches fillCities, which then empties the list.
            final ArrayList<City> new_cities = (ArrayList<City>)obj;
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fillCities(new_cities);
                    }
                });
            }
        }
    };

    private AdapterView.OnItemClickListener sp_city_click_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Id of the picked suggestion, found by a case-insensitive title match; 0 if no loaded
            // city has that title.
            city_id = getCityIdByTitle(sp_city.getText().toString());
        }
    };

    private TextWatcher sp_city_watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit drops the chosen id, so typed text only counts once it matches a loaded
            // city.
            city_id = 0;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Debounced: each change restarts a 500 ms timer, so a burst of typing leads to one
            // request.
            getCitiesByTextWithDelay(s.toString());
        }
    };

    private Handler cities_handler = new Handler();
    /**
     * Reads the field when it runs, not when it was scheduled, so the latest input is searched.
     */
    private Runnable startGetCitiesRunnable = new Runnable() {
        @Override
        public void run() {
            String text = sp_city.getText().toString();
            getCitiesByText(text);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setHeaderTitle(R.string.title_activity_edit_profile);
        setButtonsBg();

        tv_label_new_name = (TextView)findViewById(R.id.tv_label_new_name);
        tv_label_cancel_request = (TextView)findViewById(R.id.tv_label_cancel_request);
        tv_label_cancel_request.setOnClickListener(cancel_request_OnClickListener);

        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(cancel_OnClickListener);

        btn_save = (Button) findViewById(R.id.btn_save);
        btn_save.setOnClickListener(save_OnClickListener);

        ed_first_name = (EditText)findViewById(R.id.ed_first_name);
        ed_last_name = (EditText)findViewById(R.id.ed_last_name);
        ed_maiden_name = (EditText)findViewById(R.id.ed_maiden_name);
        ll_edited_values = findViewById(R.id.ll_edited_values);

        sp_sex = (Spinner)findViewById(R.id.sp_sex);
        sp_sex.setOnItemSelectedListener(sex_change_listener);

        sp_status = (Spinner)findViewById(R.id.sp_status);
        sp_status.setOnItemSelectedListener(status_change_listener);

        btn_bdate = (Button)findViewById(R.id.btn_bdate);
        btn_bdate.setOnClickListener(bdate_OnClickListener);
        sp_bdate_visibility = (Spinner)findViewById(R.id.sp_bdate_visibility);

        sp_country = (Spinner)findViewById(R.id.sp_country);
        sp_country.setOnItemSelectedListener(sp_country_listener);
        sp_city = (AutoCompleteTextView)findViewById(R.id.sp_city);
        sp_city.setOnItemClickListener(sp_city_click_listener);
        sp_city.addTextChangedListener(sp_city_watcher);
        ed_hometown = (EditText)findViewById(R.id.ed_hometown);

        ll_relation_partner = (LinearLayout)findViewById(R.id.ll_relation_partner);
        ll_relation_partner_buttons = (LinearLayout)findViewById(R.id.ll_relation_partner_buttons);
        tv_relation_partner = (TextView)findViewById(R.id.tv_relation_partner);
        tv_label_change_partner = (TextView)findViewById(R.id.tv_label_change_partner);
        tv_label_delete_partner = (TextView)findViewById(R.id.tv_label_delete_partner);

        tv_relation_partner.setOnClickListener(change_relation_partner_OnClickListener);
        tv_label_change_partner.setOnClickListener(change_relation_partner_OnClickListener);
        tv_label_delete_partner.setOnClickListener(delete_relation_partner_OnClickListener);

        // Save and Cancel stay disabled until the profile loads; meanwhile names come from the
        // local cache and the country list is whatever fillCountries leaves in the static list.
        setEnabledButtonsInUI(false);
        fillCountries();
        displayNameFromCache();
        getProfileInfoInThread();
    }

    @Override
    public void onDestroy() {
        sp_city.removeTextChangedListener(sp_city_watcher);
        // With the handler gone, getCitiesByTextWithDelay schedules nothing more.
        cities_handler = null;
        super.onDestroy();
    }

    /**
     * Drops the cancelled request id and hides the pending-name text and the cancel link on the UI
     * thread.
     */
    private void onCancelRequestInUiThread() {
        if (this.isFinishing()) return;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancel_request_id = null;
                tv_label_new_name.setVisibility(View.GONE);
                tv_label_cancel_request.setVisibility(View.GONE);
                displayToast(R.string.cancel_request_submited);
            }
        });
    }

    /**
     * Names become editable and the edit area visible only once server data has arrived.
     */
    private void allowEdit() {
        ed_first_name.setEnabled(true);
        ed_last_name.setEnabled(true);
        ll_edited_values.setVisibility(View.VISIBLE);
    }

    private void displayData(ProfileInfo info) {
        allowEdit();

        if (info.nameRequest!=null) {
            tv_label_new_name.setVisibility(View.VISIBLE);
            // Only a "processing" request with an id can be cancelled; a "declined" one only shows
            // its text, and any other status leaves the label visible with its old text.
            if (info.nameRequest.id != null && info.nameRequest.status.equals("processing")) {
                tv_label_cancel_request.setVisibility(View.VISIBLE);
                cancel_request_id = info.nameRequest.id;

                String str = getString(R.string.save_name_success_text_1) + " " + info.nameRequest.first_name + " " + info.nameRequest.last_name + " " + getString(R.string.save_name_success_text_2);
                tv_label_new_name.setText(str);
            } else if (info.nameRequest.status.equals("declined")) {
                String str = getString(R.string.save_name_declined_text_1) + " " + info.nameRequest.first_name + " " + info.nameRequest.last_name + " " + getString(R.string.save_name_declined_text_2);
                tv_label_new_name.setText(str);
            }
        }else {
            tv_label_new_name.setVisibility(View.GONE);
        }

        ed_first_name.setText(info.first_name);
        ed_last_name.setText(info.last_name);
        ed_maiden_name.setText(info.maiden_name);

        if (info.sex!=null) {
            sp_sex.setSelection(info.sex);
        }
        // The relation field is also set directly here, because
        // checkVisibilityRelationPartnerTextBox below reads it.
        if (info.relation!=null) {
            sp_status.setSelection(info.relation);
        }
        if (info.relation!=null) {
            relation = info.relation;
        }
        if (info.relation_partner_id!=null) {
            relation_partner_id = info.relation_partner_id;
            tv_relation_partner.setText(getString(R.string.filter_label_relation_partner) + ": " + info.relation_partner_first_name + " " + info.relation_partner_last_name);
            ll_relation_partner_buttons.setVisibility(View.VISIBLE);
        }else{
            tv_relation_partner.setText(R.string.labels_not_show);
            ll_relation_partner_buttons.setVisibility(View.GONE);
        }
        // The birth date arrives as "d.m.y" text, e.g. "5.3.1990" gives day 5, month 3, year 1990;
        // any other number of parts leaves the date unset, and a parse error is logged and
        // reported.
        if (info.birthdate!=null) {
            String[] tokens;
            try {
                tokens = info.birthdate.split("\\.");
                if (tokens.length==3) {
                    birth_day = Integer.parseInt(tokens[0]);
                    birth_month = Integer.parseInt(tokens[1]);
                    birth_year = Integer.parseInt(tokens[2]);
                    bdate = info.birthdate;
                }
            }catch(Throwable e) {
                e.printStackTrace();
                Helper.reportError(e);
            }
        }
        updateBdateButtonLabel();
        sp_bdate_visibility.setSelection(info.birthdate_visibility);

        // displayCountry may fetch longer country lists until this id is found.
        if (info.country!=null) {
            country_id = info.country;
            displayCountry();
        }
        if (info.city!=null) {
            city_id = info.city;
            sp_city.setText(info.title_city);
        }
        if (info.home_town!=null) {
            home_town = info.home_town;
            ed_hometown.setText(home_town);
        }
        checkVisibilityMaidenTextBox();
        checkVisibilityRelationPartnerTextBox();
    }

    private void displayDataInUiThread(final ProfileInfo info) {
        if (isFinishing()) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData(info);
            }
        });
    }

    /**
     * Prefills names from the local database for the session's member id; a non-numeric id or a
     * missing user ends in the catch, which reports the error and leaves the fields as they were.
     */
    private void displayNameFromCache() {
        long mid=0;
        try{
            mid = Long.parseLong(KApplication.session.getMid());
            User user = KApplication.db.fetchUser(mid);
            ed_first_name.setText(user.first_name);
            ed_last_name.setText(user.last_name);
        }catch(Throwable e){
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    private void checkVisibilityMaidenTextBox() {
        int vis = View.GONE;
        // The maiden name box is shown only when sex is 1 and hidden for every other value or
        // none.
        if (sex!=null && sex==1) {
            vis = View.VISIBLE;
        }
        ed_maiden_name.setVisibility(vis);
    }

    private void checkVisibilityRelationPartnerTextBox() {
        int vis = View.GONE;
        // The partner row is hidden when relation is unset, 0, 1 or 6, and shown for any other
        // value.
        if (relation!=null && relation!=0 && relation!=1 && relation!=6) {
            vis = View.VISIBLE;
        }
        ll_relation_partner.setVisibility(vis);
    }

    private void getProfileInfoInThread() {
        showProgressBar(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                KApplication.session.getProfileInfo(get_profile_info_callback, EditProfileActivity.this);
            }
        }).start();
    }

    private void cancelRequestInThread() {
        showProgressBar(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only the pending request id is filled in; every other profile value and the name
                // fields are passed as null.
                KApplication.session.saveProfileInfo(null, null, null, cancel_request_id,
                        null, null, null, null, null, null, null, null,
                        cancel_request_info_callback, EditProfileActivity.this);
            }
        }).start();
    }

    private void saveInThread() {
        showProgressBar(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String bdate_str = null;
                // A date whose last part is 0, e.g. "5.3.0", is sent as null.
                if (bdate!=null && !bdate.endsWith(".0")) {
                    bdate_str = bdate;
                }
                KApplication.session.saveProfileInfo(
                    first_name,
                    last_name,
                    maiden_name,
                    null,
                    sex,relation,relation_partner_id,
                    bdate_str,bdate_visibility,home_town,
                    country_id,city_id,save_profile_info_callback,EditProfileActivity.this
                );
            }
        }).start();
    }

    /**
     * need_full is 0 for the short list and 1 for the full list; the spinner stays disabled until
     * countries_callback or its error handler enables it.
     */
    private void loadCountries(int need_full) {
        showProgressBar(true);
        disableCountriesSpinner(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                KApplication.session.getCountriesByCode(need_full,null, countries_callback,EditProfileActivity.this);
            }
        }).start();
    }

    /**
     * id is a spinner position: 0 or less clears the cities, otherwise position 3 means countries
     * index 2.
     */
    private void loadCitiesByCountry(final int id) {
        if (id<=0) {
            fillCities(null);
            return;
        }
        final int country = getCountryByPosition(id-1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                KApplication.session.getCitiesByCountry(country, null,cities_callback, EditProfileActivity.this);
            }
        }).start();
    }

    /**
     * Takes a list index, not a position; out of range gives 0, e.g. index -1 from the "not
     * selected" label or index size from "show more".
     */
    private int getCountryByPosition(int id) {
        int country_id_local = 0;
        if (countries.size()>0 && id<countries.size() && id>-1) {
            country_id_local = (int)countries.get(id).cid;
        }
        return country_id_local;
    }

    /**
     * After any load the spinner is rebuilt from the static list; before that the list is reset to
     * three group placeholders with ids 1 to 3, and the spinner adapter is left unchanged.
     */
    private void fillCountries() {
        if (countries_loaded || full_countries_loaded) {
            fillCountriesSpinner();
        }else{
            countries.clear();
            Country country1 = new Country();
            country1.cid = 1;
            country1.name = getString(R.string.countries_top_ten_popular);
            Country country2 = new Country();
            country2.cid = 2;
            country2.name = getString(R.string.countries_popular);
            Country country3 = new Country();
            country3.cid = 3;
            country3.name = getString(R.string.countries_all);
            countries.add(country1);
            countries.add(country2);
            countries.add(country3);
        }
    }

    private void fillCountriesSpinner() {
        // eq counts the extra labels: the leading "not selected" and, until the full list arrives,
        // a trailing "show more". With 10 countries: 12 labels, countries at 1..10 and "show more"
        // at 11.
        int eq = 2;
        if (full_countries_loaded) {
            eq = 1;
        }
        int values_count = countries.size() + eq;
        final String[] countries_labels = new String[values_count];

        int count = 0;

        String first_label = getString(R.string.spinner_label_not_selected);
        countries_labels[count] = first_label;
        count++;
        for(int i=0;i<values_count - eq;i++,count++) {
            countries_labels[count] = countries.get(i).name;
        }
        if (!full_countries_loaded) {
            String more_label = getString(R.string.spinner_label_show_more_values);
            countries_labels[values_count - 1] = more_label;
        }

        ArrayAdapter<String> countries_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,countries_labels);
        countries_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_country.setAdapter(countries_adapter);
    }

    /**
     * Re-allows auto-opening 500 ms after displayCountry has selected a country, rather than at
     * once.
     */
    private void changeAllowPerformClickWithDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                allow_perform_click = true;
            }
        }, 500);
    }

    private void displayCountry() {
        if (country_id!=null) {
            int position = getCountryPosition();
            // The saved country is not in the current list, so the next longer list is fetched
            // unless the full list is already loaded.
            // countries_callback then calls this method again, and the spinner is not opened
            // automatically.
            if (position == 0) {
                // With the full list already loaded the unknown country stays unselected and no
                // further load starts.
                if (full_countries_loaded) return;
                allow_perform_click = false;
                if (countries_loaded) {
                    loadCountries(1);
                }else{
                    loadCountries(0);
                }
            }else{
                // changeAllowPerformClickWithDelay is only needed while a "show more" label still
                // exists.
                sp_country.setSelection(position);
                if (!full_countries_loaded) {
                    changeAllowPerformClickWithDelay();
                }
            }
        }
    }

    /**
     * Returns the spinner position of the matching country, i.e. its index + 1 (a match at index 0
     * gives 1), or 0 when country_id is unset, not positive or not listed.
     */
    private int getCountryPosition() {
        int position = 0;
        if (country_id!=null && country_id>0 && countries.size()>0) {
            for(Country country:countries) {
                if ((int)country.cid==country_id) {
                    return position + 1;
                }
                position++;
            }
        }
        return 0;
    }

    /**
     * The city field is shown for any position after 0 and cleared of its selection when hidden.
     */
    private void checkCityVisibility() {
        int position = sp_country.getSelectedItemPosition();
        boolean vis = position>0;
        sp_city.setVisibility(vis ? View.VISIBLE : View.GONE);
        if (!vis) {
            sp_city.setSelection(0);
        }
    }

    /**
     * Null or empty input empties both the list and the suggestions.
     */
    private void fillCities(ArrayList<City> new_cities) {
        cities.clear();
        if (new_cities!=null && new_cities.size()>0) {
            cities.addAll(new_cities);
        }
        fillCitiesSpinner();
    }
    private void fillCitiesSpinner() {
        String[] cities_labels = new String[cities.size()];

        for(int i=0;i<cities.size();i++) {
            cities_labels[i] = cities.get(i).name;
        }

        // A new adapter for each response; the AutoCompleteTextView filters these labels against
        // the typed text.
        ArrayAdapter<String> cities_adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,cities_labels);
        sp_city.setAdapter(cities_adapter);
    }

    /**
     * Does nothing if the spinner has not been bound yet.
     */
    private void disableCountriesSpinner(boolean dis) {
        if (sp_country==null) return;
        sp_country.setEnabled(!dis);
    }

    /**
     * Opens the country dropdown 300 ms later instead of at once.
     */
    private void performClickCountriesSpinner() {
        if (sp_country==null) return;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sp_country.performClick();
            }
        }, 300);
    }

    /**
     * Copies widgets into the fields saveInThread sends. Spinner values are taken only when
     * something is selected (position above -1); bdate is rebuilt only from a complete date;
     * city_id is 0 when the city field is hidden.
     */
    private void updateValueFields() {
        first_name = ed_first_name.getText().toString();
        last_name = ed_last_name.getText().toString();
        maiden_name = ed_maiden_name.getText().toString();
        if (sp_sex.getSelectedItemPosition()>-1) {
            sex = sp_sex.getSelectedItemPosition();
        }
        if (sp_status.getSelectedItemPosition()>-1) {
            relation = sp_status.getSelectedItemPosition();
        }
        if (birth_day!=null && birth_day!=0 && birth_month!=null && birth_month!=0 && birth_year!=null && birth_year!=0) {
            bdate = "" + birth_day + "." + birth_month + "." + birth_year;
        }
        bdate_visibility = sp_bdate_visibility.getSelectedItemPosition();
        if (sp_country.getSelectedItemPosition()>-1) {
            // The position minus one is the list index, so "not selected" yields country id 0.
            country_id = getCountryByPosition(sp_country.getSelectedItemPosition() - 1);
            if (sp_city.getVisibility()==View.VISIBLE) {
                city_id = getCityIdByTitle(sp_city.getText().toString());
            }else{
                city_id = 0;
            }
        }
        home_town = ed_hometown.getText().toString();
    }

    /**
     * Posted to the UI thread so that it can be called from worker-thread callbacks as well.
     */
    private void setEnabledButtonsInUI(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_save.setEnabled(enabled);
                btn_cancel.setEnabled(enabled);
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    private void updateBdateButtonLabel() {
        String date_str = getString(R.string.bithdate_hint);
        // Hint text until all three parts are positive; then e.g. day 5, month 3, year 1990 is set
        // as Calendar month 2 and formatted as day, full month name and year in the default
        // locale.
        if (birth_day!=null && birth_day>0 && birth_month!=null && birth_month>0 && birth_year!=null && birth_year>0) {
            Calendar c = Calendar.getInstance();
            c.set(birth_year, birth_month - 1, birth_day);
            SimpleDateFormat df = new SimpleDateFormat("d MMMM yyyy");
            date_str = df.format(c.getTime());
        }
        btn_bdate.setText(date_str);
    }

    /**
     * The first case-insensitive title match wins; 0 when nothing matches or no cities are loaded.
     */
    private int getCityIdByTitle(String title) {
        if (cities.size()>0) {
            for(City city:cities) {
                if (city.name.toLowerCase().equals(title.toLowerCase())) {
                    return (int)city.cid;
                }
            }
        }
        return 0;
    }
    /**
     * Searches within the selected country; text shorter than two characters is sent as a null
     * query.
     */
    private void getCitiesByText(String text) {
        if (this.isFinishing()) return;

        if (sp_country.getSelectedItemPosition()>-1) {
            final int country = getCountryByPosition(sp_country.getSelectedItemPosition()-1);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String q = null;
                    if (text!=null && text.length()>1) {
                        q = text;
                    }
                    KApplication.session.getCitiesByCountry(country, q, cities_callback, EditProfileActivity.this);
                }
            }).start();
        }
    }

    /**
     * Cancels any pending search before scheduling a new one 500 ms ahead.
     */
    private void getCitiesByTextWithDelay(String text) {
        if (cities_handler!=null) {
            cities_handler.removeCallbacks(startGetCitiesRunnable);
            cities_handler.postDelayed(startGetCitiesRunnable, 500);
        }
    }
}
