/*
 * Receives refreshed audios from AudioClickHelper.downloadAudios on the UI thread.
 */
package su.normedex.sovietkate;

import java.util.ArrayList;

import su.normedex.sovietkate.api.Audio;

interface AudioClickHelperCallback2
{
    void audiosDownloaded(Audio audio_original, ArrayList<Audio> audios_added);
}
