/*
 * Shows the audio player screen and drives playback by sending action intents ("play", "resume",
 * "pause", "next", "previous") to PlaybackService. The service's static fields (episode, audios,
 * player, position, source, is_shuffle, ad_playing) are the shared state that every display method
 * reads. Changes arrive through playerCallback, which is registered in onCreate and removed in
 * onDestroy. A one-second timer polls the player to move the seek bar. Repeat mode is kept in
 * default SharedPreferences and shuffle in the service flag, and widgets are refreshed after
 * either changes.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.elvaza.utils.AudioBroadcast;
import com.elvaza.utils.SeekBarHelper;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.theme.ColorTheme;
import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class PlayerActivity extends BaseActivity {
	/**
	 * Main-thread handler for the one-second progress task and the delayed scroll; onDestroy
	 * removes only the progress task.
	 */
	Handler handler=new Handler();
	TextView duration;
	SeekBar seekBar;
	private ImageButton mPlay;
	private ImageButton mNext;
	private ImageButton mPrevious;
	private ImageButton mShuffle;
	private ImageButton mRepeat;
	private ImageButton mBroadcast;
	private ListView lv_audio_list;
	/**
	 * Read from the launching intent in onCreate; when true, playAudio always sends "resume"
	 * instead of "play".
	 */
	boolean from_notification;
	
	/**
	 * Filled in onCreate according to the light or dark theme. The broadcast pair holds ARGB
	 * colors passed to setColorFilter, not drawable ids.
	 */
	int player_play_button,player_pause_button,player_repeat_button_all,player_repeat_button,
		player_repeat_button_inactive,player_broadcast_button,player_broadcast_button_inactive;
	
	
	/**
	 * Uses the service-wide shuffle flag, so the icon matches whatever state another screen or
	 * widget left behind.
	 */
	private void updateShuffleButton(){
		if (mShuffle==null) return;
		boolean is_shuffle = PlaybackService.is_shuffle;
		if (IsCustomTheme)mShuffle.setBackgroundDrawable(ColorTheme.getColorTheme().getFloatingActionButtonBgDrawable());
		else mShuffle.setBackgroundResource(ThemeColorsHelper.getFloatingActionButtonBg());
		mShuffle.setImageResource(is_shuffle?R.drawable.ic_shuffle_on_white_24dp:R.drawable.ic_shuffle_white_24dp);
	}
	
	/**
	 * Does nothing without a current episode. While an ad plays, the artist line shows the
	 * sponsored label and the song line is blanked.
	 */
	private void displayEpisode(){
        if (PlaybackService.episode==null) return;
        
    	TextView title = (TextView)findViewById(android.support.design.R.id.title);
    	if (!PlaybackService.ad_playing)
    		title.setText(PlaybackService.episode.artist);
    	else
    		title.setText(R.string.sponsored_audio);
    	
    	// Also assigns the duration field that displayProgress and the buffering and error
    	// callbacks write to.
    	duration=(TextView)findViewById(R.id.duration);
    	duration.setText(Helper.getDurationTextBySeconds(PlaybackService.episode.duration));
    	
    	TextView tv_song=(TextView)findViewById(R.id.song);
		if (!PlaybackService.ad_playing)
			tv_song.setText(PlaybackService.episode.title);
		else
			tv_song.setText("");
    }
    
    /**
     * Builds a fresh adapter from the service's list on every call. Any exception is reported and
     * shown as a toast instead of closing the screen.
     */
    private void displayListData(){
    	try {
    		if (PlaybackService.audios==null) return;
    		ArrayList<Audio> audios=PlaybackService.audios;
    		
	    	AudioListAdapter adapter=new AudioListAdapter(this, PlaybackService.source);
	    	adapter.displayNewData(audios);
	    	adapter.fromPlayer = true;
	    	adapter.downloadStates = KApplication.db.getDownloadStates();
			lv_audio_list.setAdapter(adapter);
	    	lv_audio_list.setOnItemClickListener(listClickListener);
    	}
        catch (Exception ex) {
        	Helper.reportError(ex);
        	Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
			ex.printStackTrace();         	
        }
    	
    	
    }
    
    /**
     * Shows the pause icon only for player states 0, 5 and 3. Every other state, or no player at
     * all, shows the play icon.
     */
    private void displayPlayButton(){
		if (PlaybackService.player!=null && (PlaybackService.player.state==0 || PlaybackService.player.state==5 || PlaybackService.player.state==3)) {
			mPlay.setImageResource(player_pause_button);
			Log.i("Kate.PlayerActivity", "Display Pause");
		}
		else {
			mPlay.setImageResource(player_play_button);
			Log.i("Kate.PlayerActivity", "Display Play");
		}
		
    	CharSequence button_pause=getText(R.string.menu_pause);
    	CharSequence button_play=getText(R.string.menu_play);
		mPlay.setContentDescription(button_pause+" "+button_play);
	}
    
    /**
     * Both times are formatted as seconds. The secondary (buffered) progress is a share of the
     * duration: with duration 200 and 50 percent buffered, it is (int)(200/100.0*50) = 100.
     */
    private void displayProgress(int duration_, int position_, int buffered_percents){
		duration.setText(Helper.getDurationTextBySeconds(position_) + " / " + Helper.getDurationTextBySeconds(duration_));
    	seekBar.setMax(duration_);
		seekBar.setProgress(position_);
		seekBar.setSecondaryProgress( (int)(duration_/100.d*buffered_percents) );    	
    }
    
    /**
     * Migrates the old boolean setting first, so callers always get an int: 0 when nothing is
     * stored, otherwise the value written by setRepeat.
     */
    public static int getRepeat(Context c){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
    	String key = c.getString(R.string.prefs_repeat);
    	upgradeRepeatPreferances(prefs, key);
    	int rep = prefs.getInt(key, 0);
    	return rep;
    }
    
    /**
     * The list may have no adapter yet, because displayListData returns early when the service has
     * no audio list.
     */
    private void notifyList(){
    	if (lv_audio_list.getAdapter()!=null) 
    		((BaseAdapter) lv_audio_list.getAdapter()).notifyDataSetChanged();
    }
    
    /**
     * Only asks the service to advance; the new episode reaches this screen through onNextEpisode.
     */
    private void onNext(){
    	Intent intent = new Intent(this, PlaybackService.class); 
        intent.setAction("next");
        startService(intent);
    }
    
    /**
     * Switches the icon at once instead of waiting for onStateChanged.
     */
    private void pauseAudio(){
		Intent intent = new Intent(this, PlaybackService.class); 
        intent.setAction("pause");
        startService(intent);
        
        Log.i("Kate.PlayerActivity", "pauseAudio");
        mPlay.setImageResource(player_play_button);		
	}
    
    /**
     * "play" is sent only when the screen was not opened from the notification and nothing is
     * loaded. Otherwise "resume" is sent, and a non-zero saved position becomes positionOverride
     * so the timer does not redraw an older position first.
     */
    private void playAudio(){
    	showPlayerControls(true);
    	if (!from_notification && PlaybackService.episode==null) //отсутствует воспроизводимая песня
		{
    		Intent intent = new Intent(this, PlaybackService.class); 
            intent.setAction("play");
			startService(intent);    			
    		mPlay.setImageResource(player_pause_button);
		}
		else {
			Intent intent = new Intent(this, PlaybackService.class); 
            intent.setAction("resume");
			startService(intent);
    		mPlay.setImageResource(player_pause_button);
    		if (PlaybackService.position!=0) positionOverride=PlaybackService.position;
		}

    }
    
    /**
     * Runs on the UI thread. The index comes from indexOf on the service list, so a current
     * episode not found in it (-1) leaves the scroll unchanged.
     */
    private void scrollToCurrentAudio(final boolean smooth) {
    	if (isFinishing()) return;
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (PlaybackService.audios==null) return;
					if (PlaybackService.episode==null) return;
					int position = PlaybackService.audios.indexOf(PlaybackService.episode);
					if (position==-1) return;
					if (smooth)
						lv_audio_list.smoothScrollToPosition(position);
					else
						lv_audio_list.setSelection(position);
				} catch (Throwable e) {
					e.printStackTrace();
					Helper.reportError(e);
				}
				
			}
		});
    }
    
    /**
     * Posting 300 ms later on the main handler lets onCreate finish installing the adapter before
     * the list scrolls.
     */
    private void scrollToCurrentAudioDelayed(final boolean smooth){
    	handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				scrollToCurrentAudio(smooth);
				
			}
		},300);
    }
    
    /**
     * commit() writes synchronously, so getRepeat called right afterwards already sees the new
     * value.
     */
    public static void setRepeat(Context c, int value){
    	SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(c).edit();
    	ed.putInt(c.getString(R.string.prefs_repeat), value);
    	ed.commit();
    }
    
    /**
     * Only the seek bar is hidden or shown; the buttons stay visible.
     */
    private void showPlayerControls(boolean show){
    	int vis = show ? View.VISIBLE : View.GONE;
    	seekBar.setVisibility(vis);
    }
    
    private void showSongText(){
    	if (PlaybackService.episode==null) return;
    	
    	Intent intent = new Intent(this, LyricsActivity.class); 
    	intent.putExtra("su.normedex.sovietkate.lyrics_id", PlaybackService.episode.lyrics_id);
    	startActivity(intent);    	
    }
    
    /**
     * Repeat state 1 maps to player_repeat_button, state 2 to player_repeat_button_all, and any
     * other value to the inactive icon.
     */
    private void updateRepeatButton(){
    	int state = getRepeat(this);
    	int image;
    	if (state==1) image = player_repeat_button;
    	else if (state==2) image = player_repeat_button_all;
    	else image = player_repeat_button_inactive;
    	
    	mRepeat.setImageResource(image);
    }
    
    /**
     * Converts the old boolean key into the int key (true becomes 1, false becomes 0) and removes
     * the old key, so the migration happens at most once.
     */
    private static void upgradeRepeatPreferances(SharedPreferences p, String key){
    	if (p.contains("key_player_repeat")) {
    		boolean old_rep = p.getBoolean("key_player_repeat", false);
    		int rep = old_rep ? 1 : 0;
    		p.edit().remove("key_player_repeat").commit();
    		p.edit().putInt(key, rep).commit();
    	}
    }
    
    /**
     * Item ids 8 and 9 must match the cases in onOptionsItemSelected. The lyrics item is added
     * only for a current episode with a positive lyrics_id.
     */
    @Override
	protected boolean fillMenuItems(Menu menu) {
		if (PlaybackService.episode!=null && PlaybackService.episode.lyrics_id!=null &&  PlaybackService.episode.lyrics_id>0)
			 menu.add(0, 8, 1019, R.string.show_song_text);
		
		 menu.add(0, 9, 1021, R.string.menu_search_artist);		
		
		return true;
	}
    
    /**
     * Refreshes the home-screen widgets so they show the new repeat mode.
     */
    protected void onChangeRepeatState() {
    	KateWidgetAudio.updateAll(this);
    }
    
    protected void onChangeShuffleState() {
    	KateWidgetAudio.updateAll(this);
    }
    
    AudioClickHelper audioHelper = new AudioClickHelper(this, null);
    
    /**
     * Looks the tapped item up in the adapter's own list. A podcast with a non-empty url gets the
     * podcast menu; anything else gets the regular context menu. own_audio compares the owner with
     * the session id parsed as a long, and a parse failure is caught below.
     */
    private OnItemClickListener listClickListener=new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> l, View view, int position, long id) {
			
			try {
				AudioListAdapter adapter = ((AudioListAdapter) lv_audio_list.getAdapter()); 
				ArrayList<Audio> audios = adapter.audios;
				Audio item = audios.get(position);
				if (item.isPodcast() && item.url!=null && item.url.length()>0){

		    		audioHelper.createPodcastMenu(item, audios, PlaybackService.source, null, null, null);
		    		
		    	}
		    	else{
		    		boolean own_audio = (item.owner_id == Long.parseLong(KApplication.session.getMid()));
		    		audioHelper.CreateContextMenu(item, own_audio, audios, false, null, true, false, PlaybackService.source, 0L, null, null, null, false);
		    	}
			} catch (Throwable e) {
				e.printStackTrace();
				Helper.reportError(e);
			}
			
		}
	};
	
	/**
	 * The finally block reschedules the task after every run, including the early returns, so
	 * polling continues until onDestroy removes it. Progress is drawn only in player states 0 and
	 * 1 with a non-zero duration.
	 */
	Runnable task=new Runnable() {
		
		public void run() {
			try {
				if (PlaybackService.player==null) return;
				if (PlaybackService.player.state!=0 && PlaybackService.player.state!=1) return;
				if (PlaybackService.episode==null) return;
				final int duration_ = PlaybackService.player.getDuration();
				final int position_ = PlaybackService.player.getCurrentPosition();
				final int buffered_percents = PlaybackService.player.getBufferPercents();
				if (duration_==0) return;
				// While a seek or restore is pending, positions more than 5 away from the target
				// are ignored. After seeking to 120, a reported 30 gives |30-120| = 90 and is
				// skipped; a reported 118 clears the override and is drawn.
				if (positionOverride!=-1 && Math.abs(position_-positionOverride)>5) return;
				positionOverride=-1;

				PlayerActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						displayProgress(duration_, position_, buffered_percents);
					}
				});
			} finally {
				handler.postDelayed(task, 1000);
			}
		}
	};

	/**
	 * Plays when there is no player or its state is 1, 4 or 2, and pauses in state 0. Any other
	 * state leaves the click without effect.
	 */
	OnClickListener playButtonClick=new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			if (PlaybackService.player==null || PlaybackService.player!=null && (PlaybackService.player.state==1 || PlaybackService.player.state==4 || PlaybackService.player.state==2) )
				playAudio();
			else if (PlaybackService.player!=null && PlaybackService.player.state==0) {
				pauseAudio();
			}
		}
	};
	OnClickListener nextButtonClick=new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			onNext();
		}
	};
	OnClickListener previousButtonClick=new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(PlayerActivity.this, PlaybackService.class); 
	        intent.setAction("previous");
			startService(intent);
		}
	};
	
	/**
	 * The flag is flipped first so the button, the widgets and the service all act on the new
	 * value. The list is then refreshed and scrolled back to the current song, whose index may
	 * have changed.
	 */
	OnClickListener shuffleButtonClick=new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			PlaybackService.is_shuffle = PlaybackService.is_shuffle?false:true;
			updateShuffleButton();
			onChangeShuffleState();
			PlaybackService.changeShuffleState();
			notifyList();
			
			//Scroll to current song
			scrollToCurrentAudio(true);
		}
	};
	
	boolean result=false;
		
    public void startTimer(){
		handler.postDelayed(task, 1000);
    }
	
	/**
	 * Every handler redraws from the service's static fields instead of using callback arguments.
	 */
	Player.PlayerCallback playerCallback = new Player.PlayerCallback(){
		@Override
		public void onStateChanged() {
			displayEpisode();
			displayPlayButton();
			notifyList();
		}
		@Override
		public void onNextEpisode() {
			displayEpisode();
			notifyList();
			scrollToCurrentAudioDelayed(true);
		}
		@Override
		public void onPrepared() {
			Log.i("Kate.PlayerActivity", "onPrepared");
			displayPlayButton();
		}
		
		@Override
		public void onStartBuffering() {
			// Puts a status text in place of the time until the timer draws progress again.
			duration.setText(R.string.player_1);
		}
		@Override
		public void onError() {
			duration.setText(R.string.player_2);
			Log.i("Kate.PlayerActivity", "onError");
			displayPlayButton();
			notifyList();
		}

		@Override
		public void onCompletion() {
			Log.i("Kate.PlayerActivity", "onCompletion");
			displayPlayButton();
		}

	};
	
	
	//-1 means no pending seek position
	int positionOverride=-1;
	
	/**
	 * Seeks only when the finger is lifted, not while dragging. Seeking is ignored during an ad,
	 * or when the player is missing or not in state 0 or 1.
	 */
	private OnSeekBarChangeListener seekBarChangeListener=new OnSeekBarChangeListener() {
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {			
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int position=seekBar.getProgress();
			if (PlaybackService.player==null) return;
        	if (PlaybackService.player.state!=1 && PlaybackService.player.state!=0) return;
			if (PlaybackService.ad_playing) return;
			PlaybackService.player.seek(position);
			positionOverride=position;
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};
	
	/**
	 * Cycles the stored mode 0 → 1 → 2 → 0; from 2 the increment gives 3, which wraps to 0.
	 */
	private View.OnClickListener repeatButtonClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			int  state = getRepeat(PlayerActivity.this);
			state++;
			if (state>2) state=0;
			setRepeat(PlayerActivity.this, state);
			
			updateRepeatButton();
			onChangeRepeatState();
		}
	};
	
	/**
	 * Tints the button with one of the two theme colors chosen in onCreate instead of swapping the
	 * image.
	 */
	public void updateBroadcastButton() {
		boolean enabled = AudioBroadcast.isEnabled();
		int res = enabled ? player_broadcast_button : player_broadcast_button_inactive;
		mBroadcast.setColorFilter(res);
	}
	
	private View.OnClickListener broadcastButtonClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			AudioBroadcast.showBroadcastDialog(PlayerActivity.this);
		}
	};
	
	/**
	 * Order matters here. The content view must exist before any findViewById. Theme resources
	 * must be picked before the update*Button calls, and the service state must be restored before
	 * its fields are read.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_player);
        
        setupMenuButton();
        setHeaderTitle(R.string.menu_player);
                
        if (ThemeColorsHelper.isLightTheme()){//black drawables
        	player_play_button = R.drawable.ic_play_black_24dp;
        	player_pause_button = R.drawable.ic_pause_black_24dp;
        	player_repeat_button_all = R.drawable.ic_repeat_black_24dp;
        	player_repeat_button = R.drawable.ic_repeat_one_black_24dp;
        	player_repeat_button_inactive = R.drawable.ic_repeat_inactive_black_24dp;
        	player_broadcast_button = 0xFF757575;
        	player_broadcast_button_inactive = 0xFFBEBEBE;
        }
        else{//white drawables
        	player_play_button = R.drawable.ic_play_white_24dp;
        	player_pause_button = R.drawable.ic_pause_white_24dp;
        	player_repeat_button_all = R.drawable.ic_repeat_white_24dp;
        	player_repeat_button = R.drawable.ic_repeat_one_white_24dp;
        	player_repeat_button_inactive = R.drawable.ic_repeat_inactive_white_24dp;
        	player_broadcast_button = 0xFFFFFFFF;
        	player_broadcast_button_inactive = 0xFF858585;
        }
        
        // Restores the service's saved state so the reads of episode, position and audios below
        // see it.
        PlaybackService.restoreState(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        startTimer();
        
        Intent intent = getIntent();
        from_notification = intent.getBooleanExtra("com.audioanywhere.from_notification", false);
    	
        if (PlaybackService.episode!=null) displayEpisode();
        mPlay=(ImageButton)findViewById(R.id.play);
		mNext=(ImageButton)findViewById(R.id.next);
		mPrevious=(ImageButton)findViewById(R.id.previous);
		mShuffle=(ImageButton)findViewById(R.id.shuffle);
		mRepeat=(ImageButton)findViewById(R.id.repeat);
		mBroadcast=(ImageButton)findViewById(R.id.broadcast);
		
		updateRepeatButton();
		updateBroadcastButton();
		
        updateShuffleButton();
        
        seekBar=(SeekBar)findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        SeekBarHelper.setSeekBarColor(seekBar, Theme);
		
        mPlay.setOnClickListener(playButtonClick);
		mNext.setOnClickListener(nextButtonClick);
		mPrevious.setOnClickListener(previousButtonClick);
		mShuffle.setOnClickListener(shuffleButtonClick);
		mRepeat.setOnClickListener(repeatButtonClick);
		mBroadcast.setOnClickListener(broadcastButtonClick);
		
		lv_audio_list = (ListView)findViewById(R.id.lv_user_list);
		PlaybackService.addCallback(playerCallback);
		displayPlayButton();
        // With a live player in state 0 or 1, its own values are shown. Otherwise the episode's
        // stored duration and the saved position are drawn, and positionOverride keeps the timer
        // from overwriting them until playback reaches that point.
        if (PlaybackService.episode!=null){
        	if (PlaybackService.player!=null && (PlaybackService.player.state==0 || PlaybackService.player.state==1) ){
        		displayProgress(PlaybackService.player.getDuration(), PlaybackService.player.getCurrentPosition(), PlaybackService.player.getBufferPercents());
            }    	
            else{
            	int duration_ = (int) PlaybackService.episode.duration;
            	int position_ = PlaybackService.position;
            	displayProgress(duration_, position_, 0);  
            	positionOverride=position_;
            }
			showPlayerControls(true);
        }
        else showPlayerControls(false);
        
        displayListData();
        scrollToCurrentAudioDelayed(false);
        
        TextView tv_song=(TextView)findViewById(R.id.song);
        // Lets a song title too long for its view scroll.
        tv_song.setMovementMethod(ScrollingMovementMethod.getInstance());
    }
	
	/**
	 * Redraws the rows each time the screen becomes visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		notifyList();
	}
	
	@Override
	public void onDestroy() {
		PlaybackService.removeCallback(playerCallback);
		handler.removeCallbacks(task);
		super.onDestroy();
	}
	
	/**
	 * The menu is rebuilt on every opening, so the lyrics item follows the current episode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();
		fillMenuItems(menu);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 8:
			showSongText();
			return true;
		// Does nothing when no episode is loaded, but the item still counts as handled.
		case 9:
			if (PlaybackService.episode!=null)
				AudioClickHelper.searchSongArtist(this, PlaybackService.episode.artist);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
