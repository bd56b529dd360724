/*
 * Lets the user set another member's manager level and contact status in a group, then submits it
 * through the session on a background thread. onCreate reads the user id, group id, role, contact
 * flag and position from the intent, and closes the screen if either id is 0. The role "creator"
 * switches to an owner-change mode that hides the level picker and sends a null role. Listeners
 * keep the role and is_contact fields in step with the widgets, and the callback closes the screen
 * with RESULT_OK when the server answers 1.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class EditGroupManagerActivity extends BaseActivity {

	private TextView tv_user_name;
	private ImageView img_user_photo;
	private RadioButton rb_moderator, rb_editor, rb_administrator;
	private EditText ed_contact_position;
	private CheckBox cb_is_contact;
	private RadioGroup rdgroup_manager_level;
	private Button btn_promote;

	private long user_id;
	private long group_id;
	private String user_name;
	private String role;
	private boolean is_contact;
	private String contact_position;

	private boolean is_creator = false;

	/**
	 * Maps the checked button to a role string; any id other than administrator or editor counts
	 * as moderator.
	 */
	private RadioGroup.OnCheckedChangeListener radiogroup_listener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == R.id.rb_administrator) {
				role = "administrator";
			} else if (checkedId == R.id.rb_editor) {
				role = "editor";
			} else {
				role = "moderator";
			}
		}
	};

	/**
	 * Shows the position field only while the contact box is checked, and records the flag for
	 * submission.
	 */
	private CheckBox.OnCheckedChangeListener checkbox_listener = new CheckBox.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			is_contact = isChecked;
			ed_contact_position.setVisibility(is_contact ? View.VISIBLE : View.GONE);
		}
	};

	private View.OnClickListener button_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doGroupsEditManager();
		}
	};

	/**
	 * Fills the screen from the locally cached user, if there is one, and from the intent values;
	 * a missing cached user leaves the name and photo untouched.
	 */
	private void displayData() {
		User user = KApplication.db.fetchUser(user_id);

		if (user != null) {
			user_name = user.first_name + " " + user.last_name;
			tv_user_name.setText(user_name);
			KApplication.getImageLoader().DisplayImage(user.photo_medium_rec, img_user_photo, true, 90, R.drawable.default_avatar, false);
		}

		if (role != null) {
			// In creator mode the level picker is hidden and role stays "creator", so the listener
			// never replaces it.
			if (is_creator) {
				rdgroup_manager_level.setVisibility(View.GONE);
				setHeaderTitle(R.string.app_change_owner);
				btn_promote.setText(R.string.app_change);
			} else {
				if (role.equals("administrator")) {
					rb_administrator.setChecked(true);
				} else if (role.equals("editor")) {
					rb_editor.setChecked(true);
				} else {
					rb_moderator.setChecked(true);
				}
			}
		} else {
			// Set directly because moderator is already checked in onCreate, so this setChecked
			// changes nothing and the listener does not fire.
			role = "moderator";
			rb_moderator.setChecked(true);
		}
		cb_is_contact.setChecked(is_contact);
		if (contact_position != null) {
			ed_contact_position.setText(contact_position);
		}
	}

	private void doGroupsEditManager() {
		// The position is read only at submit time; unchecking the contact box sends null even if
		// text was typed.
		contact_position = is_contact ? ed_contact_position.getText().toString() : null;
		showProgressBar(true);
		new Thread() {
			public void run() {
				// With no session the request is not sent.
				if (KApplication.session == null)
					return;
				// The contact flag goes as 1 or 0, and in owner-change mode the role is null.
				KApplication.session.groupsEditManager(group_id, user_id, is_creator ? null : role, is_contact ? 1 : 0, contact_position, null, null, callback, EditGroupManagerActivity.this);
			}
		}.start();
	}

	private Callback callback = new Callback(EditGroupManagerActivity.this) {

		@Override
		public void error(Throwable e) {
			super.error(e);
			showProgressBar(false);
		}

		@Override
		public void ready(Object ready) {
			showProgressBar(false);
			Integer res = (Integer) ready;
			if (res != null && res.intValue() == 1) {
				onCompleted();
			}
		}

	};

	private void onCompleted() {
		if (is_creator) {
			displayToast(R.string.app_change_owner_complete);
		} else {
			displayToast(user_name + " " + getString(R.string.app_promoted_to_manager));
		}
		// Skips setResult and finish when the activity is already closing.
		if (!isFinishing()) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.extra_promote_manager_layout);
		setHeaderTitle(R.string.app_manager);

		img_user_photo = (ImageView) findViewById(R.id.img_user_photo);
		tv_user_name = (TextView) findViewById(R.id.tv_user_name);

		rb_moderator = (RadioButton) findViewById(R.id.rb_moderator);
		rb_editor = (RadioButton) findViewById(R.id.rb_editor);
		rb_administrator = (RadioButton) findViewById(R.id.rb_administrator);

		// Checked before the listener is attached, so role is not set here; displayData sets it.
		rb_moderator.setChecked(true);

		rdgroup_manager_level = (RadioGroup) findViewById(R.id.rdgroup_manager_level);
		rdgroup_manager_level.setOnCheckedChangeListener(radiogroup_listener);

		cb_is_contact = (CheckBox) findViewById(R.id.cb_is_contact);
		ed_contact_position = (EditText) findViewById(R.id.ed_contact_position);
		cb_is_contact.setOnCheckedChangeListener(checkbox_listener);

		btn_promote = (Button) findViewById(R.id.btn_new_save);
		btn_promote.setText(R.string.app_promote);
		btn_promote.setOnClickListener(button_listener);

		// Missing ids read as 0, which the check below treats as invalid.
		user_id = getIntent().getLongExtra("su.normedex.sovietkate.user_id", 0);
		group_id = getIntent().getLongExtra("su.normedex.sovietkate.group_id", 0);

		role = getIntent().getStringExtra("su.normedex.sovietkate.role");
		is_contact = getIntent().getBooleanExtra("su.normedex.sovietkate.is_contact", false);
		contact_position = getIntent().getStringExtra("su.normedex.sovietkate.contact_position");

		if (user_id == 0 || group_id == 0) {
			finish();
			return;
		}
		// Only the exact string "creator" enables owner-change mode; a null role falls through to
		// the moderator default.
		is_creator = role != null && role.equals("creator");

		displayData();
	}
}
