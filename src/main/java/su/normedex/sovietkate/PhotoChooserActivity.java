/*
 * Shows a grid of device images from MediaStore, either one folder given by the "bucket_id" extra
 * or every image when that id is the all-photos value, ordered by descending image id. Each cell's
 * thumbnail goes through the shared image loader under the key "thumb:<id>". A cache hit is shown
 * at once; a miss shows a placeholder and queues a ThumbTask. bindView stores each image id on the
 * cell's checkbox tag, and the click listeners read it back from there. Tapping the selection area
 * toggles the id in an ordered set, tapping elsewhere opens a preview, and the select button
 * returns the chosen content URIs as "selected_photos".
 */
package su.normedex.sovietkate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.elvaza.utils.PhotoOrientationHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import ru.sellavio.katextra.ExtraFeatures;

@TargetApi(5)
public class PhotoChooserActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is chosen before super.onCreate and setContentView so the window is built with
		// it.
		if (Build.VERSION.SDK_INT >= 21) setTheme(android.R.style.Theme_Material_NoActionBar);
		else if (Build.VERSION.SDK_INT >= 11) setTheme(android.R.style.Theme_Holo_NoActionBar);
		else setTheme(android.R.style.Theme_Black_NoTitleBar);

		super.onCreate(savedInstanceState);
		ForceLocale.changeLocale(this);

		setContentView(R.layout.photo_chooser_grid);
		
		try {
			
			// -1 is the default when the extra is absent, and the screen then closes without
			// setting a result.
			int bucket_id = getIntent().getIntExtra("bucket_id", -1);
			if(bucket_id==-1){
				finish();
				return;
			}

	    String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION };
			String selection_where=null;
			String[] selection_args={Integer.toString(bucket_id)};
			// The all-photos value drops the WHERE clause, so the arguments must also be null
			// because there is no placeholder to fill. For example, bucket 12345 gives
			// "bucket_id=?" with ["12345"].
			if(bucket_id==PhotoChooserBucketsActivity.all_photos_dir_id){
				selection_args=null;
			}else{
				selection_where=MediaStore.Images.Media.BUCKET_ID+"=?";
			}
	    // Projection order matters: bindView reads ORIENTATION by its index, 1.
	    Cursor imagecursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
	    		selection_where, selection_args, MediaStore.Images.Media._ID+" DESC");
	    
	    // On a null cursor the grid stays empty and the select button gets no listener.
	    if (imagecursor == null) {
	    	Helper.reportError(new Throwable("Cursor=null"));
	    	return;
	    }
			
	    GridView imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);
	    imagegrid.setAdapter(new ImageAdapter(this, imagecursor));
	    
			selectBtn = (Button) findViewById(R.id.btn_select);
	    selectBtn.setOnClickListener(selectClickListener);
	    
		}catch (Throwable ex) {
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}


	public void onStart() {
		super.onStart();
		ActivityCounter.increment();
	}

	public void onStop() {
		super.onStop();
		ActivityCounter.decrement();
	}


	/**
	 * A loader job for one thumbnail. The ImageView is held weakly so that a discarded cell is not
	 * kept alive by a pending load.
	 */
	static class ThumbTask extends ImageLoader.PhotoToLoad{
		
		/**
		 * The 106 dp target is converted to pixels once, when the class loads.
		 */
		static int need_px=Helper.getDIP(106.0);
		WeakReference<ImageView> imageView;
		int thumb_id;
		int rotate;

		
		public ThumbTask(ImageView imageView_, int thumb_id_, int rotate_) {
			super(makeKey(thumb_id_));
			imageView=new WeakReference<ImageView>(imageView_);
			thumb_id=thumb_id_;
			rotate=rotate_;
		}
		
		void clear() {
			super.clear();
			imageView.clear();
		}


		void display() {
			if (bmp!=null) imageView.get().setImageBitmap(bmp);
		}

		View getView() {
			return imageView.get();
		}

		/**
		 * Returns early if the view is gone. Otherwise it reads the orientation from the provider
		 * and resamples the image to need_px. An OutOfMemoryError also empties the loader's memory
		 * cache to free room.
		 */
		void load() {
			if(imageView.get()==null) return;
			try{
				Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(thumb_id));
				int orientation=PhotoOrientationHelper.getOrientationFromProvider(KApplication.current, uri);
				bmp=PhotoUploadOptionsActivity.getResampledImage(uri, KApplication.current, orientation, need_px);
			}catch(OutOfMemoryError ex){
    		ex.printStackTrace();
    		Helper.reportError(ex);
				KApplication.getImageLoader().memoryCache.clear();
			}catch(Throwable ex){
    		ex.printStackTrace();
    		Helper.reportError(ex);
			}
			KApplication.getImageLoader().putToMemoryCache(key, bmp);
		}

		/**
		 * Points the task at a different view by replacing the weak reference.
		 */
		void setView(View view) {
			imageView=new WeakReference<ImageView>((ImageView)view);
		}
		
	}
	
	
	/**
	 * On a cache hit the view is registered under the key in the loader's imageViews map and
	 * filled synchronously. On a miss a default drawable shows until the ThumbTask delivers.
	 */
	public static void displayImageInThread(ImageView imageView_, int thumb_id_, int rotate_) {
		String key=makeKey(thumb_id_);
		Bitmap bmp;
		if (KApplication.getImageLoader().isCachedInMemory(key)) {
			KApplication.getImageLoader().imageViews.put(imageView_, key);
			bmp = KApplication.getImageLoader().getFromMemoryCache(key);
			imageView_.setImageBitmap(bmp);
		} else {
			imageView_.setImageResource(R.drawable.photo_default_65);
			KApplication.getImageLoader().displayImage(new ThumbTask(imageView_, thumb_id_, rotate_));
		}
	}
	
	/**
	 * For example, id 42 gives "thumb:42". PhotoChooserPreviewActivity and the bucket covers use
	 * the same key, so thumbnails loaded anywhere are reused.
	 */
	public static String makeKey(int thumb_id_) {
		return "thumb"+":"+thumb_id_;
	}
	

	static class ViewHolder {
		ImageView imageview;
		CheckBox checkbox;
	}

	
	/**
	 * Cells are recycled: newView inflates a cell and wires its listeners once, and bindView
	 * reapplies the image and checked state for each cursor row.
	 */
	public class ImageAdapter extends CursorAdapter {
		
		public ImageAdapter(Activity context, Cursor c) {
			super(context,c);
			id_column_index=c.getColumnIndex(MediaStore.Images.Media._ID);
		}

		private LayoutInflater mInflater = (LayoutInflater) PhotoChooserActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
		
		int id_column_index;

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

	    ViewHolder holder = (ViewHolder) view.getTag();

			int id = cursor.getInt(id_column_index);
			int rotate = cursor.getInt(1);

			displayImageInThread(holder.imageview, id, rotate);

			// The checked state comes from the selection set, not from the recycled checkbox, so
			// reused cells don't carry over another image's tick.
			boolean is_checked_item=thumbnailsselection.contains(id);
			holder.checkbox.setChecked(is_checked_item);
			// Both click listeners identify the image through this tag.
			holder.checkbox.setTag(id);
			
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view  = mInflater.inflate(R.layout.photo_chooser_gridcell, parent, false);
      ViewHolder holder = new ViewHolder();
      holder.imageview = (ImageView) view.findViewById(R.id.thumbImage);
      holder.checkbox = (CheckBox) view.findViewById(R.id.itemCheckBox);
      view.setTag(holder);
			// The selection area's tag is the holder, which lets checkClickListener reach the
			// checkbox and its id tag.
			View selectArea=view.findViewById(R.id.selectionBox);
			View.OnClickListener l=checkClickListener;
			selectArea.setOnClickListener(l);
			view.findViewById(R.id.selectionBox).setTag(holder);
			// A tap outside the selection area opens the preview. openClickListener looks up the
			// checkbox inside this cell to get the id.
			view.setOnClickListener(openClickListener);
			ExtraFeatures.setClickListenerOnPhotoCheckbox(view, l);
			return view;
		}

	}

	Button selectBtn;
	/**
	 * Insertion order is kept and duplicates are ignored. This order becomes the order of the
	 * returned URIs.
	 */
	private LinkedHashSet<Integer> thumbnailsselection = new LinkedHashSet<Integer>();

	View.OnClickListener checkClickListener = new View.OnClickListener() {
		public void onClick(View view) {

			ViewHolder holder = (ViewHolder) view.getTag();
			CheckBox cb=holder.checkbox;
			int id = (Integer) cb.getTag();
			if (thumbnailsselection.contains(id)) {
				cb.setChecked(false);
				thumbnailsselection.remove(id);
			} else {
				cb.setChecked(true);
				thumbnailsselection.add(id);
			}
			String text=getString(R.string.button_click);
			// For example, three selected images give "<button_click> (3)". An empty set gives the
			// bare label.
			if(thumbnailsselection.size()!=0) text+=" ("+thumbnailsselection.size()+")";
			selectBtn.setText(text);
		}
	};

	
	View.OnClickListener openClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			int id = (Integer) (view.findViewById(R.id.itemCheckBox).getTag());

			Intent intent=new Intent(PhotoChooserActivity.this, PhotoChooserPreviewActivity.class);
			intent.putExtra("id", id);
			startActivity(intent);
		}
	};
	
	
	View.OnClickListener selectClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			ArrayList<Uri> selectedImages = new ArrayList<Uri>();
			for (Integer thumbId : thumbnailsselection) {
				selectedImages.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						Integer.toString(thumbId)));
			}
			// An empty selection only shows a toast and leaves the screen open.
			if (thumbnailsselection.size() == 0) {
				Toast.makeText(getApplicationContext(), R.string.no_images_selected, Toast.LENGTH_LONG).show();
			} else {
				Log.d("SelectedImages", selectedImages.toString());

				Intent resultIntent = new Intent();
				resultIntent.putParcelableArrayListExtra("selected_photos",  selectedImages);
				PhotoChooserActivity.this.setResult(Activity.RESULT_OK, resultIntent);
				finish();
			}
		}
	};

}
