/*
 * Shows the lyrics for the id passed in the intent, reading a cached copy and requesting the
 * server copy on separate threads at the same time. Both paths write lyrics_text while holding the
 * activity's monitor, and server_loaded makes the server text win: once the server has answered,
 * the cache thread drops its text. The only menu item copies whichever text is current.
 */
package su.normedex.sovietkate;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import su.normedex.sovietkate.audio_cache.LyricsCache;
import su.normedex.sovietkate.session.Callback;

public class LyricsActivity extends BaseActivity {
	private long lyrics_id;
	private TextView tv_lyrics_text;
	private String lyrics_text;
	private boolean server_loaded;
	/**
	 * Set once in onCreate; it also decides whether a server error is shown.
	 */
	boolean has_cache;
	@Override
	protected boolean fillMenuItems(Menu menu) {
		menu.add(0,6,1000,R.string.copy_text);
		return true;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lyrics);
		setHeaderTitle(R.string.lyrics);
		setupMenuButton();
		tv_lyrics_text=(TextView) findViewById(R.id.tv_lyrics_text);
		// 0 when the extra is missing.
		lyrics_id = getIntent().getLongExtra("su.normedex.sovietkate.lyrics_id", 0);
		has_cache=!TextUtils.isEmpty(LyricsCache.getCacheFileIfExists(lyrics_id));
		// The cache read and the network request run in parallel; the server text, once received,
		// is never replaced by the cached text.
		checkCache();
		refresh();
	}


	private void checkCache(){
		if (!has_cache)
			return;
		Thread t=new Thread(){
			public void run() {
				String text=LyricsCache.getLyricsTextFromFile(lyrics_id);
				synchronized(LyricsActivity.this){
					// If the cache finishes first, its text is shown and later overwritten by the
					// server text.
					if(server_loaded)
						return;
					lyrics_text=text;
				}
				displayOnUiThread();
			};
		};
		t.start();
	}

	private void displayOnUiThread(){
		// Skips the UI update once the activity is closing.
		if(isFinishing())
			return;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tv_lyrics_text.setText(LyricsActivity.this.lyrics_text);
			}
		});
	}


	private void refresh(){
		Thread t=new Thread(){
			public void run() {
				showProgressBar(true);
				KApplication.session.getLyrics(lyrics_id, callback, LyricsActivity.this);
			};
		};
		t.start();
	}

	private Callback callback=new Callback(this){
		@Override
		public void error(Throwable ex) {
			// With a cache the base error handling is skipped, since the cached text is already
			// shown.
			if (!has_cache)
				super.error(ex);
			showProgressBar(false);
		}
		@Override
		public void ready(Object result) {
			synchronized(LyricsActivity.this){
				lyrics_text=(String) result;
				server_loaded=true;
			}
			showProgressBar(false);			
			displayOnUiThread();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		fillMenuItems(menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId())
		{
			case  6:{
				// Copies whichever text is current, cached or from the server.
				Helper.copyText(lyrics_text, this);
				handled=true;
				break;}
		}
		// Item 6 is the copy item that fillMenuItems adds; other ids go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

}
