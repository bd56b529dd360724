/*
 * Android service that downloads queued videos one at a time on a single worker thread and stops
 * itself when the queue is done. For each job it fetches the video's links, picks one by the
 * quality preference and resumes into the cache file with a Range request. Along the way it sets
 * status 1, 2 or 3 in the database. isWorking keeps a second worker from starting.
 * currentDownloadId doubles as a cancel flag: other code sets it to null to end the read loop.
 * Progress is published in static fields and pushed to the registered callbacks.
 */
package su.normedex.sovietkate.video_cache;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.UserAgent;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.api.Video;
import su.normedex.sovietkate.notifications.VideoCacheNotification;

public class VideoCacheService extends Service {

    /**
     * Weak references keep an activity that never unregisters from being held. Entries that have
     * been cleared are skipped. A copy-on-write list lets the worker iterate while the main thread
     * adds or removes.
     */
    public static CopyOnWriteArrayList<WeakReference<Callback>> callbacks=new CopyOnWriteArrayList<WeakReference<Callback>>();

    /**
     * Set by the start command and cleared by the worker when it exits.
     */
    private static boolean isWorking=false;

    /**
     * Holds the vid of the job in progress. Setting it to null elsewhere cancels that job.
     */
    public static Long currentDownloadId=null;
    /**
     * Bytes on disk and the expected total, read by the UI when it repaints progress.
     */
    public static int currentProgress, currentLength;

    /**
     * Created on the thread that builds the service, and used to post toasts from the worker.
     */
    Handler handler=new Handler();

    private void handleStart(Intent i, int startId){
        if (isWorking)
            return;
        isWorking=true;
        startDownload();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        // Sticky, so the system may restart the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private void startDownload(){
        new Thread(){
            public void run(){
                try{
                    downloadAllFiles();
                } finally {
                    VideoCacheNotification.cancel(VideoCacheService.this);
                    VideoCacheService.this.stopSelf();
                    isWorking=false;
                }
            }
        }.start();

    }

    private void downloadAllFiles(){
        while (true){
            String sdcard_state= Environment.getExternalStorageState();
            // Unmounted storage ends the loop and still shows the finished toast. An empty queue
            // returns without it.
            if (!sdcard_state.equals(Environment.MEDIA_MOUNTED)) break;

            Video v=getNextJob();
            if (v==null)
                return;
            currentDownloadId=v.vid;
            currentProgress=0;
            currentLength=0;
            // Status 1 is written before the download, so an interrupted job comes back first
            // through getNextJob.
            KApplication.db.setVideoInCacheStatus(currentDownloadId, v.owner_id, 1);
            fireListChanged();
            downloadFile(v.owner_id, v.vid);
            fireListChanged();
        }
        showToast(R.string.download_queue_finished);
    }

    private Video getNextJob(){
        // first, try to get an unfinished download
        Video v=KApplication.db.getFirstVideoCacheJob(1);
        if (v!=null)
            return v;
        // if not, get the first queued job
        return KApplication.db.getFirstVideoCacheJob(0);

    }

