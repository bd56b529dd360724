/*
 * Keeps downloaded videos as files named "owner_vid.mp4" or "owner_vid.flv" in one directory, and
 * keeps a database table that tracks each video's place in the download queue and its status.
 * Adding, retrying, removing and clearing change the table, and adding or retrying also starts
 * VideoCacheService to work the queue. fixCacheIfRequired runs a background scan of the directory.
 * That scan adds table rows for files that have none, and it asks the session for metadata of
 * videos the database lacks. The results come back through the static callback, which stores them.
 */
package su.normedex.sovietkate.video_cache;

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
import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.session.Callback;

public class VideoCache {
    /**
     * Preference key for a cache directory that replaces the default; getCacheDir reads it.
     */
    public static String PATH_PREF_NAME="video_cache_dir";

    public static void add(long vid, long owner_id){
        KApplication.db.addVideoToCache(vid, owner_id);
        startService(KApplication.current);
    }

    /**
     * currentDownloadId is nulled first so the service's read loop stops and leaves the status
     * alone. The thread reads the download list before clearing the table, because the ids of the
     * files to delete would be gone afterwards.
     */
    public static void clearInThread(){
        VideoCacheService.currentDownloadId = null;
        new Thread(){
            public void run(){
                try{
                    ArrayList<Video> videos=KApplication.db.getVideoDownloads();
                    KApplication.db.clearVideoCache();
                    for (Video v: videos){
                        VideoCache.removeFile(v.vid, v.owner_id);
                    }
                } catch (Throwable ex){
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
            }
        }.start();

    }

    private static void fixCache(String[] files) {
        long t1=System.nanoTime();

        // Group 1 is an optional minus sign plus digits (owner), group 2 is the vid. For example,
        // "-123_456.mp4" gives owner -123 and vid 456. An empty group makes parseLong throw, which
        // is caught for that file only.
        Pattern p=Pattern.compile("(-?\\d*)_(\\d*)\\.(mp4|flv)");
        ArrayList<Long[]> to_add=new ArrayList<>();
        ArrayList<Long[]> to_fetch=new ArrayList<>();

        for (String filename : files) {
            try {
                Matcher m = p.matcher(filename);
                if (!m.find())
                    continue;
                long owner_id = Long.parseLong(m.group(1));
                long vid = Long.parseLong(m.group(2));
                Long[] pair = new Long[]{owner_id, vid};
                // The two checks are independent: a file with no cache row is queued for
                // insertion, and a video with no stored record is queued for fetching.
                if (!KApplication.db.isVideoCached(vid, owner_id)){
                    to_add.add(pair);
                }
                if (!KApplication.db.videoExists(vid, owner_id)){
                    to_fetch.add(pair);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }

        long t2=System.nanoTime();

        KApplication.db.addVideosToCache(to_add);
        long t3=System.nanoTime();
        // The fetch only happens when there is a session and something to ask for. The reply
        // arrives later in callback.
        if (KApplication.session!=null && to_fetch.size()!=0) {
            KApplication.session.getVideo(videoIdsToString(to_fetch), null, null, null, null, null, false, callback, null);
        }
        long t4=System.nanoTime();
        // The three timings are the scan, the batch insert and issuing the request.
        Log.i("Kate.VideoCache", "Took "+((t2-t1)/1000000)+"+"+((t3-t2)/1000000)+"+"+((t4-t3)/1000000)+" ms");
    }

    /**
     * The flag is stored before the thread starts, so a later call without force skips the scan
     * even if this scan fails.
     */
    public static void fixCacheIfRequired(boolean force){
        final SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        if ((!force) && sp.getBoolean("video_cache_fixed", false))
            return;
        sp.edit().putBoolean("video_cache_fixed", true).commit();

        Thread t=new Thread("VideoCacheFixer"){
            public void run(){
                try{
                    File dir=getCacheDir();
                    // list() returns null when the path is not a readable directory.
                    String[] files= dir.list();
                    if (files==null || files.length<=0)
                        return;
                    fixCache(files);
                }catch (Throwable ex){
                    ex.printStackTrace();
                    Helper.reportError(ex);
                }
            }
        };
        t.setPriority(Thread.NORM_PRIORITY - 1);
        t.start();
    }

    public static File getCacheDir(){
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        String video_dir=sp.getString(PATH_PREF_NAME, null);
        // A missing or empty preference falls back to .Kate/video_cache under external storage.
        // The directory is created on every call that finds it absent.
        if (TextUtils.isEmpty(video_dir)){
            video_dir= Environment.getExternalStorageDirectory().getAbsolutePath() + "/.Kate/video_cache";
        }
        File dir=new File(video_dir);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    public static File getCacheFile(long owner_id, long vid, boolean is_flv){
        File dir=getCacheDir();
        String ext = is_flv ? ".flv" : ".mp4";

        // For example, owner -5, vid 7 and mp4 give "-5_7.mp4", the same form fixCache parses. The
        // file itself is not created here.
        String filename = Long.toString(owner_id) + "_" + Long.toString(vid) + ext;
        File f = new File(dir, filename);
        return f;
    }

    public static String getCacheFileIfExists(long owner_id, long vid){
        String sdcard_state = Environment.getExternalStorageState();
        if (!sdcard_state.equals(Environment.MEDIA_MOUNTED)) return null;

        // If both extensions exist, the mp4 wins.
        File f = getCacheFile(owner_id, vid, false);
        if (!f.exists()){
            f = getCacheFile(owner_id, vid, true);
        }

        if (!f.exists())
            return null;
        return f.getAbsolutePath();
    }

    public static void remove(long vid, long owner_id){
        KApplication.db.removeVideoFromCache(vid, owner_id);
        // Nulling this stops whichever download is running, even if it is a different video.
        VideoCacheService.currentDownloadId = null;
        removeFile(vid, owner_id);
    }

    public static void removeFile(long vid, long owner_id){
        File f = getCacheFile(owner_id, vid, false);
        if (!f.exists()){
            f = getCacheFile(owner_id, vid, true);
        }
        if (f.exists()){
            f.delete();
        }
    }

    public static void retry(long vid, long owner_id){
        // Status 1 is the set the service's getNextJob takes first.
        KApplication.db.setVideoInCacheStatus(vid, owner_id, 1);
        startService(KApplication.current);
    }

    public static void startService(Context ctx){
        Intent service=new Intent(ctx, VideoCacheService.class);
        ctx.startService(service);
    }

    public static String tryFromCache(long vid, long owner_id){
        int status=KApplication.db.getDownloadVideoStatus(vid, owner_id);
        // Only status 2, which the service sets after a full read or a 416, yields a path. The
        // file must also still exist.
        if (status!=2)
            return null;
        return getCacheFileIfExists(owner_id, vid);
    }

    static Callback callback=new Callback(null) {
        @Override
        public void ready(Object o) {
            ArrayList<Video> videos = (ArrayList<Video>) o;
            if (videos==null || videos.size()==0)
                return;
            KApplication.db.createOrUpdateVideos(videos);
        }
    };

    /**
     * Pairs are written owner first, as fixCache builds them. For example, [[-1,2],[3,4]] gives
     * "-1_2,3_4".
     */
    private static String videoIdsToString(ArrayList<Long[]> videos){
        String s="";
        for (Long[] pair: videos){
            if (s.length()!=0){
                s+=",";
            }
            s+=pair[0]+"_"+pair[1];
        }
        return s;
    }
}
