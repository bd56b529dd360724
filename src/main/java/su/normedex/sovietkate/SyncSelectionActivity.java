/*
 * Runs a two-step choice of which friends to sync and writes the result into the static settings
 * held by SyncActivity. The first press of the start button either closes the screen with the
 * all-friends type or reveals one checkbox per friend list. The lists are loaded once on a
 * background thread, and the checkboxes are built on the UI thread. Checkbox changes keep
 * checkedGroups current, and the second press stores that list with the groups type only when it
 * is non-empty.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.api.FriendsList;
import su.normedex.sovietkate.session.Callback;

public class SyncSelectionActivity extends BaseActivity {
	private Button start_button;
	private RadioButton rb_all_friends;
	private RadioButton rb_friends_groups;
	/**
	 * Wizard stage, which the click listener branches on: 0 while the radio choice is shown, 1
	 * once the checkbox stage has been entered.
	 */
	int step = 0;
	/**
	 * Holds the list ids of the ticked checkboxes; cb_listener keeps it current.
	 */
	private ArrayList<Integer> checkedGroups = new ArrayList<Integer>();	
	private ArrayList<FriendsList> friendsList;
	private LinearLayout ll_checkgroups_placeholder;
	private RadioGroup rg_radiobuttons_placeholder;
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (step == 0) {
				if (rb_all_friends.isChecked())
				{
					finish();
					// finish() does not return early, so the sync type below is still written.
					SyncActivity.syncSettings.sync_type = 0;
				}
				else 
				{
					showFriendsGroups();
				}
				// Set on both branches, but only the groups branch leaves the screen open for a
				// second press.
				step = 1;
			}
			else if (step == 1) {
				// On the second press, an empty selection keeps the screen open and shows a
				// warning.
				if (checkedGroups.size() == 0)
				{
					Toast.makeText(SyncSelectionActivity.this, R.string.sync_groups_empty, Toast.LENGTH_LONG).show();
				}
				else 
				{
					finish();
					SyncActivity.syncSettings.sync_type = 1;
					// The activity's own list object is assigned, not a copy of it.
					SyncActivity.syncSettings.checkedGroups = checkedGroups;
				}
			}
		}
	};

	/**
	 * Receives the friend lists from the session call started in getFriendsList. Both outcomes
	 * hide the progress bar, and a null result leaves the checkbox area as it was.
	 */
	private Callback callback_friendsLists = new Callback(this)
	{
		@Override
		public void error(Throwable e) {
			SyncSelectionActivity.this.showProgressBar(false);
			super.error(e);
		}
		@Override
		public void ready(Object result) {
			friendsList = (ArrayList<FriendsList>)result;
			SyncSelectionActivity.this.showProgressBar(false);
			if (friendsList != null)
			{
				generateGroupsCheckboxes();
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener cb_listener = new CompoundButton.OnCheckedChangeListener() {			
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag is the list id set in generateGroupsCheckboxes; a view without a tag is
			// ignored.
			Integer id = (Integer)buttonView.getTag();
			if (id == null) return;
			// id is an Integer, so remove uses the object overload and drops the matching value,
			// not an index. Example: unticking list 3 removes the value 3, not the element at
			// position 3.
			if (isChecked)
				checkedGroups.add(id);
			else
				checkedGroups.remove(id);
				
		}
	};		
		
	
	private void generateGroupsCheckboxes()
	{
		// The callback can arrive on the worker thread started in getFriendsList, so the views are
		// built on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clears earlier boxes so that a reload does not duplicate them.
				ll_checkgroups_placeholder.removeAllViews();
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				for (int i=0; i<friendsList.size(); i++)
				{
					CheckBox cb = new CheckBox(SyncSelectionActivity.this);
					cb.setText(friendsList.get(i).name);
					cb.setTag(friendsList.get(i).lid);
					// The listener is attached before the restore below, so each box restored as
					// ticked also adds its id to checkedGroups.
					cb.setOnCheckedChangeListener(cb_listener);					
					cb.setLayoutParams(lp);
					ll_checkgroups_placeholder.addView(cb);
					//restore previously selected groups
					cb.setChecked(SyncActivity.syncSettings.checkedGroups.contains(friendsList.get(i).lid));					
				}
			}
		});		
	}	
	
	/**
	 * The session call runs on a new thread and reports back through callback_friendsLists, which
	 * hides the progress bar shown here.
	 */
	private void getFriendsList() {
		showProgressBar(true);
		new Thread() {
			public void run() {
				KApplication.session.friendsLists(null, false, callback_friendsLists, SyncSelectionActivity.this);
			}
		}.start();
	}
	
	private void showFriendsGroups()
	{
		ll_checkgroups_placeholder.setVisibility(View.VISIBLE);
		// Lists that are already loaded and non-empty are reused; otherwise they are fetched.
		if (friendsList == null || friendsList.size() == 0)
			getFriendsList();
		rg_radiobuttons_placeholder.setVisibility(View.GONE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_selection_wizard);
		setHeaderTitle(R.string.sync_title);
		start_button = (Button) findViewById(R.id.start_button);
		start_button.setText(R.string.next);
		start_button.setOnClickListener(listener);
		
		rg_radiobuttons_placeholder = (RadioGroup) findViewById(R.id.rg_radiobuttons_placeholder);
		rb_all_friends = (RadioButton) findViewById(R.id.rb_all_friends);
		rb_friends_groups = (RadioButton) findViewById(R.id.rb_friends_groups);
		// Preselects the radio button matching the stored sync type. Any other value leaves both
		// unchecked, and the first press then takes the groups path.
		rb_all_friends.setChecked(SyncActivity.syncSettings.sync_type == 0);
		rb_friends_groups.setChecked(SyncActivity.syncSettings.sync_type == 1);
				
		ll_checkgroups_placeholder = (LinearLayout) findViewById(R.id.ll_checkgroups_placeholder);
		// This button closes the wizard without changing the stored settings.
		findViewById(R.id.btn_show_welcome).setOnClickListener(cancelListener);
	}
	
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};	

}
