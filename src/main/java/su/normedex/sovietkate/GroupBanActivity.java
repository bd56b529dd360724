/*
 * Creates or edits a ban of a user or community in a group. onCreate reads the user and group ids
 * and an optional existing BanInfo. Without a BanInfo, it asks the server for the user's current
 * ban on a background thread, and when exactly one ban comes back it switches to edit mode through
 * displayBanInfoInUi. The ban button reads the spinners, comment and checkbox, copies them into
 * banInfo when editing, and sends the request on a worker thread; callback then either finishes
 * with a result or re-enables the buttons. hasEndDate marks that the end-date spinner got an extra
 * first entry holding the current end date, which shifts every later position by one.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import su.normedex.sovietkate.api.BanInfo;
import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.GroupBanItem;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.session.Callback;

public class GroupBanActivity extends BaseActivity {
	
	private long user_id, group_id;
	/**
	 * Used both for the preview label and for the existing end date placed in the spinner.
	 */
	private SimpleDateFormat df=new SimpleDateFormat("d MMMM yyyy H:mm");
	private ImageView img_user_photo;
	private TextView tv_user_name;
	private TextView tv_end_date;
	private TextView tv_group_text;
	private EditText ed_comment;
	private CheckBox cb_comment_visible;
	private Spinner sp_end_date, sp_ban_reason;
	private Button btn_ban_user, btn_cancel;
	private BanInfo banInfo;
	private boolean hasEndDate = false;
	
	private AdapterView.OnItemSelectedListener end_date_listener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id){
			updateEndDateLabel(position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	private View.OnClickListener ban_clickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// The values are read on the UI thread before the worker thread starts.
			final Long end_date = getEndDate();
			final Integer reason = getReason();
			final String comment = getComment();
			final boolean comment_visible = getCommentVisible();
			
			showProgressBar(true);
			// Both buttons stay disabled until the callback either finishes the activity or
			// re-enables them.
			btn_cancel.setEnabled(false);
			btn_ban_user.setEnabled(false);
			if(banInfo != null){
				// A null end date or reason is stored as 0 in banInfo, while the request itself
				// receives the null.
				banInfo.end_date = end_date != null ? end_date : 0;
				banInfo.reason = reason != null ? reason : 0;
				banInfo.comment = comment;
				banInfo.comment_visible = comment_visible;
				banInfo.admin_id = Long.parseLong(KApplication.session.getMid());
			}
			
			new  Thread() {
	            @Override
	            public void run() {
	                KApplication.session.addGroupBanUser(group_id, user_id, end_date, reason, comment, comment_visible, callback, GroupBanActivity.this);
	            }
	        }.start();
		}
	};
	
	private Callback callback=new Callback(this){
		
		@Override
		public void error(Throwable ex){
			super.error(ex);
			showProgressBar(false);
			enableButtonOnUiThread();
		}
		

		@Override
		public void ready(Object result){
			// Success finishes with a result; a false result only re-enables the buttons.
			Boolean is_successfull = (Boolean) result;
			showProgressBar(false);
			if (is_successfull)
				finishOnUiThread();
			else
				enableButtonOnUiThread();
		}
	};
	
	private View.OnClickListener cancel_OnClickListerer=new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ban_user);
		setHeaderTitle(R.string.ban_user);
		img_user_photo = (ImageView) findViewById(R.id.img_user_photo);
		tv_user_name = (TextView) findViewById(R.id.tv_user_name);
		tv_group_text = (TextView) findViewById(R.id.tv_group_text);
		sp_end_date = (Spinner) findViewById(R.id.sp_end_date);
		sp_end_date.setOnItemSelectedListener(end_date_listener);
		tv_end_date = (TextView) findViewById(R.id.tv_end_date);
		
		sp_ban_reason = (Spinner) findViewById(R.id.sp_ban_reason);
		ed_comment = (EditText) findViewById(R.id.ed_comment);
		cb_comment_visible = (CheckBox) findViewById(R.id.cb_comment_visible);
		btn_ban_user=(Button) findViewById(R.id.btn_ban_user);
		btn_ban_user.setOnClickListener(ban_clickListener);
		btn_cancel=(Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(cancel_OnClickListerer);
		
		user_id = getIntent().getLongExtra("su.normedex.sovietkate.user_id", 0);
		group_id = getIntent().getLongExtra("su.normedex.sovietkate.group_id", 0);
		// If either id is missing or zero, the screen closes at once.
		if(user_id == 0 || group_id == 0) {
			finish();
			return;
		}
		banInfo = (BanInfo) getIntent().getSerializableExtra("su.normedex.sovietkate.ban_info");
		if (banInfo != null){
			fillFields();
		}else{
			btn_ban_user.setText(R.string.groups_ban);
			// New bans start at spinner position 3, which getEndDateByPos maps to now plus
			// 604800000 ms, or seven days.
			sp_end_date.setSelection(3);
			getBannedStatusForUser();
		}
		
		displayInfo();
	}
	
	private void displayInfo() {
		// A positive id is looked up as a user, and a negative one as a community under its
		// absolute value. An id missing from the local database leaves the name and photo unset.
		if (user_id > 0) {
			User u = KApplication.db.fetchUser(user_id);
			if (u != null) {
				String name = u.first_name + " " + u.last_name;
				tv_user_name.setText(name);
				KApplication.getImageLoader().DisplayImage(u.photo_medium_rec, img_user_photo,
						true, 90, Helper.getAvaStubId(), true);
			}
		}
		if (user_id < 0) {
			Group g = KApplication.db.fetchGroup(-user_id);
			if (g != null) {
				tv_user_name.setText(g.name);
				KApplication.getImageLoader().DisplayImage(g.photo_medium, img_user_photo, true, 90,
						Helper.getAvaStubId(), true);
			}
		}

		Group g = KApplication.db.fetchGroup(group_id);
		if (g != null)
			tv_group_text.setText(g.name);
	}
	
	
	private void enableButtonOnUiThread(){
		runOnUiThread(new Runnable(){
			@Override
			public void run(){
				btn_cancel.setEnabled(true);
				btn_ban_user.setEnabled(true);
			}
		});
	}
	
	private void finishOnUiThread(){
		if (isFinishing())
			return;
		runOnUiThread(new Runnable(){
				@Override
			public void run(){
				// In edit mode the caller gets the user id and the updated banInfo back; otherwise
				// it gets only RESULT_OK.
				if(banInfo != null){
					Intent intent=new Intent();
					intent.putExtra("su.normedex.sovietkate.user_id", user_id);
					intent.putExtra("su.normedex.sovietkate.ban_info", banInfo);
					setResult( RESULT_OK,  intent);	
				}
				else
					setResult( RESULT_OK );	
				finish();
			}
		});	
	}
	
	/**
	 * Returns seconds since the epoch, or null for no end date. Example with hasEndDate: position
	 * 0 becomes -1 and keeps banInfo.end_date unchanged, while position 3 becomes 2 and gives now
	 * plus 2678400000 ms, divided by 1000. Without hasEndDate, position 0 returns null.
	 */
	private Long getEndDate() {
		int spinnerPos = sp_end_date.getSelectedItemPosition();
		if(hasEndDate)
			spinnerPos--;
		if(spinnerPos == -1 && banInfo != null)
			return banInfo.end_date;
		if(sp_end_date != null && spinnerPos  > 0){
			return getEndDateByPos(spinnerPos) / 1000;
		}
		return null;
	}

	private Integer getReason() {
		// The selected position itself is sent as the reason code; position 0 means no reason.
		if(sp_ban_reason != null && sp_ban_reason.getSelectedItemPosition()  > 0){
			return sp_ban_reason.getSelectedItemPosition();
		}
		return null;
	}

	private String getComment() {
		if(ed_comment != null && ed_comment.getText().length() > 0){
			return ed_comment.getText().toString();
		}
		return null;
	}
	
	private boolean getCommentVisible() {
		if(cb_comment_visible != null && cb_comment_visible.isChecked()){
			return cb_comment_visible.isChecked();
		}
		return false;
	}
	
	
	/**
	 * Adds a millisecond offset of 365, 31, 7 or 1 days, or 1 hour, for positions 1 to 5; any
	 * other position returns the current time.
	 */
	private long getEndDateByPos(int pos){
		long time = System.currentTimeMillis();
		switch (pos) {
		case 1:
			time += 31536000000L;
			break;
		case 2:
			time += 2678400000L;
			break;
		case 3:
			time += 604800000L;
			break;
		case 4:
			time += 86400000L;
			break;
		case 5:
			time += 3600000L;
			break;
		}
		return time;
	}
	
	@SuppressLint("SimpleDateFormat")
	private void updateEndDateLabel(int position) {
		// Uses the same position shift as getEndDate, so the preview matches what will be sent.
		if(hasEndDate)
			position--;
		// Position 0, or the existing-date entry, hides the label with INVISIBLE, which keeps its
		// space in the layout.
		if(position > 0){
			long time = getEndDateByPos(position);
			tv_end_date.setText(df.format(new Date(time)));
			tv_end_date.setVisibility(View.VISIBLE);
		}else
			tv_end_date.setVisibility(View.INVISIBLE);
	}

	private void fillFields() {
		// banInfo.end_date is in seconds and 0 means no end date; in that case the spinner keeps
		// its plain entries and hasEndDate stays false.
		if(banInfo.end_date > 0){
			fillEndDateSpinner();
			hasEndDate = true;
		}
		// Position 0 is the existing end date when one was added. Otherwise it is the first plain
		// entry, which getEndDate treats as no end date.
		sp_end_date.setSelection(0);
		// The stored reason is used directly as the spinner position, the inverse of getReason.
		sp_ban_reason.setSelection((int) banInfo.reason);
		ed_comment.setText(banInfo.comment);
		cb_comment_visible.setChecked(banInfo.comment_visible);
		
	}
	
	private void fillEndDateSpinner() {
		String[] items = getResources().getStringArray(R.array.ban_array);
		String[] new_items = new String[items.length+1];
		// The stored end date is converted from seconds to milliseconds before formatting.
		String end_date_str = df.format(new Date(banInfo.end_date * 1000L));
		new_items[0] = end_date_str;
		
		for (int i = 0; i < items.length; i++) 
			new_items[i+1] = items[i];
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		android.R.layout.simple_spinner_item, new_items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_end_date.setAdapter(adapter);
	}
	
	private void displayBanInfoInUi(final GroupBanItem ban_item){
		if (isFinishing())
			return;
		runOnUiThread(new Runnable(){
				@Override
			public void run(){
	        	displayBanInfo(ban_item);
			}
		});	
	}
	
	private void displayBanInfo(GroupBanItem ban_item){
		btn_ban_user.setText(R.string.edit_groups_ban);
		// A non-null banInfo puts the activity in edit mode, so the ban button updates it and the
		// result carries it back.
		banInfo = ban_item.banInfo;
		fillFields();
		displayToast(R.string.user_has_been_banned);
	}
	
	public void getBannedStatusForUser(){
		Callback callback=new Callback(this){
			
			@Override
			public void error(Throwable ex){
				showProgressBar(false);
			}
			

			@Override
			public void ready(Object result){
				showProgressBar(false);
				@SuppressWarnings("unchecked")
				ArrayList<GroupBanItem> list = (ArrayList<GroupBanItem>) result;
				// Only a single matching ban switches the form to edit mode; an empty or longer
				// list leaves it set for a new ban.
				if (list != null && list.size() == 1){
					displayBanInfoInUi(list.get(0));
				}
			}
		};
		
		new  Thread() {
            @Override
            public void run(){
            	showProgressBar(true);
				KApplication.session.getGroupBannedUsers(group_id, null, null, user_id, callback, GroupBanActivity.this);
            }
        }.start();
	}

}
