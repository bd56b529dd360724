/*
 * Shows a document as an animated GIF or, when possible, as a looping MP4 version of it. onCreate
 * reads the intent extras and either goes straight to downloadOrDisplay or first asks the session,
 * on a worker thread, for the document's video link, which it keeps in a static map shared by all
 * instances. downloadOrDisplay looks up the image loader's cache file for getUrl() and downloads
 * it on a worker thread if it is absent. display then plays the file on a SurfaceView or decodes
 * it into the GIF view. If the video player cannot be created, force_gif switches the activity
 * back to the GIF path.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.elvaza.utils.UploadProgressListener;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import su.normedex.sovietkate.api.Document;
import su.normedex.sovietkate.session.Callback;

public class GifViewActivity extends BaseActivity {
	private View				gifView;				//gif view
	private TextView			tv_gif;					//TextView для вывода прогресса загрузки
	private File				gif_file;				//файл гифки
	private String				url				= null;
	private Long				owner_id;							//Идентификатор страницы владельца документа
	private Long				document_id;						//Идентификатор документа
	private String				access_key;							//Секретный ключ для приватных документов
	private String				title			= "Gif";	//Заголовок окна
	/**
	 * Shared across instances and guarded by synchronizing on the map itself. A key mapped to an
	 * empty string or null means the lookup was done but found no video, so getUrl falls back to
	 * url.
	 */
	private static HashMap<String, String> cache		= new HashMap<String, String>();	//кэш ключ: {owner_id}_{doc_id}_{access_key} значение - ссылка на видео-гифку закодированная в mp4
	private String				video;								//Ссылка на видео-гифку
	String						doc;								//Ключ документа
	SurfaceView					surfaceView;						//SurfaceView - экран для вывода mp4 (видео-гифки)
	MediaPlayer mp; 												//MediaPlayer - плеер для вывода mp4 на surfaceView
	/**
	 * Once true, getUrl ignores video, so every later download and display uses the GIF url.
	 */
	boolean force_gif = false;										//Признак, что надо выводить именно гифку и не пытаться выводить видео по возможности
	
	/**
	 * Formats a download percentage and is posted to the TextView's thread. The TextView is held
	 * weakly so a pending update does not keep a closed screen alive.
	 */
	static class ProgressDisplayRunnable implements Runnable {
		long total;
		long current;
		WeakReference<TextView> textView;
		ProgressDisplayRunnable(long total, long current, WeakReference<TextView> tv) {
			this.total = total;
			this.current = current;
			this.textView = tv;
		}
		public void run() {
			try {
			    // For example, total 200000 and current 50000 give 50000/2000 = 25%. With the
			    // default total of 50000, a current of 75000 yields 150, which is clamped to 100
			    // below.
			    long percent = (long)(((double)current)/(total/100.0));
			    if(percent>100)
			    	percent=100;
				String text = KApplication.current.getText(R.string.loading) + " " + percent + "%";
			    if(textView!=null && textView.get()!=null)
			    	textView.get().setText(text);
			} catch(Throwable ex){
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}
	}
	
	/**
	 * Progress listener for the image loader; total stays 50000 unless the loader reports a
	 * positive size.
	 */
	static class ProgressDisplayer implements UploadProgressListener {

		WeakReference<TextView> textView = null;
		long total = 50000;
		
		public ProgressDisplayer(TextView tv) {
			super();
			if(tv!=null)
				this.textView = new WeakReference<TextView>(tv);
		}
		
		@Override
		public void publishProgress(long current) {
			if(this.textView==null || this.textView.get()==null)
				return;
			// Called on the download thread, so the text update is posted to the view rather than
			// applied directly.
			this.textView.get().post(new ProgressDisplayRunnable(total,current,textView));
		}

		@Override
		public void setTotalAmount(long total) {
			if(total>0)
				this.total = total;
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.gif_activity);
			setupMenuButton();
			String t = getIntent().getStringExtra("su.normedex.sovietkate.title"); //Заголовок к окну - заголовок документа
			if(t!=null)
				this.title = t;
			setHeaderTitle(title);
			url = getIntent().getStringExtra("su.normedex.sovietkate.url");
			if(TextUtils.isEmpty(url)) {
				finish();
				return;
			}
			
			document_id = getIntent().getLongExtra("document_id", 0);
			owner_id = getIntent().getLongExtra("owner_id", 0);
			access_key = getIntent().getStringExtra("access_key");
			
			tv_gif=(TextView)findViewById(R.id.tv_gif);
			
			gifView=(View)findViewById(R.id.gif);
			gifView.setVisibility(View.GONE);
			
			// The MP4 path is skipped when the gif_opimization preference (default true) is off,
			// or on API level 10 and below.
			if(!isGifOptimizationEnabled() || Build.VERSION.SDK_INT<=10)
				force_gif = true;
			
			if(force_gif)
				downloadOrDisplay();
			else {
				//проверить, нет ли видео в кэш
				doc = owner_id + "_" + document_id;
				if(!TextUtils.isEmpty(access_key)) 
					doc += "_"+access_key;
				boolean cached;
				// The check and the read happen under one lock, because callbacks of other
				// instances write the map from other threads. A key mapped to null or an empty
				// string still counts as cached, so no second request is made.
				synchronized(cache) {
					cached = cache.containsKey(doc);
					if(cached)
						video = cache.get(doc);
				}
				if(cached) {
					downloadOrDisplay();
				} else
					getVideoInThread(doc);
			}
		} catch(Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	
	static boolean isGifOptimizationEnabled() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
		boolean small_circle=preferences.getBoolean("gif_opimization", true);
		return small_circle;
	}
	
	/**
	 * Shows the progress text, hides any video surface and downloads getUrl() into gif_file on a
	 * new thread. gif_file must already have been set by downloadOrDisplay. Success or failure is
	 * then handed to display on the UI thread.
	 */
	private void loadGifByUrl() {
		tv_gif.setVisibility(View.VISIBLE);
		if(surfaceView!=null) surfaceView.setVisibility(View.GONE);
		showProgressBar(true);
		new Thread(new Runnable() {
			public void run() {
				boolean success=true;
				try {
					KApplication.getImageLoader().downloadImage(getUrl(), gif_file, new ProgressDisplayer(tv_gif));
				}
				catch (Throwable ex) {
					success=false;
					ex.printStackTrace();
					if(!Helper.isNoiseException(ex))
						Helper.reportError(ex);
				}
				displayInUIThread(success);
			}
		}).start();
	}
	
	private void displayInUIThread(final boolean success) {
		// If the activity is already finishing, the result is dropped and the progress bar is left
		// as it is.
		if(isFinishing()) return;
		showProgressBar(false);
		runOnUiThread(new Runnable() {
			public void run() {
				display(success);
			}
		});
	}
	
	/**
	 * Must run on the UI thread because it may call display directly. The cache file is looked up
	 * by getUrl(), so a file already present for that link is shown without downloading.
	 */
	private void downloadOrDisplay() {
		Log.i("Kate.GifViewActivity","downloadOrDisplay");
		if(isFinishing()) return;
		Log.i("Kate.GifViewActivity","getUrl()="+getUrl());
		gif_file = KApplication.getImageLoader().getCacheFile(getUrl()); // use imageloader cache directory!
		Log.i("Kate.GifViewActivity", "gif_file="+gif_file.getAbsolutePath());
		if(!gif_file.exists()) {
			loadGifByUrl();
		} else {
			display(true);
		}
	}
	
	/**
	 * Used by the getVideoInThread callbacks, which do not run on the UI thread.
	 */
	private void downloadOrDisplayOnUiThread() {
		if(isFinishing()) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				downloadOrDisplay();
			}
		});
	}
	
	/**
	 * Returns the MP4 link only when one was found and GIF mode is not forced; otherwise it
	 * returns the original url.
	 */
	private String getUrl() {
		if(force_gif) return url;
		if(TextUtils.isEmpty(video)) return url;
		return video;
	}
	
	/**
	 * The extra keys here must match the ones onCreate reads; a null or empty url makes the
	 * started activity finish at once.
	 */
	public static void startGifActivity(Activity activity, String title, String url, long doc_id, long owner_id, String access_key) { // start GifViewActivity
		Intent intent = new Intent(activity, GifViewActivity.class);
		intent.putExtra("su.normedex.sovietkate.title", title);
		intent.putExtra("su.normedex.sovietkate.url", url);
		intent.putExtra("document_id", doc_id);
		intent.putExtra("owner_id", owner_id);
		intent.putExtra("access_key", access_key);
		activity.startActivity(intent);
	}

	/**
	 * Scales the surface to fit the screen while keeping the video's aspect ratio. For example, a
	 * 400x300 video on a display 800 wide with 1000 px of usable height gives factor min(2.0,
	 * 3.33) = 2.0, so the surface becomes 800x600.
	 */
	private void adjustSize(MediaPlayer mp){
        int MediaHeight = mp.getVideoHeight();
        int MediaWidth = mp.getVideoWidth();
        int DisplayWidth = getWindowManager().getDefaultDisplay().getWidth();
        int DisplayHeight = getWindowManager().getDefaultDisplay().getHeight()-Helper.getDIP(64); //ActionBar of 64DiP
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        float factor = Math.min(DisplayWidth / (float) MediaWidth, DisplayHeight / (float) MediaHeight);
        lp.width = (int) (MediaWidth * factor);
        lp.height = (int) (MediaHeight * factor);
        Log.i("Kate.GifViewActivity", "lp.width=" + lp.width + " lp.height=" + lp.height);
        surfaceView.setLayoutParams(lp);
    }
	
	/**
	 * Runs from surfaceCreated, which can fire again when the surface is recreated, so any earlier
	 * player is released before a new one is bound to holder.
	 */
	private void startVideoPlayback(SurfaceHolder holder){
        try {
        	if(mp!=null) {
        		mp.release();
        		mp=null;
        	}
        	mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(gif_file), holder);
        	// A null player means the file could not be played. The error is reported only when
        	// System.nanoTime() % 100 is not positive, so only a sample of failures is sent. The
        	// activity then falls back to the GIF url, which downloadOrDisplay fetches or shows
        	// from cache.
        	if(mp==null){
	    		Log.i("Kate.GifViewActivity", "MediaPlayer create failed");
	    		if(System.nanoTime() % 100L <= 0L) {
	    			Helper.reportError(new Exception("mp failed"), doc);
	    		}
	    		force_gif = true;
	    		downloadOrDisplay();
	    		return;
	    	}
	    	Log.i("Kate.GifViewActivity", "MediaPlayer created");
	    	mp.setLooping(true);
	    	adjustSize(mp);
	    	mp.start();
        } catch (Throwable ex){
    		ex.printStackTrace();
    		Helper.reportError(ex, doc);
    	}
    }
	/**
	 * Playback does not start here; it begins once the surface exists, through the callback
	 * registered below.
	 */
	private void displayVideo() { // starts playing the video
		Log.i("Kate.GifViewActivity", "playing video");
	    
	    surfaceView = (SurfaceView) findViewById(R.id.videoView);
	    surfaceView.setVisibility(View.VISIBLE);
	    tv_gif.setVisibility(View.GONE);
	    
	    SurfaceHolder mSurfaceca=surfaceView.getHolder();
       	mSurfaceca.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				
			}
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Log.i("Kate.GifViewActivity", "surfaceCreated");
				startVideoPlayback(holder);
			}
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				
			}
		});
	}
	/**
	 * Runs on the UI thread. With a video link and GIF not forced, the file is played as MP4;
	 * otherwise it is read whole into memory and given to GifImageView. Any failure shows the
	 * error text and hides the GIF view. This includes a file starting with <!D (an HTML page
	 * stored instead of an image) and an empty file, where reading b[0] throws.
	 */
	private void display(boolean success) { // displays the gif-file
		if(gif_file==null || !gif_file.exists()) 
			success = false;
		if(!success || gif_file==null || !gif_file.exists()) { } else try {
			Log.i("Kate.GifViewActivity", "gif_file.length()="+gif_file.length());
			if(!force_gif && !TextUtils.isEmpty(video)) {
				displayVideo();
			} else {
				Log.i("Kate.GifViewActivity", "displaying gif");
				RandomAccessFile f = new RandomAccessFile(gif_file, "r");
				try {
				byte[] b = new byte[(int)f.length()];
				f.read(b);
				if(b[0]=='<' && b[1]=='!' && b[2]=='D') { // не gif(закешировалось что-то не тоже?)
					Log.i("Kate.GifViewActivity", "html found insted of gif");
					success = false;
				} else {
					((GifImageView)gifView).setBytes(b);
					tv_gif.setVisibility(View.GONE);
					gifView.setVisibility(View.VISIBLE);
				}
				} finally {
				f.close();
				}
			}
		} catch (Throwable t) { t.printStackTrace();
			Helper.reportError(t, "url="+url+" link="+owner_id+"_"+document_id);
			success=false;
		}
		if(!success) {
			if(tv_gif!=null) {
				tv_gif.setVisibility(View.VISIBLE);
				tv_gif.setText(getString(R.string.error_loading_gif));
			}
			if(gifView!=null)
				gifView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Cleanup happens only when the activity is finishing; a plain pause keeps the view, file and
	 * player.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(this.isFinishing()) {
			((GifImageView)gifView).clear();
		}
		if(this.isFinishing()) {
			gifView=null;
			gif_file=null;
			tv_gif=null;
			surfaceView = null;
			if(mp!=null){
				// The display is detached before release so the player stops drawing to the
				// surface.
				mp.setDisplay(null);
				mp.release();
				mp=null;
			}
		}
	}
	
	// Send to friend
	public static void sendToFriend(long owner_id, long document_id, String access_key, BaseActivity activity) {
		String attachment = "doc"+String.valueOf(owner_id)+"_"+String.valueOf(document_id);
		if(!TextUtils.isEmpty(access_key)) attachment += "_"+access_key;
		Intent intent = new Intent();
		intent.setClass(activity, MembersActivity.class);
		intent.putExtra("su.normedex.sovietkate.only_members", false);
		intent.putExtra("su.normedex.sovietkate.new_message", true);
		intent.putExtra("su.normedex.sovietkate.doc_attachment", attachment);
		activity.startActivity(intent);
	}
	
	//Add to my docs
	public static void addToMyDocs(final long owner_id, final long document_id, final String access_key, final BaseActivity activity) {
		new Thread() {
			public void run() {
				Callback callback = new Callback(activity) {
					@Override
					public void ready(Object data) {
						activity.displayToast(R.string.done);
					}
				};
				KApplication.session.docsAdd(owner_id, document_id, access_key, callback, activity);
			}
		}.start();
	}
	
	@Override
	protected boolean fillMenuItems(Menu menu) {
		menu.add(0, 0, 0, R.string.open_link);
		//Если не зашёл сам на свою страницу, дать возможность добавить к себе
		if(owner_id!=Long.parseLong(KApplication.session.getMid()))
			menu.add(0, 1, 0, R.string.add_to_mine);
		menu.add(0, 2, 0, R.string.send_to_friend);
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return fillMenuItems(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids match those given in fillMenuItems. Opening the link consumes the event; the
		// other two items act and then fall through to the base handler.
		switch(item.getItemId()) {
			case 0:
				Helper.openUrlInBrowser(url, this);
				return true;
			case 1:
				addToMyDocs(owner_id, document_id, access_key, this);
				break;
			case 2:
				sendToFriend(owner_id, document_id, access_key, this);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onStart() {
        super.onStart();
        // gifView is null after a finishing onPause, so the animation calls are skipped then.
        if(gifView!=null)
        	((GifImageView)gifView).startAnimation();
    }
	
	public void onStop() {
        super.onStop();
        if(gifView!=null)
        	((GifImageView)gifView).stopAnimation();
    }
	
	/**
	 * Looks up the document by key on a worker thread, takes the video link of the first returned
	 * document and caches it. On error an empty string is cached, so this key is not looked up
	 * again while the process lives. Either way, display continues on the UI thread.
	 */
	private void getVideoInThread(final String doc) { //gets the video link and saves it to the cache
		Log.i("Kate.GifViewActivity", "getVideoInThread");
		new Thread() {
			public void run() {
				Callback callback = new Callback(GifViewActivity.this) {
					@Override
					public void error(Throwable ex){
						showProgressBar(false);
						synchronized(cache) {
							cache.put(doc, "");
						}
						downloadOrDisplayOnUiThread();
					}
					@Override
					public void ready(Object data) {
						showProgressBar(false);
						@SuppressWarnings("unchecked")
						ArrayList<Document> docs = (ArrayList<Document>)data;
						Log.i("Kate.GifViewActivity", "docs.size()="+docs.size());
						if(docs.size()>0) {
							// With an empty list, video keeps its current value (null on a first
							// lookup) and that value is cached, which sends getUrl to the GIF url.
							video = docs.get(0).video;
						}
						Log.i("Kate.GifViewActivity", "video="+video);
						synchronized(cache) {
							cache.put(doc, video);
						}
						downloadOrDisplayOnUiThread();
					}
				};
				showProgressBar(true);
				KApplication.session.getDocsById(doc, callback, GifViewActivity.this);
			}
		}.start();
	}
}
