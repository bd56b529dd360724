package su.normedex.sovietkate;

import android.media.AudioManager;

/**
 * Registers a RemoteControlClientCompat with the AudioManager, so the lock screen shows its
 * controls, and unregisters it. Null arguments are ignored.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper {

	public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
		if (audioManager == null || client == null)
			return;
		audioManager.registerRemoteControlClient(client.getActualRemoteControlClient());
	}

	public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client) {
		if (audioManager == null || client == null)
			return;
		audioManager.unregisterRemoteControlClient(client.getActualRemoteControlClient());
	}
}
