/*
 * Shows a screen where the user confirms one or more image uris for upload, may add a caption,
 * picks a resize option and, for a single image, sees a preview and can hand it to an external
 * editor. onCreate reads the uri list from the launching intent, decodes a downsampled preview
 * with getResampledImage and restores the last resize choice from default shared preferences. The
 * edit button starts ACTION_EDIT with request code 3, and onActivityResult then replaces the first
 * uri with the edited one and redraws the preview. The upload button saves the resize choice and
 * returns uris, caption, resize option and rotation to the caller as the activity result.
 */
package su.normedex.sovietkate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.elvaza.utils.PhotoOrientationHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class PhotoUploadOptionsActivity extends BaseActivity {
	/**
	 * Uris passed in by the caller under the "uris" extra. The first element is replaced after an
	 * edit, and the whole list is sent back on upload.
	 */
	ArrayList<Uri> uris;
	ImageView imageView;
	Spinner resizeSpinner;
	/**
	 * Orientation read from the single image, applied to the preview and returned under "rotate".
	 * It stays 0 when several uris are given.
	 */
	int rotate = 0;
	
	// Some editors return a bare file path instead of a file:// uri
	private Uri aviaryFix(Uri data){
		String uri = data.toString();
		if (uri.startsWith("/") && uri.contains("AVIARY")){
			uri="file://"+uri;
			return Uri.parse(uri);
		} else
			return data;
	}
	
	private OnClickListener listener=new OnClickListener() {
		@Override
		public void onClick(View iv) {
			String caption = ((EditText)findViewById(R.id.editText)).getText().toString();
			// The spinner position itself is the resize option, so it is stored and returned as a
			// zero-based index.
			int resize_option = resizeSpinner.getSelectedItemPosition();
			saveResizeOption(resize_option);
			Intent intent = new Intent();
			intent.putExtra("uris", uris);
			intent.putExtra("caption", caption);
			intent.putExtra("resize_option", resize_option);
			intent.putExtra("rotate", rotate);
			// The caller receives the possibly edited uris, the caption (empty when the field was
			// hidden), the resize index and the rotation.
			setResult(RESULT_OK, intent);
			finish();
		}
	};
	
	private OnClickListener editListener=new OnClickListener() {
		@Override
		public void onClick(View iv) {
			try {
			Intent intent = new Intent ( Intent.ACTION_EDIT );
			Uri data=uris.get(0);
			if (data.getScheme().equals("file") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				data = FileProvider.getUriForFile(
						PhotoUploadOptionsActivity.this,
						"su.normedex.sovietkate.provider",
						new File(data.getPath()));
			}
			intent.setDataAndType(data, "image/*");
			// Request code 3 is what onActivityResult checks to recognise the editor's result.
			startActivityForResult(intent, 3);
			} catch (ActivityNotFoundException anf){
				anf.printStackTrace();
				showEditInfo();
			}
		}
	};
	
	private OnClickListener editInfoClick=new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showEditInfo();
		}
	};
	
	private OnClickListener resizeInfoClick=new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			showResizeInfo();
		}
	};
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				try {
				Log.i("Kate.PhotoUploadOptionsActivity", "REQUEST_EDIT OK");
				Log.i("Kate.PhotoUploadOptionsActivity", "data="+data);
				// An editor may return OK with no intent or no data uri. In that case the original
				// image and preview are kept.
				if (data==null)
					return;
				Uri uri = data.getData();
				if (uri==null)
					return;
				uri=aviaryFix(uri);
				// Only the first uri is replaced, because the editor was given uris.get(0).
				uris.set(0, uri);
				// The orientation is read again because the edited file may carry a different
				// rotation than the original.
				rotate = PhotoOrientationHelper.getOrientation(uri);
				Bitmap bitmap = getResampledImage(uri, PhotoUploadOptionsActivity.this, rotate, 600);
				imageView.setImageBitmap(bitmap);
				} catch (Throwable ex){
					ex.printStackTrace();
					Helper.reportError(ex);
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_upload_options);

		// The caller must supply the "uris" list. Its size decides which controls are shown.
		uris = (ArrayList<Uri>)getIntent().getSerializableExtra("uris");
		// The caption field stays visible only when show_caption is true and the list holds at
		// most one image.
		if (!getIntent().getBooleanExtra("show_caption", false) || uris.size()>1)
			findViewById(R.id.editText).setVisibility(View.GONE);
		Button b = (Button)findViewById(R.id.button_ok);
		b.setText(R.string.upload_photo);
		b.setOnClickListener(listener);
		
		findViewById(R.id.button_photo_edit).setOnClickListener(editListener);
		
		imageView=(ImageView)findViewById(R.id.preview);
		// Rotation and preview are computed only for a single image. With several images the
		// preview is hidden.
		if (uris.size()==1) {
			Uri uri = uris.get(0);
			rotate = PhotoOrientationHelper.getOrientation(uri);
		}
		try {
			if (uris.size()==1){
				Bitmap bitmap = getResampledImage(uris.get(0), this, rotate, 600);
				imageView.setImageBitmap(bitmap);
			} else
				imageView.setVisibility(View.GONE);
		} catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
		resizeSpinner = (Spinner)findViewById(R.id.resizeSpinner);
		int resize_option = getResizeOption();
		// Stored values of 3 or more are clamped to 2, which is also the default, so a stored 4
		// selects index 2.
		if (resize_option>=3) resize_option=2;
		resizeSpinner.setSelection(resize_option);
		
		findViewById(R.id.button_edit_info).setOnClickListener(editInfoClick);
		findViewById(R.id.button_resize_info).setOnClickListener(resizeInfoClick);
		
		setButtonsBg();
		
		// With several images the resize controls are hidden, but upload still saves and returns
		// the spinner's current position.
		if (uris.size()>1){
			findViewById(R.id.label_resize).setVisibility(View.GONE);
			findViewById(R.id.layout_resize).setVisibility(View.GONE);
		}
	}
	
	private static int getResizeOption(){
		// The default of 2 applies until a choice has been saved.
		int r = PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("photo_resize_option", 2);
		return r;
	}
	
	private void saveResizeOption(int resize_option){
		// commit() writes synchronously, so the value is stored before finish() runs.
		PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putInt("photo_resize_option", resize_option).commit();
	}
	
	private void openLink(String address){
		try {
			// If no app can open the link, the click does nothing.
			startActivity(new Intent ( Intent.ACTION_VIEW, Uri.parse(address) ));
		} catch (ActivityNotFoundException e) {
		}
	}
	
	protected void showEditInfo(){
		// Each button in the inflated layout opens a store page through openLink. The OK button
		// only closes the dialog.
		View v=LayoutInflater.from(PhotoUploadOptionsActivity.this).inflate(R.layout.photo_edit_programs, null);
		v.findViewById(R.id.btn_picsay).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink("http://market.android.com/details?id=com.shinycore.picsayfree");
			}
		});
		v.findViewById(R.id.btn_photoshop).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink("http://market.android.com/details?id=com.adobe.psmobile");
			}
		});
		v.findViewById(R.id.btn_aviary).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink("http://market.android.com/details?id=com.aviary.android.feather");
			}
		});
		v.findViewById(R.id.btn_picfolder).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openLink("http://market.android.com/details?id=com.alensw.PicFolder");
			}
		});
		
		new AlertDialog.Builder(PhotoUploadOptionsActivity.this).setView(v)
			.setPositiveButton("OK", null)
			.setTitle(R.string.photo_editing_programs).create().show();
	}
	
	protected void showResizeInfo(){
		new AlertDialog.Builder(PhotoUploadOptionsActivity.this)
			.setMessage(R.string.resize_info)
			.setPositiveButton("OK", null)
			.create().show();
	}
	
	/**
	 * Decodes the image in two passes: first only the bounds, then the pixels with a sample size.
	 * For example, a 2400x1800 image with maxSize 600 gives scale max(4, 3) = 4 and decodes to
	 * about 600x450. Returns null after reporting any failure.
	 */
	public static Bitmap getResampledImage(Uri uri, Context context, int rotate, int maxSize) {
	    InputStream is = null;
		try  {
			is = context.getContentResolver().openInputStream(uri);
			BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(is,null,o);
	        Helper.closeStream(is);
	        // Integer division means an image smaller than maxSize on both sides gives 0, which is
	        // raised to 1 so the image is decoded at full size.
	        int scale = Math.max(o.outWidth / maxSize, o.outHeight / maxSize);
	        if (scale==0)
	        	scale=1;
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
            // RGB_565 uses two bytes per pixel and drops alpha, so the preview takes half the
            // memory of ARGB_8888.
            o2.inPreferredConfig = Bitmap.Config.RGB_565;
	        is = context.getContentResolver().openInputStream(uri);
	        Bitmap bitmap = BitmapFactory.decodeStream(is, null, o2);
	        Helper.closeStream(is);
	        bitmap = PhotoOrientationHelper.fixOrientation(bitmap, rotate);
	        return bitmap;
	    } catch (Throwable ex) {
	    	ex.printStackTrace();
	    	Helper.reportError(ex);
	        return null;
	    } finally {
	    	// Also closes the stream that was open when an exception interrupted either pass.
	    	Helper.closeStream(is);
	    }
	}
}
