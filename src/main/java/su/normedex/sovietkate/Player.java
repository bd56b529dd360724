/*
 * Wraps one MediaPlayer for audio streams and files and tracks a numeric state that the public
 * methods and the player callbacks update, reporting each change through
 * PlayerCallback.onStateChanged. play sets state 3 and prepares asynchronously, optionally routing
 * http urls through a local StreamProxy, and onPrepared then starts playback. pause, resume and
 * seek change state directly, while the completion, error and seek-complete callbacks move it on.
 * destroy must be called last, since it releases the player, stops any proxy and drops the
 * callback.
 */
package su.normedex.sovietkate;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.elvaza.utils.BackgroundMusicCounter;
import com.elvaza.utils.ProxyManager;

import org.npr.android.news.StreamProxy;

import su.normedex.sovietkate.session.Session;

public class Player implements OnErrorListener, OnBufferingUpdateListener,
		OnCompletionListener, OnPreparedListener, OnInfoListener, OnSeekCompleteListener {
	/**
	 * The same MediaPlayer instance is reused for every track through reset.
	 */
	private MediaPlayer mp;
	// 0 playing, 1 paused, 2 error, 3 buffering, 4 stopped, 5 seeking
	public int state = 4;
	PlayerCallback callback;
	StreamProxy proxy;
	private int bufferPercents = 0;
	/**
	 * Holds the url after the https rewrite but before proxy wrapping, so a repeated play of the
	 * same track is recognised whatever port the proxy uses.
	 */
	private String current;
	
	abstract static public class PlayerCallback {
		public abstract void onPrepared();

		public abstract void onError();

		public abstract void onStartBuffering();
		
		public abstract void onNextEpisode();

		public abstract void onCompletion();
		
		public abstract void onStateChanged();
	}

	public Player(PlayerCallback c) {
		mp = new MediaPlayer();
		callback = c;
		mp.setOnErrorListener(this);
		mp.setOnBufferingUpdateListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnPreparedListener(this);
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnInfoListener(this);
		mp.setOnSeekCompleteListener(this);
		// A partial wake lock keeps the CPU running while audio plays with the screen off.
		mp.setWakeMode(KApplication.current, PowerManager.PARTIAL_WAKE_LOCK);
	}
	
	public void setVolume(float left, float right){
		try {
			mp.setVolume(left, right);
		} catch (Exception e) {
			e.printStackTrace();
			Helper.reportError(e, "state="+state);
		}
	}

	public void destroy() {
		if (state == 0)
			mp.stop();
		state = 4;
		callback.onStateChanged();
		mp.release();
		if (proxy != null)
			proxy.stop();
		callback = null;
		Log.i("Kate.Player", "Player destroyed");
	}

	public int getBufferPercents() {
		return bufferPercents;
	}

	public synchronized int getCurrentPosition() {
		if (state == 0 || state == 1)
			return mp.getCurrentPosition() / 1000;
		return 0;
	}

	public synchronized int getDuration() {
		if (state == 0 || state == 1) {
			return mp.getDuration() / 1000;
		}
		return 0;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		bufferPercents = percent;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("Kate.Player", "onCompletion called");
		state = 4;
		callback.onStateChanged();
		callback.onCompletion();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("Kate.Player", "onError--->   what:" + what + "    extra:" + extra);
		state = 2;
		callback.onStateChanged();
		if (mp != null)
			mp.reset();
		callback.onError();
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i("Kate.Player", "onInfo what=" + what + " extra=" + extra);
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// When the background music limit is reached and no activity is visible, playback is not
		// started and state stays at 3.
		if (BackgroundMusicCounter.isLimit() && ActivityCounter.getVisibleCount()==0){
			BackgroundMusicCounter.toast();
			return;
		}
		state = 0;
		callback.onStateChanged();
		Log.d("Kate.Player", "onPrepared called");
		Log.v("Kate.Player", "Duration:  ===>" + mp.getDuration());
		callback.onPrepared();
		mp.start();
	}

	public synchronized void pause() {
		if (state == 2)
			return;
		if (mp == null)
			return;
		mp.pause();
		state = 1;
		callback.onStateChanged();
	}
	
	public void resume(){
		mp.start();
		state=0;
		callback.onStateChanged();
	}

	public synchronized void play(String path) {
		if (TextUtils.isEmpty(path))
			return;
		Log.i("Kate.Player", "before replace path: " + path);
		// When music over http is enabled, https urls are downgraded to http. Urls for the named
		// host keep https.
		if (Session.isMusicOverHttp() && !path.contains("/psv4.vkuseraudio.net"))
			path = path.replace("https://", "http://");
		try {
			Log.i("Kate.Player", "after replace path: " + path);
			
			// Same track: resume if paused, reload after an error, otherwise keep going
			if (path.equals(current) && state != 4) {
				switch (state) {
				case 1:
					resume();
					return;
				case 2:
					break;
				default:
					return;
				}
			}
			
			// The proxy from the previous track is stopped before a new one may be created.
			if (proxy != null)
				proxy.stop();
			String original = path;
			if (ProxyManager.getEnabled() && path.startsWith("http")) {
				proxy = new StreamProxy();
				proxy.init();
				proxy.start();
				// The original url is appended as the path of a request to the local proxy's port.
				path = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), path);
			}
			current=original;
			// Local files count as fully buffered from the start.
			if (path.startsWith("http"))
				bufferPercents = 0;
			else
				bufferPercents = 100;
			state = 3;
			callback.onStateChanged();
			// reset must come before setDataSource, because MediaPlayer accepts a new source only
			// while idle.
			mp.reset();
			mp.setDataSource(path);
			callback.onStartBuffering();
			mp.prepareAsync();
		} catch (Exception ex) {
			// Failures from the proxy or setDataSource leave state 2, so a later play with the
			// same path reloads it instead of returning early.
			ex.printStackTrace();
			Helper.reportError(ex, path);
			state = 2;
			callback.onStateChanged();
			callback.onError();
		}
	}

	public void setAudioStreamType(int type) {
		mp.setAudioStreamType(type);
	}

	public synchronized void seek(int progress) {
		Log.i("Kate.Player", "seeking to " + progress);
		// The argument is in seconds. State 5 lasts until onSeekComplete, which sets state 0, or
		// 1 if the player is paused.
		mp.seekTo(progress * 1000);
		state = 5;
		callback.onStateChanged();
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Log.i("Kate.Player", "onSeekComplete");
		// After the seek completes, the state reflects whether the player is actually running.
		state = mp.isPlaying() ? 0 : 1;
		callback.onStateChanged();
	}

}
