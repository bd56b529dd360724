/*
 * Lets the user write a note with a title and text, sends it through session.createNote on a
 * background thread, and stores the created note locally. Sending requires non-empty text,
 * substitutes a default title for an empty one, shows progress and disables Save until the
 * callback answers. The callback builds a Note from the returned id, the captured text and title,
 * the current user and the current time in seconds, then finishes on the UI thread; an error
 * re-enables Save. A text watcher shows a remaining-characters counter once the text grows past
 * 4973 characters. The Cancel button and the Back key both go through onConfirmCancel, which asks
 * for confirmation while text is present.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import su.normedex.sovietkate.api.Note;
import su.normedex.sovietkate.session.Callback;

public class NewNoteActivity extends BaseActivity {
	private TextView counter;
	private EditText tb_title;
	private EditText tb_text;
	private Button btn_save;
	private Button btn_cancel;

	/**
	 * Captured when Send is pressed and reused by the callback to build the local Note, so later
	 * edits are not stored.
	 */
	String text, title;
	
	private View.OnClickListener send_clickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			text = tb_text.getText().toString();
			title = tb_title.getText().toString();
			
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
						KApplication.session.createNote(title, text, callback, NewNoteActivity.this);
					}
				};
				thread.start();
			}
		}
	};
	
	private View.OnClickListener cancel_OnClickListerer = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// With no text the screen closes at once. Otherwise the confirmation dialog decides.
			if(!onConfirmCancel()) {
				finish();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_note);
		setHeaderTitle(R.string.notes_new);
		
		tb_text = (EditText) findViewById(android.support.design.R.id.text);
		tb_text.addTextChangedListener(new TextChangedListener());
		
		tb_title = (EditText) findViewById(android.support.design.R.id.title);
		
		// counter
		counter = (TextView) findViewById(R.id.counter);
		
		// buttons
		btn_save = (Button) findViewById(R.id.save);
		btn_save.setOnClickListener(send_clickListener);
		
		btn_cancel = (Button) findViewById(R.id.cancel);
		btn_cancel.setOnClickListener(cancel_OnClickListerer);
		
		tb_title.requestFocus();
	}
	
	Callback callback = new Callback(this) {

		@Override
		public void error(Throwable exception) {
			super.error(exception);
			showProgressBar(false);
			enableButtonOnUiThread();
		}

		@Override
		public void ready(Object result) {
			// The session returns the new note id as a Long. The other note fields come from the
			// captured form values and the session.
			Long nid = (Long)result;			
			Note note = new Note();

			note.nid 	= nid;
			note.text 	= text;
			note.title 	= title;
			// Long.parseLong throws NumberFormatException if the session member id is not numeric.
			note.owner_id	= Long.parseLong(KApplication.session.getMid());
			// Current time in whole seconds.
			note.date 		= System.currentTimeMillis() / 1000L;

			KApplication.db.createNote(note);
			
			showProgressBar(false);
			finishOnUiThread();
		}
	};
		
	class TextChangedListener implements TextWatcher {
		
	    @Override
		public void afterTextChanged(Editable s) {
	    	// The watcher is attached before counter is looked up in onCreate, so it guards
	    	// against a null counter.
	    	if(counter == null)
	    		return;
	    	
			// Counts UTF-16 chars, as String.length does.
			int len = s.toString().length();
			
			// At 4973 chars or fewer the counter is hidden. At 5000 chars it shows 4973 - 5000 =
			// -27.
			if(len > 4973) {
		    	counter.setVisibility(View.VISIBLE);
				counter.setText(Integer.toString(4973 - len));
			} else {
				counter.setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}		
	};
	
	/**
	 * Returns true when a confirmation dialog was shown, so the caller must not finish. Returns
	 * false when the text is empty.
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
		// Back is consumed while text is pending. Otherwise it gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (onConfirmCancel())
				return true;
	    }
		return super.onKeyDown(keyCode, event);
	}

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