    private void downloadFile(long owner_id, long vid){
        HttpURLConnection con=null;
        InputStream is=null;
        RandomAccessFile f=null;;
        try{
            try{
                VideoCacheNotification.display(this, currentDownloadId, owner_id);
                String url = null;
                boolean is_flv = false;
                // This is a blocking API call, and only its first result is used.
                Video v=KApplication.session.api.getVideo(owner_id + "_" + vid, null, null, null, null, null, false).get(0);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

                int quality = Integer.valueOf(sp.getString(getString(R.string.pref_video_quality), "0"));

                // The ladder picks the highest link the preference allows and falls through when a
                // link is missing. For example, preference 3 with no 720 link tries 480, then 360.
                // The 240 and flv links are used at any preference.
                if (quality >= 4 && !Helper.empty(v.mp4_1080)) {
                    url = v.mp4_1080;
                } else if (quality >= 3 && !Helper.empty(v.mp4_720)) {
                    url = v.mp4_720;
                } else if (quality >= 2 && !Helper.empty(v.mp4_480)) {
                    url = v.mp4_480;
                } else if (quality >= 1 && !Helper.empty(v.mp4_360)) {
                    url = v.mp4_360;
                } else if (!Helper.empty(v.mp4_240)) {
                    url = v.mp4_240;
                } else if (!Helper.empty(v.flv_320)) {
                    url = v.flv_320;
                    is_flv = true;
                } else {
                    showToast(R.string.no_video_file);
                    // The row is dropped from the queue, so the loop moves on to the next job.
                    KApplication.db.removeVideoFromCache(vid, owner_id);
                    return; // remove and skip
                }

                File f_raw=VideoCache.getCacheFile(owner_id, currentDownloadId, is_flv);
                if (!f_raw.exists()){
                    f_raw.createNewFile();
                }
                f=new RandomAccessFile(f_raw, "rw");

                Log.i("Kate.VideoCacheService", "file.length()="+f.length());

                // resume from the end of the partially downloaded file
                con= ProxyManager.getConnection(new URL(url));
                // This resumes after the bytes already on disk. For example, a 500000-byte file
                // sends "bytes=500000-".
                con.setRequestProperty("Range", "bytes=" + f.length() + "-");
                con.setConnectTimeout(30000);
                con.setReadTimeout(30000);
                UserAgent.set(con);
                con.connect();

                int code=con.getResponseCode();
                Log.i("Kate.VideoCacheService", "responseCode="+code);
                // 416 means the requested start is past the end of the resource, so the file is
                // treated as complete (status 2).
                if (code==416){
                    KApplication.db.setVideoInCacheStatus(currentDownloadId, owner_id, 2);
                    return;
                }

                // Other non-2xx codes mark it failed (3), to be retried from the cache screen.
                if(con.getResponseCode()/100!=2) {
                    if (currentDownloadId!=null)
                        KApplication.db.setVideoInCacheStatus(currentDownloadId, owner_id, 3);
                    showToast(R.string.video_download_error);
                    return;
                }
                // A 200 ignores the range and carries the whole body, so the file is written from
                // the start.
                if (code==200)
                    f.setLength(0);

                Log.i("Kate.VideoCacheService", "connection.getContentLength()="+con.getContentLength());

                // The total is the remaining content length plus the bytes already present. After
                // a 200, the present bytes are 0 because of setLength.
                currentLength= con.getContentLength()+(int)f.length();
                Log.i("Kate.VideoCacheService", "currentLength="+currentLength);
                // For a 206 response, writing continues at the end of the existing file.
                f.seek(f.length());

                is=con.getInputStream();

                byte[] buf=new byte[1024];
                // When currentDownloadId becomes null, the loop exits and the status updates below
                // are skipped.
                while(currentDownloadId!=null){
                    int len=is.read(buf);
                    if (len==-1) break;
                    f.write(buf, 0, len);
                    currentProgress=(int)f.length();
                    fireProgressChanged();
                }

                if (currentDownloadId!=null)
                    KApplication.db.setVideoInCacheStatus(currentDownloadId, owner_id, 2);

            } catch (Throwable ex){
                // Any error marks the job as status 3 unless it was cancelled.
                ex.printStackTrace();
                if (currentDownloadId!=null)
                    KApplication.db.setVideoInCacheStatus(currentDownloadId, owner_id, 3);
            }
        }finally {
            Helper.closeStream(f);
            Helper.closeStream(is);
        }
    }

    private void showToast(final int message){
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread, because the download thread cannot show a toast
                // directly.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void addCallback(Callback callback){
        // Stored as a weak reference, so the caller must keep its own strong reference for the
        // callback to stay registered.
        callbacks.add(new WeakReference<Callback>(callback));
    }

    public static void removeCallback(Callback callback){
        for (WeakReference<Callback> weak_callback: callbacks){
            // Only the first match is removed.
            if (weak_callback.get()!=null && weak_callback.get()==callback){
                callbacks.remove(weak_callback);
                return;
            }
        }
    }

    private void fireListChanged(){
        // Runs on the worker thread, so a listener that touches views must switch threads itself.
        for (WeakReference<Callback> weak_callback: callbacks){
            if (weak_callback.get()!=null){
                weak_callback.get().onListChanged();
            }
        }
    }

    private void fireProgressChanged(){
        for (WeakReference<Callback> weak_callback: callbacks){
            if (weak_callback.get()!=null){
                weak_callback.get().onProgressChanged();
            }
        }
    }

    /**
     * onListChanged fires before and after each job; onProgressChanged fires after every chunk
     * written.
     */
    public static interface Callback{
        void onListChanged();
        void onProgressChanged();
    }
}
