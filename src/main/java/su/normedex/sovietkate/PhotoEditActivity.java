/*
 * Lets the user edit a photo's caption. onCreate reads the owner and photo ids from the intent and
 * fills the text box from the local database. Save sends the new caption through the session on a
 * background thread. The callback then stores the caption locally and returns it to the caller as
 * the activity result before finishing.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.session.Callback;

public class PhotoEditActivity extends BaseActivity{
	private EditText tb_caption;
	private Button btn_status_save;
	private Button btn_status_cancel;
	
	/**
	 * Boxed so it stays null when the intent carries no owner id string; it is passed as is to the
	 * database and session calls.
	 */
	private Long owner_id;
	private long pid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.photo_edit);
		setHeaderTitle(R.string.photo_edit);

		tb_caption=(EditText) findViewById(R.id.tb_caption);
		
		btn_status_save=(Button) findViewById(R.id.btn_status_save);
		btn_status_save.setOnClickListener(save_OnClickListerer);		
		
		btn_status_cancel=(Button) findViewById(R.id.btn_status_cancel);
		btn_status_cancel.setOnClickListener(cancel_OnClickListerer);
		
		String owner_id_str=getIntent().getStringExtra("su.normedex.sovietkate.owner_id");
		if (owner_id_str!=null)
			owner_id=Long.parseLong(owner_id_str);
		// Defaults to 0 when the extra is absent.
		pid=getIntent().getLongExtra("su.normedex.sovietkate.pid", 0);
		
		Photo p=KApplication.db.fetchPhotoFull(pid, owner_id);
		if (p!=null && p.phototext!=null)
		{
			tb_caption.setText(p.phototext);
			// Puts the cursor after the existing caption so typing appends to it.
			tb_caption.setSelection(tb_caption.length(),tb_caption.length());
		}	
	}
	
	private View.OnClickListener save_OnClickListerer=new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			showProgressBar(true);
			
			// Read on the UI thread before the worker starts, so the thread never touches the
			// view.
			final String caption=tb_caption.getText().toString();

			new Thread(){
                @Override
				public void run() {
					KApplication.session.photoEdit(owner_id, pid, caption, callback_save, PhotoEditActivity.this);
				}
			}.start();		
		}
	};
	
	private Callback callback_save=new Callback(this){
	@Override
	public void error(Throwable ex){
		super.error(ex);
		showProgressBar(false);		
	}	
	@Override
	public void ready(Object res){
            showProgressBar(false);
            final Integer status_res=(Integer) res;
           
            // Only 1 and 0 close the screen: 1 saves the caption locally and sets RESULT_OK, while
            // 0 finishes without a result. Null or any other value leaves the activity open with
            // the progress bar hidden.
            if (status_res!=null && (status_res==1 || status_res==0)){
                PhotoEditActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        if (status_res==1){
                            updatePhoto();
                            resultOk();
                        }
                        finish();	
                    }	
                });

            }	
	}
	};

	private View.OnClickListener cancel_OnClickListerer=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private void resultOk()
	{
		Intent result_intent=new Intent();
		result_intent.putExtra("su.normedex.sovietkate.photo_caption",tb_caption.getText().toString());
		setResult(RESULT_OK, result_intent);		
	}

	private void updatePhoto(){
        if (tb_caption!=null)
            KApplication.db.updatePhotoText(pid, owner_id, tb_caption.getText().toString());
	
	}
	
}
