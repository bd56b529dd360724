/*
 * Background service that downloads queued cache entries one after another on a worker thread.
 * Every start request goes through handleStart, which launches the thread only when none is
 * running. For each job the thread prefers status 1 over status 0, marks the entry 1, resumes the
 * file with an HTTP Range request, and marks it 2 when done or 3 on failure; it then fetches
 * lyrics. The static currentDownloadId, currentLength and currentProgress are shared with the UI
 * and with AudioCache, which nulls currentDownloadId to stop the current transfer. The service
 * stops itself once the loop ends.
 */
package su.normedex.sovietkate.audio_cache;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
import java.util.ArrayList;

import su.normedex.sovietkate.Helper;
import su.normedex.sovietkate.KApplication;
import su.normedex.sovietkate.R;
import su.normedex.sovietkate.api.Audio;
import su.normedex.sovietkate.notifications.AudioCacheNotification;
import su.normedex.sovietkate.session.Session;

public class AudioCacheService extends Service {
    public static interface Callback{
        void onListChanged();
        void onProgressChanged();
    }

    /**
     * Expected total bytes of the current file: bytes already on disk plus the response's
     * Content-Length. It is 0 until a response arrives.
     */
    public static int currentLength;
    /**
     * Bytes written so far, taken as the file length after each chunk.
     */
    public static int currentProgress;
    /**
     * Guarded by synchronizing on the list itself. Through weak references, the list alone does
     * not keep a listener alive.
     */
    public static ArrayList<WeakReference<Callback>> callbacks=new ArrayList<WeakReference<Callback>>();
    /**
     * aid of the track being downloaded. Setting it to null from another thread ends the read loop
     * and skips the final status write.
     */
    public static Long currentDownloadId=null;
    /**
     * True while a download thread runs. It is set in handleStart and cleared by that thread in
     * its finally block.
     */
    private static boolean is_working=false;
    /**
     * Bound to the looper of the thread that creates the service, so showToast can be called from
     * the worker thread.
     */
    Handler handler=new Handler();

    public static void addCallback(Callback callback){
        synchronized (callbacks){
            callbacks.add(new WeakReference<Callback>(callback));
        }
    }

    /**
     * Notifications iterate over this snapshot, so listeners can register or unregister meanwhile
     * without disturbing the loop.
     */
    private static ArrayList<WeakReference<Callback>> copyCallbacks(){
        synchronized (callbacks){
            return new ArrayList<WeakReference<Callback>>(callbacks);
        }
    }

    private void downloadAllFiles(){
        while (true){
            // Storage is checked again before every job; if it is gone, the loop ends with a
            // toast.
            boolean path_ok=Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (!path_ok)
                break;
            Audio a=getNextJob();
            // With no job left the method returns without a toast.
            if (a==null)
                return;
            // Counters are reset before the list refresh so listeners don't show the previous
            // file's numbers.
            currentDownloadId=a.aid;
            currentProgress=0;
            currentLength=0;
            KApplication.db.setAudioInCacheStatus(currentDownloadId, a.owner_id, 1);
            fireListChanged();
            downloadFile(a.owner_id, a.aid, a.artist, a.title);
            if (a.lyrics_id!=null&&a.lyrics_id>0)
                LyricsCache.downloadLyricsText(a.lyrics_id);
            fireListChanged();
        }
        // reached only when external storage is not mounted
        showToast(2131624832);
    }

