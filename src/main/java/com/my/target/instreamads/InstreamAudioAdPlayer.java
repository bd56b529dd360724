package com.my.target.instreamads;

import android.content.Context;
import android.net.Uri;

/**
 * The {@link InstreamAudioAdPlayer} interface class defines
 * the basic contract between an ad audio player and {@link InstreamAudioAd} object
 *
 * To create your own ad audio player you have to implement this interface
 */

public interface InstreamAudioAdPlayer {

    /**
     * Start to play an audio
     * @param uri the Uri that points at the audio file
     */
    void playAdAudio(Uri uri);

    /**
     * Stop the current audio.
     */
    void stopAdAudio();

    /**
     * Set the internal audio player volume.
     * @param volume The player's left and right volume
     */
    void setVolume(float volume);

    /**
     * Get current position
     * @return current player position
     */
    float getAdAudioPosition();

    /**
     * Get duration
     * @return duration
     */
    float getAdAudioDuration();

    /**
     * Set ad player state callback listener
     * @param listener the AdPlayerListener to notify
     */
    void setAdPlayerListener(AdPlayerListener listener);

    /**
     * Get running context
     * @return current Context
     */
    Context getCurrentContext();


    /**
     * The {@link AdPlayerListener} class provides state callback
     * of ad audio player behaviour.
     */

    interface AdPlayerListener {

        /**
         * Called when the player fails to play the audio; msg carries the failure text.
         */
        void onAdAudioError(String msg);

        /**
         * Called when the audio has played through.
         */
        void onAdAudioCompleted();

        /**
         * Called once playback of the Uri given to playAdAudio has begun.
         */
        void onAdAudioStarted();
    }
}
