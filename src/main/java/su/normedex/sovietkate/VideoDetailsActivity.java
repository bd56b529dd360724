/*
 * Shows one video's title, description, date and owner, reading everything from the local database
 * in KApplication.db. onCreate takes the video and owner ids from the launching intent and calls
 * displayData, which fills the views and then calls displayOwner. If the owner is not cached, a
 * background thread asks KApplication.session for the profile or group. The callback saves the
 * result to the database and redraws the owner on the UI thread, passing false so a still-missing
 * owner does not start another request. Tapping the owner name opens that user's or group's
 * screen.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.elvaza.utils.Linkify;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.session.Callback;

public class VideoDetailsActivity extends BaseActivity {
	
	private TextView tv_owner_text, tv_title_text, tv_description_text, tv_description_label, tv_date_text;
	private long video_id, owner_id;
	
	private void displayData() {
		try {
			Video video = KApplication.db.fetchVideoDescription(video_id, owner_id);
			if (video != null) {
				tv_title_text.setText(video.title);
				if (!TextUtils.isEmpty(video.description)) {
					SpannableStringBuilder description = new SpannableStringBuilder(video.description);
					Linkify.addWebLinks(description);
					NewsCursorAdapter.spannableLink(description, VideoDetailsActivity.this, true);
					tv_description_text.setText(description);
					// Without LinkMovementMethod the link spans added above would not respond to
					// taps.
					tv_description_text.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					// With no description, the label is hidden along with the text so no empty
					// heading is left.
					tv_description_label.setVisibility(View.GONE);
					tv_description_text.setVisibility(View.GONE);
				}
				tv_date_text.setText(Helper.getDate(video.date));
			}
			// The owner is shown even when no cached video row was found, since it depends only on
			// owner_id.
			displayOwner(true);
		} catch (Exception e) {
			Helper.reportError(e);
			displayToast(e.getMessage());
			e.printStackTrace();
		}
	}
	
	// Positive owner ids are users, negative ones are groups
	private void displayOwner(boolean get_if_need) {
		// For example, owner_id 42 is looked up as user 42, while -42 is looked up as group 42.
		if (owner_id > 0) {
			User user = KApplication.db.fetchUser(owner_id);
			if (user != null) {
				tv_owner_text.setText(user.first_name + " " + user.last_name);
			} else {
				tv_owner_text.setText(R.string.unknown_user);
				// Only the first call, from displayData, may start a network request; the
				// redisplay after the callback passes false.
				if (get_if_need) {
					getUserInThread();
				}
			}
		} else {
			Group group = KApplication.db.fetchGroup(-owner_id);
			if (group != null) {
				tv_owner_text.setText(group.name);
			} else {
				tv_owner_text.setText(R.string.unknown_group);
				if (get_if_need) {
					getGroupInThread();
				}
			}
		}
	}
	
	private void displayOwnerInUiThread() {
		// A callback can arrive after the user has left the screen, so the redraw is skipped once
		// the activity is finishing.
		if (isFinishing()) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				displayOwner(false);
			}
		});
	}
	
	private Callback group_callback = new Callback(this) {
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object result) {
			showProgressBar(false);
			ArrayList<Group> groups = (ArrayList<Group>) result;
			// An empty or null result leaves the "unknown group" text in place; only the progress
			// bar is hidden.
			if (groups != null && groups.size() > 0) {
				// The group must be stored before the redraw, because displayOwner reads the name
				// back from the database, not from this result.
				KApplication.db.createOrUpdateGroup(groups.get(0), false);
				displayOwnerInUiThread();
			}
		}
		
		@Override
		public void error(Throwable th) {
			super.error(th);
			showProgressBar(false);
		}
	};
	
	private void getGroupInThread() {
		showProgressBar(true);
		(new Thread() {
			@Override
			public void run() {
				ArrayList<Long> gids = new ArrayList<Long>();
				gids.add(-owner_id);
				KApplication.session.getGroups(gids, null, group_callback, VideoDetailsActivity.this);
			};
		}).start();
	}
	
	private void getUserInThread() {
		showProgressBar(true);
		(new Thread() {
			@Override
			public void run() {
				ArrayList<Long> uids = new ArrayList<Long>();
				uids.add(owner_id);
				KApplication.session.getProfiles(uids, null, null, "nom", profile_callback, VideoDetailsActivity.this);
			};
		}).start();
	}
	
	private Callback profile_callback = new Callback(this) {
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object result) {
			showProgressBar(false);
			ArrayList<User> users = (ArrayList<User>) result;
			if (users != null && users.size() > 0) {
				// The user is saved first because displayOwner re-reads it from the database.
				KApplication.db.createOrUpdateUser(users.get(0), false);
				displayOwnerInUiThread();
			}
		}
		
		@Override
		public void error(Throwable th) {
			super.error(th);
			showProgressBar(false);
		}
	};
	
	private OnClickListener ownerOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			openVideoOwner();
		}
	};
	
	private void openVideoOwner() {
		Intent intent = new Intent();
		if (owner_id > 0) {
			intent.setClass(VideoDetailsActivity.this, ProfileInfoActivity.class);
			// The user id is passed as a string, while the group id below is passed as a long.
			intent.putExtra("su.normedex.sovietkate.user_id", String.valueOf(owner_id));
		} else {
			intent.setClass(VideoDetailsActivity.this, GroupActivity.class);
			intent.putExtra("su.normedex.sovietkate.group_id", -owner_id);
		}
		startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_details_activity);
		setHeaderTitle(R.string.video);
		
		tv_owner_text = (TextView) findViewById(R.id.tv_owner_text);
		tv_title_text = (TextView) findViewById(R.id.tv_title_text);
		tv_description_text = (TextView) findViewById(R.id.tv_description_text);
		tv_description_label = (TextView) findViewById(R.id.tv_description_label);
		tv_date_text = (TextView) findViewById(R.id.tv_date_text);
		
		tv_owner_text.setOnClickListener(ownerOnClickListener);
		
		Intent intent = getIntent();
		video_id = intent.getLongExtra("su.normedex.sovietkate.video_id", 0);
		owner_id = intent.getLongExtra("su.normedex.sovietkate.owner_id", 0);
		// Both extras default to 0 when absent, so a missing id closes the screen before any
		// lookup.
		if (video_id == 0 || owner_id == 0) {
			finish();
			return;
		}
		
		displayData();
	}
}
