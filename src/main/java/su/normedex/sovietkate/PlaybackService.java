/*
 * Runs audio playback as a started background service. It owns one static Player, a static play
 * order (audios, with the unshuffled primary_audios kept beside it) and the current episode, and
 * turns start intents named play, pause, next, previous, resume and hide_notification into player
 * calls. Player events come back through playerCallback, which passes them on to weakly held
 * PlayerCallback listeners and moves through the playlist when a track completes. Starting a track
 * updates the notification, audio focus, media-button and remote-control registration, saved
 * preferences and stats reports. A preroll ad may run first; while ad_playing is set, player
 * events go to the ad SDK's listener instead.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.my.target.instreamads.InstreamAudioAd;
import com.my.target.instreamads.InstreamAudioAdPlayer;
import com.elvaza.utils.AudioAdCounter;
import com.elvaza.utils.AudioBroadcast;
import com.elvaza.utils.BackgroundMusicCounter;
import com.elvaza.utils.LastFmHelper;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.VkStatsReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import su.normedex.sovietkate.Player.PlayerCallback;
import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.audio_cache.AudioCache;
import su.normedex.sovietkate.music.AudioFocusHelper;
import su.normedex.sovietkate.music.AudioFocusHelperInterface;
import su.normedex.sovietkate.music.MusicFocusable;
import su.normedex.sovietkate.music.MusicIntentReceiver;

@SuppressLint("InlinedApi")
public class PlaybackService extends Service {
	/**
	 * Static so other components can reach it without binding; it is assigned in onCreate and
	 * stays null until the service has been created.
	 */
	public static Player player;
	/**
	 * Play order actually walked by next and previous. It is a copy of primary_audios that
	 * changeShuffleState shuffles or resets.
	 */
	static ArrayList<Audio> audios;
	private static ArrayList<Audio> primary_audios;
	/**
	 * Current track. restoreState fills it from preferences, and playNext, playPrevious and
	 * handleStart's play path read or replace it.
	 */
	public static su.normedex.sovietkate.api.Audio episode;
	/**
	 * Weak references, so a registered listener is not kept alive by this list. Cleared entries
	 * are pruned whenever a callback is added or removed.
	 */
	private static ArrayList<WeakReference<PlayerCallback>> callbacks = new ArrayList<WeakReference<PlayerCallback>>();
	/**
	 * Offset to seek to once the next track is prepared. saveState and restorePosition set it;
	 * onPrepared and the play action reset it to 0.
	 */
	static int position = 0;
	/**
	 * Reused across notification updates on API 11 and above, and dropped in onDestroy.
	 */
	NotificationCompat.Builder notification_builder;
	TestPhoneStateListener phoneListener;
	NoisyAudioStreamReceiver myNoisyAudioStreamReceiver;
	/**
	 * Marks a pause caused by a call. While it is set, pause does not schedule the delayed stop.
	 */
	private boolean pause_if_call = false;
	private RemoteControlClientCompat mRemoteControlClientCompat;
	private ComponentName mMediaButtonReceiverComponent;
	private AudioManager mAudioManager;
	/**
	 * Set in the ad's onLoad and cleared on error, no-ad or complete. While true, player callbacks
	 * are forwarded to adPlayerListener and most user commands are ignored.
	 */
	static boolean ad_playing = false;
	/**
	 * Wall-clock milliseconds when play() last started a track; trackAudioPlay reports it in
	 * seconds.
	 */
	private static long playback_start = 0;
	/**
	 * Numeric origin of the current playlist, turned into report labels by getSourceForAudio and
	 * getSourceForAd.
	 */
	static int source = 0;
	InstreamAudioAdPlayer.AdPlayerListener adPlayerListener;
	AudioFocusHelperInterface mAudioFocusHelper = null;
	enum AudioFocus {
		NoFocusNoDuck,   // we don't have audio focus, and can't duck
		NoFocusCanDuck,  // we don't have focus, but can play at a low volume
		// ("ducking")
		Focused          // we have full audio focus
	}
	/**
	 * tryToGetAudioFocus reads it to skip a request when focus is already held; the MusicFocusable
	 * callbacks keep it current.
	 */
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
	/**
	 * Callers set this before calling changeShuffleState. setAudios and the hide_notification
	 * action reset it to false.
	 */
	static boolean is_shuffle;
	
	/**
	 * The only callback given to the Player, in onCreate. Completion and error events check
	 * ad_playing first, so an ad's audio never advances the playlist.
	 */
	Player.PlayerCallback playerCallback = new Player.PlayerCallback() {
		public void onCompletion() {
			Log.i("Kate.PlaybackService", "onCompletion");
			// During an ad, completion ends the ad instead of moving to the next track.
			if(ad_playing){
				adPlayerListener.onAdAudioCompleted();
				return;
			}
			BackgroundMusicCounter.musicStop();
			for (WeakReference<PlayerCallback> ref : callbacks) {
				if (ref.get() != null)
					ref.get().onCompletion();
			}
			// A finished track reports its full duration as the played time.
			trackAudioPlay(episode.duration);
			LastFmHelper.sendBroadcastComplete(episode);

			// When the background limit is reached and no activity is visible, playback stops
			// after this track instead of continuing.
			if(BackgroundMusicCounter.isLimit()&&ActivityCounter.getVisibleCount()==0){
				BackgroundMusicCounter.toast();
				return;
			}
			// Repeat mode 1 replays the same track. Every other mode goes through playNext, where
			// mode 2 wraps from the end back to the first track.
			if(1==PlayerActivity.getRepeat(KApplication.current.getApplicationContext()))
				repeat();
			else
				playNext();
		}

		public void onPrepared() {
		try{
			if(ad_playing)
				return;
			Log.i("Kate.PlaybackService", "onPrepared:position="+position);
			// Restores full volume in case a focus loss had ducked it to 0.1.
			player.setVolume(1, 1);
			// Resumes a saved offset. For example, a stored position of 42000 is sought to here,
			// then reset to 0 so later tracks start from the beginning.
			if (position != 0) {
				Log.i("Kate.PlaybackService", "seeking");
				player.seek(position);
				position = 0;
			}
			// Stores the real length so the remote-control metadata and the completion report use
			// it.
			episode.duration = player.getDuration();
			for (WeakReference<PlayerCallback> ref : callbacks) {
				if (ref.get() != null)
					ref.get().onPrepared();
			}
			BackgroundMusicCounter.musicStart();
		}catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		}

		public void onNextEpisode() {
		}

		public void onError() {
			// An error during an ad is handed to the SDK, and the playlist state stays untouched.
			if(ad_playing){
				adPlayerListener.onAdAudioError("Some error");
				return;
			}
			BackgroundMusicCounter.musicStop();
			cancelNotification();
			for (WeakReference<PlayerCallback> ref : callbacks) {
				if (ref.get() != null)
					ref.get().onError();
			}
			// Drops the saved offset so the next play does not seek into a track that failed.
			position=0;
			giveUpAudioFocus();
		}

		public void onStartBuffering() {
			for (WeakReference<PlayerCallback> ref : callbacks) {
				if (ref.get() != null)
					ref.get().onStartBuffering();
			}
		}

		public void onStateChanged() {
			notifyStateChanged();
		}
	};
	public static void addCallback(PlayerCallback callback) {
		// Prunes first so the list does not fill up with cleared entries.
		removeEmptyReferences();
		callbacks.add(new WeakReference<PlayerCallback>(callback));
	}
	public static void removeCallback(PlayerCallback callback){
		removeEmptyReferences();
		// Compares by identity and removes only the first match. The loop breaks right after the
		// removal, before iterating again.
		for(WeakReference<PlayerCallback> ref:callbacks){
			if(ref.get()!=null&&ref.get()==callback){
				callbacks.remove(ref);
				break;
			}
		}
	}
	private static void removeEmptyReferences(){
		// The index advances only when nothing was removed, because a removal shifts the next
		// entry into slot i.
		for(int i=0;i<callbacks.size();){
			if(callbacks.get(i).get()==null)
				callbacks.remove(i);
			else
				i++;
		}
	}

	/**
	 * Binding is not supported; clients use the static fields and start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Besides the listeners, refreshes every audio widget so its controls match the player.
	 */
	private void notifyStateChanged(){
		for (WeakReference<PlayerCallback> ref : callbacks) {
			if (ref.get() != null)
				ref.get().onStateChanged();
		}
		KateWidgetAudio.updateAll(this);
	}
	
	/**
	 * Shared by onStart and onStartCommand. Each action is tested with its own if, so exactly one
	 * branch runs for a given action string. Any exception is reported instead of crashing the
	 * service.
	 */
	private void handleStart(Intent intent, int startId) {
	try{
		Log.i("Kate.PlaybackService", "handleStart");
		// Any incoming command cancels a pending delayed stop, so the service stays alive while in
		// use.
		mDelayedStopHandler.removeCallbacks(mDelayedStopRunnable);
		if (intent == null||intent.getAction()==null)
			return;
		String action = intent.getAction();
		if (action.equals("play")) {
			if(ad_playing)
				return;
			if(BackgroundMusicCounter.isLimit()&&ActivityCounter.getVisibleCount()==0){
				BackgroundMusicCounter.toast();
				return;
			}
			position = 0;
			// Despite its name, this is true for tracks with a negative aid, and those tracks
			// never get a preroll.
			boolean is_not_ad = episode != null && episode.aid < 0;
			// A preroll needs API 14 and AudioAdCounter's approval. initAd's listener then starts
			// the track itself once the ad finishes, fails or is absent.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH && !is_not_ad && AudioAdCounter.shouldPlayAd()){
				initAd();
			}else{
				if (episode != null) {
					play(episode);
				}
				else {
					// With no current episode, getNext returns null, so this either wraps to the
					// first track in repeat mode 2 or stops.
					playNext();
				}
			}
		}
		if (action.equals("pause")) {
			pause();
		}
		if (action.equals("next")) {
			if(ad_playing)
				return;
			// Stops the background counter for the track being skipped before the limit check.
			BackgroundMusicCounter.musicStop();
			if(BackgroundMusicCounter.isLimit()&&ActivityCounter.getVisibleCount()==0){
				BackgroundMusicCounter.toast();
				// Pauses only when the player is in state 0, so a player in any other state is
				// left alone.
				if(player.state == 0)
					pause();
				return;
			}
			// A null duration makes trackAudioPlay report the current position as the played time.
			trackAudioPlay(null);
			playNext();
		}
		if (action.equals("previous")) {
			if(ad_playing)
				return;
			BackgroundMusicCounter.musicStop();
			if(BackgroundMusicCounter.isLimit()&&ActivityCounter.getVisibleCount()==0){
				BackgroundMusicCounter.toast();
				if(player.state == 0)
					pause();
				return;
			}
			trackAudioPlay(null);
			playPrevious();
		}
		if (action.equals("resume")) {
			if(BackgroundMusicCounter.isLimit()&&ActivityCounter.getVisibleCount()==0){
				BackgroundMusicCounter.toast();
				return;
			}
			resume();
		}
		if (action.equals("hide_notification")) {
			// Dismissing the notification pauses playback, releases focus, saves the position,
			// schedules the stop and clears the shuffle flag; the current play order is left
			// unchanged.
			cancelNotification();
			giveUpAudioFocus();
			player.pause();
			BackgroundMusicCounter.musicStop();
			LastFmHelper.sendBroadcastPause(episode);
			saveState();
			stopServiceDelayed();
			is_shuffle=false;
		}
	}catch(Throwable ex){
		ex.printStackTrace();
		Helper.reportError(ex);
	}
	}

	/**
	 * With fore set to true, the notification makes the service foreground; with false it is only
	 * posted. Both use id 10, so each call replaces the same notification.
	 */
	private void displayNotification(boolean fore) {
	try{
		Intent notificationIntent = new Intent(this, PlayerActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		notificationIntent.putExtra("com.audioanywhere.from_notification", true);
		Notification notification = null;
		// API 11 and above get a custom layout with button actions; older versions get only a
		// title and text.
		if (Build.VERSION.SDK_INT > 10) {
			Intent intent = new Intent(this, PlaybackService.class);
			// States 0, 3 and 5 count as playing, so the main button sends pause. Otherwise it
			// sends resume when there is a track, or play when there is none.
			boolean is_playing = player!=null&&(player.state == 0||player.state == 3||player.state == 5);
			if(is_playing)
				intent.setAction("pause");
			else
				if(episode!=null)
					intent.setAction("resume");
				else
					intent.setAction("play");
			// All four PendingIntents share request code 1 but carry different actions, which
			// keeps them distinct to the system.
			PendingIntent playPendingIntent = PendingIntent.getService(this, 1, intent, 0);
			
			intent = new Intent(this, PlaybackService.class);
			intent.setAction("previous");
			PendingIntent prevPendingIntent = PendingIntent.getService(this, 1, intent, 0);
			
			intent = new Intent(this, PlaybackService.class);
			intent.setAction("next");
			PendingIntent nextPendingIntent = PendingIntent.getService(this, 1, intent, 0);
			
			intent = new Intent(this, PlaybackService.class);
			intent.setAction("hide_notification");
			PendingIntent onHidePendingIntent = PendingIntent.getService(this, 1, intent, 0);
			
			RemoteViews contentView = new RemoteViews(getPackageName(),
					2131427379);
			contentView.setTextViewText(R.id.notification_artist, episode.artist);
			contentView.setTextViewText(R.id.notification_title, episode.title);
			// Below API 21 only the play icon is changed; the other button icons keep the layout's
			// images.
			if(Build.VERSION.SDK_INT<21){
				contentView.setImageViewResource(R.id.notification_play,
						is_playing ? 2131231254 : 2131231259);
			}else{
				contentView.setImageViewResource(R.id.notification_play,
						is_playing ? 2131231255 : 2131231260);
				contentView.setImageViewResource(R.id.notification_next,
						2131231250);
				contentView.setImageViewResource(R.id.notification_prev,
						2131231265);
				contentView.setImageViewResource(R.id.notification_hide,
						2131230860);
			}
			contentView.setOnClickPendingIntent(R.id.notification_prev,
					prevPendingIntent);
			contentView.setOnClickPendingIntent(R.id.notification_play,
					playPendingIntent);
			contentView.setOnClickPendingIntent(R.id.notification_next,
					nextPendingIntent);
			contentView.setOnClickPendingIntent(R.id.notification_hide, onHidePendingIntent);
			if(notification_builder==null)
				notification_builder = new NotificationCompat.Builder(this);
			notification_builder
					.setSmallIcon(2131231233).setContent(contentView);
			notification_builder
					.setContentIntent(PendingIntent.getActivity(this, 1, notificationIntent, 0));
			// Public visibility lets the controls show on the lock screen.
			notification_builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			notification = notification_builder.build();
		} else {
			NotificationCompat.Builder notification_builder = new NotificationCompat.Builder(this);
			notification_builder
					.setSmallIcon(2131231234)
					.setContentTitle(getText(2131624003))
					.setContentText(episode.title).setContentIntent(
							PendingIntent.getActivity(this, 0,
									notificationIntent, 0));
			notification = notification_builder.getNotification();
		}
		// The ongoing flag keeps the notification from being swiped away even after foreground
		// state ends.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		if(fore){
			startForeground(10, notification);
			Log.i("Kate.PlaybackService", "start foreground state");
		}
		else{
			simpleDisplayNotification(notification);
		}
	}catch(Throwable ex){
		Helper.reportError(ex);
		ex.printStackTrace();
	}
	}
	
	private void simpleDisplayNotification(Notification notification){
		NotificationManager notificationManager = (NotificationManager) this
		.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(10, notification);
	}
	
	/**
	 * Returns silently when no URI can be resolved, leaving state unchanged. Otherwise it records
	 * the start time, starts the player, saves state, goes foreground and then requests focus.
	 */
	private void play(su.normedex.sovietkate.api.Audio episode) {
		String uri = getAudioUri(episode);
		if(TextUtils.isEmpty(uri))
			return;
		playback_start = System.currentTimeMillis();
		player.play(uri);
		LastFmHelper.sendBroadcastStart(episode);
		saveState();
		displayNotification(true);
		AudioBroadcast.broadcastInThread(episode);
		
		tryToGetAudioFocus();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			updateRemoteControlClientData();
		}
	}

	/**
	 * A cached copy takes precedence over the network url. The result is null when episode is null
	 * or neither source exists.
	 */
	private String getAudioUri(Audio episode) {
		String uri = null;
		if(episode!=null){
			if (episode.url != null)
				uri = episode.url;
			String uri_cache = AudioCache.tryFromCache(episode);
			if (uri_cache != null)
				uri = uri_cache;
		}
		return uri;
	}

	private void playNext() {
		// Does nothing while the player is in state 3.
		if (player.state == 3)
			return;
		// try to get next episode from playlist
		su.normedex.sovietkate.api.Audio next = getNext();
		// Repeat mode 2 wraps the end of the list to the first unrestricted track.
		if((next==null)&&(2==PlayerActivity.getRepeat(this)))
			next = getFirst();
		if (next != null) {
			episode = next;
			// Listeners are told before play so they can update for the new episode.
			for (WeakReference<PlayerCallback> ref : callbacks) {
				if (ref.get() != null)
					ref.get().onNextEpisode();
			}
			play(episode);
		}
		else{
			// At the end of the list, foreground state is dropped (the notification stays on API
			// 11 and above) and a delayed stop is scheduled.
			stopForegroundWithNotification();
			stopServiceDelayed();
		}
	}
	/**
	 * Inserts a right after the current episode, matched by aid and owner_id, or appends it when
	 * the current track is last or not found. For example, playing B in [A,B,C] gives [A,B,a,C].
	 * Only the play order changes, not primary_audios. Does nothing without a playlist, an episode
	 * or any entries.
	 */
	static void playNext(su.normedex.sovietkate.api.Audio a) {
		if (audios == null)
			return;
		if (episode == null)
			return;
		if (audios.size() == 0)
			return;
		for (int i = 0; i < audios.size(); i++) {
			if (audios.get(i).aid == episode.aid&&audios.get(i).owner_id == episode.owner_id) {
				if (i + 1 >= audios.size()) {
					audios.add(a);
					return;
				}
				audios.add(i + 1, a);
				return;
			}
		}
		audios.add(a);
		return;
	}
	/**
	 * Keeps the caller's list as primary_audios and plays from a copy of it, turning shuffle off.
	 */
	static void setAudios(ArrayList<Audio> audios) {
		primary_audios = audios;
		PlaybackService.audios = new ArrayList<Audio>(primary_audios);
		is_shuffle = false;
	}
	/**
	 * When is_shuffle is true, shuffles the play order and moves the current episode to the front,
	 * so next continues through every other track. When it is false, rebuilds the order from
	 * primary_audios.
	 */
	static void changeShuffleState(){
		if(audios==null)
			return;
		if(is_shuffle){
			Collections.shuffle(audios);
			if(episode!=null&&audios.contains(episode)){
				audios.remove(episode);
				audios.add(0,episode);
			}
		}
		else{
			audios.clear();
			audios.addAll(primary_audios);
		}
	}
	/**
	 * Finds the current episode from the start by aid and owner_id, then returns the first later
	 * track that AudioClickHelper.restricted does not reject. For example, [A, B(restricted), C]
	 * from A gives C. Returns null when the episode is last, not found, or followed only by
	 * restricted tracks.
	 */
	Audio getNext() {
		if (audios == null)
			return null;
		if (episode == null)
			return null;
		if (audios.size() == 0)
			return null;
		for (int i = 0; i < audios.size(); i++) {
			if (audios.get(i).aid == episode.aid&&audios.get(i).owner_id == episode.owner_id) {
				for (int j = i + 1; j < audios.size(); j++) {
					if(!AudioClickHelper.restricted(audios.get(j)))
						return audios.get(j);
				}
				return null;
			}
		}
		return null;
	}
	/**
	 * Used only for the repeat-all wrap: returns the first unrestricted track, or null when every
	 * entry is restricted.
	 */
	Audio getFirst() {
		if (audios == null)
			return null;
		if (audios.size() == 0)
			return null;
		for (int i = 0; i < audios.size(); i++)
			if(!AudioClickHelper.restricted(audios.get(i)))
				return audios.get(i);
		return null;
	}
	/**
	 * Scans from the end, so a duplicate entry matches its last occurrence, then returns the
	 * nearest earlier unrestricted track. There is no wrap-around.
	 */
	Audio getPrevious() {
		if (audios == null)
			return null;
		if (episode == null)
			return null;
		for (int i = audios.size() - 1; i >= 0; i--) {
			if (audios.get(i).aid == episode.aid&&audios.get(i).owner_id == episode.owner_id) {
				for (int j = i - 1; j >= 0; j--) {
					if(!AudioClickHelper.restricted(audios.get(j)))
						return audios.get(j);
				}
				return null;
			}
		}
		return null;
	}
	private void playPrevious() {
		// try to get previous episode from playlist
		Audio previous = getPrevious();
		if (previous != null) {
			episode = previous;
			// Backward moves also fire onNextEpisode, the only change-of-track event listeners
			// receive.
			for (WeakReference<PlayerCallback> ref : callbacks) {
				if (ref.get() != null)
					ref.get().onNextEpisode();
			}
			play(episode);
			return;
		}
		// At the first track, behaves like the end of the list in playNext.
		stopForegroundWithNotification();
		stopServiceDelayed();
	}
	private void pause() {
	try{
		player.pause();
		BackgroundMusicCounter.musicStop();
		LastFmHelper.sendBroadcastPause(episode);
		// After foreground state ends, the notification is posted again in non-foreground form on
		// API 11 and above, now showing the resume button.
		stopForegroundWithNotification();
		// A pause caused by a call keeps the service alive however long the call lasts.
		if(!pause_if_call)
			stopServiceDelayed();
		saveState();
		if(Build.VERSION.SDK_INT > 10 && episode!=null)
			displayNotification(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setPauseStateRemoteControlClient();
		}
	}catch(Throwable ex){
		ex.printStackTrace();
		// The player state is attached to the error report.
		Helper.reportError(ex,"state="+player.state);
	}
	}
	/**
	 * Only a player in state 0 is paused, and the flag marks the pause as caused by the call.
	 */
	private void pauseForCall() {
		if(player.state == 0){
			pause_if_call = true;
			pause();
		}
	}
	/**
	 * State 1 resumes in place. States 2 and 4 reload the track's URI, and onPrepared then seeks
	 * to the saved position. The counter, notification and focus steps run in every case once an
	 * episode exists.
	 */
	private void resume() {
		if(episode==null)
			return;
		AudioBroadcast.broadcastInThread(episode);
		if (player.state == 1){
			player.resume();
			LastFmHelper.sendBroadcastResume(episode);
		}
		BackgroundMusicCounter.musicStart();
		if (player.state == 4||player.state == 2){
			player.play(getAudioUri(episode));
		}
		displayNotification(true);
		tryToGetAudioFocus();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			setPlayStateRemoteControlClient();
		}
	}
	/**
	 * Restarts the finished track through player.resume instead of reloading its URI. It does not
	 * reset playback_start and does not tell listeners about a new episode.
	 */
	private void repeat(){
		if(episode==null)
			return;
		if(BackgroundMusicCounter.isLimit()&&ActivityCounter.getVisibleCount()==0){
			BackgroundMusicCounter.toast();
			return;
		}
		BackgroundMusicCounter.musicStart();
		player.resume();
		LastFmHelper.sendBroadcastStart(episode);
		saveState();
		displayNotification(true);
		AudioBroadcast.broadcastInThread(episode);
		
		tryToGetAudioFocus();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			updateRemoteControlClientData();
		}
	}
	/**
	 * Position is read only in state 0 or 1; in any other state 0 is saved. The value is also
	 * copied into the static position, so the next prepare seeks there. commit writes
	 * synchronously.
	 */
	private void saveState() {
		if(episode==null)
			return;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putLong("audio_id", episode.aid);
		int pos = 0;
		try{
			// the position is only read in states 0 and 1
			if(player.state == 0 || player.state == 1)
				pos = player.getCurrentPosition();
		}catch(IllegalStateException ex){
			Helper.reportError(ex);
			ex.printStackTrace();
		}
		Log.i("Kate.PlaybackService", "saving position="+pos);
		editor.putInt("position", pos);
		position = pos;
		editor.commit();
	}
	/**
	 * Does nothing when an episode is already in memory. An aid of 0 means nothing was saved;
	 * otherwise the track is loaded from the local database together with its position.
	 */
	public static void restoreState(Context context) {
		if(episode!=null)
			return;
		long audio_id = PreferenceManager.getDefaultSharedPreferences(context).getLong("audio_id", 0);
		if(audio_id==0)
			return;
		episode = KApplication.db.fetchAudio(audio_id);
		restorePosition(context);
	}
	private static void restorePosition(Context context) {
		position = PreferenceManager.getDefaultSharedPreferences(context).getInt("position", 0);
		Log.i("Kate.PlaybackService", "restorePosition:position="+position);
	}
	private void setPlayStateRemoteControlClient() {
		if (mRemoteControlClientCompat != null) {
			mRemoteControlClientCompat
					.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		}
	}

	private void setPauseStateRemoteControlClient() {
		if (mRemoteControlClientCompat != null) {
			mRemoteControlClientCompat
					.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
		}
	}
	/**
	 * Creates the client on first use, marks it playing, enables all transport buttons, and
	 * replaces its metadata. editMetadata(true) clears earlier values, so only the current track's
	 * artist, title and duration remain.
	 */
	private void updateRemoteControlClientData() {
		if (mRemoteControlClientCompat == null) {
			initRemoteControlClient();
		}
		setPlayStateRemoteControlClient();
		mRemoteControlClientCompat
				.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
						| RemoteControlClient.FLAG_KEY_MEDIA_NEXT
						| RemoteControlClient.FLAG_KEY_MEDIA_PLAY
						| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
						| RemoteControlClient.FLAG_KEY_MEDIA_STOP);

		if (episode!= null) {
			mRemoteControlClientCompat
					.editMetadata(true)
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST,
							episode.artist)
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
							episode.title)
					.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION,
							episode.duration).apply();
		}
	}
	/**
	 * Uses fields set only on API 14 and above in onCreate, and every call to it is guarded by
	 * that version check.
	 */
	private void registerMediaButtonEventReceiver() {
		mAudioManager
				.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
	}
	private void unregisterMediaButtonEventReceiver() {
		mAudioManager
				.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
	}
	/**
	 * Media buttons are delivered as a broadcast to MusicIntentReceiver through this
	 * PendingIntent, and the client is then registered with the AudioManager.
	 */
	private void initRemoteControlClient() {
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0,
				mediaButtonIntent, 0);

		mRemoteControlClientCompat = new RemoteControlClientCompat(
				mediaPendingIntent);
		RemoteControlHelper.registerRemoteControlClient(mAudioManager,
				mRemoteControlClientCompat);
	}
	/**
	 * An IllegalArgumentException is reported instead of failing onCreate.
	 */
	private void registerMyNoisyAudioStreamReceiver() {
		try {
			IntentFilter intentFilter = new IntentFilter(
					AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			registerReceiver(myNoisyAudioStreamReceiver, intentFilter);
			Log.i("Kate.PlaybackService", "register myNoisyAudioStreamReceiver");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}

	private void unregisterMyNoisyAudioStreamReceiver() {
		try {
			unregisterReceiver(myNoisyAudioStreamReceiver);
			Log.i("Kate.PlaybackService", "unregister myNoisyAudioStreamReceiver");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Helper.reportError(e);
		}
	}
	/**
	 * Ringing or off-hook pauses a player in state 0. Idle only clears pause_if_call when the
	 * player is in state 1; playback does not resume by itself after the call.
	 */
	private class TestPhoneStateListener extends PhoneStateListener {
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// CALL_STATE_IDLE; no calls are currently being placed
				Log.i("TestPhoneStateListener ", "IDLE");
				if (pause_if_call&&player.state == 1) {
					pause_if_call = false;
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.i("TestPhoneStateListener ", "RINGING");
				pauseForCall();
				// CALL_STATE_RINGING. A new call arrived and is ringing or
				// waiting. In the latter case, another call is already active.
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.i("TestPhoneStateListener ", "OFFHOOK");
				pauseForCall();
				// CALL_STATE_OFFHOOK: at least one call exists that is
				// dialing,
				// active, or on hold, and no calls are ringing or waiting.
				break;
			}
		}
	}

	private class NoisyAudioStreamReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent
					.getAction())) {
				Log.i("Kate.PlaybackService", "ACTION_AUDIO_BECOMING_NOISY");
				// pause does not notify listeners itself, so this path does it to keep the UI and
				// widgets in step.
				if(player.state == 0){
					pause();
					notifyStateChanged();
				}
			}
		}
	}

	/**
	 * Requests focus only when it is not already held. The media button receiver is registered
	 * again on every call on API 14 and above.
	 */
	void tryToGetAudioFocus(){
		try{
			if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
					&& mAudioFocusHelper.requestFocus())
				mAudioFocus = AudioFocus.Focused;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				registerMediaButtonEventReceiver();
			}
		}catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	void giveUpAudioFocus() {
	try{
		// The state drops to NoFocusNoDuck only when the helper reports that abandoning succeeded.
		if (mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus())
			mAudioFocus = AudioFocus.NoFocusNoDuck;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			unregisterMediaButtonEventReceiver();
		}
	}catch(Throwable ex){
		ex.printStackTrace();
		Helper.reportError(ex);
	}
	}
	/**
	 * Implementation of the MusicFocusable interface, allowing interaction with
	 * the audio focus controller.
	 */
	MusicFocusable musicFocusable = new MusicFocusable() {
		// States 2 and 4 are excluded from the volume restore.
		public void onGainedAudioFocus() {
			mAudioFocus = AudioFocus.Focused;

			// restore full volume
			if (player.state != 2 && player.state != 4)
				player.setVolume(1, 1);
		}

		// When lowerVolume is set, ducks to 0.1 instead of pausing; both happen only in state 0.
		public void onLostAudioFocus(boolean canDuck, boolean lowerVolume) {
			mAudioFocus = canDuck ?
							AudioFocus.NoFocusCanDuck :
							AudioFocus.NoFocusNoDuck;

			// lower the volume or pause the player
			if (player.state == 0) {
				if (lowerVolume)
					player.setVolume(0.1f, 0.1f);
				else
					pause();
			}
		}
	};
	/**
	 * Runs before the first start command, so player and the receivers exist before handleStart
	 * uses them.
	 */
	@Override
	public void onCreate() {
		Log.i("Kate.PlaybackService", "onCreate");
		super.onCreate();
		player = new Player(playerCallback);
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneListener = new TestPhoneStateListener();
		telephonyManager
				.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		// Create a new NoisyAudioStreamReceiver
		myNoisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
		registerMyNoisyAudioStreamReceiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			mMediaButtonReceiverComponent = new ComponentName(this,
					MusicIntentReceiver.class);
		}
		
		mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), musicFocusable);
	}

	@Override
	public void onDestroy() {
		Log.i("Kate.PlaybackService", "onDestroy");
		// A pending stop runnable must not run after the player is destroyed.
		mDelayedStopHandler.removeCallbacks(mDelayedStopRunnable);
		player.destroy();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		phoneListener = null;

		unregisterMyNoisyAudioStreamReceiver();
				
		notification_builder = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			unregisterMediaButtonEventReceiver();
		}
		
		giveUpAudioFocus();
		mAudioFocusHelper = null;
		
		RemoteControlHelper.unregisterRemoteControlClient(mAudioManager,
				mRemoteControlClientCompat);
		mRemoteControlClientCompat = null;
		mAudioManager = null;
		
		super.onDestroy();
	}
	
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		handleStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleStart(intent, startId);
		// The system will not recreate the service after killing it; a null intent would still
		// return early in handleStart.
		return START_NOT_STICKY;
	}
	/**
	 * 30000 × 8 = 240000 ms, four minutes without a command before the service stops.
	 */
	private static final int STOP_DELAY = 30000*8;
	private Handler mDelayedStopHandler = new Handler();
	Runnable mDelayedStopRunnable = new Runnable() {
		public void run() {
			Log.i("Kate.PlaybackService", "message received");
			// Called when no events are received for the STOP_DELAY period. The
			// service will
			// shutdown only if it is not playing because if it is playing,
			// that means the user
			// is listening to music using headphones, and will likely get
			// angry at us if we
			// shut down and go away before they actually want to.
			if (player.state == 0 || player.state == 3)
				return;

			// Reports the current position as the played time before stopping.
			trackAudioPlay(null);
			stopSelf();
		}
	};
	/**
	 * Removing first means each call restarts the full delay instead of queueing a second stop.
	 */
	protected void stopServiceDelayed() {
		mDelayedStopHandler.removeCallbacks(mDelayedStopRunnable);
		mDelayedStopHandler.postDelayed(mDelayedStopRunnable, STOP_DELAY);
	}
	
	private void stopForegroundWithNotification() {
		// On API 10 and below the notification is removed; above that it stays so pause can post
		// it again.
		stopForeground(Build.VERSION.SDK_INT<=10);
	}
	
	private void cancelNotification() {
		// Always removes the notification along with foreground state.
		stopForeground(true);
	}

	/**
	 * Builds a preroll request with content and targeting parameters, makes the shared Player play
	 * the ad audio, and starts loading. The track itself is started from the listener callbacks.
	 */
	private void initAd() {
		InstreamAudioAd instreamad=new InstreamAudioAd(69342, this);
		LeakDetector.getInstance().monitorObject(instreamad);
		instreamad.getCustomParams().setCustomParam("puid1", "596");
		instreamad.getCustomParams().setCustomParam("puid2", "1");
		instreamad.getCustomParams().setCustomParam("puid3", "1");
		if(episode!=null)
			instreamad.getCustomParams().setCustomParam("content_id", episode.owner_id+"_"+episode.aid);
		if(KApplication.session!=null){
			instreamad.getCustomParams().setVKId(KApplication.session.getMid());
		}
		if(episode!=null)
			instreamad.getCustomParams().setCustomParam("duration", Long.toString(episode.duration));
		if(episode!=null&&episode.track_genre_id!=0)
			instreamad.getCustomParams().setCustomParam("puid22", Integer.toString(episode.track_genre_id));
		BaseActivity.TargetingParams targetingParams = BaseActivity.getTargetingParams();
		if(targetingParams!=null){
			if(targetingParams.age!=null){
				instreamad.getCustomParams().setAge(targetingParams.age);
			}
			if(targetingParams.gender!=null){
				// A stored gender of 2 is sent as 1, and any other value is sent as 2.
				int gender = targetingParams.gender==2?1:2;
				instreamad.getCustomParams().setGender(gender);
			}
		}
		instreamad.setPlayer(new InstreamAudioAdPlayer() {
			
			@Override
			public float getAdAudioPosition() {
				// The ad SDK reads position and length from the same Player that plays music.
				return player.getCurrentPosition();
			}
			
			@Override
			public float getAdAudioDuration() {
				return player.getDuration();
			}
			
			@Override
			public void stopAdAudio() {
			}
			
			@Override
			public void setVolume(float arg0) {
			}
			
			@Override
			public void setAdPlayerListener(AdPlayerListener adplayerlistener) {
				adPlayerListener = adplayerlistener;
				LeakDetector.getInstance().monitorObject(adPlayerListener);
			}
			
			@Override
			public void playAdAudio(Uri uri) {
				// Player callbacks reach adPlayerListener during the ad because onLoad already set
				// ad_playing.
				player.play(uri.toString());
				adPlayerListener.onAdAudioStarted();
			}
			
			@Override
			public Context getCurrentContext() {
				return PlaybackService.this;
			}
		});
		
		instreamad.setListener(new InstreamAudioAd.InstreamAudioAdListener() {
			
			// These flags belong to a single ad request, so each progress event is reported at
			// most once.
			boolean banner_started = false;
			boolean progress_25_sent = false;
			boolean progress_50_sent = false;
			boolean progress_75_sent = false;
			
			@Override
			public void onLoad(InstreamAudioAd instreamaudioad) {
				trackAudioAd("received");
				// ad_playing is set before startPreroll, so the ad's audio events are routed to
				// the SDK.
				ad_playing = true;
				instreamaudioad.startPreroll();
			}
			
			@Override
			public void onError(String s, InstreamAudioAd instreamaudioad) {
				Log.i("PlaybackServiceAds", "onError "+s);
				ad_playing = false;
				if(episode!=null)
					play(episode);
				else
					playNext();
			}
			
			@Override
			public void onNoAd(String s, InstreamAudioAd instreamaudioad) {
				Log.i("PlaybackServiceAds", "onNoAd");
				ad_playing = false;
				if(episode!=null)
					play(episode);
				else
					playNext();
			}
			
			@Override
			public void onComplete(String s, InstreamAudioAd instreamaudioad) {
				ad_playing = false;
				if(episode!=null)
					play(episode);
				else
					playNext();
				// A completed request whose banner never started is reported as "error".
				if(!banner_started)
					trackAudioAd("error");
			}
			
			@Override
			public void onBannerTimeLeftChange(float timeLeft, float duration,
					InstreamAudioAd instreamaudioad) {
				// For example, with duration 30 and timeLeft 20, played is 10, which passes 7.5
				// and sends progress_25 once. At timeLeft 14, played is 16 and progress_50
				// follows. A duration of 0 returns before any event.
				float played = duration - timeLeft;
				if(duration==0)
					return;
				if(played >= 0.25*duration && !progress_25_sent){
					trackAudioAd("progress_25");
					progress_25_sent = true;
				}
				if(played >= 0.5*duration && !progress_50_sent){
					trackAudioAd("progress_50");
					progress_50_sent = true;
				}
				if(played >= 0.75*duration && !progress_75_sent){
					trackAudioAd("progress_75");
					progress_75_sent = true;
				}
			}
			
			@Override
			public void onBannerStart(InstreamAudioAd instreamaudioad,
					InstreamAudioAd.InstreamAudioAdBanner instreamaudioadbanner) {
				trackAudioAd("started");
				banner_started = true;
				// Each started banner is recorded with AudioAdCounter.
				AudioAdCounter.adPlayed();
			}
			
			@Override
			public void onBannerComplete(InstreamAudioAd instreamaudioad,
					InstreamAudioAd.InstreamAudioAdBanner instreamaudioadbanner) {
				trackAudioAd("completed");
			}
		});
		instreamad.load();
		// "requested" is reported only after load() returns.
		trackAudioAd("requested");
	}
	
	/**
	 * Sends a one-element JSON array carrying the event name and the section label derived from
	 * source.
	 */
	private void trackAudioAd(String event){
		VkStatsReporter.report(
				String.format(
					"[{\"e\":\"audio_ad\",\"event\":\"%s\",\"section\":\"%s\"}]",
					event,getSourceForAd()));
	}
	
	/**
	 * Sources 10 and 11 both map to "status", and any unlisted value maps to "audios_user".
	 */
	private static String getSourceForAudio(){
		switch(source){
		case 3:
			return "news";
		case 7:
			return "search";
		case 2:
			return "wall_group";
		case 1:
			return "wall_user";
		case 10:
		case 11:
			return "status";
		case 6:
			return "audios_group";
		case 8:
			return "comments";
		case 9:
			return "messages";
		default:
			return "audios_user";
		}
	}
	
	/**
	 * Uses a separate label set from getSourceForAudio: 10 and 11 are told apart here, and
	 * unlisted values such as 8 map to "other".
	 */
	private static String getSourceForAd(){
		switch(source){
		case 3:
			return "feed";
		case 7:
			return "global_search";
		case 2:
			return "group_wall";
		case 1:
			return "user_wall";
		case 10:
			return "user_status";
		case 11:
			return "group_status";
		case 13:
			return "recs";
		case 6:
			return "group_list";
		case 9:
			return "im";
		case 5:
			return "my";
		case 4:
			return "user_list";
		default:
			return "other";
		}
	}
	
	/**
	 * Static, so the delayed-stop runnable and the callbacks can share it. A null duration falls
	 * back to the current position. start_time is in seconds; for example, a playback_start of
	 * 1500 ms gives 1. uuid is System.nanoTime written as an unquoted number.
	 */
	static void trackAudioPlay(Long duration){
	try{
		if(episode==null)
			return;
		if(player == null)
			return;
		if(duration==null){
			duration = Long.valueOf(player.getCurrentPosition());
		}
		VkStatsReporter.report(
				String.format(
						"[{\"e\":\"audio_play\",\"audio_id\":\"%s\",\"source\":\"%s\",\"uuid\":%s,\"duration\":%d,\"start_time\":%d}]",
						episode.owner_id + "_" + episode.aid,getSourceForAudio(),System.nanoTime(),duration,playback_start/1000));
	}catch(Throwable ex){
		ex.printStackTrace();
		Helper.reportError(ex);
	}
	}
}
