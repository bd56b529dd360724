/*
 * Posts a new discussion topic to the group whose id arrives in the intent, then records it in the
 * local database. The send handler requires body text and substitutes a default title when the
 * title is empty. It then shows progress, disables Save and calls session.createGroupTopic on a
 * new thread. The settings button opens managed dialog 1, whose single checkbox sets from_group,
 * and that flag is sent with the request. The callback builds a GroupTopic from the returned id
 * plus the submitted form values, stores it and finishes on the UI thread; errors re-enable Save
 * instead. The Back key asks for confirmation only while body text is present.
 */
package su.normedex.sovietkate;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import su.normedex.sovietkate.api.GroupTopic;
import su.normedex.sovietkate.session.Callback;

public class NewGroupTopicActivity extends BaseActivity {
	private EditText tb_title;
	private EditText tb_text;
	private ImageButton btn_settings;
	private Button btn_save;
	
	/**
	 * Read from the intent extra. It is 0 when the extra is absent.
	 */
	private long group_id;
	private String text, title;
	/**
	 * Stays false unless the settings dialog was closed with Save while its box was checked.
	 */
	private boolean from_group = false;
	
	private View.OnClickListener send_clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			text = tb_text.getText().toString();
			title = tb_title.getText().toString();
			
			// Only the body is mandatory. An empty title is replaced by a string resource rather
			// than rejected.
			if(text.equals("")) {
				Toast.makeText(getApplicationContext(), R.string.groups_topics_new_no_text, Toast.LENGTH_LONG).show();
			} else {
				// if title is empty - a default title is used
				if(title.equals(""))
					title = getText(R.string.groups_topics_no_title).toString();
				
				showProgressBar(true);
				btn_save.setEnabled(false);
				Thread thread = new Thread(){
					public void run() {
						KApplication.session.createGroupTopic(group_id, title, text, from_group, callback, NewGroupTopicActivity.this);
					}
				};
				thread.start();
			}
		}
	};

	Callback callback = new Callback(this) {

		@Override
		public void error(Throwable exception) {
			super.error(exception);
			showProgressBar(false);
			enableButtonOnUiThread();
		}

		@Override
		public void ready(Object result) {
			// The session delivers the new topic id as a Long, and the cast assumes that type.
			Long tid = (Long)result;			
			
			GroupTopic topic = new GroupTopic();
			// The local row is assembled from the submitted title and the ids rather than fetched
			// back from the server.
			topic.tid 		= tid;
			topic.gid		= group_id;
			topic.title 	= title;
			topic.is_closed = 0;
			topic.is_fixed 	= 0;
			topic.comments 	= 1;
			// The creator and the last updater are both the current user, parsed from the session
			// member id.
			topic.created_by 	= Long.parseLong(KApplication.session.getMid());
			// Milliseconds are divided by 1000 to give whole seconds, so 1700000000999 ms becomes
			// 1700000000.
			topic.created 		= System.currentTimeMillis() / 1000L;
			topic.updated_by 	= Long.parseLong(KApplication.session.getMid()); 
			topic.updated 		= System.currentTimeMillis() / 1000L;

			KApplication.db.createGroupTopic(topic);
			
			showProgressBar(false);
			finishOnUiThread();
		}
	};
	
	private View.OnClickListener settings_OnClickListerer = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// showDialog builds dialog 1 through onCreateDialog only once and then reuses it, so
			// the checkbox keeps its state between openings.
			showDialog(1);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_group_topic);
		setHeaderTitle(R.string.groups_topics_new);
		
		tb_title = (EditText) findViewById(android.support.design.R.id.title);
		tb_text = (EditText) findViewById(android.support.design.R.id.text);
		
		this.group_id = getIntent().getLongExtra("su.normedex.sovietkate.group_id", 0);
		
		btn_save = (Button) findViewById(R.id.save);
		btn_save.setOnClickListener(send_clickListener);
		
		// settings button
		btn_settings = (ImageButton) findViewById(R.id.settings);
		btn_settings.setVisibility(View.VISIBLE);
		btn_settings.setOnClickListener(settings_OnClickListerer);
		
		tb_title.requestFocus();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 1 is known here. Any other id yields null.
		switch(id) {
		case 1:
			return createSettingsDialog();
		}
		return null;
	}

	private Dialog createSettingsDialog() {
		// The list has a single entry, so the listener checks index 0.
		CharSequence[] items = {getText(R.string.news_from_group)};
		DialogInterface.OnClickListener listener = 
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog alert = (AlertDialog) dialog;
					ListView lv = alert.getListView();
					// from_group is read only when the positive button is pressed. Cancel leaves
					// the earlier value in place.
					from_group = lv.isItemChecked(0); 
				}
			};
		
		// There is no initial checked array and no per-item listener. The list view tracks the
		// checks itself, and they are read when Save is pressed.
		return new AlertDialog.Builder(this).
	    	setMultiChoiceItems(items, null, null).
	    	setTitle(R.string.post_settings).
	    	setPositiveButton(R.string.save, listener).
	    	setNegativeButton(R.string.cancel, null).
	    	create();
	}
	
	/**
	 * Returns true when a confirmation dialog was shown and the caller must not finish. Returns
	 * false when the body is empty. The title is not considered.
	 */
	private boolean onConfirmCancel() {
		if(!tb_text.getText().toString().equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.conversation_cancel_text).
			setPositiveButton(R.string.yes_label, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton(R.string.no_label, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )  {
		// Back is consumed while body text is pending. Otherwise it gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (onConfirmCancel())
				return true;
	    }
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Callback methods use these helpers to post their UI changes through runOnUiThread.
	 */
	private void enableButtonOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				btn_save.setEnabled(true);
			}
		});  
	}

	private void finishOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});  
	}

}
