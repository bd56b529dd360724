/*
 * Collects a title, description, community type and page type from a form, then asks the session
 * to create the community on a background thread. The two spinner listeners keep the type and
 * public_page_type fields current as the user picks. createGroup reads the text fields, checks the
 * title, disables Save and passes everything with the shared callback to the session. On a
 * non-null Group the callback stores the group and the current user's membership row in the local
 * database and closes the screen. On an error or a null result it re-enables Save through
 * runOnUiThread.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.session.Callback;

public class NewGroupActivity extends BaseActivity {
	private EditText ed_title;
	private EditText ed_description;
	private Spinner sp_communities_type;
	private Spinner sp_public_page_type;
	private Button btn_save;
	private Button btn_cancel;
	
	private String title = null;
	private String description = null;
	/**
	 * Sent as-is if the type spinner never reports a selection.
	 */
	private String type = "group";
	/**
	 * Starts at 1 to match spinner position 0 under the position + 1 mapping in the page type
	 * listener.
	 */
	private Integer public_page_type = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_new_group);
		
		setHeaderTitle(R.string.communities_new);
		
		ed_title = (EditText) findViewById(R.id.ed_title);
		
		sp_communities_type = (Spinner) findViewById(R.id.communities_type);
		sp_communities_type.setOnItemSelectedListener(type_SelectedListener);
		
		sp_public_page_type = (Spinner) findViewById(R.id.public_page_type);
		sp_public_page_type.setOnItemSelectedListener(public_page_type_SelectedListener);
		
		ed_description = (EditText) findViewById(R.id.description);
		
		btn_save = (Button) findViewById(R.id.create);
		btn_save.setOnClickListener(save_ClickListener);
		
		btn_cancel = (Button) findViewById(R.id.cancel);
		btn_cancel.setOnClickListener(cancel_ClickListener);
		
		ed_title.requestFocus();
	}
	
	private AdapterView.OnItemSelectedListener type_SelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The spinner position indexes a parallel value array. If the position falls outside
			// that array, the previous type is kept.
			String[] items = getResources().getStringArray(R.array.communities_types_values);
			if(position > -1 && position < items.length)
				type = items[position];

			// page type spinner is shown only for the third community type
			sp_public_page_type.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private AdapterView.OnItemSelectedListener public_page_type_SelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Positions are zero-based and the stored value is one-based, so position 0 gives 1
			// and position 2 gives 3.
			public_page_type = position + 1;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private View.OnClickListener save_ClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			createGroup();
		}
	};

	private void createGroup() {
		// Values are copied into fields at tap time, so the worker thread sends exactly what was
		// on screen when Save was pressed.
		title = ed_title.getText().toString();
		description = ed_description.getText().toString();
		
		// An empty title shows a hint toast, and no request is sent.
		if(Helper.empty(title)) {
			displayToast(R.string.communities_hint_title);
			return;
		}
		
		// Save stays disabled while the request runs, so one tap creates one community.
		btn_save.setEnabled(false);
		Thread thread = new Thread()
		{
			@Override
			public void run() {
				showProgressBar(true);
				// The result or failure comes back only through callback, which gets this activity
				// as context.
				KApplication.session.createGroup(title, description, type, public_page_type, callback, NewGroupActivity.this);
			}
		};
		thread.start();	
	}
	
	private View.OnClickListener cancel_ClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	private Callback callback = new Callback(this) {

		@Override
		public void error(Throwable exception) {
			showProgressBar(false);
			// Save is re-enabled on the UI thread before the base error handling runs.
			runOnUiThread(enable_save);
			super.error(exception);
		}

		@Override
		public void ready(Object result) {
			showProgressBar(false);
			Group group = (Group)result;
			// With a null result the progress bar is hidden and the form stays open for another try.
			if(group != null) {
				KApplication.db.createGroup(group);
				// create user group
				long userId = Long.parseLong(KApplication.session.getMid());
				// The membership row copies the admin flag and level that the server returned on
				// the new group.
				KApplication.db.createUserGroup(userId, group.gid, group.is_admin, group.admin_level);

				displayToast(R.string.communities_created);
				finish();
			} else runOnUiThread(enable_save);
		}
	};

	/**
	 * Shared by the error path and the null-result path, so Save is re-enabled the same way in
	 * both.
	 */
	private Runnable enable_save = new Runnable() {
		@Override
		public void run() {
			btn_save.setEnabled(true);
		}
	};
}
