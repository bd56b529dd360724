/*
 * Shows an Android form for people-search filters and returns the chosen values to the activity
 * that started it. On creation it reads every filter from the launching intent's extras, builds
 * the spinner adapters, and selects the matching items. The country spinner loads its list in two
 * steps through the session (a short list, then a full one), and each step rebuilds the spinner
 * and opens it again. The hometown field refreshes its city suggestions when the country changes,
 * and one second after typing stops. Pressing search or the keyboard's search action reads the
 * widgets back into fields, builds a summary label, and returns everything as result extras before
 * finishing. The country list, its load flags, c2 and the city query are static, so they outlive a
 * single instance.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

import su.normedex.sovietkate.api.City;
import su.normedex.sovietkate.api.Country;
import su.normedex.sovietkate.session.Callback;

public class SearchParamsActivity extends BaseActivity {

    /**
     * Shared by all instances, so a country list loaded once stays loaded when the form is opened
     * again. Index i here is shown at spinner position i + 1, because position 0 is the "not
     * selected" entry.
     */
    public static ArrayList<Country> countries = new ArrayList<Country>();
    /**
     * Set by the first successful country load. The second load then sets full_countries_loaded,
     * and after that no further load is triggered.
     */
    public static boolean countries_loaded = false;
    public static boolean full_countries_loaded = false;

    /**
     * Spinner position that starts the first, short country load (need_full 0) while
     * countries_loaded is false.
     */
    public static int c1 = 4;
    /**
     * Spinner position of the "show all" entry once the short list is shown. countries_callback
     * resets it to list size + 1, so for 10 countries the items are "not selected", ten names, and
     * "show all" at position 11.
     */
    public static int c2 = 18;

    /**
     * Lower-cased text typed into the hometown field. When it is null or empty, cities are
     * requested without a query and shown as a plain name list. Otherwise the typed text is sent
     * as a filter and the results use CitySpinnerAdapter.
     */
    private static String city_query = null;

    private Button btn_cancel, btn_search, btn_clear;

    private int current_year;

    private Spinner sp_sort, sp_country;
    private AutoCompleteTextView ed_hometown;

    private Spinner sp_sex, sp_status, sp_from_ago, sp_to_ago, sp_birth_day, sp_birth_month, sp_birth_year;

    private CheckBox cb_only_online, cb_only_photo;

    private EditText ed_religion, ed_interests, ed_company, ed_position;

    /**
     * city 0 means no city code was chosen, and the hometown text is then sent as free text
     * instead.
     */
    private Integer sort = null, city = null, country = null;
    private String hometown = null;

    /**
     * The university and school fields have no widgets on this form. They are read from the
     * incoming intent and written unchanged into the result.
     */
    private Integer university_country = null, university = null, university_year = null;

    private Integer sex = null, status = null, age_from = null, age_to = null, birth_day = null, birth_month = null, birth_year = null;

    private Integer online = null, has_photo = null;

    private Integer school_country = null, school_city = null, school = null, school_year = null;

    private String religion = null, interests = null;
    private String company = null, position = null;

    private ArrayList<City> cities = new ArrayList<City>();

    private String label_for_button = null;

    private Handler handler = new Handler();
    /**
     * When true, the pending debounced city search returns without loading. Any user edit clears
     * it, and programmatic text changes set it again right after they happen.
     */
    private boolean noAllowSearchCity = true;
    /**
     * Only the typed search turns this on, so the suggestion list pops up by itself only for typed
     * text and not after a country change.
     */
    private boolean showDropDown = false;

    private TextView.OnEditorActionListener action_listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Lets the keyboard's search action submit the form just like the search button.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onSearch();
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener cancel_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener clear_OnClickListerer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resets the fields to their empty values, then pushes them into the widgets.
            clearValues();
            setViews();
        }
    };

    private View.OnClickListener search_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SearchParamsActivity.this.onSearch();
        }
    };

    private AdapterView.OnItemSelectedListener sp_country_listener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The order of these checks matters. Once the short list is shown, the "show all" slot
            // at c2 starts the full load. Before any load, position c1 starts the short load. Any
            // other position is treated as a real country choice and its cities are fetched.
            if (countries_loaded && !full_countries_loaded && position == c2) {
                loadCountries(1);
            } else if (!countries_loaded && position == c1) {
                loadCountries(0);
            } else {
                // A country change replaces the suggestions without popping the list open.
                showDropDown = false;
                loadCitiesByCountry(position);
            }
            // Also runs after a load is started, so the hometown field is hidden while "not
            // selected" (position 0) is current.
            checkCityVisibility();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemClickListener ed_hometown_click_listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            city_query = ed_hometown.getText().toString().toLowerCase();
            // With the filtered adapter, the item id is taken directly as the city code. With the
            // plain name list, the code is found by matching the lower-cased text to a city name.
            // If no name matches, city keeps its current value.
            if (ed_hometown.getAdapter() != null && ed_hometown.getAdapter() instanceof CitySpinnerAdapter) {
                city = (int) id;
            } else {
                for (City city : cities) {
                    if (city_query.equals(city.name.toLowerCase())) {
                        SearchParamsActivity.this.city = (int) city.cid;
                        break;
                    }
                }
            }
            // Selecting a suggestion also changes the text, which triggers the watcher. Setting
            // this flag keeps the debounced search from firing again for the chosen city.
            noAllowSearchCity = true;
        }
    };

    private TextWatcher ed_hometown_watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit drops the chosen city code, so edited text is treated as a free-text
            // hometown until a suggestion is picked again.
            city = 0;
            noAllowSearchCity = false;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each change restarts a one-second timer, so only the last keystroke in a burst
            // triggers a search.
            startHandlerDialogsSearch();
        }
    };

    private Runnable startCitySearchRunnable = new Runnable() {
        @Override
        public void run() {
            // The activity may be closing by the time the delayed run fires, or a programmatic
            // text change may have blocked searching.
            if (isFinishing()) return;
            if (noAllowSearchCity) return;

            city_query = ed_hometown.getText().toString().toLowerCase();
            showDropDown = true;
            loadCitiesByCountry(sp_country.getSelectedItemPosition());
        }
    };

    private Callback cities_callback = new Callback(this) {
        @Override
        public void ready(final Object result) {
            // The result is filled off the UI thread, so the list is handed to runOnUiThread and
            // the adapter is set there.
            final ArrayList<City> new_cities = (ArrayList<City>) result;
            if (isFinishing()) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fillCities(new_cities);
                    // Only the first city result after the screen opens restores the city from the
                    // launching intent. Later results leave the field alone.
                    if (firstForCity) {
                        showCityByCodeFromIntent();
                    }
                }
            });
        }

    };

    /**
     * Ensures showCityByCodeFromIntent runs once, on the first city list that arrives.
     */
    private boolean firstForCity = true;

    private Callback countries_callback = new Callback(this) {

        @Override
        public void error(Throwable error) {
            showProgressBar(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On failure the spinner is enabled again so the user can retry. The error is
                    // then passed to the base callback.
                    disableCountriesSpinner(false);
                }
            });
            super.error(error);
        }

        @Override
        public void ready(final Object result) {
            showProgressBar(false);
            ArrayList<Country> new_countries = (ArrayList<Country>) result;
            // A null result returns without touching the lists. It also skips the re-enable below,
            // so the spinner stays disabled.
            if (new_countries == null) return;
            countries.clear();
            countries.addAll(new_countries);
            // The two flags act as a three-step state: nothing loaded, then the short list, then
            // the full list. The first load sets c2 to where "show all" will appear. The second
            // load marks the list complete.
            if (!countries_loaded && !full_countries_loaded) {
                countries_loaded = true;
                c2 = new_countries.size() + 1;
            } else if (countries_loaded && !full_countries_loaded) {
                full_countries_loaded = true;
            }
            if (isFinishing()) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Because countries_loaded is true by now, fillCountries rebuilds the spinner
                    // adapter. The spinner is then opened again so the user can choose from the
                    // new list.
                    fillCountries();
                    disableCountriesSpinner(false);
                    performClickCountriesSpinner();
                }
            });
        }

    };

    private void fillCities(ArrayList<City> new_cities) {
        cities.clear();
        // Null or empty input leaves the list empty, which clears the suggestions.
        if (new_cities != null && new_cities.size() > 0) cities.addAll(new_cities);

        // An empty query means a full list for the country, shown as plain names. Typed results go
        // through CitySpinnerAdapter.
        fillCitiesSpinner(TextUtils.isEmpty(city_query));
    }

    private void fillCitiesSpinner(boolean is_full_list) {
        if (is_full_list) {
            String[] items = new String[cities.size()];
            for (int i = 0; i < cities.size(); i++) {
                items[i] = cities.get(i).name;
            }
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items);
            ed_hometown.setAdapter(adapter);
        } else {
            CitySpinnerAdapter adapter = new CitySpinnerAdapter(this, R.layout.form_sp_item, cities);
            ed_hometown.setAdapter(adapter);
        }
        // The list pops up only after a typed search that found cities.
        if (showDropDown && cities.size() > 0) {
            ed_hometown.showDropDown();
        }
    }

    private void fillCountries() {
        // Before any load, only the three built-in countries are put in the list, and the spinner
        // adapter is not rebuilt. After a load, the list already holds the server data, so only
        // the spinner is rebuilt.
        if (!countries_loaded && !full_countries_loaded) {
            countries.clear();
            Country country1 = new Country();
            country1.cid = 1;
            country1.name = getString(R.string.russia);

            Country country2 = new Country();
            country2.cid = 2;
            country2.name = getString(R.string.ukraine);

            Country country3 = new Country();
            country3.cid = 3;
            country3.name = getString(R.string.belarus);

            countries.add(country1);
            countries.add(country2);
            countries.add(country3);
        } else {
            fillCountriesSpinner();
        }

    }

    private void fillCountriesSpinner() {
        // "not selected", countries..., and "show all" while the full list is not loaded
        String[] items = new String[countries.size() + (full_countries_loaded ? 1 : 2)];
        String str_item0 = getString(R.string.not_selected);
        items[0] = str_item0;
        // The loop bound equals countries.size(). For 5 countries with the full list not yet
        // loaded, there are 7 items: names go to positions 1 through 5, and "show all" goes to
        // position 6.
        for (int i = 0; i < items.length - (full_countries_loaded ? 1 : 2); i++) {
            items[i + 1] = countries.get(i).name;
        }
        if (!full_countries_loaded) {
            String str_item1 = getString(R.string.show_all);
            items[items.length - 1] = str_item1;
        }
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_country.setAdapter(adapter);
    }

    private void fillSpinners() {
        // Starts the hometown field with an empty plain list until cities arrive.
        fillCitiesSpinner(true);

        //"","14","15"...
        String[] items_age = new String[68];
        items_age[0] = "";
        // 67 ages, 14 through 80. Position p maps to age p + 13, which readValues and setViews
        // depend on.
        for (int i = 0; i < items_age.length - 1; i++) {
            items_age[i + 1] = String.valueOf(i + 14);
        }

        ArrayAdapter adapter_age = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items_age);
        adapter_age.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sp_from_ago.setAdapter(adapter_age);
        sp_to_ago.setAdapter(adapter_age);

        // "", then years descending from current_year - 14
        String[] items_year = new String[current_year - 1913];
        items_year[0] = "";

        int year = current_year - 14;
        for (int i = 0; i < items_year.length - 1; i++) {
            items_year[i + 1] = String.valueOf(year - i);
        }

        ArrayAdapter adapter_year = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items_year);
        adapter_year.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_birth_year.setAdapter(adapter_year);

        // "", then month names
        String[] items_month = new String[13];
        items_month[0] = "";
        for (int i = 0; i < items_month.length - 1; i++) {
            // Position p is month p, with 1 meaning the first month. Names come from the default
            // locale.
            items_month[i + 1] = getMonth(i + 1);
        }

        ArrayAdapter adapter_month = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items_month);
        adapter_month.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_birth_month.setAdapter(adapter_month);

        //"","1","2",..."31"
        String[] items_day = new String[32];
        items_day[0] = "";
        for (int i = 0; i < items_day.length - 1; i++) {
            items_day[i + 1] = String.valueOf(i + 1);
        }

        ArrayAdapter adapter_day = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items_day);
        adapter_day.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_birth_day.setAdapter(adapter_day);
    }

    public String getMonth(int month) {
        // getMonths() is zero-based, so month 1 reads index 0.
        return new DateFormatSymbols().getMonths()[month - 1];
    }

    /**
     * true disables the spinner and false enables it. It is disabled while a country load is
     * running so that no second load can start.
     */
    private void disableCountriesSpinner(boolean disable) {
        if (sp_country == null) return;
        sp_country.setEnabled(disable ? false : true);
    }

    /**
     * Returns the spinner position of the stored country. That is the list index plus one, because
     * of "not selected" at position 0. For example, a cid matching the third list entry gives 3.
     * Returns 0 when there is no country or no match.
     */
    private int getCountryPosition() {
        int position = 0;
        if (country != null && country > 0) {
            if (countries.size() > 0) {
                for (Country c : countries) {
                    ++position;
                    if ((int) c.cid == country) {
                        return position;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Takes a list index, not a spinner position. Any index outside the list gives 0. This
     * includes -1 for "not selected" and the "show all" slot, which is one past the end.
     */
    private int getCountryByPosition(int position) {
        int country = 0;
        if (countries.size() > 0 && position < countries.size() && position > -1) {
            Country c = countries.get(position);
            country = (int) c.cid;
        }
        return country;
    }

    /**
     * need_full is 0 for the short list and 1 for the full one. The request runs on a new thread,
     * and countries_callback handles the result.
     */
    private void loadCountries(final int need_full) {
        showProgressBar(true);
        disableCountriesSpinner(true);
        new Thread(new Runnable() {

            @Override
            public void run() {
                KApplication.session.getCountriesByCode(need_full, null, countries_callback, SearchParamsActivity.this);
            }

        }).start();
    }

    private void loadCitiesByCountry(int position) {
        // Position 0 is "not selected", so there is no country to ask about and the suggestions
        // are cleared.
        if (position <= 0) {
            fillCities(null);
            return;
        }
        position -= 1;
        final int cid = getCountryByPosition(position);
        // An empty query is sent as null, which requests an unfiltered city list.
        final String query = city_query != null && !TextUtils.isEmpty(city_query) ? city_query : null;
        new Thread(new Runnable() {

            @Override
            public void run() {
                KApplication.session.getCitiesByCountry(cid, query, cities_callback, SearchParamsActivity.this);
            }
        }).start();
    }

    private void onSearch() {
        // readValues must run first because the label is built from the fields. The label must be
        // built before the intent because it is one of the extras.
        readValues();
        setLabelForButton();
        Intent data = getDataIntentFromValues();
        setResult(RESULT_OK, data);
        finish();
    }

    private void readValues() {
        sort = sp_sort.getSelectedItemPosition();
        country = getCountryByPosition(sp_country.getSelectedItemPosition() - 1);
        // A hidden field means no country is chosen, so both the hometown and the city code are
        // dropped. A visible field sends its text only when no suggestion code was picked.
        if (ed_hometown.getVisibility() == View.VISIBLE) {
            hometown = (city == 0) ? ed_hometown.getText().toString() : null;
        } else {
            hometown = null;
            city = 0;
        }

        sex = sp_sex.getSelectedItemPosition();
        status = sp_status.getSelectedItemPosition();
        // Position 0 is the empty entry and means no limit. Position 1 gives age 14.
        age_from = (sp_from_ago.getSelectedItemPosition() > 0) ? sp_from_ago.getSelectedItemPosition() + 13 : 0;
        age_to = (sp_to_ago.getSelectedItemPosition() > 0) ? sp_to_ago.getSelectedItemPosition() + 13 : 0;

        birth_day = (sp_birth_day.getSelectedItemPosition() > 0) ? sp_birth_day.getSelectedItemPosition() : 0;
        birth_month = (sp_birth_month.getSelectedItemPosition() > 0) ? sp_birth_month.getSelectedItemPosition() : 0;
        // Inverts the year list. For 2024, position 1 gives 2010 and position 110 gives 1901.
        birth_year = (sp_birth_year.getSelectedItemPosition() > 0) ? (current_year - 13 - sp_birth_year.getSelectedItemPosition()) : 0;

        online = cb_only_online.isChecked() ? 1 : 0;
        has_photo = cb_only_photo.isChecked() ? 1 : 0;

        religion = ed_religion.getText().toString();
        interests = ed_interests.getText().toString();

        company = ed_company.getText().toString();
        position = ed_position.getText().toString();
    }

    private void setViews() {
        // Needs the spinner adapters in place, so in onCreate it runs after fillCountries and
        // fillSpinners.
        sp_sort.setSelection(sort);
        sp_country.setSelection(getCountryPosition());
        // setText fires the text watcher, which sets city to 0 and schedules a search. The flag
        // reset on the next line cancels that search. The city code from the intent is restored
        // later in showCityByCodeFromIntent.
        ed_hometown.setText(hometown);
        noAllowSearchCity = true;

        sp_sex.setSelection(sex);
        sp_status.setSelection(status);
        // The reverse of readValues: an age of 14 selects position 1, and 0 selects the empty
        // entry.
        sp_from_ago.setSelection(age_from > 0 ? (age_from - 13) : 0);
        sp_to_ago.setSelection(age_to > 0 ? (age_to - 13) : 0);

        sp_birth_day.setSelection(birth_day > 0 ? birth_day : 0);
        sp_birth_month.setSelection(birth_month > 0 ? birth_month : 0);
        // For 2024, a stored 2010 selects position 1.
        sp_birth_year.setSelection(birth_year > 0 ? (current_year - 13 - birth_year) : 0);

        cb_only_online.setChecked(1 == online);
        cb_only_photo.setChecked(1 == has_photo);

        ed_religion.setText(religion);
        ed_interests.setText(interests);

        ed_company.setText(company);
        ed_position.setText(position);
    }

    private void clearValues() {
        // The static city_query is cleared too, so the next city load comes back unfiltered.
        sort = 0;
        city = 0;
        country = 0;
        hometown = null;
        sex = 0;
        status = 0;
        age_from = 0;
        age_to = 0;
        birth_day = 0;
        birth_month = 0;
        birth_year = 0;
        online = 0;
        has_photo = 0;
        religion = null;
        interests = null;
        company = null;
        position = null;
        label_for_button = null;
        city_query = null;
    }

    private void setLabelForButton() {
        // Builds "country, hometown" from whichever parts are present. It then appends ", ..."
        // only when a label exists and at least one listed extra filter is set. For example, a
        // chosen country, hometown text and age_from 20 produce "<country>, <hometown>, ...".
        // Sort, sex and status are not among the checked filters.
        label_for_button = null;
        if (country != null && country > 0) {
            for (Country c : countries) {
                if ((int) c.cid == country) {
                    label_for_button = c.name;
                    break;
                }
            }
        }
        // Reads the hometown straight from the widget. This local name hides the hometown field,
        // which may be null when a city code was chosen.
        String hometown = ed_hometown.getText().toString();
        if (Helper.isNotEmpty(hometown)) {
            if (label_for_button != null) {
                label_for_button += ", " + hometown;
            } else {
                label_for_button = hometown;
            }
        }
        if (Helper.isNotEmpty(label_for_button)) {
            if (Helper.isNotEmpty(interests) || Helper.isNotEmpty(religion)
                    || Helper.isNotEmpty(position) || Helper.isNotEmpty(company)
                    || online > 0 || has_photo > 0
                    || age_from > 0 || age_to > 0 || birth_day > 0 || birth_month > 0 || birth_year > 0) {
                label_for_button += ", ...";
            }
        }
    }

    private Intent getDataIntentFromValues() {
        // The keys match those read in onCreate, so the caller can pass this result back in to
        // reopen the form with the same values.
        Intent i = new Intent();
        i.putExtra("su.normedex.sovietkate.sort", sort);
        i.putExtra("su.normedex.sovietkate.city", city);
        i.putExtra("su.normedex.sovietkate.country", country);
        i.putExtra("su.normedex.sovietkate.hometown", hometown);
        i.putExtra("su.normedex.sovietkate.university_country", university_country);
        i.putExtra("su.normedex.sovietkate.university", university);
        i.putExtra("su.normedex.sovietkate.university_year", university_year);
        i.putExtra("su.normedex.sovietkate.sex", sex);
        i.putExtra("su.normedex.sovietkate.status", status);
        i.putExtra("su.normedex.sovietkate.age_from", age_from);
        i.putExtra("su.normedex.sovietkate.age_to", age_to);
        i.putExtra("su.normedex.sovietkate.birth_day", birth_day);
        i.putExtra("su.normedex.sovietkate.birth_month", birth_month);
        i.putExtra("su.normedex.sovietkate.birth_year", birth_year);
        i.putExtra("su.normedex.sovietkate.online", online);
        i.putExtra("su.normedex.sovietkate.has_photo", has_photo);
        i.putExtra("su.normedex.sovietkate.school_country", school_country);
        i.putExtra("su.normedex.sovietkate.school_city", school_city);
        i.putExtra("su.normedex.sovietkate.school", school);
        i.putExtra("su.normedex.sovietkate.school_year", school_year);
        i.putExtra("su.normedex.sovietkate.religion", religion);
        i.putExtra("su.normedex.sovietkate.interests", interests);
        i.putExtra("su.normedex.sovietkate.company", company);
        i.putExtra("su.normedex.sovietkate.position", position);
        i.putExtra("su.normedex.sovietkate.label_for_button", label_for_button);
        return i;
    }

    private void checkCityVisibility() {
        // The hometown field is shown only when a real country is selected. Hiding it clears the
        // text, and the watcher then resets city to 0.
        boolean visible = (sp_country.getSelectedItemPosition() > 0);
        ed_hometown.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            ed_hometown.setText(null);
        }
    }

    private void startHandlerDialogsSearch() {
        // Removing the earlier post before posting again gives the one-second debounce.
        handler.removeCallbacks(startCitySearchRunnable);
        handler.postDelayed(startCitySearchRunnable, 1000);
    }

    private void performClickCountriesSpinner() {
        if (sp_country == null) return;
        // It is called from the UI thread, so the Handler posts there. The short delay gives the
        // new adapter time to apply before the spinner is opened.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                sp_country.performClick();
            }
        }, 300);
    }

    private void showCityByCodeFromIntent() {
        firstForCity = false;
        // Reads the original city code from the intent, because setViews has already cleared the
        // city field through the watcher. Nothing is done if there is no code or no cities.
        Integer code_city = getIntent().getIntExtra("su.normedex.sovietkate.city", 0);
        if (code_city == null || code_city <= 0 || cities.size() <= 0) return;
        for (City city : cities) {
            if ((int) city.cid == code_city) {
                // setText triggers the watcher, which resets city and allows a search. The two
                // assignments after it undo both effects, so their order matters.
                ed_hometown.setText(city.name);
                this.city = code_city;
                noAllowSearchCity = true;
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form_search_params);
        setHeaderTitle(R.string.people);
        btn_search = (Button) findViewById(R.id.form_search_btn_ok);
        btn_search.setOnClickListener(search_OnClickListener);
        btn_clear = (Button) findViewById(R.id.form_search_btn_clear);
        btn_clear.setOnClickListener(clear_OnClickListerer);
        btn_cancel = (Button) findViewById(R.id.form_search_btn_cancel);
        btn_cancel.setOnClickListener(cancel_OnClickListerer);
        Intent intent = getIntent();
        // Missing extras default to 0 for numbers and to null for strings.
        if (intent != null) {
            sort = intent.getIntExtra("su.normedex.sovietkate.sort", 0);
            city = intent.getIntExtra("su.normedex.sovietkate.city", 0);

            country = intent.getIntExtra("su.normedex.sovietkate.country", 0);
            hometown = intent.getStringExtra("su.normedex.sovietkate.hometown");

            university_country = intent.getIntExtra("su.normedex.sovietkate.university_country", 0);
            university = intent.getIntExtra("su.normedex.sovietkate.university", 0);
            university_year = intent.getIntExtra("su.normedex.sovietkate.university_year", 0);

            sex = intent.getIntExtra("su.normedex.sovietkate.sex", 0);
            status = intent.getIntExtra("su.normedex.sovietkate.status", 0);
            age_from = intent.getIntExtra("su.normedex.sovietkate.age_from", 0);
            age_to = intent.getIntExtra("su.normedex.sovietkate.age_to", 0);

            birth_day = intent.getIntExtra("su.normedex.sovietkate.birth_day", 0);
            birth_month = intent.getIntExtra("su.normedex.sovietkate.birth_month", 0);
            birth_year = intent.getIntExtra("su.normedex.sovietkate.birth_year", 0);

            online = intent.getIntExtra("su.normedex.sovietkate.online", 0);
            has_photo = intent.getIntExtra("su.normedex.sovietkate.has_photo", 0);

            school_country = intent.getIntExtra("su.normedex.sovietkate.school_country", 0);
            school_city = intent.getIntExtra("su.normedex.sovietkate.school_city", 0);
            school = intent.getIntExtra("su.normedex.sovietkate.school", 0);
            school_year = intent.getIntExtra("su.normedex.sovietkate.school_year", 0);

            religion = intent.getStringExtra("su.normedex.sovietkate.religion");
            interests = intent.getStringExtra("su.normedex.sovietkate.interests");

            company = intent.getStringExtra("su.normedex.sovietkate.company");
            position = intent.getStringExtra("su.normedex.sovietkate.position");
        } else {
            // Clears the shared query, which would otherwise be left over from an earlier
            // instance.
            city_query = null;
        }
        sp_sort = (Spinner) findViewById(R.id.int_people_sort_sp);

        sp_country = (Spinner) findViewById(R.id.form_search_sp_country);
        sp_country.setOnItemSelectedListener(sp_country_listener);

        ed_hometown = (AutoCompleteTextView) findViewById(R.id.form_search_ed_hometown);
        ed_hometown.setOnItemClickListener(ed_hometown_click_listener);
        ed_hometown.addTextChangedListener(ed_hometown_watcher);
        ed_hometown.setOnEditorActionListener(action_listener);

        sp_sex = (Spinner) findViewById(R.id.form_search_sp_sex);
        sp_status = (Spinner) findViewById(R.id.form_search_sp_status);
        sp_from_ago = (Spinner) findViewById(R.id.form_search_sp_from_ago);
        sp_to_ago = (Spinner) findViewById(R.id.form_search_sp_to_ago);

        cb_only_online = (CheckBox) findViewById(R.id.form_search_cb_only_online);
        cb_only_photo = (CheckBox) findViewById(R.id.form_search_cb_only_photo);

        sp_birth_day = (Spinner) findViewById(R.id.form_search_sp_birth_day);
        sp_birth_month = (Spinner) findViewById(R.id.form_search_sp_birth_month);
        sp_birth_year = (Spinner) findViewById(R.id.form_search_sp_birth_year);

        ed_religion = (EditText) findViewById(R.id.form_search_ed_religion);
        ed_interests = (EditText) findViewById(R.id.form_search_ed_interests);

        ed_company = (EditText) findViewById(R.id.form_search_ed_company);
        ed_position = (EditText) findViewById(R.id.form_search_ed_position);

        Calendar calendar = Calendar.getInstance();
        current_year = calendar.get(Calendar.YEAR);

        // Adapters are filled before setViews selects positions in them. checkCityVisibility runs
        // last so it sees the restored country selection.
        fillCountries();
        fillSpinners();

        setViews();
        checkCityVisibility();
    }

    @Override
    public void onDestroy() {
        // Drops the handler and runnable when the activity is destroyed.
        handler = null;
        startCitySearchRunnable = null;
        super.onDestroy();
    }

}
