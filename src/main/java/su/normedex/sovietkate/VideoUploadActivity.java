/*
 * Screen for entering a video's title, description and the two privacy settings, in one of two
 * modes chosen by the is_edit extra. In add mode, Save returns the entered fields and the file Uri
 * to the caller as result data and does no upload itself. In edit mode, the fields are filled from
 * the database and the privacy controls are hidden while the video is fetched from the server.
 * get_video_callback then sets both privacy values and shows the spinners. Save sends editVideo on
 * a background thread, and edit_callback reports the outcome through makeToast2. The spinner
 * listeners keep who_look and who_make_commnets in step with the selected positions through
 * Privacy.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Privacy;
import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.photoupload.PhotoChooser;
import su.normedex.sovietkate.session.Callback;

public class VideoUploadActivity extends BaseActivity{
	private Uri fileUri;
	private EditText et_video_name;
	private EditText et_video_description;
	
	private Button btn_video_save;
	private Button btn_video_cancel;
	
	private TextView tv_who_look_video;
	private TextView tv_who_make_comments;
	
	private Spinner spinner_who_look;
	private Spinner spinner_who_make_comments;
	
	/**
	 * Privacy values start at "all" and change only through the spinner listeners or
	 * get_video_callback.
	 */
	private String who_look = "all";
	private String who_make_commnets = "all";
	private boolean is_edit = false;
	private boolean is_private = false;
	private long video_id;
	private Long owner_id;
	
	/**
	 * Saves a minimal local Video row for the current user; an empty title is stored as a single
	 * space.
	 */
	public static void createStubVideo (long vid, String title)
	{
		Video v = new Video();
		v.vid = vid;
		v.owner_id = Long.parseLong(KApplication.session.getMid());
		v.title = title;
		if(TextUtils.isEmpty(v.title))
			v.title = " ";
		KApplication.db.createOrUpdateVideo(v);
	}
	
	private View.OnClickListener saveClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			runSaveVideo();
		}
	};
	private View.OnClickListener cancelClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			finish();
		}
	};
	
	private AdapterView.OnItemSelectedListener lookListener = new AdapterView.OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
			who_look = Privacy.getPrivacyValueFromInt(pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent){
		}
	};
	
	private AdapterView.OnItemSelectedListener makeCommentsListener = new AdapterView.OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){
			who_make_commnets = Privacy.getPrivacyValueFromInt(pos);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent){
		}
	};
	
	private Callback get_video_callback=new Callback(this)
    {
		@Override
		public void error(Throwable e)
		{
			showProgressBar(false);
		}

		@Override
		public void ready(Object obj)
		{
			showProgressBar(false);
			@SuppressWarnings("unchecked")
			ArrayList<Video> list=(ArrayList<Video>)obj;
			// Any result other than exactly one video leaves the privacy values and the hidden
			// spinners unchanged.
			if (list==null || list.size()!=1)
			{
				return;
			}
			// A missing privacy object becomes null, which keeps that spinner hidden in
			// setPrivacySpinnersInUI.
			who_look = list.get(0).privacy_view != null ? list.get(0).privacy_view.getFirstValue() : null;
			who_make_commnets = list.get(0).privacy_comment != null ? list.get(0).privacy_comment.getFirstValue() : null;
			setPrivacySpinnersInUI();
		}
    };
	
	private Callback edit_callback=new Callback(this)
    {
		@Override
		public void error(Throwable e)
		{
			// An error is reported to the user the same way as a false result from the server.
			showProgressBar(false);
			makeToast2(false);
		}

		@Override
		public void ready(Object obj)
		{
			showProgressBar(false);
			boolean status=(Boolean)obj;
			makeToast2(status);
		}
    };
    
    /**
     * Opens a chooser for any video content through PhotoChooser with request code 1.
     */
    public static void getUriFromGallery (Activity activity, Fragment fragment) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		Intent i = Intent.createChooser(intent, activity.getString(R.string.select_file));
		PhotoChooser.startActivity(activity, fragment, i, 1);
    }
    
	private void makeToast2(final boolean status)
	{		
		// Skipped once the activity is finishing; the work is posted to the UI thread because the
		// callbacks may arrive on the request thread.
		if (!isFinishing())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(status)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.video_changes_succes_saved), Toast.LENGTH_LONG).show();
						// On success the edited text is copied into the local row, and RESULT_OK
						// is set before finishing so the caller (VideoMenu uses request code 3)
						// can react.
						updateDescription();
						setResult(RESULT_OK);
						finish();
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.video_changes_error_saved), Toast.LENGTH_LONG).show();
					}
				}
		    });
		}
    }
	
	private void runSaveVideo(){
		if(!is_edit){
			// The extra keys are fixed strings; note the key "who_make_comments" differs in
			// spelling from the field it carries.
			Intent data = new Intent();
			data.putExtra("uri", fileUri);
			data.putExtra("name",et_video_name.getText().toString());
			data.putExtra("desc",et_video_description.getText().toString());
			data.putExtra("who_look",who_look);
			data.putExtra("who_make_comments",who_make_commnets);
			setResult(RESULT_OK, data);
			finish();
		}
		else{
			saveEditedVideo();
		}
	}
	
	private void saveEditedVideo()
    {
		showProgressBar(true);
		new Thread()
		{
			@Override
			public void run()
			{
				// The field texts are read inside run, so they are the values at the moment the
				// thread starts.
				KApplication.session.editVideo(video_id, owner_id, et_video_name.getText().toString(), et_video_description.getText().toString(), who_look, who_make_commnets, null, edit_callback, VideoUploadActivity.this);
			}
		}.start();
    }
	
	private void setPrivacySpinnersInUI(){
		if (!isFinishing())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Each spinner and its label are shown only when its value is non-empty; the
					// position comes from Privacy.getIntFromPrivacyValue.
					if(!TextUtils.isEmpty(who_look))
					{
						tv_who_look_video.setVisibility(View.VISIBLE);
						spinner_who_look.setSelection(Privacy.getIntFromPrivacyValue(who_look));
						spinner_who_look.setVisibility(View.VISIBLE);
					}
					if(!TextUtils.isEmpty(who_make_commnets))
					{
						tv_who_make_comments.setVisibility(View.VISIBLE);
						spinner_who_make_comments.setSelection(Privacy.getIntFromPrivacyValue(who_make_commnets));
						spinner_who_make_comments.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	}
	
	private void showVideoData(){		
		// An id of 0 (the intent default) skips both the database read and the server fetch.
		if(video_id==0)
			return;
		Video v = KApplication.db.fetchVideoDescription(video_id, owner_id);
		if (v != null)
		{
			et_video_name.setText(v.title);
			et_video_description.setText(v.description);

			// Clearing the values and hiding the controls means they reappear only after server
			// values arrive; this happens only when a local row exists.
			who_look = null;
			who_make_commnets = null;
			spinner_who_look.setVisibility(View.GONE);
			spinner_who_make_comments.setVisibility(View.GONE);
			tv_who_look_video.setVisibility(View.GONE);
			tv_who_make_comments.setVisibility(View.GONE);
		}
		showProgressBar(true);
		new Thread()
		{
			@Override
			public void run()
			{
				// The id string joins owner and video, so owner 5 and video 7 give "5_7"; the
				// count is 1.
				KApplication.session.getVideo(String.valueOf(owner_id)+"_"+String.valueOf(video_id), owner_id, null, null, 1L, null, true, get_video_callback, VideoUploadActivity.this);		
			}
		}.start();
	}
	
	private void updateDescription(){
		try
		{
			// Copies the edited title and description into the local row; a missing row is skipped
			// and errors are reported rather than thrown.
			Video v = KApplication.db.fetchVideoDescription(video_id, owner_id);

			if (v==null)
			{
				return;
			}
			v.title = et_video_name.getText().toString();
			v.description = et_video_description.getText().toString();
			KApplication.db.updateVideo(v);		
		}
		catch(Throwable ex){ex.printStackTrace();Helper.reportError(ex);}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.video_upload);
			et_video_name = (EditText) findViewById(R.id.video_name);
			et_video_description = (EditText) findViewById(R.id.video_description);
			btn_video_save = (Button) findViewById(R.id.btn_video_save);
			btn_video_save.setOnClickListener(saveClickListener);
			btn_video_cancel = (Button) findViewById(R.id.btn_video_cancel);
			btn_video_cancel.setOnClickListener(cancelClickListener);
			
			tv_who_look_video = (TextView)findViewById(R.id.tv_who_look_video);
			tv_who_make_comments = (TextView)findViewById(R.id.tv_who_make_comments);
			spinner_who_look = (Spinner) findViewById(R.id.spinner_who_look);
			spinner_who_look.setOnItemSelectedListener(lookListener);
			spinner_who_make_comments = (Spinner) findViewById(R.id.spinner_who_make_comments);
			spinner_who_make_comments.setOnItemSelectedListener(makeCommentsListener);

			// The owner defaults to 0 when the extra is missing.
			is_edit = getIntent().getBooleanExtra("su.normedex.sovietkate.is_edit", false);
			video_id = getIntent().getLongExtra("su.normedex.sovietkate.video_id", 0);
			int title_id = is_edit ? R.string.video_edit : R.string.add_video;
			setHeaderTitle(title_id);
			owner_id = getIntent().getLongExtra("su.normedex.sovietkate.owner_id", 0);
			is_private = getIntent().getBooleanExtra("su.normedex.sovietkate.is_private", false);
			if(!is_edit){
				fileUri = getIntent().getData();

				// A private video in add mode hides both privacy spinners and their labels.
				if(is_private){
					spinner_who_look.setVisibility(View.GONE);
					spinner_who_make_comments.setVisibility(View.GONE);
					tv_who_look_video.setVisibility(View.GONE);
					tv_who_make_comments.setVisibility(View.GONE);
				}
			}
			else{
				showVideoData();
			}
			
		}
		catch(Throwable ex)
		{
			// Any failure during setup is reported and shown as a toast instead of crashing the
			// screen.
			Helper.reportError(ex);
			ex.printStackTrace();
			Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
}
