/*
 * Wraps the platform AudioManager focus calls for music playback and forwards later focus changes
 * to the MusicFocusable given at construction. requestFocus asks for lasting focus on the music
 * stream and registers this object as the listener, so the system later calls onAudioFocusChange
 * here. abandonFocus unregisters it again. Each loss is reported through two flags: (false,false)
 * for a permanent loss, (false,true) for a temporary one, and (true,true) for a temporary loss
 * where ducking is allowed.
 */
package su.normedex.sovietkate.music;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

@SuppressWarnings("deprecation")
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener, AudioFocusHelperInterface {
    AudioManager mAM;
    MusicFocusable mFocusable;

    public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
        mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    @Override
    public boolean requestFocus() {
        // True only when the request is granted right away; any other result code gives false.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no focusable, every change is dropped; change codes not matched below are ignored
        // too.
        if (mFocusable == null) return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.i("Kate.AudioFocusHelper", "AUDIOFOCUS_GAIN " + this);
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.i("Kate.AudioFocusHelper", "AUDIOFOCUS_LOSS " + this);
                mFocusable.onLostAudioFocus(false,false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.i("Kate.AudioFocusHelper", "AUDIOFOCUS_LOSS_TRANSIENT " + this);
                mFocusable.onLostAudioFocus(false,true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.i("Kate.AudioFocusHelper", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK " + this);
                mFocusable.onLostAudioFocus(true,true);
                break;
        }
    }
}
