/*
 * Adapts a list of Photo objects to full-screen pages, each inflated fresh from the photo layout,
 * with a cached low-resolution preview shown while a larger image loads. getView builds a
 * PhotoTask for the url chosen by the quality setting and passes it to the shared image loader.
 * The task's load fetches the bitmap while a ProgressDisplayer writes percentages into the page's
 * progress text, and display then swaps the loaded image in. Zoom and tap events from zoomable
 * image views are forwarded to an optional OnPhotoZoomingListener. Destroy clears the activity and
 * listener references.
 */
package su.normedex.sovietkate;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvaza.utils.UploadProgressListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.imagezoom.ImageViewTouchBase;
import su.normedex.sovietkate.imagezoom.ImageViewTouchBase.OnZoomChangedListener;

public class PhotoViewerAdapter extends BaseAdapter{
	public Activity activity;
	private ArrayList<Photo> photos;
	private OnPhotoZoomingListener mZoomingListener;
	
    /**
     * Read once, when the adapter is built, from a string preference that defaults to "0".
     * setHighQuality later forces 2.
     */
    int quality=getQualityPreference();
	
	public PhotoViewerAdapter(ArrayList<Photo> photos, Activity activity) {
		this.photos=photos;
		this.activity=activity;
	}
	
	public void Destroy(){
		activity=null;
		mZoomingListener=null;
	}
	
