/*
 * Keeps the on-disk audio cache and its database records in step. Entries are queued in the
 * database, and AudioCacheService is started to download them. Files are found again by scanning
 * the cache directory for a name ending in "_<owner_id>_<aid>.mp3", the suffix getCacheFile
 * builds. The directory comes from the audio_cache_dir preference, falls back to a folder on
 * external storage, and is created on demand. fixCacheIfRequired runs once, or when forced, on a
 * background thread: it registers files on disk that the database lacks and fetches their metadata
 * through the session.
 */
package su.normedex.sovietkate.audio_cache;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.session.Callback;

public class AudioCache {

    /**
     * Preference key read by getCacheDir on every call; a missing or empty value selects
     * getDefaultPath().
     */
    public static String PATH_PREF_NAME = "audio_cache_dir";
    /**
     * Matches the tail of a cache file name: group 1 is owner_id, which may be negative, and group
     * 2 is aid. For "Artist_Song_-42_1001.mp3", find() yields owner_id -42 and aid 1001.
     */
    public static String pattern_string="(-?\\d+)_(\\d+)\\.mp3";

    /**
     * The row is written before the service starts. A service already running re-reads the table
     * between downloads, so it picks up the new entry either way.
     */
    public static void add(long aid, long owner_id) {
        KApplication.db.addAudioToCache(aid, owner_id, null);
        startService(KApplication.current);
    }

    /**
     * Each pair is {owner_id, aid}, joined as "owner_aid" with commas. For example,
     * [{-42,1001},{7,5}] gives "-42_1001,7_5", and an empty list gives "".
     */
    private static String audioIdsToString(ArrayList<Long[]> audioIds) {
        String res="";
        for (Long[] id : audioIds) {
            if (res.length()!=0)
                res+=",";
            res+=id[0]+"_"+id[1];
        }
        return res;
    }

