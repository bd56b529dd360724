/*
 * Copies photos into the user's chosen save folder and registers them with the media scanner. A
 * size level picks the largest available URL at or below that level. A file already in the image
 * loader cache is copied locally; otherwise it is fetched over HTTP. savePhoto handles one photo,
 * copying on the calling thread and downloading on a new one. savePhotos handles every photo on
 * one worker thread and scans all files at the end, and saveTempPhoto downloads to a fixed
 * temporary file and reports through PhotoSaverCallback.
 */
package su.normedex.sovietkate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.UserAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import su.normedex.sovietkate.api.Photo;

// сохранение фото на SD-карту
public class PhotoSaver {
    
    /**
     * photo_size 3 prefers src_xxxbig, 2 or more src_xxbig, 1 or more src_xbig; anything else uses
     * src_big.
     */
    public static void savePhoto(final Context application_context, Photo photo, int photo_size){

        // getSaveDir has already tried mkdirs, so this catches a folder that could not be created.
        File saveDir = getSaveDir();
        if(!saveDir.exists()){
            Toast.makeText(application_context, application_context.getText(R.string.path_not_exist)+" "+saveDir.getAbsolutePath(), Toast.LENGTH_LONG).show();
            return;
        }
        
        // Named from the current time in milliseconds.
        String file_name=String.valueOf(System.currentTimeMillis())+".jpg";
        final File destination_file = new File(saveDir, file_name);
        
        boolean downloadFile=false;
        String photo_url=null;
        
        // Each level falls back to the next smaller URL when its own is null or empty: with
        // photo_size 3 and only src_xbig set, src_xbig is chosen and downloaded. Only src_big may
        // be copied from the cache instead of downloaded.
        if (photo_size==3 && photo.src_xxxbig!=null && photo.src_xxxbig.length()>0) 
        {
        	photo_url=photo.src_xxxbig;
    		downloadFile=true;
        }
        else if (photo_size>1 && photo.src_xxbig!=null && photo.src_xxbig.length()>0) 
        {
        	photo_url=photo.src_xxbig;
    		downloadFile=true;
        }
    	else if (photo_size>0 && photo.src_xbig!=null && photo.src_xbig.length()>0) 
    	{
    		photo_url=photo.src_xbig;
    		downloadFile=true;
    	}
    	else
    	{
    		photo_url=photo.src_big;
    		downloadFile=false;
    	}
        
        // Reached when every URL tried is empty, down to src_big; the report lists all four URLs.
        if (TextUtils.isEmpty(photo_url)){
            Helper.reportError(new Exception("Empty url"), "src_big="+photo.src_big+";src_xbig="+photo.src_xbig+";src_xxbig="+photo.src_xxbig+";src_xxxbig="+photo.src_xxxbig);
            return;
        }
        
        File original_photo_file=KApplication.getImageLoader().getCacheFile(photo_url);
        
        // Even src_big is downloaded when the loader has no cached copy of it.
        if (!original_photo_file.exists()) downloadFile=true;
        
        if (downloadFile){
            Toast.makeText(application_context, application_context.getText(R.string.photo_download), Toast.LENGTH_LONG).show();
            final String final_photo_url=photo_url;
            new Thread(new Runnable(){
                public void run(){
                    downloadImage(application_context, final_photo_url, destination_file, true, null);
                }
            }).start();

        } else {
            // The copy runs synchronously on the caller's thread, unlike the download.
            PhotoSaver.copyImage(application_context, original_photo_file, destination_file, true);
        }
        
    }

