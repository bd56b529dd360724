/*
 * Handles voice-assistant broadcasts by loading the user's audio list or an audio search and then
 * starting playback. If no session exists, the login screen opens instead. Otherwise the load runs
 * on a new thread. The shared callback plays the first result with the whole list as the queue and
 * then opens the player, unless the intent asked to skip the UI.
 */
package su.normedex.sovietkate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.session.Callback;

public class VoiceAssistantReceiver extends BroadcastReceiver {

	/**
	 * Set from each incoming intent before the load starts. The callback reads it later, when the
	 * results arrive.
	 */
	boolean skip_ui =false;	
	Callback callback = new Callback(null){
		@SuppressWarnings("unchecked")
		@Override
		public void ready(Object data) {
			ArrayList<Audio> audios = (ArrayList<Audio>)data;
			// Нечего воспроизводить, если ничего не найдено
			if (audios == null || audios.isEmpty()) return;
			// The first track starts and the full result list goes along with it. A search can
			// therefore continue through up to 100 found tracks.
			AudioClickHelper.PlayAudio(audios.get(0), KApplication.current, audios, false, 4);
			showUi();
		}		
	};
	
	private void showUi(){
		// With skip_ui true the music still plays, but no player screen opens.
		if (skip_ui) return;
		Intent intent=new Intent(KApplication.current, PlayerActivity.class);		
		// The start comes from the application context, not an activity, so a new task flag is
		// needed.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		KApplication.current.startActivity(intent);
	}
	
	private void startLoginActivity() {
		Intent intent = new Intent(KApplication.current, Helper.getLoginActivity());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		KApplication.current.startActivity(intent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {		
		Log.i("VoiceAssistantReceiver", "VoiceAssistantReceiver.onReceive");
		// Without a session neither request can run, so the receiver only opens the login screen.
		if (KApplication.session == null) {
			startLoginActivity();
			return;
		}
		skip_ui = intent.getBooleanExtra("skip_ui", false);
		if ("VK_MUSIC_PLAY_ALL".equals(intent.getAction())){
			new Thread(){
				@Override
				public void run(){	
					// Network calls run off the main thread. The result reaches the shared
					// callback.
					KApplication.session.getAudio(null, null, null, null, null, callback, null);
				}
			}.start();
		}
		if ("VK_MUSIC_PLAY_SEARCH".equals(intent.getAction())){
			// A missing extra gives a null query, which is passed to searchAudio unchanged.
			final String query = intent.getStringExtra("query");
			new Thread(){
				@Override
				public void run(){	
					KApplication.session.searchAudio(query, "2", null, null, (long) 100, null, callback, null);
				}
			}.start();
		}		
		// Keeps lower-priority receivers of the same ordered broadcast from handling it too.
		abortBroadcast();
	}

}
