/*
 * A compact player bar that mirrors the static state held in PlaybackService: the current episode,
 * the player and its numeric state. Button taps send "play", "resume" or "pause" intents to the
 * service, and a tap on the bar opens PlayerActivity. While the bar is attached to a window,
 * player callbacks redraw the title and button, and a handler task copies duration, position and
 * buffer level into the seek bar once a second. Releasing the seek bar calls seek on the player,
 * and closing the bar sets is_active false so later state changes keep it hidden.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.SeekBarHelper;

import su.normedex.sovietkate.theme.ThemeColorsHelper;

public class MiniPlayer extends FrameLayout{
	ImageButton mPlay;
	SeekBar seekBar;
	int player_play_button;
	int player_pause_button;
	/**
	 * Cleared by the close button; while false, onStateChanged no longer makes the bar visible
	 * again, though playback itself is left alone.
	 */
	boolean is_active=true;
	/**
	 * Created on the thread that builds the view, so the polling task runs on that thread's
	 * looper; scheduling the task and removing it in onDetachedFromWindow both go through this one
	 * instance.
	 */
	Handler handler=new Handler();
	
	OnClickListener playButtonClick=new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// With no player, or a player in state 1, 4 or 2, a tap starts playback; state 0
			// pauses; any other state, such as 3 or 5, makes the tap do nothing.
			if (PlaybackService.player==null || (PlaybackService.player!=null 
					&& (PlaybackService.player.state==1 
					|| PlaybackService.player.state==4
					|| PlaybackService.player.state==2)))
				playAudio(); 
			else if (PlaybackService.player!=null && PlaybackService.player.state==0)
				pauseAudio();
		}
	};
	
	private OnClickListener miniPlayerClick=new OnClickListener(){
		
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(getContext(),PlayerActivity.class);
			getContext().startActivity(intent);
		}
	};
	
	private OnClickListener closePlayerClick=new OnClickListener(){
		
		@Override
		public void onClick(View v) {
			setActive(false);
		}
	};
	
	
	/**
	 * Icons must be chosen before displayPlayButton runs. seekBar must be found before
	 * displayProgress runs. The player callback and the progress poll start once the bar is
	 * attached, after every view they touch exists.
	 */
	private void init(Context context){
		LeakDetector.getInstance().monitorObject(this);
		// Inflated without a parent and then added as the only child, which is why the callbacks
		// later reach it as getChildAt(0).
		View rootView=LayoutInflater.from(context).inflate(R.layout.mini_player, null, false);
		addView(rootView);
		
		if (ThemeColorsHelper.isLightTheme()){
			player_play_button=R.drawable.btn_play;
			player_pause_button=R.drawable.btn_pause;
		} else {
			player_play_button=R.drawable.btn_play_dark;
			player_pause_button=R.drawable.btn_pause_dark;
		}
		
		mPlay=(ImageButton)rootView.findViewById(R.id.anbtnPlay);
		mPlay.setOnClickListener(playButtonClick);
		View mini_player=rootView.findViewById(R.id.mini_player);
		mini_player.setOnClickListener(miniPlayerClick);
		View button=rootView.findViewById(R.id.btn_close);
		button.setOnClickListener(closePlayerClick);
		
		// Without an episode the bar starts hidden; onStateChanged can show it later.
		if (PlaybackService.episode!=null){
			setVisibility(View.VISIBLE);
			displayPlayButton();
			displayEpisode(rootView);
		} else {
			setVisibility(View.GONE);
		}
		
		seekBar=(SeekBar)rootView.findViewById(R.id.sb_seek);
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		SeekBarHelper.setSeekBarColor(this.seekBar,BaseActivity.Theme);
		
		if (PlaybackService.episode!=null){
			// Live values come from the player only in state 0 or 1; otherwise the saved episode
			// duration and PlaybackService.position fill the bar, with nothing shown as buffered.
			if (PlaybackService.player!=null && (PlaybackService.player.state==0 
					|| PlaybackService.player.state==1))
				displayProgress(PlaybackService.player.getDuration(), PlaybackService.player.getCurrentPosition(), PlaybackService.player.getBufferPercents());
			else
				displayProgress((int)PlaybackService.episode.duration,PlaybackService.position,0);
		}
		
		// Этот кусок кода нужен для того, чтобы заработала функция бегущей (бегущее) строки
		TextView header=(TextView)rootView.findViewById(R.id.anTxtEpisodeTitle);
		header.setSelected(true);
	}
	
	
	private void displayPlayButton(){
		// Pause icon for states 0, 5 and 3, play icon for every other state and for a missing
		// player.
		if (PlaybackService.player!=null && (PlaybackService.player.state==0 || PlaybackService.player.state==5
				|| PlaybackService.player.state==3)){
			mPlay.setImageResource(player_pause_button);
			mPlay.setContentDescription(getContext().getText(R.string.acs_pause));
			Log.i("Kate.MiniPlayer","Display Pause");
		} else {
			mPlay.setImageResource(player_play_button);
			mPlay.setContentDescription(getContext().getText(R.string.acs_play));
			Log.i("Kate.MiniPlayer","Display Play");
		}
	}
	
	private void displayEpisode(View rootView){
		if (PlaybackService.episode==null)
			return;
		TextView txtEpisodeTitle=(TextView)rootView.findViewById(R.id.anTxtEpisodeTitle);
		if (PlaybackService.ad_playing)
			txtEpisodeTitle.setText(R.string.advertisement);
		else
			txtEpisodeTitle.setText(PlaybackService.episode.artist+" - "+PlaybackService.episode.title);
	}
	
	private void playAudio(){
		Intent intent;
		// With an episode already loaded the service is asked to resume it, otherwise to start
		// playing; the pause icon is set at once, and displayPlayButton redraws it when the player
		// reports back through the callback.
		if (PlaybackService.episode!=null){
			intent=new Intent(getContext(),PlaybackService.class);
			intent.setAction("resume");
			getContext().startService(intent);
			mPlay.setImageResource(player_pause_button);
		} else{
			Intent playIntent=new Intent(getContext(),PlaybackService.class);
			playIntent.setAction("play");
			getContext().startService(playIntent);
			mPlay.setImageResource(player_pause_button);
		}
	}
	
	private void pauseAudio(){
		Intent intent;
		intent=new Intent(getContext(),PlaybackService.class);
		intent.setAction("pause");
		getContext().startService(intent);
		Log.i("Kate.MiniPlayer","pauseAudio");
		mPlay.setImageResource(player_play_button);
	}
	
	
	Player.PlayerCallback playerCallback=new Player.PlayerCallback(){
		
		@Override
		public void onStartBuffering() {
		}

		@Override
		public void onPrepared() {
			displayPlayButton();
		}

		@Override
		public void onCompletion() {
			displayPlayButton();
		}

		@Override
		public void onError() {
			displayPlayButton();
		}

		@Override
		public void onStateChanged() {
			// Only ever shows the bar here, never hides it, and only while is_active; the title
			// and button are refreshed either way.
			if (is_active && PlaybackService.episode!=null)
				setVisibility(View.VISIBLE);
			displayEpisode(getChildAt(0));
			displayPlayButton();
		}

		@Override
		public void onNextEpisode() {
			displayEpisode(getChildAt(0));
		}
		
	};
	
	
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener=new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			int progress=seekBar.getProgress();
			// A seek is sent only when a player exists in state 0 or 1 and no advertisement is
			// playing; otherwise the release is ignored. Progress is in the player's duration
			// units because displayProgress set the bar's maximum from getDuration.
			if (PlaybackService.player==null)
				return;
			if (PlaybackService.player.state!=1 && PlaybackService.player.state!=0)
				return;
			if (PlaybackService.ad_playing)
				return;
			
			PlaybackService.player.seek(progress);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};
	
	
	private void displayProgress(int duration, int position, int buffer){
		seekBar.setMax(duration);
		seekBar.setProgress(position);
		// The buffer is a percentage scaled onto the duration: duration 200000 with buffer 25
		// gives 200000/100*25 = 50000, truncated by the int cast.
		seekBar.setSecondaryProgress((int)((double)duration/100.0*(double)buffer));
	}
	
	
	public MiniPlayer (Context context){
	    super(context);
	    init(context);
	}
	
	public MiniPlayer (Context context, AttributeSet attrs){
		super(context, attrs);
	    init(context);
	}
	
	public void setActive(boolean active){
		is_active=active;
		if (!active)
			setVisibility(View.GONE);
	}
	
	public void startTimer(){
	    // Posts one run of task a second later; each run then schedules the next through
	    // scheduleNextRun.
	    handler.postDelayed(task, 1000);
	}
	
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		PlaybackService.addCallback(playerCallback);
		startTimer();
	}
	
	/**
	 * A bar that leaves its window, as when its screen is destroyed, is no longer updated or
	 * polled, so neither the static callback list nor the handler keeps it; both start again if it
	 * is attached anew.
	 */
	@Override
	protected void onDetachedFromWindow(){
		PlaybackService.removeCallback(playerCallback);
		handler.removeCallbacks(task);
		super.onDetachedFromWindow();
	}
	
	Runnable task=new Runnable(){
		@Override
		public void run() {
			try{
				// Each early return still passes through finally, so polling goes on even while
				// nothing is playing.
				if (PlaybackService.player==null)
					return;
				if (PlaybackService.player.state!=0 && PlaybackService.player.state!=1)
					return;
				if (PlaybackService.episode==null)
					return;
					
				final int dur=PlaybackService.player.getDuration();
				final int pos=PlaybackService.player.getCurrentPosition();
				final int buf=PlaybackService.player.getBufferPercents();
				
				// A zero duration is skipped, so setMax(0) is never applied to the bar.
				if (dur==0)
					return;
				// Values are read on the handler's thread and then drawn through the view's own
				// post, which runs on the UI thread.
				post(new Runnable(){
					@Override
					public void run() {
						displayProgress(dur, pos, buf);
					}
				});
			} finally{
				scheduleNextRun();
			}
		}
	};
	
	
	/**
	 * Polling stops once the hosting Activity is finishing or the bar is detached. With a
	 * non-Activity context an error is reported and polling continues.
	 */
	private void scheduleNextRun(){
		Context context=getContext();
		if (context instanceof Activity){
			if (((Activity)context).isFinishing())
				return;
		} else {
			Helper.reportError(new Exception("Context "+context.getClass().toString()));
		}
		handler.postDelayed(task, 1000);
	}
}