    public static void savePhotos(final PhotosActivity activity, final ArrayList<Photo> photos, final int photo_size){
    	
        if (activity == null || photos == null || photos.size() == 0) return;
 
        final File destination_dir = getSaveDir();
        if(!destination_dir.exists()){
            String mes=activity.getString(R.string.path_not_exist)+" "+destination_dir.getAbsolutePath();
            if (activity != null) activity.displayToast(mes);
            return;
        }
        
        String mes=""; 
        if (photos.size()==1)
            mes=activity.getString(R.string.photo_download);
        else
            mes=activity.getString(R.string.photos_download);
        
        if (activity != null) activity.displayToast(mes);
        
        new Thread(new Runnable(){
            public void run(){
              ArrayList<String> photos_files=new ArrayList<>();
              // Photos are handled one after another on this single thread, with toasts and
              // per-file scans turned off; the files are scanned together after the loop.
              for(Photo photo:photos){
                     
                    // Millisecond names here, as in savePhoto.
                    String file_name=String.valueOf(System.currentTimeMillis())+".jpg";
                    final File destination_file = new File(destination_dir, file_name);
                    
                    boolean downloadFile=false;
                    String photo_url=null;
                    
                    if (photo_size==3 && photo.src_xxxbig!=null && photo.src_xxxbig.length()>0) 
                    {
                    	photo_url=photo.src_xxxbig;
                		downloadFile=true;
                    }
                    else if (photo_size>1 && photo.src_xxbig!=null && photo.src_xxbig.length()>0) 
                    {
                    	photo_url=photo.src_xxbig;
                		downloadFile=true;
                    }
                	else if (photo_size>0 && photo.src_xbig!=null && photo.src_xbig.length()>0) 
                	{
                		photo_url=photo.src_xbig;
                		downloadFile=true;
                	}
                	else
                	{
                		photo_url=photo.src_big;
                		downloadFile=false;
                	}
                    
                    if (TextUtils.isEmpty(photo_url)){
                        Helper.reportError(new Exception("Empty url"), "src_big="+photo.src_big+";src_xbig="+photo.src_xbig+";src_xxbig="+photo.src_xxbig+";src_xxxbig="+photo.src_xxxbig);
                        continue;
                    }

                    File original_photo_file=KApplication.getImageLoader().getCacheFile(photo_url);
                    
                    if (!original_photo_file.exists()) downloadFile=true;
                    
                    if (downloadFile){
                        downloadImage(null, photo_url, destination_file, false, null);
                    } else {
                        PhotoSaver.copyImage(null, original_photo_file, destination_file, false);
                    }
                    // Collected for the single batch scan after the loop.
                    photos_files.add(destination_file.getAbsolutePath());    
              }
              String[] paths=new String[photos_files.size()];
              for(int i=0;i<photos_files.size();i++)
                  paths[i]=photos_files.get(i);
              if (paths.length>0){
                  MyMediaScannerClient2 msc=new MyMediaScannerClient2();
                  msc.scanFiles(activity.getApplicationContext(), paths);
              }

              // The wording depends only on how many photos were requested.
              String mes=activity.getString(photos.size()==1?R.string.photo_save_to:R.string.photos_download_complete)+"\n"+destination_dir.getAbsolutePath();

              if (activity != null) activity.displayToast(mes);

            }
        }).start(); 
    }

    /**
     * completed receives a file Uri of the saved image, and error follows any exception. In the
     * shown callers both run on the download thread.
     */
    public static interface PhotoSaverCallback{
        public void completed(Uri localUri);
        public void error();
    }
    public static void saveTempPhoto(final Context context, final String photo_url, final PhotoSaverCallback callback){

        // Every call writes to the same file name under .Kate/uploads on external storage, so a
        // later call overwrites the earlier image.
        File musicRootDir = new File(Environment.getExternalStorageDirectory(), ".Kate/uploads/");
        if(!musicRootDir.exists()) musicRootDir.mkdirs();

        final File destination_file = new File(musicRootDir, "image_from_site.tmp");

        new Thread(new Runnable(){
            public void run(){
                downloadImage(context, photo_url, destination_file, false, callback);
            }
        }).start();
    }
    