	public void setOnZoomingListener(OnPhotoZoomingListener l){
		this.mZoomingListener = l;
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public Object getItem(int position) {
		// A position equal to the list size stands for an empty item and yields null instead of an
		// index error.
		if (position==photos.size())//empty item
			return null;
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		if (position==photos.size())//empty item
			return -1;
		return photos.get(position).pid;
	}
	
	String getPhotoUrl(Photo photo) {
		// Quality falls back step by step. Quality 2 with an empty xxbig url tries xbig, and an
		// empty xbig falls back to src_big.
		if (quality>=2 && !TextUtils.isEmpty(photo.src_xxbig)) {
			return photo.src_xxbig;
		}
		if (quality>=1 && !TextUtils.isEmpty(photo.src_xbig)) {
			return photo.src_xbig;
		}
		return photo.src_big;
	}
	
	private Bitmap getPreviewFromMemory(Photo photo) {
		// Only the memory cache is checked, first with the big url and then with the small src
		// url, so a preview appears at once or not at all.
		Bitmap r = KApplication.getImageLoader().getFromMemoryCache(photo.src_big);
		if (r == null) {
			r = KApplication.getImageLoader().getFromMemoryCache(photo.src);
		}
		return r;
	}
	
	/**
	 * Receives download progress and posts percent text to the page's progress view. The weak
	 * reference lets a discarded page be collected while the download continues.
	 */
	static class ProgressDisplayer implements UploadProgressListener {
		WeakReference<TextView> textView = null;
		/**
		 * The total starts at 50000, so progress has a scale before setTotalAmount reports the
		 * real size. Non-positive totals are ignored.
		 */
		long total = 50000, value = 0;
		
		public ProgressDisplayer(View root) {
			this.setView(root);
		}
		
		private void displayProgress() {
			// Posting moves the text update onto the thread that owns the view.
			textView.get().post(new ProgressDisplayRunnable(total, value, this.textView));			
		}

		@Override
		public void publishProgress(long amount) {
			// The value is recorded even with no view attached, so setView can show it once a new
			// page is attached.
			value = amount;
			if (textView == null || textView.get() == null) {
				return;
			}
			displayProgress();
		}

		@Override
		public void setTotalAmount(long total) {
			if (total > 0) {
				this.total = total;
			}
		}
		
		void setView(View root) {
			if (root != null) {
				this.textView = new WeakReference<TextView>((TextView)root.findViewById(R.id.progress));
			}
			// A new view immediately shows the progress reached so far instead of waiting for the
			// next update.
			if (value != 0) {
				displayProgress();
			}
		}
	}
	
	static class ProgressDisplayRunnable implements Runnable {
		long total, current;
		WeakReference<TextView> textView;
		
		ProgressDisplayRunnable(long total, long current, WeakReference<TextView> textView) {
			this.total = total;
			this.current = current;
			this.textView = textView;
		}
		
		public void run() {
			try {
				// For example, current 25000 of total 50000 gives 25000 / 500 = 50 percent. Values
				// past the total are capped at 100.
				long percent = (long)(current/((double)total/100));
				if (percent > 100) {
					percent = 100;
				}
				String progress = KApplication.current.getText(R.string.loading) + " " + percent + "%";
				if (textView != null) {
					if (textView.get() != null) {
						textView.get().setText(progress);
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}
	}
	
	static class PhotoTask extends ImageLoader.PhotoToLoad {
	    String url;
	    /**
	     * The page root is held weakly so a page removed from the pager can be collected while its
	     * image is loading.
	     */
	    WeakReference<View> root;
	    ProgressDisplayer pd;
		public PhotoTask(View root, String a_url) {
			super(a_url);
			this.root = new WeakReference<View>(root);
			this.url = a_url;
			mergeable = true;
		}

		@Override
		void clear() {
			super.clear();
			root.clear();
		}

		@Override
		void display() {
			ImageLoader il = KApplication.getImageLoader();
			ImageView img = (ImageView)root.get().findViewById(R.id.image);
			TextView progress = (TextView)root.get().findViewById(R.id.progress);
			ImageView preview = (ImageView)root.get().findViewById(R.id.preview);
			// On success the full image replaces the progress text and the preview. A null bitmap
			// leaves the preview and shows the error string.
			if (bmp!=null) {
				img.setVisibility(View.VISIBLE);
				il.displayBitmap(img, bmp);
				progress.setVisibility(View.GONE);
				preview.setVisibility(View.GONE);
			} else {
				progress.setText(R.string.error);
			}
		}

		@Override
		View getView() {
			return root.get();
		}

		@Override
		void load() {	
			ImageLoader il = KApplication.getImageLoader();
			// Loading is skipped when the page has already been collected.
			if (root.get() == null) {
				return;
			}
		    pd = new ProgressDisplayer(root.get());
			// Fetches the bitmap with 800 and 800 as size arguments, and pd receives the progress
			// updates.
			bmp = il.getBitmap(url, 800, 800, true, pd, true, true);		    
		}

		@Override
		void setView(View root) {
			this.root = new WeakReference<View>(root);	
			// Pointing the task at a new root also moves progress display to that root's text
			// view.
			this.pd.setView(root);
		}
	}
	
	private int getQualityPreference() {
		Context c = KApplication.current;
		// The preference is stored as a string and parsed to an int.
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(c).getString(c.getString(R.string.pref_quality), "0"));
	}
	
	public void setHighQuality(){
		quality=2;		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new page is inflated on every call, and convertView is not reused.
		View root=inflater.inflate(R.layout.photo, parent, false);
		root.setClickable(true);
		Photo photo = photos.get(position);
		root.setTag(photo);
		
		ImageView imageView=(ImageView)root.findViewById(R.id.image);
		ImageView preview=(ImageView)root.findViewById(R.id.preview);
		Bitmap bm = getPreviewFromMemory(photo);
		if (bm != null) {
			preview.setImageBitmap(bm);
		}
		PhotoTask task = new PhotoTask(root, getPhotoUrl(photo));
		// The full image stays hidden until PhotoTask.display shows it.
		imageView.setVisibility(View.GONE);
		((TextView)root.findViewById(R.id.progress)).setText(R.string.loading_progress);
		KApplication.getImageLoader().displayImage(task);
		if (imageView instanceof ImageViewTouchBase){
			((ImageViewTouchBase)imageView).setOnZoomChangedListener(listener);
		}
		return root;
	}
	
	private OnZoomChangedListener listener = new OnZoomChangedListener() {
		@Override
		public void onSingleTap() {
			if (PhotoViewerAdapter.this.mZoomingListener != null){
				PhotoViewerAdapter.this.mZoomingListener.onSingleTap();
			}
		}
		
		@Override
		public void onZoomChanged(float scale) {
			System.out.println("---------------------- scale = "+scale);
			if (PhotoViewerAdapter.this.mZoomingListener != null){
				// A scale below 1.1 counts as not zoomed. For example, 1.05 reports false and 1.5
				// reports true.
				PhotoViewerAdapter.this.mZoomingListener.onPhotoZoomed(!(scale < 1.1));
			}
		}
	};
	
	public interface OnPhotoZoomingListener {
		public void onSingleTap();
		public void onPhotoZoomed(boolean isZoomed);
		
	}
	
}
