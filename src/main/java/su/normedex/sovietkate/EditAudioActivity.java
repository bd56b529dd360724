/*
 * Edits the artist, title and lyrics of one stored audio record and sends the changes to the
 * server. The record is loaded from the database using ids from the intent, and its lyrics are
 * fetched in a background thread into audio_text. Save copies the form back into the record before
 * a background editAudio call; on success the record is written to the database and the activity
 * finishes with RESULT_OK.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.session.Callback;

public class EditAudioActivity extends BaseActivity
{
	private Audio audio;
	private EditText tb_audio_artist;
	private EditText tb_audio_title;
	private EditText tb_audio_text;
	private Button btn_save;
	private Button btn_cancel;

	/**
	 * Lyrics as last known; null means none were loaded, which updateByUIChanged uses to decide
	 * whether to send text.
	 */
	private String audio_text;

	/**
	 * Receives the lyrics; on error it only hides the progress bar and logs, without the base
	 * error handling the save callback uses.
	 */
	private Callback text_callback = new Callback(this)
	{
		@Override
		public void error(Throwable ex)
		{
			showProgressBar(false);
			ex.printStackTrace();
		}

		@Override
		public void ready(Object object)
		{
			showProgressBar(false);
			audio_text = (String)object;
			displayTextOnUiThread();
		}
	};

	private OnClickListener save_OnClickListerer = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// With no record loaded, saving is ignored.
			if(audio == null) return;
			updateByUIChanged();
			saveInThread();
		}
	};

	private OnClickListener cancel_OnClickListerer = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			finish();
		}
	};

	private Callback callback = new Callback(this)
	{
		@Override
		public void error(Throwable ex)
		{
			super.error(ex);
			showProgressBar(false);
		}

		@Override
		public void ready(Object object)
		{
			// The server accepted the edit, so the local copy is updated to match before closing.
			showProgressBar(false);
			updateAudioInDB();
			displayOnUiThread();
		}
	};

	private void displayData()
	{
		if(audio == null) return;

		tb_audio_artist.setText(audio.artist);
		tb_audio_title.setText(audio.title);
	}

	private void displayOnUiThread()
	{
		// Skips the UI update when the activity is already closing.
		if(isFinishing()) return;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	private void displayTextOnUiThread()
	{
		if(isFinishing()) return;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(audio_text!=null) tb_audio_text.setText(audio_text);
			}
		});
	}

	private void getAudioTextInThread()
	{
		// Lyrics are fetched only for a positive lyrics_id.
		if(audio==null || audio.lyrics_id == null || audio.lyrics_id<=0) return; 
		new Thread() 
		{
			public void run()
			{
				showProgressBar(true);
				KApplication.session.getLyrics(audio.lyrics_id, text_callback, EditAudioActivity.this);
			}
		}.start();
	}

	private void saveInThread()
	{
		new Thread() 
		{
			public void run()
			{
				showProgressBar(true);
				// Sends the fields that updateByUIChanged just copied from the form.
				KApplication.session.editAudio(audio.owner_id, 
						audio.aid, 
						audio.artist, 
						audio.title, 
						audio_text, 
						null, null,
						callback, EditAudioActivity.this);
			}
		}.start();
	}

	private void updateAudioInDB()
	{
		KApplication.db.updateAudio(audio);
	}
	
	private void updateByUIChanged()
	{
		// Overwrites the record in memory, so a failed save leaves the edits in audio but not in
		// the database.
		audio.artist = tb_audio_artist.getText().toString();
		audio.title = tb_audio_title.getText().toString();

		String text = tb_audio_text.getText().toString();
		
		/*
		 * If there was text and the user cleared it,
		 * a single space is sent to clear it.
		 * 
		 * If there was no text and the user added text,
		 * the text is sent.
		 * 
		 * If there was no text and the user added none,
		 * nothing is sent (null).
		 */
		if(audio_text != null || text.length()>0) audio_text = text;
		if(audio_text != null && text.length()==0) audio_text = " "; //Clear Audio text
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_audio);

		setHeaderTitle(R.string.change_audio);

		tb_audio_artist = (EditText)findViewById(R.id.tb_audio_artist);
		tb_audio_title = (EditText)findViewById(R.id.tb_audio_title);
		tb_audio_text = (EditText)findViewById(R.id.tb_audio_text);

		btn_save = (Button)findViewById(R.id.btn_save);
		btn_save.setOnClickListener(save_OnClickListerer);

		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(cancel_OnClickListerer);

		Long audio_id = getIntent().getLongExtra("su.normedex.sovietkate.audio_id", 0);
		Long audio_owner_id = getIntent().getLongExtra("su.normedex.sovietkate.audio_owner_id", 0);

		if(audio_id == null)
		{
			finish();
			return;
		}
		// Both displayData and the save listener guard against a null record.
		audio = KApplication.db.fetchAudio(audio_id, audio_owner_id);

		displayData();

		// Runs after displayData, so the lyrics box is filled only when the fetch returns.
		getAudioTextInThread();
	}

}
