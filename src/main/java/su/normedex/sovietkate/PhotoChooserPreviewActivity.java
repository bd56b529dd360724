/*
 * Previews one MediaStore image given by the "id" extra. The cached grid thumbnail under the
 * shared "thumb:<id>" key is shown at once. A background thread then resamples the image to 600
 * and swaps it in on the UI thread.
 */
package su.normedex.sovietkate;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.elvaza.utils.PhotoOrientationHelper;

import su.normedex.sovietkate.imagezoom.ImageViewTouchBase;

public class PhotoChooserPreviewActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{

			if (!PhotoViewerActrivity.isMeizu()) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			no_translucent_status=true;
			setContentView(R.layout.photo_chooser_photo_preview);
			setTitle(R.string.photo_chooser_caption);
			final ImageViewTouchBase imageView = (ImageViewTouchBase) findViewById(R.id.photo_view);

			// 0 is the default when the extra is missing.
			final int id=getIntent().getIntExtra("id", 0);

			String key=PhotoChooserActivity.makeKey(id);
			Bitmap bmp=KApplication.getImageLoader().getFromMemoryCache(key);

			// Without a cached thumbnail the view stays blank until the full decode finishes.
			if(bmp!=null) imageView.setImageBitmapReset(bmp, true);

			// Decoding runs off the main thread, and the view is touched only through
			// runOnUiThread.
			new Thread(){
				@Override
				public void run() {
					Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
					int orientation=PhotoOrientationHelper.getOrientationFromProvider(KApplication.current, uri);
					final Bitmap b=PhotoUploadOptionsActivity.getResampledImage(uri, PhotoChooserPreviewActivity.this, orientation, 600);
					PhotoChooserPreviewActivity.this.runOnUiThread(new Runnable(){
						@Override
						public void run(){
							imageView.setImageBitmapReset(b, true);
						}
					});
				}
			}.start();

		}catch(Throwable ex){
			Helper.reportError(ex);
			ex.printStackTrace();
			// An OutOfMemoryError also empties the memory cache to free room.
			if(ex instanceof OutOfMemoryError) KApplication.getImageLoader().clearMemoryCache();
		}

	}
	

}
