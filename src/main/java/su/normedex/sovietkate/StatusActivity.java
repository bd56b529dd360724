/*
 * Lets the user edit the status text of the signed-in account or of a group whose id comes in the
 * intent extra. A null or non-positive group_id selects the account path in every branch. onCreate
 * fills the field from the local database, then fetches the current status on a background thread;
 * callback overwrites the field with the server text and updates the cache. Saving writes the text
 * to the cache, then sends it on a new thread; callback_save returns it as the "new_status" result
 * and closes the screen when the server answers "1".
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.elvaza.utils.SmileHelper;

import su.normedex.sovietkate.api.Group;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.api.VkStatus;
import su.normedex.sovietkate.session.Callback;
import su.normedex.sovietkate.smile.SmileKeyboard;
import su.normedex.sovietkate.smile.SmilePagerAdapter.SmileSelectedListener;

public class StatusActivity extends BaseActivity {
	
	private EditText tb_status;
	private Button btn_status_save;
	private ImageButton add_smile;
	private Button btn_status_clear;
	private long user_id;
	/**
	 * Boxed so that null means no group; it is set only when the intent extra is positive, and is
	 * passed unchanged to the session calls.
	 */
	private Long group_id;
	
	Callback callback = new Callback(this) {
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			StatusActivity.this.showProgressBar(false);
		}
		
		@Override
		public void ready(Object data) {
			// A null result leaves the field and cache as they are; otherwise the cache is updated
			// before the widgets, which are changed through runOnUiThread.
			final VkStatus vk_status = (VkStatus) data;
			if (vk_status != null) {
				if (group_id != null && group_id > 0) {
					KApplication.db.updateGroupStatus(group_id, vk_status.text);
				} else {
					KApplication.db.updateStatus(user_id, vk_status.text);
				}
				runOnUiThread(new Runnable() {
					public void run() {
						StatusActivity.this.showProgressBar(false);
						tb_status.setText(vk_status.text);
						// The cursor goes to the end of the server text, then SmileHelper is given
						// both the plain string and the field's Editable so smile codes are
						// rendered in the shown text.
						tb_status.setSelection(vk_status.text.length());
						Editable text = tb_status.getText();
						SmileHelper.insertSmiles(StatusActivity.this, text.toString(), text, false);
					}
				});
			}
		}
	};
	private OnClickListener save_OnClickListerer = new OnClickListener() {

		@Override
		public void onClick(View v) {
			showProgressBar(true);
			// Kept in a field so callback_save can return exactly the text that was sent; the
			// cache is written before the request, so it holds the new text even if sending fails.
			status = tb_status.getText().toString();
			if (group_id != null && group_id > 0) {
				KApplication.db.updateGroupStatus(group_id, status);
			} else {
				KApplication.db.updateStatus(user_id, status);
			}
			new Thread() {
				public void run() {
					KApplication.session.setStatus(status, group_id, callback_save, StatusActivity.this);
				}
			}.start();
		}
		
	};
	
	private String status;
	Callback callback_save = new Callback(this) {
		@Override
		public void error(Throwable ex) {
			super.error(ex);
			StatusActivity.this.showProgressBar(false);
		}
		
		@Override
		public void ready(Object data) {
			String ok = (String) data;
			// Only the exact string "1" counts as success; any other value leaves the activity
			// open.
			if (ok != null && ok.equals("1")) {
				runOnUiThread(new Runnable() {
					public void run() {
						Intent intent = new Intent();
						intent.putExtra("new_status", status);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		}
	};
	private OnClickListener clear_OnClickListerer = new OnClickListener() {

		@Override
		public void onClick(View v) {
			tb_status.setText("");
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.status);
		setHeaderTitle(R.string.status_set);
		
		tb_status = (EditText) findViewById(R.id.tb_status);
		btn_status_save = (Button) findViewById(R.id.btn_status_save);
		btn_status_save.setOnClickListener(save_OnClickListerer);
		add_smile = (ImageButton) findViewById(R.id.add_smile);
		
		btn_status_clear = (Button) findViewById(R.id.btn_status_clear);
		btn_status_clear.setOnClickListener(clear_OnClickListerer);
		
		
		user_id = Long.parseLong(KApplication.session.getMid());
		// A missing extra defaults to 0, which leaves group_id null and selects the account's own
		// status.
		long gid = getIntent().getLongExtra("su.normedex.sovietkate.group_id", 0);
		if (gid > 0) group_id = gid;
		
		// The fetch starts before the cached text is set below, so the cached text shows until
		// callback replaces it with the server value.
		showProgressBar(true);
		new Thread() {
			public void run() {
				KApplication.session.getStatus(null, group_id, callback, StatusActivity.this);
			}
		}.start();
		if (group_id != null && group_id > 0) {
			Group group = KApplication.db.fetchGroupFull(group_id);
			if (group != null) {
				if (group.status != null) {
					tb_status.setText(group.status);
				}
			}
		} else {
			User user = KApplication.db.fetchUserFull(user_id);
			if (user != null) {
				if (user.status != null) {
					tb_status.setText(user.status);
				}
			}
		}
		// Cursor placement and smile rendering run only when the cache supplied some text.
		Editable text = tb_status.getText();
		if (text != null && text.length() > 0) {
			tb_status.setSelection(text.length());
			SmileHelper.insertSmiles(this, text.toString(), text, false);
		}
		
		// The keyboard is tied to the add_smile button and the status field; picks and backspaces
		// reach the field through listener.
		smileKeyboard = new SmileKeyboard();
		smileKeyboard.init(this, add_smile, listener);
		smileKeyboard.registerEditText(tb_status);
	}
	
	SmileSelectedListener listener = new SmileSelectedListener() {
		
		@Override
		public void selected(String s) {
			addSmile(s);
		}
		
		@Override
		public void backspace() {
			SmileHelper.sendBackspace(tb_status);
		}
	};
	
	/**
	 * Renders the smile codes of s into a spannable and inserts it at the end of the current
	 * selection, so selected text is kept, not replaced.
	 */
	private void addSmile(String s)
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder(s);
		SmileHelper.insertSmiles(this, s, ssb, false);
		tb_status.getText().insert(tb_status.getSelectionEnd(), ssb);
	}
}
