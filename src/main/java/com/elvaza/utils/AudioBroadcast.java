package com.elvaza.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.PlaybackService;
import su.normedex.sovietkate.PlayerActivity;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.session.Session;

/**
 * Shows the playing track in the user's status. Switched on and off by the user in the player;
 * while on, every track that starts is sent.
 */
public class AudioBroadcast {
	private static final String KEY = "audio_broadcast";

	public static boolean isEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean(KEY, false);
	}

	/**
	 * Voice messages (negative aid) are not broadcast.
	 */
	public static void broadcastInThread(Audio audio) {
		if (audio == null || audio.aid < 0 || !isEnabled())
			return;
		send(audio.owner_id + "_" + audio.aid, null);
	}

	public static void showBroadcastDialog(final Activity activity) {
		final boolean enabled = isEnabled();
		new AlertDialog.Builder(activity)
				.setTitle("Трансляция в статус")
				.setMessage(enabled ? "Сейчас играющая композиция показывается в вашем статусе. Выключить трансляцию?"
						: "Показывать в вашем статусе композицию, которая сейчас играет?")
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setEnabled(activity, !enabled);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	/**
	 * Switching on sends the current track if it is playing; switching off clears the status.
	 */
	private static void setEnabled(Activity activity, boolean enabled) {
		PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putBoolean(KEY, enabled).apply();
		if (activity instanceof PlayerActivity)
			((PlayerActivity) activity).updateBroadcastButton();
		if (!enabled)
			send(null, activity);
		else if (PlaybackService.player != null && PlaybackService.player.state == 0)
			broadcastInThread(PlaybackService.episode);
	}

	//audio null stops the broadcast
	private static void send(final String audio, final Activity activity) {
		final Session session = KApplication.session;
		if (session == null)
			return;
		new Thread() {
			public void run() {
				session.audioSetBroadcast(audio, null, null, activity);
			}
		}.start();
	}
}
