/*
 * Provides a one-field form that creates a new audio playlist or, when the intent sets is_edit,
 * renames an existing one. Save sends the request to the session on a background thread. The
 * matching callback marks the result OK on success, hides the progress bar and finishes through
 * the UI thread. An error only hides the progress bar, so the form stays open. Cancel and the back
 * key ask for confirmation whenever the title field is not empty.
 */
package su.normedex.sovietkate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import su.normedex.sovietkate.session.Callback;

public class AudioAlbumActivity extends BaseActivity {

	private EditText tb_title;
	private Button btn_save;
	private Button btn_cancel;
	
	/**
	 * Owner and album ids come from the intent, and each defaults to 0 when absent. The album id
	 * is used only when editing.
	 */
	private Long owner_id;
	private Long album_id;
	private String album_title;
	private boolean is_edit;

	/**
	 * finish is posted through runOnUiThread so it can be called from whatever thread delivers the
	 * session callback. The isFinishing check avoids a second finish.
	 */
	private void finishOnUiThread(){
		if (this.isFinishing())
			return;
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				finish();				
			}
			
		});
	}
	
	/**
	 * Returns true when it has shown the confirmation dialog, and the caller must then not finish.
	 * Returns false for an empty title, leaving the caller to proceed. Choosing "no" simply
	 * dismisses the dialog.
	 */
	private boolean onConfirmCancel(){
		if (!tb_title.getText().toString().equals("")){
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        	alertDialog
            .setMessage(R.string.confirm_cancel_adding)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();	
				}
            })
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
            });
            alertDialog.show();
            return true;
		}
		return false;
	}
	
	private void save(){
		final String title = tb_title.getText().toString();
		// Only an exactly empty title is rejected, so a title of spaces is sent as is.
		if (title.equals("")){
			Toast.makeText(getApplicationContext(),
	                R.string.enter_playlist_title, Toast.LENGTH_LONG).show(); 
			return;
		} else {
			(new Thread(){
				
				public void run(){
					showProgressBar(true);
					if (is_edit)
						KApplication.session.editAudioAlbum(title, album_id, owner_id, edit_callback, 
								AudioAlbumActivity.this);
					else
						KApplication.session.addAudioAlbum(title, owner_id, callback, 
								AudioAlbumActivity.this);
				}
			}).start();
		}
	}
	
	private View.OnClickListener saveClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            save();
        }
    };
    
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!onConfirmCancel())
        		finish();
		}
    };
	
	private Callback callback = new Callback(this){
		
		@Override
		public void error(Throwable error) {
			super.error(error);
			showProgressBar(false);
		}
		
		@Override
		public void ready(Object data) {
			Long id = (Long)data;
			if (id != null && id > 0)
				setResult(RESULT_OK);
			showProgressBar(false);
			finishOnUiThread();
		}
	};
	
	private Callback edit_callback = new Callback(this){
		
		@Override
		public void error(Throwable error) {
			super.error(error);
			showProgressBar(false);
		}
		
		@Override
		public void ready(Object data) {
			Integer res = (Integer)data;
			if (res != null && res == 1)
				setResult(RESULT_OK);
			showProgressBar(false);
			finishOnUiThread();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_album_activity);
		
		// The add title is set first and replaced below when the intent asks for edit mode, in
		// which case the current album title is also prefilled.
		setHeaderTitle(R.string.add_audio_playlist);
				
		tb_title = (EditText)findViewById(R.id.title);
		
		btn_save = (Button)findViewById(R.id.btn_save);
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		
		btn_save.setOnClickListener(saveClickListener);
		btn_cancel.setOnClickListener(cancelClickListener);
		
		owner_id = getIntent().getLongExtra("su.normedex.sovietkate.owner_id", 0);
		album_id = getIntent().getLongExtra("su.normedex.sovietkate.album_id", 0);
		album_title = getIntent().getStringExtra("su.normedex.sovietkate.album_title");
		is_edit = getIntent().getBooleanExtra("su.normedex.sovietkate.is_edit", false);
		
		if (is_edit){
			setHeaderTitle(R.string.edit_playlist);
			tb_title.setText(album_title);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with a non-empty title shows the dialog and consumes the key. Otherwise the default
		// handling closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			if (onConfirmCancel())
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
