/*
 * Loads images into ImageViews from a disk cache or the network on five background threads,
 * downsamples them while decoding, and posts each result back through a Handler. DisplayImage and
 * DisplayMultiImage record the key each view should show in imageViews, put up the stub and push a
 * PhotoToLoad onto a shared stack. PhotosLoader threads pop the newest task, run its load(), then
 * check imageViewReused before posting a BitmapDisplayer, so results for views rebound to another
 * key are dropped. Multi-image tasks fetch every url and compose a 100x100 tile that is kept on
 * disk under the joined key. checkCacheSize trims the disk cache by file count or free space, and
 * the first queued request must come from a thread with a Looper because the Handler is created
 * there.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.elvaza.utils.MemoryCache;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.Slicer;
import com.elvaza.utils.UploadProgressListener;
import com.elvaza.utils.UserAgent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import su.normedex.sovietkate.imagezoom.ImageViewTouchBase;

public class ImageLoader{
	/**
	 * Static, so it is shared by every instance: together with fail_count it makes onFailed send
	 * its report at most once per process, on the tenth rename failure.
	 */
	static boolean listed = false;
	static int fail_count = 0;
    
	/**
	 * Created lazily by tryCreateHandler on whichever thread first queues a task; loader threads
	 * post finished results through it, so that thread's Looper decides where display() runs.
	 */
	Handler handler;
	MemoryCache memoryCache=new MemoryCache();
	/**
	 * Maps each view to the key it was last asked to show. Weak keys let recycled or destroyed
	 * views drop out. imageViewReused compares against this map to discard stale results.
	 */
	Map<View, String> imageViews=Collections.synchronizedMap(new WeakHashMap<View, String>());
	public boolean download_images = true;
	
	/**
	 * Read by loader threads before they pop; while true they wait on the queue instead of taking
	 * work.
	 */
	boolean paused = false;
	/**
	 * Set once in the constructor on small heaps; decodeFile then asks for RGB_565, which uses 2
	 * bytes per pixel instead of the default 4.
	 */
	private boolean rgb565 = false;
	boolean testMode=false;
	PhotosQueue photosQueue=new PhotosQueue();
	
	/**
	 * Tasks currently inside load(). queuePhoto scans this list so that a mergeable request for a
	 * key already being loaded retargets that task instead of loading the same image twice.
	 */
	private List<PhotoToLoad> running_tasks = Collections.synchronizedList(new ArrayList<PhotoToLoad>());
	
	/**
	 * Filled with five threads on the first queuePhoto call and never emptied, so the pool is
	 * started only once.
	 */
	ArrayList<PhotosLoader> photoLoaderThreads = new ArrayList<PhotosLoader>();
	/**
	 * Parent of both image_cache and the tmp folder used by getTempFile, so downloads are renamed
	 * within one directory tree.
	 */
	File baseDir;
	private File cacheDir;
	 
	public ImageLoader(Context context){
		if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// API 23 and above use the app-specific external cache; older versions use a hidden
			// folder at the external storage root; without mounted storage the internal cache is
			// used.
			if (Build.VERSION.SDK_INT>22)
				baseDir = context.getExternalCacheDir();
			else
				baseDir=new File(Environment.getExternalStorageDirectory(), ".Kate");
		}else{
			baseDir = context.getCacheDir();
		}
		cacheDir = new File(baseDir, "image_cache");
		
		if(!cacheDir.exists())
			cacheDir.mkdirs();
		
		ensureNomedia();

		// The threshold is 51,380,224 bytes: a 48 MB heap switches to RGB_565, while a 64 MB heap
		// keeps full colour.
		if(Runtime.getRuntime().maxMemory()<49*1024*1024)
			rgb565=true;
		
		Log.i("Kate.ImageLoader", "Heap: "+Runtime.getRuntime().maxMemory()/1024d/1024d+" low quality="+rgb565);
	}
	
	/**
	 * Fallback for getBitmap when the download-to-cache path fails: decodes straight from the
	 * response stream at full size, without caching, and returns null on any error.
	 */
	private Bitmap decodeFromNetwork(String url) {
		Log.i("Kate.ImageLoader", "parsing from network directly");
		HttpURLConnection conn = null;
		try {
			conn = makeConnection(url);
			Bitmap b = BitmapFactory.decodeStream(new BufferedInputStream(conn.getInputStream(), 8192));
			return b;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		finally{
			if(conn!=null) conn.disconnect();
		}
		return null;
	}
	/**
	 * Children are deleted first, because a directory must be empty before delete() succeeds.
	 */
	static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				deleteRecursive(child);

		fileOrDirectory.delete();
	}
	/**
	 * The well-known .nomedia marker tells the Android media scanner to skip this folder, so
	 * cached images do not appear in galleries.
	 */
	private void ensureNomedia() {
		File f=new File(cacheDir, ".nomedia");
		if(!f.exists()){
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Returns the cache budget in megabytes for checkCacheSize: "0" gives 30 and "1" gives 90. Any
	 * other value, including the default "2", gives 150.
	 */
	private int getCacheSizeFromPreferences() {
		String image_cache_size = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getString("image_cache_size", "2");
		if(image_cache_size.equals("0"))
			return 30;
		
		if(image_cache_size.equals("1"))
			return 90;
		
		return 150;
	}
	/**
	 * Free space in whole megabytes: 2560 available blocks of 4096 bytes give 10. Any failure
	 * returns Long.MAX_VALUE, which keeps checkCacheSize out of its low-space branch.
	 */
	public static long getFreeSpace() {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
			return bytesAvailable/(1024*1024);	
		} catch (Throwable ex) {
		}
		return Long.MAX_VALUE;
	}
	/**
	 * Crops to a square of the shorter side taken from the top-left corner, so a 200x150 input
	 * gives a 150x150 circle. An opaque oval is drawn first; SRC_IN then keeps bitmap pixels only
	 * where the oval is. On success the input is recycled and must not be used again. On any error
	 * the input comes back unchanged.
	 */
	static Bitmap getRoundedBitmap(Bitmap bitmap) {
		if(bitmap==null)
			return null;
		try
		{
			int square_size=Math.min(bitmap.getWidth(), bitmap.getHeight());
		    Bitmap output = Bitmap.createBitmap(square_size, square_size,
		            Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(output);		
		    Paint paint = new Paint();
		    Rect rect = new Rect(0, 0, square_size, square_size);
		    RectF rectF = new RectF(rect);
		
		    paint.setAntiAlias(true);
		    canvas.drawARGB(0, 0, 0, 0);
		    paint.setColor(Color.RED);
		    canvas.drawOval(rectF, paint);
		
		    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		    canvas.drawBitmap(bitmap, rect, rect, paint);
		
		    bitmap.recycle();
		    return output;
		}
	    catch (OutOfMemoryError ex) {
	    	// The memory cache is emptied to free heap after running out of memory.
	    	KApplication.getImageLoader().clearMemoryCache();
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	    catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		return bitmap;
	}
	/**
	 * Uses 30-second connect and read timeouts, so a stalled server holds a loader thread for at
	 * most that long per phase.
	 */
	private HttpURLConnection makeConnection(String url) throws MalformedURLException, IOException {
		HttpURLConnection conn = (HttpURLConnection)ProxyManager.getConnection(new URL(url));
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		UserAgent.set(conn);
		return conn;
	}
	/**
	 * Joins the urls with no separator. The result is both the memory-cache key and, through
	 * getCacheFile, the disk name for a composite tile.
	 */
	public static String makeKey(ArrayList<String> urls) {
		StringBuilder str=new StringBuilder();
		for(String s:urls){
			str.append(s);
		}
		return str.toString();
	}
	/**
	 * Called on rename failures. Each call bumps the static counter; from the tenth onwards, and
	 * only once, it reports diagnostics: the counted cache files, hours since the last successful
	 * clean, and the listed file count or the exception text.
	 */
	private void onFailed() {
	    fail_count++;
	    if (fail_count < 10) return;
	    if (listed) return;
	    listed = true;
	    String filesList = null;
	    try {
	      File cacheDir = KApplication.getImageLoader().getCacheDir();
	      File[] fileArray = cacheDir.listFiles();
	      int fileCount = fileArray.length;
	      filesList = String.valueOf(fileCount);
	    } catch (Throwable ex) {
	      ex.printStackTrace();
	      filesList = ex.toString();
	    }

	    if (filesList == null) return;

	    String stats = "calc: ";
	    long cacheSize = CacheFileCounter.getCount();
	    stats += cacheSize;
	    stats += " ,succ: ";

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
	    long succ_clean = prefs.getLong("succ_clean", -1L);
	    if (succ_clean != -1L) {
	      long diff = System.currentTimeMillis() - succ_clean;
	      diff /= 1000L;
	      diff /= 60L;
	      // Milliseconds become seconds, minutes and then whole hours: 7,200,000 ms gives 2.
	      stats += (diff /= 60L);
	    } else {
	      stats += "-1";
	    }

	    stats += (", slice: " + Slicer.get());
	    stats += (", pim: " + Helper.getPim());
	    stats += (", files: " + filesList);
	    
     	Helper.reportError(new Exception("Failed to rename"), stats, true);
	}
	/**
	 * A merge needs three things: the new task is mergeable, a running task has the same key, and
	 * it has the same class. If so, the running task takes over the view. Otherwise older queued
	 * requests for that view are discarded and the new one is pushed on top, so the newest request
	 * is served first.
	 */
	private void queuePhoto(PhotoToLoad photoToLoad) {
		tryCreateHandler();
		try{
			synchronized (running_tasks) {
				for(PhotoToLoad task:running_tasks){
					if(photoToLoad.mergeable && task.key.equals(photoToLoad.key) && task.getClass().equals(photoToLoad.getClass())){
						task.setView(photoToLoad.getView());
						return;
					}
				}
			}
			
		}catch(Throwable ex){ex.printStackTrace();Helper.reportError(ex);}
		// Only the latest request per view stays queued; the removed tasks are cleared so they no
		// longer hold their views.
		photosQueue.Clean(photoToLoad.getView());
		
		synchronized(photosQueue.photosToLoad){
			photosQueue.photosToLoad.push(photoToLoad);
			// Wakes one waiting loader; when paused nothing is woken, and resume() wakes them
			// later.
			if(!paused)
		    	photosQueue.photosToLoad.notify();
		}

		// Loaders run one step below normal priority so image work yields to the UI thread.
		if(photoLoaderThreads.size()==0){
			for(int i=0;i<5;i++){
				PhotosLoader photosLoader = new PhotosLoader("ImageLoaderThread"+i);
				photoLoaderThreads.add(photosLoader);
			    photosLoader.setPriority(Thread.NORM_PRIORITY-1);
			    photosLoader.start();
			}
		}
	}
	/**
	 * Logs the elapsed time in milliseconds; failures are reported with the directory path and do
	 * not propagate.
	 */
	static void removeDir(File dir) {
		long t=System.nanoTime();
		try {
			if (dir.exists()) {
				deleteRecursive(dir);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex, dir.getAbsolutePath());
		}
		Log.i("Kate.ImageLoader", "deleteRecursive "+(System.nanoTime()-t)/1000000+" ms");
	}
	/**
	 * Deletes a contiguous run of files_to_delete entries starting at a random index, which must
	 * not exceed files.length. For example, 100 files with 30 to delete give a start between 0 and
	 * 70, so the run always ends by index 100. Afterwards the directory is recounted and the
	 * counter updated.
	 */
	private void removeFilesFromDir(int files_to_delete, File[] files) {
		long t=System.nanoTime();
		Log.i("Kate.ImageLoader", "Removing "+files_to_delete+" files");
		int start = new Random().nextInt(files.length-files_to_delete+1);
		int end = start+files_to_delete;
		for(int i=start;i<end;i++){
			boolean success = files[i].delete();
			if(!success){
				Log.i("Kate.ImageLoader", "File was not deleted "+files[i].getAbsolutePath());
			}
		}
		Log.i("Kate.ImageLoader", "removeFilesFromDir took "+(System.nanoTime()-t)/1000000+" ms. Removed "+files_to_delete+" files.");
		int after_clean__size = cacheDir.listFiles().length;
		Log.i("Kate.ImageLoader", "After clean " + after_clean__size + " files");
		CacheFileCounter.setCount(after_clean__size);
	}
	public static boolean roundAvatarsEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_round_ava", true);
	}
	/**
	 * new Handler() binds to the calling thread's Looper and throws on a thread without one;
	 * handler then stays null and a later call tries again.
	 */
	private void tryCreateHandler() {
		if(handler==null){
			try{
				handler=new Handler();
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		}
	}
	public void DisplayImage(String url, ImageView imageView, boolean put_to_memory_cache, int resample_width, int resample_height,
			int stub_id, boolean fit_all, boolean ignore_memory_cache, boolean photoIsRound){
		try{
			// Registered before any branch, so an in-flight load for this view's previous url is
			// recognised as stale when it finishes.
			imageViews.put(imageView, url);
			// Null, empty and the listed placeholder paths never hit the network; the stub is
			// shown directly.
			if (url == null || url.equals("") || url.equals("/images/question_100.gif") || url.equals("/images/m_null.gif")
					 || url.equals("/images/question_c.gif") || url.equals("/images/x_null.gif")){
				imageView.setImageResource(stub_id);
			}else if(!ignore_memory_cache && isCachedInMemory(url)){
				Bitmap bmp = getFromMemoryCache(url);
				displayBitmap(imageView,bmp, stub_id);
			}else{
				PhotoToLoad p = new SimplePhotoToLoad(url, imageView, put_to_memory_cache, resample_width, resample_height, stub_id, fit_all, photoIsRound);
				queuePhoto(p);
				// The stub is shown until a loader posts the real bitmap.
				imageView.setImageResource(stub_id);
			}
		}catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
			if(ex instanceof OutOfMemoryError)
				clearMemoryCache();
		}
	}
	/**
	 * Uses a square resample size, fit_all false and a read of the memory cache.
	 */
	public void DisplayImage(String url, ImageView imageView, boolean put_to_memory_cache, int resample_size, int stub_id, boolean photoIsRound) {
		DisplayImage(url, imageView, put_to_memory_cache, resample_size, resample_size, stub_id, false, false, photoIsRound);
	}
	/**
	 * An empty list shows the stub. One url goes through DisplayImage with memory caching and the
	 * round flag set. Two or more urls are composed into one tile keyed by makeKey.
	 */
	public void DisplayMultiImage(ArrayList<String> urls, ImageView imageView, int resample_width, int resample_height,
		int stub_id) {
		if(urls.size()==0){
			imageView.setImageResource(stub_id);
		}else if(urls.size()==1){
			DisplayImage(urls.get(0), imageView, true, resample_width, resample_height, stub_id, false, false, true);
		}else{
			try{
				String key = makeKey(urls);
				imageViews.put(imageView, key);
				if(isCachedInMemory(key)){
					Bitmap bmp = getFromMemoryCache(key);
					displayBitmap(imageView, bmp, stub_id);
				}else{
					PhotoToLoad p = new MultiPhotoToLoad(urls, imageView, resample_width, resample_height, stub_id, key);
					queuePhoto(p);
					imageView.setImageResource(stub_id);
				}
			}catch(Throwable ex){
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}
	}
	/**
	 * Also refreshes CacheFileCounter and stores a succ_clean timestamp on API 17 and above, which
	 * onFailed reports as hours since the last clean.
	 */
	public void checkCacheSize() {
		Log.i("Kate.ImageLoader", "checkCacheSize");
		if(cacheDir==null){
			Log.i("Kate.ImageLoader", "cacheDir==null");
			return;
		}
		long t = System.currentTimeMillis();
		
		File[] files = cacheDir.listFiles();
		if(files!=null){
			int number_of_files = files.length;
			Log.i("Kate.ImageLoader", "Number of files in images cache: " + number_of_files);
			
			CacheFileCounter.setCount(files.length);
			
			long freeSpace = getFreeSpace();
			
			Log.i("Kate.ImageLoader", "Megs available: "+freeSpace);
			// cache size in MB converted to a file count, assuming about 31 KB per file
			int max_files = getCacheSizeFromPreferences() * 1024 / 31;
			// With the default 150 MB, 150*1024/31 = 4954 files are allowed; 30 MB gives 990 and
			// 90 MB gives 2972.
			if(number_of_files > max_files){
				Log.i("Kate.ImageLoader", "Cache file count limit exceeded");
				int files_to_delete = number_of_files - max_files;
				removeFilesFromDir(files_to_delete, files);
			}else if(freeSpace<10){
				Log.i("Kate.ImageLoader", "Too little free space on SD");
				int files_to_delete = Math.min(1000, files.length);
				removeFilesFromDir(files_to_delete, files);
			}
			if(android.os.Build.VERSION.SDK_INT>=17){
				PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putLong("succ_clean", System.currentTimeMillis()).commit();
			}
		}
		Log.i("Kate.ImageLoader", "checkCacheSize="+(System.currentTimeMillis()-t));
	}
	public void clearFileCache() {
		removeDir(cacheDir);
	}
	public void clearMemoryCache() {
		memoryCache.clear();
	}
	/**
	 * Decodes in two passes: bounds only, then a subsampled decode. The resample sizes must be
	 * nonzero, or the integer division throws and null is returned. For example, 1600x1200 into
	 * 400x400 gives rates 4 and 3. fit_all takes 4 and yields 400x300. Otherwise 3 is used, which
	 * the decoder rounds down to 2, yielding 800x600.
	 */
	public Bitmap decodeFile(File f, int resample_width, int resample_height, boolean fit_all, boolean photoIsRound) {
		Bitmap bitmap=null; 
		FileInputStream fis = null, fis2 = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			fis = new FileInputStream(f);
			// The first stream is consumed by the bounds pass, so a second stream is opened for
			// the real decode.
			BitmapFactory.decodeStream(fis, null, o);
			Helper.closeStream(fis);

			int scale_rate_x = o.outWidth/resample_width;
			int scale_rate_y = o.outHeight/resample_height;
			int scale=(fit_all)?Math.max(scale_rate_x, scale_rate_y):Math.min(scale_rate_x, scale_rate_y);
			
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize=scale;
			if(rgb565)
				o2.inPreferredConfig = Bitmap.Config.RGB_565;
			fis2 = new FileInputStream(f);
			bitmap = BitmapFactory.decodeStream(fis2, null, o2);
			if (bitmap != null) {
				// Tagging the bitmap with the screen's dpi makes a BitmapDrawable treat it as
				// native and not rescale it.
				int density = KApplication.current.getResources().getDisplayMetrics().densityDpi;
				bitmap.setDensity(density);
			}
		}
		catch (FileNotFoundException ex) {
			ex.printStackTrace();
		}catch(OutOfMemoryError ex){
			Helper.reportError(ex);
			ex.printStackTrace();
			// The memory cache is emptied so a later decode has a chance to succeed.
			memoryCache.clear();
		}catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}finally{
			Helper.closeStream(fis2);
			Helper.closeStream(fis);
		}
		return bitmap;
	}
	public void displayBitmap(ImageView imageView, Bitmap bmp) {
		// Zoomable views get their reset setter so the new image replaces any earlier zoom state.
		if(imageView instanceof ImageViewTouchBase)
			((ImageViewTouchBase)imageView).setImageBitmapReset(bmp, true);
		else
			imageView.setImageBitmap(bmp);
	}
	public void displayBitmap(ImageView imageView, Bitmap bmp, int stub_id){
        if(bmp!=null)
        	displayBitmap(imageView, bmp);
        else
        	imageView.setImageResource(stub_id);
    }
	/**
	 * Entry point for custom PhotoToLoad subclasses: registering its key is what lets
	 * imageViewReused accept the result.
	 */
	public void displayImage(PhotoToLoad photoToLoad) {
		imageViews.put(photoToLoad.getView(), photoToLoad.key);
		queuePhoto(photoToLoad);
	}
	/**
	 * Downloads into a unique temp file and renames it into place, so the cache file only ever
	 * appears complete. A failed rename throws FileNotFoundException, which getBitmap answers by
	 * decoding from the network. The finally block deletes the temp file, which is a no-op after a
	 * successful move.
	 */
	public void downloadImage(String url, File f, UploadProgressListener progressListener) throws MalformedURLException,
			IOException, FileNotFoundException {
		FileOutputStream os = null;
		BufferedInputStream bis=null;
		File temp = getTempFile(url);
		HttpURLConnection conn = null;
		Log.i("Kate.ImageLoader", "downloading " + url + " to temp file " + temp.getAbsolutePath());
		try {
				conn = makeConnection(url);

	      if (progressListener != null) {
	        // getContentLength returns -1 when the server sends no length, and that value is
	        // passed on unchanged.
	        int contentLength = conn.getContentLength();
	        progressListener.setTotalAmount(contentLength);
	      }

	      bis = new BufferedInputStream(conn.getInputStream(), 8192);
	      os = new FileOutputStream(temp);
	      Helper.CopyStream(bis, os, progressListener);
	      Helper.closeStream(os);
	      Helper.closeStream(bis);

	      Log.i("Kate.ImageLoader",
	        "download complete exists=" + temp.exists() + " size=" + temp.length());

	      boolean success = temp.renameTo(f);
	      if (!success) {
	        Log.i("Kate.ImageLoader", "Failed to rename file " + temp + " " + f);
	        if (android.os.Build.VERSION.SDK_INT >= 17)
	        {
	          onFailed();
	        }
	        throw new FileNotFoundException("Failed to rename");
	      }
	      // Counted only after a successful rename, keeping CacheFileCounter close to the real
	      // file count between full recounts.
	      CacheFileCounter.addOne();
	    }
	    finally
	    {
	      Helper.closeStream(bis);
	      if (conn != null) {
	        conn.disconnect();
	      }
	      Helper.closeStream(os);

	      temp.delete();
	    }
	}
	public Bitmap getBitmap(String url, int resample_width, int resample_height, boolean fit_all, UploadProgressListener progressListener, boolean photoIsRound) {
		return getBitmap(url, resample_width, resample_height, fit_all, progressListener, photoIsRound, false);
	}
	/**
	 * Runs on loader threads and blocks on disk and network. A cache file that fails to decode is
	 * downloaded again and renamed over. Socket, timeout and unknown-host errors return null,
	 * because a direct network decode would fail the same way. Other I/O errors and
	 * FileNotFoundException fall back to decodeFromNetwork. Anything else returns null and is
	 * reported unless Helper classes it as noise.
	 */
	public Bitmap getBitmap(String url, int resample_width, int resample_height, boolean fit_all, 
			UploadProgressListener progressListener, boolean photoIsRound, boolean forceDownload){
		if(url==null)
			return null;
    	File f=getCacheFile(url);

    	if(f.exists()){
    		Bitmap b=decodeFile(f, resample_width, resample_height, fit_all, photoIsRound);
    		if(b!=null)
    			return b;
    		else
    			Log.i("Kate.ImageLoader", "failed to decode from cache. url="+url);
    	}
        // With download_images off, only forceDownload lets a cache miss reach the network.
        if(download_images || forceDownload){
	        try {
				downloadImage(url, f, progressListener);
		        return decodeFile(f, resample_width, resample_height, fit_all, photoIsRound);
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
		        return decodeFromNetwork(url);
			} catch (IOException ex) {
				ex.printStackTrace();
				if(ex instanceof SocketException || ex instanceof SocketTimeoutException || ex instanceof UnknownHostException){
					return null;
				}else{
					return decodeFromNetwork(url);
				}
			}catch(Throwable ex){
				if(!Helper.isNoiseException(ex))
				{
					Helper.reportError(ex);
				}
				ex.printStackTrace();
				return null;
			}
        }else{
	        return null;
        }    
	}
	public File getCacheDir() {
		return cacheDir;
	}
	/**
	 * Group 1 captures the "&dl=..." parameter, but only when another "&" follows it.
	 */
	private static Pattern doc_pattern = Pattern.compile("vk.com\\/doc.*(&dl=[0-9a-zA-Z:]*)&");
	public File getCacheFile(String url) {
  		if(!cacheDir.exists())
  			cacheDir.mkdir();
        
  		// drop the download token from document links so the cache name stays the same
  		if(url.contains("vk.com/doc")){
    		// Only the first match is removed, and only from links containing that path.
    		Matcher m=doc_pattern.matcher(url);
    		if(m.find()){
    			String hash = m.group(1);
    			url = url.replace(hash, "");
    		}
    	}
    	
        String filename;
        // The name joins the hashes of the two halves; a 41-character url hashes its first 20 and
        // last 21 characters separately. The hashes can be negative, giving names such as
        // "-123_456".
        int l=url.length()/2;	
        filename=Integer.toString(url.substring(0,l).hashCode())+"_"+Integer.toString(url.substring(l).hashCode());
        
        File f = new File(cacheDir, filename); 
        return f;
	}
	public Bitmap getFromMemoryCache(String url) {
		return memoryCache.get(url);
	}

	/**
	 * Returns the cached file's bytes, downloading first when absent; any failure gives an empty
	 * array rather than null.
	 */
	public byte[] getImageBytes(String url){
		BufferedInputStream is=null;
		try{
    		File f=getCacheFile(url);
    		if(!f.exists())
    			downloadImage(url, f, null);
    		is = new BufferedInputStream(new FileInputStream(f), 512);
    		ByteArrayOutputStream bao=new ByteArrayOutputStream();
    		Helper.CopyStream(is, bao);
    		byte[] bytes = bao.toByteArray();
            return bytes;
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	} finally{
    	    Helper.closeStream(is);
        }
    	return new byte[]{};
    }

	File getTempFile(String url) {
		File file = new File(baseDir, "tmp");
	    file.mkdirs();
	    // Millisecond time plus the url hash keeps concurrent downloads of different urls in
	    // separate files.
	    String fileName = System.currentTimeMillis()+"_"+url.hashCode();
	    File file2 = new File(file, fileName);
	    return file2;
	}
	/**
	 * True when the view has been collected or now expects another key. It is checked on the
	 * loader thread and again in BitmapDisplayer, because the view can be rebound between the post
	 * and its run.
	 */
	boolean imageViewReused(PhotoToLoad photoToLoad){
		View view = photoToLoad.getView();
		if(view==null)
			return true;
        String tag=imageViews.get(view);
        if(tag==null || !tag.equals(photoToLoad.key))
            return true;
        return false;
    }
	public boolean isCachedInMemory(String url) {
		return memoryCache.isCached(url);
	}
	public void pause() {
		paused = true;
	}
	public void putToMemoryCache(String url, Bitmap bmp){
		memoryCache.put(url, bmp);
	}
	/**
	 * Notifies five times, once per loader, so every waiting thread rechecks the queue; a notify
	 * with no waiter does nothing.
	 */
	public void resume() {
		paused = false;
		synchronized(photosQueue.photosToLoad){
			for(int i=0;i<5;i++)
		      photosQueue.photosToLoad.notify();
		}
	}
	/**
	 * The stack doubles as lock and wait/notify monitor for the loader threads, and every access
	 * synchronizes on it.
	 */
	static class PhotosQueue {
		
	    private Stack<PhotoToLoad> photosToLoad=new Stack<PhotoToLoad>();
	    
	    public void Clean(View view){
	    	synchronized(photosToLoad){
		        // The index advances only when nothing is removed, since remove shifts later
		        // elements down into slot j.
		        for(int j=0;j<photosToLoad.size();){
		            if(photosToLoad.get(j).getView()==view){
		                photosToLoad.get(j).clear();
		                photosToLoad.remove(j);
		            }
		            else
		                ++j;
		        }
	    	}
	    }
	}
	
	/**
	 * Each loader waits only when the queue is empty or paused, then rechecks both conditions,
	 * because another thread may already have taken the item.
	 */
	class PhotosLoader extends Thread {
		public PhotosLoader(String name) {
			super(name);
		}
		public void run() {
		    try {
		    	while(true) {
		    		PhotoToLoad photoToLoad=null;
		    		synchronized(photosQueue.photosToLoad){
			    		if(photosQueue.photosToLoad.size()==0 || paused)
			    			photosQueue.photosToLoad.wait();
			    		if(photosQueue.photosToLoad.size()!=0 && !paused) { 
			    			photoToLoad=photosQueue.photosToLoad.pop();
			    		}
		    		}
		    		if(photoToLoad!=null){
		    			// Listed before load() so queuePhoto can merge into it, and unlisted right
		    			// after.
		    			running_tasks.add(photoToLoad);
		    			photoToLoad.load();
		    			running_tasks.remove(photoToLoad);
		    			if(imageViewReused(photoToLoad))
		    				photoToLoad.clear();
		    			else{
		    				BitmapDisplayer bd = new BitmapDisplayer(photoToLoad);
		    				// In testMode the result is shown directly on the loader thread
		    				// instead of being posted.
		    				if(!testMode)
			    				handler.post(bd);
			    			else
			    				bd.run();
		    			}
		    			// Ten or more tasks in flight at once is reported as an error.
		    			if(running_tasks.size()>=10)
		    				Helper.reportError(new Exception("running_tasks,size()="+running_tasks.size()));
		    		}
		    		// Thread.interrupted clears the flag as it tests it; an interrupt during
		    		// wait() instead ends the loop through InterruptedException.
		    		if(Thread.interrupted())
		                break;
		    	}
		    } catch (InterruptedException e) {}
		}
	}
	/**
	 * key must match what was stored in imageViews for the view, or the result is discarded.
	 * load() runs on a loader thread and fills bmp, display() runs where the handler posts it, and
	 * clear() drops the bitmap. mergeable stays false here, so queuePhoto never merges unless a
	 * subclass sets it.
	 */
	public static abstract class PhotoToLoad {
		public String key;
		Bitmap bmp;
		boolean mergeable = false;
		public PhotoToLoad(String key){this.key=key;}
		abstract void load();
		abstract View getView();		
		abstract void setView(View view);
		void clear(){
			bmp=null;
		}
		abstract void display();
	}
	/**
	 * Posted through handler. The task is cleared in finally whether it was displayed, skipped as
	 * stale or hit out-of-memory, so it does not keep the bitmap.
	 */
	class BitmapDisplayer implements Runnable {
		
		PhotoToLoad photoToLoad;
		
		public BitmapDisplayer(PhotoToLoad p ){
			photoToLoad=p;
		}
		public void run() {
			try{
				if(imageViewReused(photoToLoad)){
					return;
				}
            	photoToLoad.display();
			} catch (OutOfMemoryError ex) {
				Helper.reportError(ex);
				ex.printStackTrace();
				memoryCache.clear();
			}
			finally{
				photoToLoad.clear();
			}
     	}
	}
	
	/**
	 * Holds its view weakly so a queued or running task does not keep a destroyed view alive.
	 */
	private class SimplePhotoToLoad extends PhotoToLoad{
        public int stub_id;
        public String url;
        public WeakReference<ImageView> imageView;
        public boolean put_to_memory_cache;
        public int resample_width, resample_height;
        public boolean fit_all;
        boolean round;
        
        public SimplePhotoToLoad(String url, ImageView imageView, boolean put_to_memory_cache, int resample_width, int resample_height,
        int stub_id, boolean fit_all, boolean round){
        	super(url);
            this.stub_id=stub_id;
            this.url=url;
            this.imageView=new WeakReference<ImageView>(imageView);
            this.put_to_memory_cache=put_to_memory_cache;
            this.resample_width=resample_width;
            this.resample_height=resample_height;
            this.fit_all=fit_all;
            this.round=round;
        }
        
        @Override
        void clear() {
          super.clear();
          imageView.clear();
        }
        @Override
        void display(){
        	ImageView view = imageView.get();
	    	if(view==null){
	    		return;
	    	}
          displayBitmap(view, bmp, stub_id);
        }

        @Override
        View getView() {
			return imageView.get();
		}
        /**
         * Rounding happens here, not in getBitmap, and only when the task asks for it and the
         * preference is on; the memory cache then holds the rounded result.
         */
        @Override
		void load(){
            bmp=getBitmap(url, resample_width, resample_height, fit_all, null, false);
            if(round && roundAvatarsEnabled())
            	bmp=getRoundedBitmap(bmp);
	        if(put_to_memory_cache)
	        	putToMemoryCache(url, bmp);
		}

        @Override
		void setView(View view) {
        	// Views passed here must be ImageViews, or the cast throws.
        	imageView = new WeakReference<ImageView>((ImageView) view);
		}
    }
	
	/**
	 * Builds one 100x100 tile from several urls and caches it on disk under the joined key, so
	 * later requests skip the individual downloads.
	 */
	private class MultiPhotoToLoad extends PhotoToLoad{
        public int stub_id;
        public WeakReference<ImageView> imageView;
        public int resample_width, resample_height;
        public ArrayList<String> urls;
        
        public MultiPhotoToLoad(ArrayList<String> urls, ImageView imageView, int resample_width, int resample_height,
        int stub_id, String key){
        	super(key);
            this.stub_id=stub_id;
            this.urls=urls;
            this.imageView=new WeakReference<ImageView>(imageView);
            this.resample_width=resample_width;
            this.resample_height=resample_height;
        }
        /**
         * A BitmapDrawable's own bitmap is returned as is; any other drawable is rendered into a
         * new 100x100 ARGB_4444 bitmap.
         */
        private Bitmap drawableToBitmap(int stub_id2) {
			Drawable d = KApplication.current.getResources().getDrawable(stub_id2);
			if(d instanceof BitmapDrawable){
				Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
				return bitmap;
			}
			Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_4444);
		    Canvas c = new Canvas(bitmap);
		    d.setBounds(0, 0, c.getWidth(), c.getHeight());
		    d.draw(c);
		    return bitmap;
		}
		/**
		 * Rect right and bottom edges are exclusive, so the 0-49 and 51-100 tiles leave a 2-pixel
		 * gutter. With two images, each source's middle half of width, columns 50-150 of a
		 * 200-wide source, fills one half. With three, the first fills the left half and the
		 * others the right quarters. Four or more fill quarters in the order top-left,
		 * bottom-left, top-right, bottom-right; any extra images are ignored.
		 */
		private Bitmap mergeBitmaps(ArrayList<Bitmap> bitmaps) {
        	try{
        		Bitmap src = null;
				Bitmap bitmap= Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(bitmap);
			    
			    Paint p = new Paint();
			    p.setAntiAlias(true);
			    p.setFilterBitmap(true);
			    
        		if(bitmaps.size()==2){
			    	src = bitmaps.get(0);
			    	int src_width = src.getWidth();
			    	int src_height = src.getHeight();
			    	canvas.drawBitmap(src, new Rect(src_width/4, 0, src_width*3/4, src_height), new Rect(0, 0, 49, 100), p);
			    	
			    	src = bitmaps.get(1);
			    	src_width = src.getWidth();
			    	src_height = src.getHeight();
			    	canvas.drawBitmap(src, new Rect(src_width/4, 0, src_width*3/4, src_height), new Rect(51, 0, 100, 100), p);
        		}
        		if(bitmaps.size()==3){
			    	src = bitmaps.get(0);
			    	int src_width = src.getWidth();
			    	int src_height = src.getHeight();
			    	canvas.drawBitmap(src, new Rect(src_width/4, 0, src_width*3/4, src_height), new Rect(0, 0, 49, 100), p);
			    	
			    	src = bitmaps.get(1);
			    	src_width = src.getWidth();
			    	src_height = src.getHeight();
			    	canvas.drawBitmap(src, new Rect(0, 0, src_width, src_height), new Rect(51, 0, 100, 49), p);
	            		
			    	src = bitmaps.get(2);
			    	src_width = src.getWidth();
			    	src_height = src.getHeight();
			    	canvas.drawBitmap(src, new Rect(0, 0, src_width, src_height), new Rect(51, 51, 100, 100), p);
        		}
        		if(bitmaps.size()>=4){
			    	src = bitmaps.get(0);
			    	int src_width = src.getWidth();
			    	int src_height = src.getHeight();
			    	canvas.drawBitmap(src, new Rect(0, 0, src_width, src_height), new Rect(0, 0, 49, 49), p);
			    	
			    	src = bitmaps.get(1);
			    	src_width = src.getWidth();
			    	src_height = src.getHeight();
			    	canvas.drawBitmap(src, new Rect(0, 0, src_width, src_height), new Rect(0, 51, 49, 100), p);
	            		
			    	src = bitmaps.get(2);
			    	src_width = src.getWidth();
			    	src_height = src.getHeight();
			    	canvas.drawBitmap(src, new Rect(0, 0, src_width, src_height), new Rect(51, 0, 100, 49), p);
		            	
			    	src = bitmaps.get(3);
			    	src_width = src.getWidth();
			    	src_height = src.getHeight();
			    	canvas.drawBitmap(src, new Rect(0, 0, src_width, src_height), new Rect(51, 51, 100, 100), p);
        		}
        		return bitmap;
        	}catch(OutOfMemoryError ex){
        		Helper.reportError(ex);
				ex.printStackTrace();
				memoryCache.clear();
				return null;
        		
        	}
		}
		/**
		 * PNG is lossless, so the quality argument 100 has no effect; write errors are only
		 * logged.
		 */
		private void storeToCache(Bitmap bitmap, File f) {
			FileOutputStream out = null;
			try {
			       out = new FileOutputStream(f);
			       bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (FileNotFoundException e) {
			       e.printStackTrace();
			} catch (IOException e) {
			       e.printStackTrace();
			}
			finally{
				Helper.closeStream(out);
			}
		}
		@Override
		void clear() {
	      super.clear();
	      imageView.clear();
		}
		
		@Override
	    void display() {
	    	ImageView view = imageView.get();
	    	if(view==null){
	    		return;
	    	}
			displayBitmap(view, bmp, stub_id);
		}
	
	    @Override
		View getView() {
	        return imageView.get();
		}
	
	    /**
	     * Returns early, with nothing cached, if the view is gone before or during the sequential
	     * downloads. A null url gets the stub without setting has_null, but a failed download sets
	     * it. Only tiles whose downloads all succeeded are written to disk, so failed parts are
	     * retried next time. The result, even null, is memory-cached under key.
	     */
	    @Override
		void load(){
	        
			try{
				if(imageView.get()==null){
					return;
				}
				boolean has_null = false;
				File f=getCacheFile(key);
				if(f.exists()){
					bmp=decodeFile(f, resample_width, resample_height, false, false);
				}
				if(bmp==null){
			        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>(); 
			        for(String url:urls){
			        	if(url==null){
			        		bitmaps.add(drawableToBitmap(stub_id));
			        		continue;
			        	}
			        	Bitmap nextBitmap = getBitmap(url, resample_width, resample_height, false, null, false);
			        	if(imageView.get()==null)
			        		return;
			        	if(nextBitmap==null){
			        		bitmaps.add(drawableToBitmap(stub_id));
			        		has_null = true;
			        	}else
			        		bitmaps.add(nextBitmap);
			        }
			        bmp = mergeBitmaps(bitmaps);
			        if(!has_null && bmp!=null)
			        	storeToCache(bmp, f);
		        }
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}
			putToMemoryCache(key, bmp);
		}
	

        @Override
		void setView(View view) {
        	imageView = new WeakReference<ImageView>((ImageView) view);
		}
    }
}
