/*
 * Callbacks a player gets when audio focus is gained or lost.
 */
package su.normedex.sovietkate.music;

public interface MusicFocusable {
    void onGainedAudioFocus();

    void onLostAudioFocus(boolean canDuck,boolean is_temporary);
}