    /**
     * Resumes a partial file. For example, 300000 bytes on disk sends "Range: bytes=300000-". A
     * 416 marks it complete. Any other non-2xx sets status 3. An exception sets
     * status 3.
     */
    private void downloadFile(long owner_id, long aid, String artist, String title) {
        InputStream in = null;
        RandomAccessFile file=null;
        try{
            AudioCacheNotification.display(this, currentDownloadId, owner_id);
            // The stream URL is requested anew from the API for each download.
            String url=((Audio)KApplication.session.api.getAudioById(owner_id+"_"+aid, Session.isMusicOverHttp(), null, null).get(0)).url;
            File cache_file = AudioCache.getCacheFile(owner_id, currentDownloadId, artist, title);
            if (!cache_file.exists())
                cache_file.createNewFile();
            file = new RandomAccessFile(cache_file, "rw");
            Log.i("Kate.AudioCacheService","file.length()="+file.length());
            HttpURLConnection connM = ProxyManager.getConnection(new URL(url));
            // file.length() is what is already on disk; for a new file it is 0, which asks for the
            // whole body.
            connM.setRequestProperty("Range", "bytes=" + file.length() + "-");
            connM.setConnectTimeout(30000);
            connM.setReadTimeout(30000);
            UserAgent.set(connM);
            connM.connect();
            int code=connM.getResponseCode();
            Log.i("Kate.AudioCacheService","responseCode="+code);
            if (code==416){//already complete
                KApplication.db.setAudioInCacheStatus(currentDownloadId, owner_id, 2);
                return;
            }
            if (connM.getResponseCode() / 100 != 2){
                if (currentDownloadId!=null)
                    KApplication.db.setAudioInCacheStatus(currentDownloadId, owner_id, 3);
                showToast(R.string.audio_source_not_respond);
                return;
            }
            // A 200 carries the whole body, so the file is written from the start.
            if (code==200)
                file.setLength(0);

            Log.i("Kate.AudioCacheService","connection.getContentLength()="+connM.getContentLength());
            // For a resumed 206, Content-Length counts only the remainder: 300000 bytes on disk
            // plus 700000 sent gives 1000000. After a 200 the file was truncated, so this is the
            // full length.
            currentLength=connM.getContentLength()+(int)file.length();

            Log.i("Kate.AudioCacheService","currentLength="+currentLength);

            // Appends after the existing bytes; after truncation this is offset 0.
            file.seek(file.length());
            in = connM.getInputStream();
            byte buffer[] = new byte[1024];
            int byteread = 0;
            // The id is checked before each 1024-byte read, so clearing it elsewhere stops the
            // transfer.
            while (currentDownloadId!=null&&(byteread = in.read(buffer)) != -1) {
                file.write(buffer, 0, byteread);
                currentProgress=(int)file.length();
                fireProgressChanged();
            }
            // Status 2 is written only when the stream ended without the id being cleared.
            if (currentDownloadId!=null)
                KApplication.db.setAudioInCacheStatus(currentDownloadId, owner_id, 2);

        }catch(Throwable ex){
            ex.printStackTrace();
            if (currentDownloadId!=null)
                KApplication.db.setAudioInCacheStatus(currentDownloadId, owner_id, 3);
        }finally{
            // Both are closed on every path, including the early returns for 416 and non-2xx
            // codes.
            Helper.closeStream(file);
            Helper.closeStream(in);
        }
    }

    private void fireListChanged(){
        for (WeakReference<Callback> r:copyCallbacks()){
            if (r.get()!=null)
                r.get().onListChanged();
        }
    }

    private void fireProgressChanged(){
        for (WeakReference<Callback> r:copyCallbacks()){
            if (r.get()!=null)
                r.get().onProgressChanged();
        }
    }

    /**
     * Status 1 comes first, so an entry left at 1 by retry or by an interrupted run is taken
     * before new ones.
     */
    private Audio getNextJob(){
        Audio a=KApplication.db.getFirstAudioCacheJob(1);
        if (a==null)
            a=KApplication.db.getFirstAudioCacheJob(0);
        return a;
    }

    /**
     * A second start while the thread runs does nothing; the running loop re-reads the database
     * and picks up entries added meanwhile.
     */
    private void handleStart(Intent intent, int startId) {
        if (!is_working){
            is_working=true;
            startDownload();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Matches by identity and removes only the first match; cleared references stay in the list.
     */
    public static void removeCallback(Callback callback){
        synchronized (callbacks){
            for (WeakReference<Callback> c:callbacks){
                if (c.get()!=null&&c.get()==callback){
                    callbacks.remove(c);
                    return;
                }
            }
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        // START_STICKY asks the system to recreate the service if its process is killed while it
        // is started.
        return START_STICKY;
    }

    private void showToast(final int resid_phrase){
        handler.post(new Runnable(){

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), resid_phrase, Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * The finally block runs even if downloadAllFiles throws. The notification is then cancelled,
     * the service stopped and is_working reset, so the next start launches a new thread.
     */
    private void startDownload(){
        new Thread(){
            public void run() {
                try {
                    downloadAllFiles();
                } finally {
                    AudioCacheNotification.cancel(AudioCacheService.this);
                    stopSelf();
                    is_working=false;
                }
            };
        }.start();
    }


}