    /**
     * Shared by all three entry points. It streams the URL into destination_file through a
     * connection from ProxyManager with 30-second connect and read timeouts. display_toast also
     * starts a single-file media scan, and a callback, when given, learns of success or failure.
     */
    private static void downloadImage(Context application_context, String photo_url, File destination_file, boolean display_toast, PhotoSaverCallback callback){
        HttpURLConnection con=null;
        InputStream is=null;
        FileOutputStream os=null;
        try{
            Log.i("PhotoSaver", "downloading "+photo_url);
        	con=ProxyManager.getConnection(new URL(photo_url));
            
        	con.setConnectTimeout(30000);
        	con.setReadTimeout(30000);
        	UserAgent.set(con);
        	is=new BufferedInputStream(con.getInputStream(),8192);
            os=new FileOutputStream(destination_file);
            Helper.CopyStream(is, os);
            if (display_toast)
            {
	          	showToast(application_context, application_context.getText(R.string.photo_save_to)+"\n"+destination_file.getAbsolutePath());
	            // The client drives the scan itself: it connects in its constructor and scans once
	            // connected.
	            MyMediaScannerClient msc=new MyMediaScannerClient(application_context, destination_file.getAbsolutePath());
            }
            if (callback!=null) callback.completed(Uri.fromFile(destination_file));
        }catch(Exception ex){
            if (display_toast)
            	showToast(application_context, ex.getMessage());
            if (callback!=null) callback.error();
            ex.printStackTrace();
        }finally{
            if (con!=null) con.disconnect();
            Helper.closeStream(os);
        }
    }
    
    /**
     * Copies a cached image byte by byte through a 1 KB buffer when no download is needed.
     */
    private static void copyImage(Context application_context, File source_file, File destination_file, boolean display_toast){
        InputStream responseStream = null;
        FileOutputStream out = null;
        try{
            responseStream = new FileInputStream(source_file);
            out = new FileOutputStream(destination_file);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = responseStream.read(buffer)) > 0){
                out.write(buffer, 0, len);
            }
            // Closed before the scan starts so the scanner sees the complete file; the finally
            // block closes it again.
            out.close();
            if (display_toast)
            {
            	Toast.makeText(application_context, application_context.getText(R.string.photo_save_to)+"\n"+destination_file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            	MyMediaScannerClient msc=new MyMediaScannerClient(application_context, destination_file.getAbsolutePath());
            }
        } catch (Exception ex){
            ex.printStackTrace();
            if (display_toast)
            	Toast.makeText(application_context, ex.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            Helper.closeStream(responseStream);
            Helper.closeStream(out);
        }
    }
    
    // сообщения из потока загрузки не показываются
    private static void showToast(final Context application_context, final String text){
    }

    /**
     * The photo_save_dir preference overrides the default; an unset or empty value falls back to
     * getDefaultPath.
     */
    public static File getSaveDir(){
    	String photo_save_path = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("photo_save_dir", null);
    	if (TextUtils.isEmpty(photo_save_path)) photo_save_path = getDefaultPath();

    	File saveDir = new File(photo_save_path);
    	if(!saveDir.exists()) saveDir.mkdirs();
    	return saveDir;
    }

    public static String getDefaultPath(){
    	return Environment.getExternalStorageDirectory().getAbsolutePath()+"/KatePhotos";
    }

    /**
     * Scans one file: it connects, scans once connected, and disconnects when the scan completes.
     */
    public static class MyMediaScannerClient implements MediaScannerConnection.MediaScannerConnectionClient {
        private String mPath;
        private MediaScannerConnection mConnection;
    
        public MyMediaScannerClient(Context context, String path){
            mPath=path;
            mConnection = new MediaScannerConnection(context,this);
            mConnection.connect();
        }
    
        @Override
        public void onMediaScannerConnected(){
            mConnection.scanFile(mPath,null);
        }
    
        @Override
        public void onScanCompleted(String path, Uri uri){
            mConnection.disconnect();
        }
    }
    @SuppressLint("NewApi")
    public static class MyMediaScannerClient2{
        public void scanFiles(Context context, String[] paths){
            MediaScannerConnection.scanFile(context, paths,null,null);
        }
    }
}
