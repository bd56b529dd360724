/*
 * Loads one group's settings on a background thread, shows them in an edit form, and sends the
 * edited values back. onCreate reads the group id and type from the intent, disables saving,
 * starts the load, and shows or hides fields for that type. When the load ends, the settings are
 * posted to the UI thread, where they fill the text fields and spinners, build the id-to-name
 * caches, and enable saving. Choosing a category rebuilds the subcategory spinner from those
 * caches. Saving builds a fresh GroupSettings from the form, maps the chosen spinner titles back
 * to ids through the caches, and sends it on another thread; edit_callback closes the screen when
 * the server returns 1.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import su.normedex.sovietkate.api.ExStrPair;
import su.normedex.sovietkate.api.GroupSettings;
import su.normedex.sovietkate.api.StrPair;
import su.normedex.sovietkate.session.Callback;

public class EditGroupActivity extends BaseActivity{

	private long group_id;
	/**
	 * Comes from an intent extra and defaults to 0. In prepareFieldsByType, 0 selects the
	 * community access spinner, 2 selects the event access spinner, and any other value selects
	 * the page layout. displaySettings and saveSettingsGroup test for exactly 1 when handling the
	 * page-only fields.
	 */
	private int group_type;
	private EditText ed_title,
					 ed_description,
					 ed_page_address,
					 ed_page_web_site;
	private Spinner sp_communities_access,
					sp_events_access,
					sp_community_subject,
					sp_wall_flag,
					sp_photos_flag,
					sp_videos_flag,
					sp_audios_flag,
					sp_docs_flag,
					sp_topics_flag,
					sp_materials_flag;
	private Spinner sp_links_flag,
					sp_events_flag,
					sp_places_flag,
					sp_contacts_flag,
					sp_category, 
					sp_subcategory;
	private TextView tv_subcategory, tv_category, tv_wall_flag, tv_docs_flag, tv_materials_flag, 
					 tv_community_subject, tv_links_flag, tv_events_flag, tv_places_flag, tv_contacts_flag;
	private TextView tv_public_date;
	private Button btn_save, btn_cancel, btn_public_date;
	private FrameLayout fl_button_bg;
	/**
	 * Stays null until the load callback succeeds. saveSettingsGroup replaces it with a new
	 * object, and category_listener then reads its category and subcategory ids.
	 */
	private GroupSettings gs = null;
	/**
	 * The address as loaded. saveSettingsGroup sends an address only when the edited one differs
	 * from this value.
	 */
	private String address;
	/**
	 * Kept in step with public_date_str. After the picker the string is "dd.MM.yyyy"; after a
	 * parse without a year it is "dd.MM", and the Date's year is 1970.
	 */
	private Date public_date;
	private String public_date_str;
	/**
	 * "club" followed by the group id, for example "club42" for id 42. It is shown as the address
	 * hint and used in place of an empty address on save.
	 */
	private String default_address;

	/**
	 * Each of these caches maps a server id to its display name. A spinner title is turned back
	 * into an id by scanning the values for that title. The extended cache maps a category id to
	 * that category's subcategory list.
	 */
	private HashMap <String, String> subject_list_caсhe = new HashMap<String, String>();
	private HashMap <String, String> category_list_caсhe = new HashMap<String, String>();
	private HashMap <String, ArrayList<StrPair>> ex_category_list_caсhe = new HashMap<String, ArrayList<StrPair>>();
	private HashMap <String, String> subcategory_list_caсhe = new HashMap<String, String>();

	private AdapterView.OnItemSelectedListener category_listener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
			String cat_id, sub_title, cat_title = (String)sp_category.getSelectedItem();
			cat_id = "0";
			// The id is found by scanning for the selected title, so two categories with the same
			// name resolve to whichever entry the HashMap yields first. Without a selection the id
			// stays "0".
			if(category_list_caсhe.containsValue(cat_title) && sp_category.getSelectedItemPosition() >= 0){
				Iterator<Map.Entry<String, String>> it = category_list_caсhe.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
					if(cat_title.equals(pairs.getValue())){
						cat_id = pairs.getKey();
						break;
					}
				}				
			}
			// If the resolved id has no entry in the extended cache (for example the fallback
			// "0"), nothing below runs. The subcategory spinner then keeps its earlier adapter and
			// visibility.
			if(ex_category_list_caсhe.size() > 0 && ex_category_list_caсhe.containsKey(cat_id)){
				ArrayList<StrPair> list = ex_category_list_caсhe.get(cat_id);
				if(list != null && list.size() > 0){
					String [] parr = new String[list.size()];
					// Clearing first means the cache holds only the current category's
					// subcategories, and saveSettingsGroup resolves a subcategory title against
					// this cache alone.
					subcategory_list_caсhe.clear();
					int count = 0;
					for (StrPair pair : list) {
						subcategory_list_caсhe.put(pair.id, pair.name);
						parr[count] = pair.name;
						count++;
					}
					ArrayAdapter<String> subject_adapter = new ArrayAdapter<String>(EditGroupActivity.this, android.R.layout.simple_spinner_item, parr);
					subject_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					tv_subcategory.setVisibility(View.VISIBLE);
					sp_subcategory.setVisibility(View.VISIBLE);
					sp_subcategory.setAdapter(subject_adapter);
					// The saved subcategory is restored only while the chosen category is the
					// loaded one. When the user picks a different category, the spinner starts
					// from its first item instead. If the saved id is not in the cache,
					// getPosition(null) returns -1.
					if(Helper.isNotEmpty(gs.public_subcategory) && cat_id.equals(gs.public_category)){
						sub_title = null;
						if(subcategory_list_caсhe.containsKey(gs.public_subcategory)){
							sub_title = subcategory_list_caсhe.get(gs.public_subcategory);
						}
						position = subject_adapter.getPosition(sub_title);
						sp_subcategory.setSelection(position);
					}
				}else{
					tv_subcategory.setVisibility(View.GONE);
					sp_subcategory.setVisibility(View.GONE);
					sp_subcategory.setAdapter(null);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapter) {
		}

	};

	/**
	 * Both outcomes go through displaySettings. On error gs is not assigned, so when gs is still
	 * null displaySettings reaches onError, which shows a toast and keeps saving disabled.
	 */
	private Callback get_settings_callback = new Callback(this){

		@Override
		public void error(Throwable t) {
			showProgressBar(false);
			displaySettingsInUiThread();				
		}

		@Override
		public void ready(Object param) {
			showProgressBar(false);
			gs = (GroupSettings) param;
			displaySettingsInUiThread();
		}

	};

	private View.OnClickListener save_ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveSettingsGroup();
		}
	};

	private View.OnClickListener cancel_ClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener public_date_clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Opens the picker on today's date when no date has been set yet.
			final Calendar c = Calendar.getInstance();
			if(public_date != null){
				c.setTime(public_date);
			}
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);       

			DatePickerDialog.OnDateSetListener pDateSetListener = 
					new DatePickerDialog.OnDateSetListener() {

				@SuppressLint("SimpleDateFormat") 
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					if (public_date == null){
						public_date = new Date();
					}
					// The day is moved to 1 before the year and month change, so the target month
					// cannot roll over. For example, with day 31 still set, switching the month to
					// February would overflow into March; with day 1 it stays in February. The
					// real day is applied last.
					public_date.setDate(1);
					public_date.setYear(year - 1900);
					public_date.setMonth(monthOfYear);
					public_date.setDate(dayOfMonth);
					// The picker always produces the full form: day 5 of month index 2 becomes
					// "05.03." followed by the four-digit year.
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
					public_date_str = sdf.format(public_date);
					updateButtonLabel();
				}
			};

			DatePickerDialog pDateDlg = new DatePickerDialog(EditGroupActivity.this, pDateSetListener, year, month, day);
			pDateDlg.show();

		}
	};

	private Callback edit_callback = new Callback(this){

		@Override
		public void error(Throwable t) {
			showProgressBar(false);
			// The server error is classified by searching its message text. A null message or any
			// other text falls through to the generic retry toast.
			if(t.getMessage() != null && (t.getMessage().contains("address is taken") || t.getMessage().contains("address taken"))){
				displayToast(R.string.address_already_used_on_another_page);
			}else{
				displayToast(R.string.error_retry_later );					
			}
		}

		@Override
		public void ready(Object result) {
			showProgressBar(false);
			Integer rc = (Integer) result;
			// Only an Integer result of exactly 1 counts as success; null or any other value shows
			// the retry toast. setResult is called before finish so the caller receives RESULT_OK.
			if(rc != null && rc == 1){
				setResult(RESULT_OK);
				finish();
				displayToast( R.string.label_saved );
			}else{
				displayToast(R.string.error_retry_later );	
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_group);
		setHeaderTitle(R.string.label_settings_edit);
		setButtonsBg();

		ed_title = (EditText) findViewById(R.id.ed_content);
		ed_description = (EditText) findViewById(R.id.ed_description);
		ed_page_address = (EditText) findViewById(R.id.ed_page_address);
		ed_page_web_site = (EditText) findViewById(R.id.ed_page_web_site);

		sp_communities_access = (Spinner) findViewById(R.id.sp_communities_access);
		sp_events_access = (Spinner) findViewById(R.id.sp_events_access);
		sp_community_subject = (Spinner) findViewById(R.id.sp_community_subject);
		tv_community_subject = (TextView) findViewById(R.id.tv_community_subject);
		sp_category = (Spinner) findViewById(R.id.sp_category);
		sp_category.setOnItemSelectedListener(category_listener);
		tv_category = (TextView) findViewById(R.id.tv_category);

		sp_subcategory = (Spinner) findViewById(R.id.sp_subcategory);
		tv_subcategory = (TextView) findViewById(R.id.tv_subcategory);
		tv_wall_flag = (TextView) findViewById(R.id.tv_wall_flag);
		sp_wall_flag = (Spinner) findViewById(R.id.sp_wall_flag);
		sp_photos_flag = (Spinner) findViewById(R.id.sp_photos_flag);
		sp_videos_flag = (Spinner) findViewById(R.id.sp_videos_flag);
		sp_audios_flag = (Spinner) findViewById(R.id.sp_audios_flag);
		sp_docs_flag = (Spinner) findViewById(R.id.sp_docs_flag);
		sp_topics_flag = (Spinner) findViewById(R.id.sp_topics_flag);
		sp_materials_flag = (Spinner) findViewById(R.id.sp_materials_flag);

		sp_links_flag = (Spinner) findViewById(R.id.sp_links_flag);
		sp_events_flag = (Spinner) findViewById(R.id.sp_events_flag);
		sp_places_flag = (Spinner) findViewById(R.id.sp_places_flag);
		sp_contacts_flag = (Spinner) findViewById(R.id.sp_contacts_flag);
		tv_links_flag = (TextView) findViewById(R.id.tv_links_flag);
		tv_events_flag = (TextView) findViewById(R.id.tv_events_flag);
		tv_places_flag = (TextView) findViewById(R.id.tv_places_flag);
		tv_contacts_flag = (TextView) findViewById(R.id.tv_contacts_flag);

		tv_public_date = (TextView) findViewById(R.id.tv_public_date);

		fl_button_bg = (FrameLayout) findViewById(R.id.fl_button_bg);

		btn_public_date = (Button) findViewById(R.id.btn_public_date);
		btn_public_date.setOnClickListener(public_date_clickListener);

		btn_save = (Button) findViewById(R.id.btn_save); 
		btn_save.setOnClickListener(save_ClickListener);
		btn_cancel = (Button) findViewById(R.id.btn_cancel); 
		btn_cancel.setOnClickListener(cancel_ClickListener);

		tv_docs_flag = (TextView) findViewById(R.id.tv_docs_flag);
		tv_materials_flag = (TextView) findViewById(R.id.tv_materials_flag);

		ed_title.requestFocus();

		// Missing extras give id 0 and type 0, so the screen shows the community layout and the
		// default address becomes "club0".
		group_id = getIntent().getLongExtra("su.normedex.sovietkate.group_id", 0);
		group_type = getIntent().getIntExtra("su.normedex.sovietkate.group_type", 0);

		// Stays disabled until displaySettings completes without an exception, so a form with no
		// loaded data cannot be submitted.
		btn_save.setEnabled(false);

		default_address = "club" + String.valueOf(group_id);
		ed_page_address.setHint(default_address);

		getGroupSettingsInThread();
		// On the page branch this sets the flag spinner adapters synchronously here.
		// displaySettings, which runs later on the UI thread, then selects positions within those
		// adapters.
		prepareFieldsByType();

	}

	@SuppressLint("SimpleDateFormat")
	private void updateButtonLabel() {

		if (public_date != null){
			SimpleDateFormat sdf;
			/* дата без года разбирается как 1970 год */
			if(public_date.getYear() == 70){
				sdf = new SimpleDateFormat("d MMMM");
			}else{
				sdf = new SimpleDateFormat("d MMMM yyyy");
			}
			btn_public_date.setText(sdf.format(public_date));			
		}else{
			btn_public_date.setText(R.string.ellipsis);
		}

	}

	/**
	 * Any exception while filling the form is reported, and onError disables saving. Because the
	 * save button is enabled only at the end, a partial fill can never be saved.
	 */
	private void displaySettings() {
		try{
			if(gs != null){
				ed_title.setText(gs.title);
				ed_description.setText(gs.description);
				ed_page_address.setText(gs.address);
				address = gs.address;
				ed_page_web_site.setText(gs.website);
				// The access level is used directly as a spinner position. For any type other than
				// 0 or 2, neither spinner is set.
				if(gs.access != null){
					if(group_type == 0)
					sp_communities_access.setSelection(gs.access);
					if(group_type == 2)
					sp_events_access.setSelection(gs.access);
				}

				/* типы страниц сообществ (теория) */
				subject_list_caсhe.clear();
				// The spinner is built only when gs.subject is non-empty. Index 0 holds the
				// ellipsis placeholder, so the names are shifted by one: with three subjects the
				// adapter has four entries and the second subject sits at position 2.
				// saveSettingsGroup treats position 0 as id "0".
				if(Helper.isNotEmpty(gs.subject) && gs.subject_list != null && gs.subject_list.size() > 0){
					String [] parr = new String[gs.subject_list.size() + 1];
					parr[0] = getString(R.string.ellipsis);

					int count = 1;
					for (StrPair pair : gs.subject_list) {
						subject_list_caсhe.put(pair.id, pair.name);
						parr[count] = pair.name;
						count++;
					}
					ArrayAdapter<String> subject_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, parr);
					subject_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp_community_subject.setAdapter(subject_adapter);
					/* отображаем как выбрано */
					String tmp = null;
					if(subject_list_caсhe.containsKey(gs.subject)){
						tmp = subject_list_caсhe.get(gs.subject);
					}
					int position = subject_adapter.getPosition(tmp);
					sp_community_subject.setSelection(position);
				}

				/* категории страниц паблик */
				if(Helper.isNotEmpty(gs.public_category) && gs.public_category_list != null && gs.public_category_list.size() > 0){
					// Unlike the subject spinner, there is no placeholder here, so position 0 is a
					// real category. The selection below is delivered to category_listener, which
					// fills the subcategory spinner using gs, already assigned at this point.
					String [] parr = new String[gs.public_category_list.size()];
					int count = 0;
					for (ExStrPair pair : gs.public_category_list) {
						category_list_caсhe.put(pair.id, pair.name);
						ex_category_list_caсhe.put(pair.id, pair.sublist);

						parr[count] = pair.name;
						count++;
					}
					ArrayAdapter<String> subject_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, parr);
					subject_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					sp_category.setAdapter(subject_adapter);
					/* отображаем как выбрано */
					String tmp = null;
					if(category_list_caсhe.containsKey(gs.public_category)){
						tmp = category_list_caсhe.get(gs.public_category);
					}
					int position = subject_adapter.getPosition(tmp);
					sp_category.setSelection(position);
				}

				/* Кому доступны записи на стене */
				if(gs.wall != null) sp_wall_flag.setSelection(gs.wall);
				// Each flag value is stored as a spinner position. A null value leaves the spinner
				// on its current item.
				if(gs.photos != null) sp_photos_flag.setSelection(gs.photos);
				if(gs.video != null) sp_videos_flag.setSelection(gs.video);
				if(gs.audio != null) sp_audios_flag.setSelection(gs.audio);

				// Docs and wiki are skipped for type 1 because prepareFieldsByType hides those
				// spinners on the page layout and does not give them adapters.
				if(group_type != 1){
					if(gs.docs != null) sp_docs_flag.setSelection(gs.docs);
				}
				if(gs.topics != null) sp_topics_flag.setSelection(gs.topics);
				if(group_type != 1)
				if(gs.wiki != null) sp_materials_flag.setSelection(gs.wiki);

				if(group_type == 1){
					if(gs.links != null) sp_links_flag.setSelection(gs.links);
					if(gs.events != null) sp_events_flag.setSelection(gs.events);
					if(gs.places != null) sp_places_flag.setSelection(gs.places);
					if(gs.contacts != null) sp_contacts_flag.setSelection(gs.contacts);
					/* отображаем дату */
					if(gs.public_date != null){
						public_date_str = gs.public_date;
						parsePublicDate();
						updateButtonLabel();
					}
				}

				btn_save.setEnabled(true);
			}else{
				onError();
			}
		}catch (Throwable e) {
			onError();
			Helper.reportError(e);
			e.printStackTrace();
		}
	}

	private void displaySettingsInUiThread() {
		// Skips the UI update when the activity is already closing, so the views of a finishing
		// screen are not touched.
		if (isFinishing()) {
			return;
		}		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displaySettings();
			}
		});

	}

	private void getGroupSettingsInThread() {
		showProgressBar(true);

		new Thread() {
			@Override
			public void run() {

				// The network call runs off the UI thread, and its outcome arrives through
				// get_settings_callback.
				KApplication.session.getGroupSettings(group_id, get_settings_callback, EditGroupActivity.this);

			}
		}.start();

	}

	/**
	 * Handles both null settings and an exception in displaySettings: it shows a toast and leaves
	 * saving disabled.
	 */
	private void onError() {
		displayToast( 2131625246 );
		btn_save.setEnabled(false);
	}

	@SuppressLint("SimpleDateFormat") 
	private void parsePublicDate() {
		// The string is split on dots. A first field of "0" means no date, and public_date stays
		// as it was. Exactly two fields ("dd.MM") go straight to the parser without a year. Any
		// other count tries the full form first, and that parser falls back to the short form when
		// it fails.
		if (public_date_str != null) {
			String[] parts = public_date_str.split("\\.");
			if("0".equals(parts[0])){
				return;
			}
			if(parts.length == 2){
				tryParsePublicDateWithoutYear();
			}else{
				tryParsePublicDate();
			}
		}
	}

	/**
	 * Types 0 and 2 only choose which access spinner is visible. Every other type gets the page
	 * layout: community-only rows are hidden, page rows are shown, and the wall and content
	 * spinners receive page-specific string arrays.
	 */
	private void prepareFieldsByType() {
		if(group_type == 0){
			sp_communities_access.setVisibility(View.VISIBLE);
			sp_events_access.setVisibility(View.GONE);
		}else if(group_type == 2){
			sp_communities_access.setVisibility(View.GONE);
			sp_events_access.setVisibility(View.VISIBLE);
		}else{
			/* Для частных страниц */
			sp_communities_access.setVisibility(View.GONE);
			sp_events_access.setVisibility(View.GONE);

			tv_community_subject.setVisibility(View.GONE);
			sp_community_subject.setVisibility(View.GONE);

			tv_docs_flag.setVisibility(View.GONE);
			sp_docs_flag.setVisibility(View.GONE);

			tv_materials_flag.setVisibility(View.GONE);
			sp_materials_flag.setVisibility(View.GONE);

			sp_category.setVisibility(View.VISIBLE);
			tv_category.setVisibility(View.VISIBLE);

			sp_links_flag.setVisibility(View.VISIBLE);
			sp_events_flag.setVisibility(View.VISIBLE);
			sp_places_flag.setVisibility(View.VISIBLE);
			sp_contacts_flag.setVisibility(View.VISIBLE);

			tv_links_flag.setVisibility(View.VISIBLE);
			tv_events_flag.setVisibility(View.VISIBLE);
			tv_places_flag.setVisibility(View.VISIBLE);
			tv_contacts_flag.setVisibility(View.VISIBLE);

			/* Заполняем содержимое спинеров */
			tv_wall_flag.setText(R.string.label_who_can_post_on_the_page);
			String[] wall_list = getResources().getStringArray(R.array.wall_flag);
			ArrayAdapter<String> wall_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, wall_list);
			wall_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_wall_flag.setAdapter(wall_adapter);

			String[] pub_list = getResources().getStringArray(R.array.page_flag);
			ArrayAdapter<String> pub_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pub_list);
			pub_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// The four content spinners share one adapter because they offer the same choices;
			// each spinner keeps its own selected position.
			sp_photos_flag.setAdapter(pub_adapter);
			sp_videos_flag.setAdapter(pub_adapter);
			sp_audios_flag.setAdapter(pub_adapter);
			sp_topics_flag.setAdapter(pub_adapter);
			/* Показываем дату */
			tv_public_date.setVisibility(View.VISIBLE);
			/* Делаем фон вокруг кнопок */
			fl_button_bg.setVisibility(View.VISIBLE);

		}
	}

	@SuppressLint("SimpleDateFormat")
	private void saveSettingsGroup() {
		// A title is required. When Helper.empty rejects it, a toast is shown and nothing is sent.
		String tmp = ed_title.getText().toString();

		if(Helper.empty(tmp)){
			displayToast(R.string.you_must_enter_a_group_name);
			return;
		}

		// A fresh object is built, so any field not assigned below keeps its GroupSettings default
		// rather than the loaded value.
		gs = new GroupSettings();
		gs.title = tmp;
		gs.description = ed_description.getText().toString();
		tmp = ed_page_address.getText().toString();
		// An empty field falls back to the default address, and that result is sent only if it
		// differs from the loaded one. For example, with id 42 and a loaded address of "club42",
		// clearing the field yields "club42", which equals the loaded value, so gs.address stays
		// unset.
		if(tmp.length() == 0){
			tmp = default_address;
		}
		if(!tmp.equals(address))
		gs.address = tmp;
		gs.website = ed_page_web_site.getText().toString();

		/* Закрытость сообщества */
		if(group_type == 0){
			gs.access = sp_communities_access.getSelectedItemPosition();
		}else if(group_type == 2){
			gs.access = sp_events_access.getSelectedItemPosition();
		}

		/* тип страницы (теория) */
		if(sp_community_subject.getSelectedItemPosition() > -1 && subject_list_caсhe.size() > 0){
			tmp = (String)sp_community_subject.getSelectedItem();
			if(subject_list_caсhe.containsValue(tmp) && sp_community_subject.getSelectedItemPosition() > 0){
				Iterator<Map.Entry<String, String>> it = subject_list_caсhe.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
					if(tmp.equals(pairs.getValue())){
						tmp = pairs.getKey();
						break;
					}
				}
				gs.subject = tmp;
			}else{
				gs.subject = "0";
			}
		}

		/* Добавим условия Кому доступны записи на стене*/
		if(sp_wall_flag.getSelectedItemPosition() > -1) gs.wall = sp_wall_flag.getSelectedItemPosition();
		if(sp_photos_flag.getSelectedItemPosition() > -1) gs.photos = sp_photos_flag.getSelectedItemPosition();
		if(sp_videos_flag.getSelectedItemPosition() > -1) gs.video = sp_videos_flag.getSelectedItemPosition();
		if(sp_audios_flag.getSelectedItemPosition() > -1) gs.audio = sp_audios_flag.getSelectedItemPosition();

		if(group_type != 1)
		if(sp_docs_flag.getSelectedItemPosition() > -1) gs.docs = sp_docs_flag.getSelectedItemPosition();
		if(sp_topics_flag.getSelectedItemPosition() > -1) gs.topics = sp_topics_flag.getSelectedItemPosition();
		if(group_type != 1)
		if(sp_materials_flag.getSelectedItemPosition() > -1) gs.wiki = sp_materials_flag.getSelectedItemPosition();

		if(group_type == 1){
			/* Установим категорию и подкатегорию паблик */
			if(sp_category.getSelectedItemPosition() > -1 && category_list_caсhe.size() > 0){
				tmp = (String)sp_category.getSelectedItem();
				if(category_list_caсhe.containsValue(tmp) && sp_category.getSelectedItemPosition() >= 0){
					Iterator<Map.Entry<String, String>> it = category_list_caсhe.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
						if(tmp.equals(pairs.getValue())){
							tmp = pairs.getKey();
							break;
						}
					}
					gs.public_category = tmp;
				}else{
					gs.public_category = "0";
				}
			}

			// The subcategory cache holds only the currently chosen category's entries, because
			// category_listener clears and refills it.
			if(sp_subcategory.getSelectedItemPosition() > -1 && subcategory_list_caсhe.size() > 0){
				tmp = (String)sp_subcategory.getSelectedItem();
				if(subcategory_list_caсhe.containsValue(tmp) && sp_subcategory.getSelectedItemPosition() >= 0){
					Iterator<Map.Entry<String, String>> it = subcategory_list_caсhe.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> pairs = (Map.Entry<String, String>)it.next();
						if(tmp.equals(pairs.getValue())){
							tmp = pairs.getKey();
							break;
						}
					}
					gs.public_subcategory = tmp;
				}else{
					gs.public_subcategory = "0";
				}
			}

			if(sp_links_flag.getSelectedItemPosition() > -1) gs.links = sp_links_flag.getSelectedItemPosition();
			if(sp_events_flag.getSelectedItemPosition() > -1) gs.events = sp_events_flag.getSelectedItemPosition();
			if(sp_places_flag.getSelectedItemPosition() > -1) gs.places = sp_places_flag.getSelectedItemPosition();
			if(sp_contacts_flag.getSelectedItemPosition() > -1) gs.contacts = sp_contacts_flag.getSelectedItemPosition();

			// The string is sent exactly as last produced: "dd.MM.yyyy" after the picker or a full
			// parse, and "dd.MM" after a parse without a year.
			if(public_date != null && public_date_str != null) gs.public_date = public_date_str;

		}

		/* посылаем в сеть */
		showProgressBar(true);
		
		// The thread reads the gs field when it runs, and the result returns through
		// edit_callback, which hides the progress bar.
		new Thread() {
			@Override
			public void run() {
				KApplication.session.editGroupSettings(group_id, gs, edit_callback, EditGroupActivity.this);
			}
		}.start();

	}

	@SuppressLint("SimpleDateFormat") 
	private void tryParsePublicDate() {
		// Parsing and then formatting again normalizes the stored string, so single-digit day or
		// month fields come back zero-padded. If the full pattern fails, the day-month pattern is
		// tried next.
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy");
		try{
			public_date = sdf2.parse(public_date_str);
			public_date_str = sdf2.format(public_date);
		}catch(Exception e){
			e.printStackTrace();
			tryParsePublicDateWithoutYear();
		}
	}

	@SuppressLint("SimpleDateFormat") 
	private void tryParsePublicDateWithoutYear() {
		// Without a year, SimpleDateFormat yields 1970, which updateButtonLabel uses to hide the
		// year. Rewriting the string as "dd.MM" keeps the saved value in two-field form. On
		// failure, public_date and the string keep their earlier values and the error is reported.
		SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM");
		try{
			public_date = sdf2.parse(public_date_str);
			public_date_str = sdf2.format(public_date);
		}catch(Exception e){
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

}
