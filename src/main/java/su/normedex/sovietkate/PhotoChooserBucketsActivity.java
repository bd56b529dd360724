/*
 * Lists image folders from MediaStore as a grid. Each folder's cover is its newest image, and a
 * synthetic "all photos" entry goes in front. getBuckets scans every image by descending id and
 * keeps the first row seen per bucket id; reorder then lifts well-known folders to the top.
 * Tapping a cell starts PhotoChooserActivity for that folder with request code 0, and its selected
 * URIs are passed back as this activity's own result.
 */
package su.normedex.sovietkate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

public class PhotoChooserBucketsActivity extends Activity {


  /**
   * -2 marks the all-photos entry. It differs from -1, which PhotoChooserActivity treats as a
   * missing id, and makes that screen skip the folder filter.
   */
  static int all_photos_dir_id = -2;
  String all_photos_dir_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ForceLocale.changeLocale(this);

		setContentView(R.layout.photo_chooser_buckets);
		
    // Must be set before getBuckets and reorder, which both use it.
    all_photos_dir_name=getString(R.string.all_photos_dir_name);

		ArrayList<Bucket> buckets=getBuckets();
		reorder(buckets);
		
	  GridView g = (GridView) findViewById(R.id.PhoneImageGrid);
		BucketAdapter bucketAdapter=new BucketAdapter(buckets);
	  g.setAdapter(bucketAdapter);
	}


	public void onStart() {
		super.onStart();
		ActivityCounter.increment();
	}

	public void onStop() {
		super.onStop();
		ActivityCounter.decrement();
	}

	
	
	static class Bucket{
		public int id;
		public String name;
		public int image_id;
		int rotate;

		public Bucket(int id_, String name_, int image_id_, int rotate_) {
			id=id_;
			name=name_;
			image_id=image_id_;
			rotate=rotate_;
		}
		
	}
	

	public class BucketAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		ArrayList<Bucket> buckets;

		public BucketAdapter(ArrayList<Bucket> buckets_) {
	    mInflater = (LayoutInflater) PhotoChooserBucketsActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
			buckets=buckets_;
		}

		public int getCount() {
      return buckets.size();
    }

    public Object getItem(int position) {
      return buckets.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Tags and the listener are reapplied on every call because convertView may come from another
     * position.
     */
    @TargetApi(5)
    public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null){
        convertView = mInflater.inflate(R.layout.photo_chooser_bucketcell, parent, false);
      }
      Bucket bucket=buckets.get(position);

      ImageView imageview=((ImageView)convertView.findViewById(R.id.thumbImage));
      TextView tv_name=((TextView)convertView.findViewById(R.id.tv_name));

      imageview.setOnClickListener(imageClickListener);
      // The default tag holds the folder id for the click, and tag_string holds the name for
      // reportBucket.
      imageview.setTag(bucket.id);
      imageview.setTag(R.id.tag_string, bucket.name);
      tv_name.setText(bucket.name);

			// Covers use the same thumbnail cache keys as the image grid, so a cover loaded here
			// is a cache hit there.
			PhotoChooserActivity.displayImageInThread(imageview, bucket.image_id, bucket.rotate);

      return convertView;
    }

	}
	
	
	
	View.OnClickListener imageClickListener = new View.OnClickListener() {
		public void onClick(View view) {

			int dir_id = (Integer) view.getTag();

			Intent intent=new Intent(PhotoChooserBucketsActivity.this, PhotoChooserActivity.class);
			intent.putExtra("bucket_id", dir_id);
			startActivityForResult(intent, 0);
			reportBucket((String) view.getTag(R.id.tag_string));
		}
	};
	
	
	private ArrayList<Bucket> getBuckets() {
		
		ArrayList<Bucket> buckets=new ArrayList<Bucket>();
		
    String[] proj = {MediaStore.Images.Media._ID,
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.ORIENTATION};

    // Sorting by descending _ID makes the first row met for each folder its largest id, which
    // becomes the cover.
    Cursor cursor = getContentResolver().query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        proj,
        null,
        null,
        MediaStore.Images.Media._ID+ " DESC");
    
    // A null cursor yields an empty list and so an empty grid.
    if(cursor==null) return buckets;

    HashSet<Integer> processed_dir_ids=new HashSet<Integer>();

    int column_index_photo_id=cursor.getColumnIndex(MediaStore.Images.Media._ID);
    int column_index_dir_id=cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
    int column_index_dir_name=cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
    
    Bucket bucket;
    while (cursor.moveToNext()) {
    	int dir_id=cursor.getInt(column_index_dir_id);
    	// Later rows of a folder that has already been seen are skipped, giving one Bucket per
    	// folder.
    	if(processed_dir_ids.contains(dir_id)) continue;
    	processed_dir_ids.add(dir_id);
    	bucket=new Bucket(dir_id,
    			cursor.getString(column_index_dir_name),
    			cursor.getInt(column_index_photo_id),
    			cursor.getInt(3));
    	buckets.add(bucket);
    }
    
    cursor.close();
    
    // The all-photos entry is added only when at least one folder exists. It reuses the first
    // folder's cover, which is the image with the largest id overall.
    if(buckets.size()>0){
    	bucket=buckets.get(0);//самый верхний
    	buckets.add(0,new Bucket(all_photos_dir_id, all_photos_dir_name, bucket.image_id, bucket.rotate));
    }

    return buckets;
	}
	
	
	/**
	 * Moves the first bucket with a matching non-null name to index 0. The break right after the
	 * removal stops the for-each before its iterator advances over the changed list.
	 */
	private void moveToTop(ArrayList<Bucket> buckets_, String dir_name_) {
  	for (Bucket bucket:buckets_) {
  		if(bucket.name!=null && bucket.name.equals(dir_name_)){
    		buckets_.remove(bucket);
    		buckets_.add(0, bucket);
    		break;
  		}
  	}
	}
	
	
	private void reorder(ArrayList<Bucket> buckets_){
		//смещаем вверх популярные папку
		moveToTop(buckets_, "KatePhotos");
		// Each call puts its match at index 0, so the last call ends up on top. The final order is
		// all photos, Camera, Screenshots, KatePhotos, then the other folders in scan order.
		moveToTop(buckets_, "Screenshots");
		moveToTop(buckets_, "Camera");
  	moveToTop(buckets_, all_photos_dir_name);
	}
	
	
	private static void reportBucket(String bucket_name_) {
		// Only a nanoTime remainder of exactly 999 passes, so roughly one click in a thousand is
		// reported.
		if(System.nanoTime()%1000 < 999) return;
		Map<String,String> params = new TreeMap<String,String>();
		params.put("name",bucket_name_);
		FlurryAgent.onEvent("PHOTO_BUCKET", params);
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or other results leave this screen open so another folder can be picked.
		if(requestCode!=0 || resultCode!=Activity.RESULT_OK) return;
		ArrayList<Uri> imgs=data.getParcelableArrayListExtra("selected_photos");
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("selected_photos", imgs);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

}