    public static void clearInThread() {
        // Nulling the id makes the download in progress stop after its current chunk, whichever
        // track it is, and skip its final status write.
        AudioCacheService.currentDownloadId = null;
        new Thread() {
            @Override
            public void run() {
                try {
                    // The rows are read before the table is cleared because each one is needed
                    // afterwards to find its file and lyrics.
                    ArrayList<Audio> audios = KApplication.db.getDownloads();
                    KApplication.db.clearAudioCache();
                    for (Audio a : audios) {
                        removeFile(a.aid, a.owner_id);
                        if (a.lyrics_id!=null&&a.lyrics_id>0)
                            LyricsCache.removeFile(a.lyrics_id);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
            }
        }.start();
    }

    /**
     * Returns the first listed name ending in "_<owner_id>_<aid>.mp3", or null if the directory
     * can't be listed. It scans the whole directory on every call.
     */
    private static File findFile(long owner_id, long aid) {
        long started = System.nanoTime();
        File res = null;
        File dir = getCacheDir();
        String[] files = dir.list();
        if (files != null) {
            // The leading underscore stops ids from matching on a longer number's tail. For owner
            // 5 and aid 77 the mask "_5_77.mp3" does not match "x_15_77.mp3".
            String mask = "_" + owner_id + "_" + aid + ".mp3";
            for (String file_name : files) {
                if (file_name.endsWith(mask)) {
                    res = new File(dir, file_name);
                    break;
                }
            }
        }
        else
            return null;
        long spent = System.nanoTime() - started;
        Log.i("Kate.AudioCache", "findFile took " + spent / 1000 + " mks");
        return res;
    }

    /**
     * Each name matching pattern_string is checked twice, independently. If it is not marked
     * cached, it joins one batch for addAudiosToCache. If its audio row is missing, it joins one
     * getAudioById request whose result callback stores. A name can land in both lists. Names that
     * don't match are ignored, and a failure on one name is reported without stopping the rest.
     */
    private static void fixCache(String[] files) {

        long started = System.nanoTime();
        Pattern pattern = Pattern.compile(pattern_string);
        ArrayList<Long[]> audios_to_cache = new ArrayList<Long[]>();
        ArrayList<Long[]> audios_to_load = new ArrayList<Long[]>();
        for (String file : files) {
            try {
                Matcher matches = pattern.matcher(file);
                if (matches.find()) {
                    long owner_id = Long.parseLong(matches.group(1));
                    long aid = Long.parseLong(matches.group(2));
                    Long[] audio_id={owner_id,aid};
                    if (!KApplication.db.isAudioCached(aid, owner_id)) {
                        audios_to_cache.add(audio_id);
                    }
                    if (!KApplication.db.audioExists(aid, owner_id)) {
                        audios_to_load.add(audio_id);
                    }
                }

            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
        long time2 = System.nanoTime();

        KApplication.db.addAudiosToCache(audios_to_cache);

        long time3 = System.nanoTime();

        // Without a session the metadata request is skipped, but the files are still recorded as
        // cached above.
        if (KApplication.session!=null&&audios_to_load.size()!=0) {
            KApplication.session.getAudioById(audioIdsToString(audios_to_load),callback,null);
        }
        long time4 = System.nanoTime();
        Log.i("Kate.AudioCache", "Took " + (time2 - started) / 1000000 + "+" + (time3 - time2) / 1000000 + "+" + (time4 - time3) / 1000000 + " ms");
    }

    /**
     * Receives the getAudioById result requested by fixCache and stores the returned rows; a null
     * or empty result is ignored.
     */
    static Callback callback=new Callback(null){
        @Override
        public void ready(Object obj) {
            ArrayList<Audio> audios = (ArrayList<Audio>)obj;
            if (audios==null||audios.size() == 0)
                return;
            KApplication.db.createOrUpdateAudios(audios);
        }
    };

    public static void fixCacheIfRequired(boolean force) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // The flag is committed before the scan starts, so a scan that fails is not run again on
        // later calls unless force is true.
        if (force || !preferences.getBoolean("cache_fixed", false)) {
            preferences.edit().putBoolean("cache_fixed", true).commit();
            Thread fixer = new Thread("AudioCacheFixer") {
                public void run() {
                    try {
                        File dir = getCacheDir();
                        String[] files = dir.list();
                        // An empty directory, or one that can't be listed, skips the scan.
                        if(files!=null&&files.length>0)
                            fixCache(files);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        Helper.reportError(ex);
                    }
                }
            };
            fixer.setPriority(Thread.NORM_PRIORITY-1);
            fixer.start();
        }
    }

    /**
     * Because the preference is read on every call, a new audio_cache_dir applies to the next
     * lookup, and files left in the old directory are no longer found.
     */
    public static File getCacheDir() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        String path = preferences.getString(PATH_PREF_NAME, null);
        if (TextUtils.isEmpty(path))
            path = getDefaultPath();
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Builds "<artist>_<title>_<owner_id>_<aid>.mp3". Underscores inside artist and title become
     * '-', so the only underscores are separators; the characters ?:/\|"*>< also become '-'. The
     * prefix is cut to (255 - postfix length) / 2 characters: owner 5 and aid 77 give the
     * 9-character postfix "_5_77.mp3", so at most 123 characters remain. Artist and title must be
     * non-null.
     */
    public static File getCacheFile(long owner_id, long aid, String artist, String title) {
        String res = artist.replace('_', '-') + "_" + title.replace('_', '-');
        String postfix = "_" + owner_id + "_" + aid + ".mp3";
        res = res.replace('?', '-').replace(':', '-').replace('/', '-').replace('\\', '-')
                .replace('|', '-').replace('"', '-').replace('*', '-').replace('>', '-')
                .replace('<', '-');
        int max_length = (255 - postfix.length()) / 2;
        if (res.length() > max_length)
            res = res.substring(0, max_length);
        res = res + postfix;
        return new File(getCacheDir(), res);
    }

    public static String getCacheFileIfExists(long owner_id, long aid) {
        // Returns null while external storage is not mounted, without touching the directory.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return null;
        File file_in_cache = findFile(owner_id, aid);
        if (file_in_cache != null)
            return file_in_cache.getAbsolutePath();
        else
            return null;
    }

    public static String getDefaultPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Kate/" + "audio_cache";
    }

    /**
     * Drops the row, stops whichever download is running, then deletes the file, and the lyrics
     * file when lyrics_id is positive.
     */
    public static void remove(long aid, long owner_id, Long lyrics_id) {
        KApplication.db.removeAudioFromCache(aid, owner_id);
        AudioCacheService.currentDownloadId = null;
        removeFile(aid, owner_id);
        if (lyrics_id!=null&&lyrics_id>0)
            LyricsCache.removeFile(lyrics_id);
    }

    public static void removeFile(long aid, long owner_id) {
        File file_in_cache = findFile(owner_id, aid);
        if (file_in_cache != null)
            file_in_cache.delete();
    }

    /**
     * Status 1 is taken by the service's getNextJob ahead of status-0 entries, so a retried track
     * is downloaded next.
     */
    public static void retry(long aid, long owner_id) {
        KApplication.db.setAudioInCacheStatus(aid, owner_id, 1);
        startService(KApplication.current);
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, AudioCacheService.class));
    }

    /**
     * Only status 2, which the service sets once a download finishes, returns a path, so a partial
     * file on disk gives null here.
     */
    public static String tryFromCache(Audio a) {
        if (KApplication.db.getDownloadStatus(a.aid, a.owner_id) == 2) {
            return getCacheFileIfExists(a.owner_id, a.aid);
        } else {
            return null;
        }
    }
}
