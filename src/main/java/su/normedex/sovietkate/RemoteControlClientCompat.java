package su.normedex.sovietkate;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Thin wrapper of the platform RemoteControlClient that drives the lock-screen player controls.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

	private final RemoteControlClient client;

	/**
	 * pendingIntent is the media button broadcast sent when a control is pressed.
	 */
	public RemoteControlClientCompat(PendingIntent pendingIntent) {
		client = new RemoteControlClient(pendingIntent);
	}

	/** One of RemoteControlClient.PLAYSTATE_*. */
	public void setPlaybackState(int state) {
		client.setPlaybackState(state);
	}

	/** A combination of RemoteControlClient.FLAG_KEY_MEDIA_*. */
	public void setTransportControlFlags(int transportControlFlags) {
		client.setTransportControlFlags(transportControlFlags);
	}

	/**
	 * With startEmpty the earlier metadata is dropped. The changes show after apply().
	 */
	public RemoteControlClient.MetadataEditor editMetadata(boolean startEmpty) {
		return client.editMetadata(startEmpty);
	}

	public RemoteControlClient getActualRemoteControlClient() {
		return client;
	}
}
