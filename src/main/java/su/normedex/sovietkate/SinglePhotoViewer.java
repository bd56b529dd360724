/*
 * Shows one photo full screen, either a remote Photo fetched through the image loader or a local
 * image from a Uri, and supports three modes chosen by intent extras. In tag or crop mode a
 * rectangle view is laid over the image; a touch on the rectangle records the grab point and arms
 * the image view's listener, which then resizes or moves it through the shared corner fields x1,
 * y1, x2, y2 and the layout params lp. On OK, crop mode maps the rectangle to source-image pixels
 * and returns an "x,y,w" string, while tag mode asks MembersActivity for a user and posts a
 * PhotoTag on a worker thread. In confirm mode the photo's tags are loaded on a worker thread,
 * then drawn as labels once the image bitmap is ready, with buttons to confirm or remove the
 * current account's tag.
 */
package su.normedex.sovietkate;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import su.normedex.sovietkate.api.Photo;
import su.normedex.sovietkate.api.PhotoTag;
import su.normedex.sovietkate.api.User;
import su.normedex.sovietkate.imagezoom.ImageViewTouchBase;
import su.normedex.sovietkate.photoupload.UploadHelper;
import su.normedex.sovietkate.session.Callback;

public class SinglePhotoViewer extends BaseActivity {
	private RelativeLayout rl_root_single_photo;
	private RelativeLayout fl_tags_placeholder;
	private ImageView img_photo_view;
	private TextView tv_info,tv_info2,tv_info3;
	private RelativeLayout.LayoutParams lp;
	private ImageView tp;
	private Photo photo;
	private boolean putTag = false;
	private int touch_x,touch_y,touch_w,touch_h=0;
	private int _touch_x,_touch_y;
	private boolean allow = false;
	private int tumbs;
	private int margins;
	private Button btn_ok;
	private int resize_option = 0;
	private int rotate = 0;
	private boolean crop = false;
	private Uri uri;
	private int screen_width;
	private int screen_height;
	private int bitmapRealWidth;
	private int bitmapRealHeight;
	private float bitmapRealScale;
	
	private ArrayList<PhotoTag> photoTags;
	private boolean confirmTag=false;
	private long account_id;
	private long account_tag_id;
	
	/**
	 * Works out the pixel size the image will have after upload resizing, and bitmapRealScale, the
	 * factor from screen pixels to those pixels. Example: 3000x2000 with a resize value of 1280
	 * gives scale 2.34375 and 1280x853; on a 720x1280 screen bitmapRealScale is max(1280/720,
	 * 853/1280) ≈ 1.78.
	 */
	private void checkRealSizes(int outWidth, int outHeight) {
		bitmapRealWidth = outWidth;
		bitmapRealHeight = outHeight;
		// A quarter-turn rotation swaps the axes, but only when a resize option is set.
		if (resize_option != 0  && (rotate%180 == 90) ) {
			bitmapRealWidth = outHeight;
			bitmapRealHeight = outWidth;
		}
		if(resize_option>0){
			int resizeValue = UploadHelper.getResizeSize(resize_option);
	    	if(bitmapRealWidth > resizeValue){
	    		float scale = (float)bitmapRealWidth/(float)resizeValue;
	    		bitmapRealWidth = (int)((float)bitmapRealWidth/scale);
	    		bitmapRealHeight = (int)((float)bitmapRealHeight/scale);
	    	}
	    	// Checked again after the width pass because a tall image can still exceed the limit
	    	// in height; both passes keep the aspect ratio.
	    	if(bitmapRealHeight > resizeValue){
	    		float scale = (float)bitmapRealHeight/(float)resizeValue;
	    		bitmapRealWidth = (int)((float)bitmapRealWidth/scale);
	    		bitmapRealHeight = (int)((float)bitmapRealHeight/scale);
	    	}
		}
		// The larger ratio is used because the image fits the screen on its tighter axis;
		// onOkClick and the crop minimum both depend on this value.
		bitmapRealScale = Math.max((float)bitmapRealWidth/(float)screen_width, (float)bitmapRealHeight/(float)screen_height);
	}
	/**
	 * Acts only while allow is true, which rec_touch_listener sets on ACTION_DOWN over the
	 * rectangle, so drags that start elsewhere on the image are ignored.
	 */
	private View.OnTouchListener touch_listener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
        	if(allow){
	        	int x = (int)event.getX();
	        	int y = (int)event.getY();
	        	int side = getSide();
	        	switch(event.getAction()) {
	        	    // ACTION_UP disarms the listener and then falls through to ACTION_MOVE so the
	        	    // release position is still applied.
	        	    case MotionEvent.ACTION_UP: allow=false;
	        	    case MotionEvent.ACTION_MOVE:
	        	    	if(side>0) moveSide(x,y,side); else moveTagRec(x,y);  
	        	    	break;
	        	   }
	        	tv_info.setText("action:"+ event.getAction() + " x:" + x + " y:" + y);
        	}
        	return true;
        }
	};
	/**
	 * Runs for touches on the rectangle view itself, so x and y are relative to its top-left
	 * corner. It records the grab point, the rectangle size and the distance from the grab point
	 * to the right and bottom edges, which moveSide needs to place those edges. Returning false
	 * leaves the event unconsumed.
	 */
	private View.OnTouchListener rec_touch_listener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
        	int x = (int)event.getX();
        	int y = (int)event.getY();
        	switch(event.getAction()) {
        	    case MotionEvent.ACTION_DOWN:
        	    	touch_x = x; 
        	    	touch_y = y;
        	    	//need for right <-> left moving
        	    	touch_w = x2-x1;
        	    	touch_h = y2-y1;
        	    	_touch_x = touch_w-touch_x;
        	    	_touch_y = touch_h-touch_y;
        	    	allow=true;
        	    	break;
        	    case MotionEvent.ACTION_UP: allow=false;
        	    	break;
        	}
        	tv_info3.setText("action:"+ event.getAction() + " x:" + x + " y:" + y + " _x:"+_touch_x+" _y:"+_touch_y);
        	return false;
        }
	};
	/**
	 * Moves one edge of the rectangle, side 1 to 4 being left, top, right, bottom as chosen by
	 * getSide. For the left edge the new x1 is the finger x minus the grab offset: with x1=240,
	 * touch_x=20 and the finger at 200, dx is 180, dx1 is 60 and x1 becomes 180.
	 */
	private void moveSide(int x, int y, int side) {
		
		int crop_min_size = 200;
		
		int dx = x-touch_x;
		int dy = y-touch_y;
		//for right <-> left moving
		if(side == 3 || side == 4){
			dx = x + _touch_x;
			dy = y + _touch_y;
		}
		
		  
		int dx1=0,dy1=0,dx2=0,dy2=0;
		// In crop mode the adjacent coordinate moves by the same amount, so the rectangle stays
		// square.
		if(side==1){ dx1 = x1 - dx; if(crop) dy1 = dx1; }
		if(side==2){ dy1 = y1 - dy; if(crop) dx1 = dy1; }
		if(side==3){ dx2 = x2 - dx; if(crop) dy2 = dx2; }
		if(side==4){ dy2 = y2 - dy; if(crop) dx2 = dy2; }
		
		if(crop){
			// A negative dx1 or positive dx2 means the width is shrinking; that is refused once
			// the width in image pixels is under margins plus crop_min_size.
			boolean allow_crop = dx1<0 || dx2>0;
			// max crop zoom
			if(allow_crop && ((x2-x1)*bitmapRealScale  < margins+crop_min_size)){
				return;
			}
		}
		// Each axis stops shrinking below one and a half grab widths, keeping all four edges
		// reachable.
		if(x2-x1 < tumbs+tumbs/2 && dx1<0) return; 
		if(x2-x1 < tumbs+tumbs/2 && dx2>0) return;
		if(y2-y1 < tumbs+tumbs/2 && dy1<0) return; 
		if(y2-y1 < tumbs+tumbs/2 && dy2>0) return;
		
		x1 = x1 - dx1; y1 = y1 - dy1;
		x2 = x2 - dx2; y2 = y2 - dy2;
		
		// Right and bottom margins are measured from the screen size, so the placeholder is
		// assumed to span the whole screen.
		lp.leftMargin = x1; 	lp.topMargin = y1; 
		lp.rightMargin = screen_width-x2; 	lp.bottomMargin = screen_height-y2;

        tp.setLayoutParams(lp);
        
        tv_info2.setText("("+x1+","+y1+")" + " ("+x2+","+y1+")" + " ("+x1+","+y2+")" + " ("+x2+","+y2+")" + " dx1="+dx1+" dx2="+dx2);
	}
	/**
	 * Moves the whole rectangle so the grab point follows the finger; the same shift goes to both
	 * corners, leaving the size unchanged.
	 */
	private void moveTagRec(int x, int y) {
		int dx = x-touch_x;
		int dy = y-touch_y;
		
		int dx1,dy1,dx2,dy2;
		dx1 = x1 - dx; dy1 = y1 - dy;
		dx2 = dx1; dy2 = dy1;
		
		x1 = x1 - dx1; y1 = y1 - dy1;
		x2 = x2 - dx2; y2 = y2 - dy2;
		
		lp.leftMargin = x1; 	lp.topMargin = y1; 
		lp.rightMargin = screen_width-x2; 	lp.bottomMargin = screen_height-y2;

        tp.setLayoutParams(lp);
        
        tv_info2.setText("("+x1+","+y1+")" + " ("+x2+","+y1+")" + " ("+x1+","+y2+")" + " ("+x2+","+y2+")");
	}
	/**
	 * Screen-space corners of the rectangle, shared by the move methods, preparePutTag, onOkClick
	 * and onAccept.
	 */
	private int x1,y1,x2,y2;
	/**
	 * Chooses the edge from the grab point of the last ACTION_DOWN, testing left, top, right and
	 * bottom in that order, so a grab in a corner resolves to left or top; 0 means drag the whole
	 * rectangle.
	 */
	private int getSide() {
		if(touch_x>0 && touch_x < tumbs){ return 1; }
		if(touch_y>0 && touch_y < tumbs){ return 2; }
		if(touch_x>0 && touch_x > touch_w - tumbs){ return 3; }
		if(touch_y>0 && touch_y > touch_h - tumbs){ return 4; }
		return 0;
	}
	
	/**
	 * Creates the rectangle view and its start position: a square two grid cells wide on a 3x3
	 * grid, or four cells on a 5x5 grid when cropping. Example on a 720x1280 screen without crop:
	 * cells are 240 by 426, base margin is 280, so the square runs from (240,520) to (480,760).
	 */
	private void preparePutTag(){
		//possible tag sizes on the screen 
		int rows_cols = 3; if(crop) rows_cols=5;
		//width and height of tag in rows/cols
		int tag_rows_cols = 2; if(crop) tag_rows_cols=4;		
		//width and height of tag in pixels
		double tag_base_width = screen_width/rows_cols;
		// Screen sizes are ints, so the division truncates before the value becomes a double.
		double tag_base_height = screen_height/rows_cols;
		
		double base_margin_width = 0;
		if(screen_height>screen_width)
			base_margin_width = (screen_height - screen_width)/2;
		else
			base_margin_width = (screen_width - screen_height)/2;
		
		fl_tags_placeholder.setVisibility(View.VISIBLE);
		
		tp = new ImageView(this);
		tp.setBackgroundResource(R.drawable.photo_tag_dashboard_bg);
		tp.setOnTouchListener(rec_touch_listener);
		lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		//square area built from the smaller side, centered along the longer one
		if(tag_base_height>tag_base_width){
			x1 = (int)tag_base_width; x2 = (int)(tag_base_width*tag_rows_cols);
	        y1 = x1+(int)base_margin_width; y2 = x2+(int)base_margin_width;
		}else{
			x1 = (int)tag_base_height+(int)base_margin_width; x2 = (int)(tag_base_height*tag_rows_cols)+(int)base_margin_width;
	        y1 = (int)tag_base_height; y2 = (int)(tag_base_height*tag_rows_cols);
		}
		
        if(crop){
        	// Too small a crop square is enlarged to (int)(200/bitmapRealScale)+margins screen
        	// pixels on each side.
        	if((x2-x1)*bitmapRealScale < margins+200){
	        	x2 = x1+((int)(200/bitmapRealScale))+margins;
	        	y2 = y1+((int)(200/bitmapRealScale))+margins;
        	}
        }
        
        lp.leftMargin = x1; 	lp.topMargin = y1; 
        lp.rightMargin = screen_width-x2; 	lp.bottomMargin = screen_height-y2;
        
        // A new rectangle view is added on each call, with lp kept for the move methods to update.
        fl_tags_placeholder.addView(tp,lp);

        tv_info2.setText("("+x1+","+y1+")" + " ("+x2+","+y1+")" + " ("+x1+","+y2+")" + " ("+x2+","+y2+")");
	}
	
	@Override
	protected boolean fillMenuItems(Menu menu) {
		// Item ids here must match the cases in onOptionsItemSelected.
		if(photo==null)return false;

		menu.add(0, 8, 1001, R.string.view_likes);
		menu.add(0, 1, 1003, R.string.comments);
		menu.add(0, 14, 10021, R.string.menu_open_owner);
    	menu.add(0, 27, 10022, R.string.menu_show_photo_details);
    	return true;
	}
	/**
	 * Handler and runnable for the polling loop in postRunShowPhotoTags; onDestroy removes any
	 * pending run.
	 */
	private Handler handlerTimer;
	private Runnable runnableTimer;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Any failure during setup is reported and swallowed, leaving the activity partly set up;
		// an out-of-memory error also clears the image loader's memory cache.
		try{
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		no_translucent_status = true;
        setContentView(R.layout.single_photo_view);
        setButtonsBg();
        rl_root_single_photo = (RelativeLayout) findViewById(R.id.rl_root_single_photo_viewer);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// Inflated without a parent and added at index 0 of the root, so it is drawn beneath the
    	// root's other children.
    	RelativeLayout spv = (RelativeLayout)inflater.inflate(R.layout.single_photo_viewer, null);
    	
    	fl_tags_placeholder = (RelativeLayout) findViewById(R.id.fl_tags_placeholder); // put views
    	tv_info = (TextView) findViewById(R.id.tv_info);
    	tv_info2 = (TextView) findViewById(R.id.tv_info2);
    	tv_info3 = (TextView) findViewById(R.id.tv_info3);
    	btn_ok = (Button) findViewById(R.id.btn_ok_single_photo);
    	
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        rl_root_single_photo.addView(spv, 0, params);
        spv.setClickable(true);
        img_photo_view = (ImageView)spv.findViewById(R.id.img_photo_view);
        
        putTag = getIntent().getBooleanExtra("su.normedex.sovietkate.put_tag", false);
        confirmTag = getIntent().getBooleanExtra("su.normedex.sovietkate.confirm_tag", false);
        photo = (Photo) getIntent().getSerializableExtra("su.normedex.sovietkate.photo");
        uri = (Uri) getIntent().getParcelableExtra("uri");
        // Without a resize_option extra, option 2 is used.
        resize_option = getIntent().getIntExtra("resize_option", 2);
        rotate = getIntent().getIntExtra("rotate", 0);
        crop = getIntent().getBooleanExtra("crop", false);
        
		if(photo!=null){
			KApplication.getImageLoader().DisplayImage(photo.src_big, img_photo_view, false, 800, 800, R.drawable.photoload_animated, false, true, false);	
		}
		
		// Screen size must be read before getRealBitmapSize, since bitmapRealScale divides by it.
		Display display = getWindowManager().getDefaultDisplay(); 
		screen_width = display.getWidth();  // deprecated
		screen_height = display.getHeight();  // deprecated
		// tumbs is the width of the grab zone along each rectangle edge, margins the inset between
		// the rectangle view and the area it stands for.
		tumbs = Helper.getDIP(40.0);
		margins = Helper.getDIP(10.0);
		if(uri!=null){
			getRealBitmapSize(uri);
			// A local image that cannot be resampled ends the activity at once.
			Bitmap rsBitmap = PhotoUploadOptionsActivity.getResampledImage(uri, SinglePhotoViewer.this, rotate, 600);
			if(rsBitmap==null){
				finish();
				return;
			}
			img_photo_view.setImageBitmap(rsBitmap);	
		}
		
		if(putTag || crop){
			preparePutTag();
			findViewById(R.id.photo_tag_actions_sp).setVisibility(View.VISIBLE);
			// Crop wins over tagging when both extras are set.
			btn_ok.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(crop)
						onOkClick();
					else
						onSelectUser();
				}
			});	
		}
		
		img_photo_view.setOnTouchListener(touch_listener);
		
		if(confirmTag){
			// The session's member id identifies the account whose own tag getTagId looks for.
			account_id = Long.parseLong(KApplication.session.getMid());
			getPhotoTags();
			setupMenuButton();
		}
		}catch(Throwable tr){
	    	Helper.reportError(tr);
	    	tr.printStackTrace();
	    	if(tr instanceof OutOfMemoryError){
	    		KApplication.getImageLoader().clearMemoryCache();	    		
	    	}
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(handlerTimer!=null && runnableTimer!=null)
			handlerTimer.removeCallbacks(runnableTimer);
		runnableTimer = null;
		handlerTimer=null;
	}
	
	/**
	 * A bounds-only decode reads the width and height without allocating pixels; if it throws, the
	 * size fields keep their old values.
	 */
	private void getRealBitmapSize(Uri uri) {
		InputStream is = null;
		try{
			is = this.getContentResolver().openInputStream(uri);
	        Options opts = new Options();
	        opts.inJustDecodeBounds = true;
	        BitmapFactory.decodeStream(is, null, opts);
	        Helper.closeStream(is);
	        checkRealSizes(opts.outWidth, opts.outHeight);
		}catch(Throwable tr){
			tr.printStackTrace();
			Helper.reportError(tr);
			
		}finally{
			Helper.closeStream(is);
		}
	}

	/**
	 * Request code 1 is the one onActivityResult checks for.
	 */
	private void onSelectUser() {
		Intent selectMembersIntent = new Intent();
		selectMembersIntent.setClass(this,MembersActivity.class);
		selectMembersIntent.putExtra("su.normedex.sovietkate.put_to_photo", true);
		selectMembersIntent.putExtra("su.normedex.sovietkate.enable_me", true);
		startActivityForResult(selectMembersIntent, 1);
	}
	/**
	 * Maps the inner square of the rectangle, inset by margins, to image pixels by subtracting the
	 * image's offset, read from indexes 2 and 5 of the values array, and multiplying by
	 * bitmapRealScale. Example: x1=144, margins=20, offset 0 and scale 2 give x 328. Only x, y and
	 * width are returned, since the crop is square.
	 */
	private void onOkClick(){
		
	   	Object[] obj = ((ImageViewTouchBase)img_photo_view).getValues();
		double[] bw = (double[])obj[0];
		// Returns without a result while either value is zero.
		if(bw[0]==0 || bw[1]==0)return;
		float[] values = (float[])obj[2];
		double startX = values[2];
		double startY = values[5];
		
		double viewTagX = x1+margins;
		double viewTagY = y1+margins;
		double viewTag2X = x2-margins;
		
		int x1_real = (int)(bitmapRealScale*((viewTagX-startX)));
		int y1_real = (int)(bitmapRealScale*((viewTagY-startY)));
		int x2_real = (int)(bitmapRealScale*((viewTag2X-startX) ));
		String xywTag = String.valueOf(x1_real) + "," + String.valueOf(y1_real) + "," + String.valueOf(x2_real-x1_real);
		Intent intent = new Intent();
		intent.putExtra("uri", uri);
		intent.putExtra("resize_option", resize_option);	
		intent.putExtra("rotate", rotate);
		intent.putExtra("x_y_w", xywTag);	
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A missing or zero member id is ignored.
		if(requestCode==1 && resultCode == RESULT_OK){
			long uid = data.getLongExtra("su.normedex.sovietkate.member_id", 0);
			if(uid>0){
				onAccept(uid);
			}
		}
	}
	
	/**
	 * Builds a PhotoTag for the chosen user with corners in the units that showPhotoTags maps
	 * back: the screen position minus the image offset, divided by the scale entry times the
	 * per-axis value over 100. Example: scale 1.5 and 480 give 7.2, so x 260 with offset 20 is
	 * stored as 33.3.
	 */
	private void onAccept(long uid){
		
		final PhotoTag ptag = new PhotoTag();
		ptag.uid = uid;
		ptag.pid = photo.pid;
		ptag.owner_id = Long.parseLong(photo.owner_id);
		
    	Object[] obj = ((ImageViewTouchBase)img_photo_view).getValues();
		double[] bw = (double[])obj[0];
		if(bw[0]==0 || bw[1]==0)return;
		double[] minMax = (double[])obj[1];
		float[] values = (float[])obj[2];
		// Both the scale and the extent are read from the values array returned by getValues.
		double scaleX = values[0] *minMax[0]/100; // start scale = 100 = fit screen
		double scaleY = values[4] *minMax[1]/100; // start scale = 100 = fit screen
		double startX = values[2];
		double startY = values[5];
		
		double viewTagX = x1+margins;
		double viewTagY = y1+margins;
		double viewTag2X = x2-margins;
		double viewTag2Y = y2-margins;
		
		ptag.x = (viewTagX-startX)/scaleX;
		ptag.y = (viewTagY-startY)/scaleY;
		ptag.x2 = (viewTag2X-startX)/scaleX;
		ptag.y2 = (viewTag2Y-startY)/scaleY;
		
		User u = KApplication.db.fetchUser(uid); 
		
		// Cancelable, so the user can close the dialog while the request runs.
		final ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage(getText(R.string.loading));
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
        
        final String user_name = u.first_name+" "+u.last_name;
		// Both paths hop to the UI thread for the toast; only success sets RESULT_OK and closes,
		// so after an error the user can try again.
		final Callback put_tag_callback = new Callback(this){
			public void error(Throwable tr) {
				runOnUiThread(new Runnable() {
					public void run() {
						Context context = KApplication.current.getApplicationContext();
						String text = (String) context.getText(R.string.tag_on_photo_error);
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
						if(!isFinishing()) mProgressDialog.dismiss();
					}
				});
			}
			public void ready(Object photos) {
				runOnUiThread(new Runnable() {
					public void run() {
						Context context = KApplication.current.getApplicationContext();
						String text = user_name+" "+context.getText(R.string.tag_on_photo);
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
						if(!isFinishing()){
							mProgressDialog.dismiss();
							setResult(RESULT_OK);
							finish();	
						}
					}
				});
			}	
		};
		// The network call runs on a new thread so the UI thread is not blocked.
		new Thread(){
			public void run() {
				KApplication.session.putPhotoTag(ptag, put_tag_callback, SinglePhotoViewer.this);
			};
		}.start();
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch (item.getItemId()) {
            case 1:
            	Helper.ShowComments(0, photo.pid, Long.parseLong(photo.owner_id), SinglePhotoViewer.this);
            	return true;
            case 14:
            	openPhotoOwner();
            	return true;
            case 27:
            	showPhotoDetailsActivity();
            	return true;
            case 8:
 				whoLikes();
 				return true;
        }
        return super.onOptionsItemSelected(item);
	}
	
	/**
	 * A positive owner id opens a profile, a negative one opens the group with the sign flipped,
	 * and zero does nothing; parse errors are reported.
	 */
	private void openPhotoOwner() {
		try{
		long id = Long.parseLong(photo.owner_id);
  		if(id>0)
  			Helper.ShowProfile(id, SinglePhotoViewer.this);
  		else if(id<0)
  			Helper.showGroup(id * -1, SinglePhotoViewer.this);
		}catch(Exception ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
	
	private void whoLikes() {
		Intent intent = new Intent();
		intent.setClass(this, LikesActivity.class);
		intent.putExtra("su.normedex.sovietkate.item_id", photo.pid);
		intent.putExtra("su.normedex.sovietkate.owner_id", Long.parseLong(photo.owner_id));
		intent.putExtra("su.normedex.sovietkate.item_type", "photo");
		startActivity(intent);
	}
	private void showPhotoDetailsActivity(){
		// A photo with a nonzero pid is stored for the current account before the details screen
		// opens.
		if(photo.pid!=0){
			long uid = Long.parseLong(KApplication.session.getMid());
			KApplication.db.createOrUpdatePhoto(photo, uid);
		}
		Intent intent = new Intent();
		intent.setClass(this, PhotoDetailsActivity.class);
		intent.putExtra("su.normedex.sovietkate.photo_owner_id", Long.parseLong(photo.owner_id));
		intent.putExtra("su.normedex.sovietkate.photo_id", photo.pid);
		intent.putExtra("su.normedex.sovietkate.album_id", photo.aid);
		intent.putExtra("su.normedex.sovietkate.owner_id", photo.owner_id);
		startActivity(intent);
	}
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is rebuilt on every showing, so it is cleared first to avoid duplicate items.
    	menu.clear();
		if(photo==null) return super.onPrepareOptionsMenu(menu);
    	fillMenuItems(menu);
    	return super.onPrepareOptionsMenu(menu);
    }
	private void getPhotoTags() {
		new Thread(){
			public void run() {
				// A null owner id is passed on as null instead of being parsed.
				Long oid = (photo.owner_id!=null) ? Long.parseLong(photo.owner_id) : null;
				KApplication.session.getPhotoTagsById(photo.pid, oid, tag_callback, SinglePhotoViewer.this);
			};
		}.start();
	}
	
		/**
		 * A non-null result replaces photoTags; if no tags are held afterwards, an error toast is
		 * shown.
		 */
		private Callback tag_callback = new Callback(this){
			public void error(Throwable tr) {
				onFailed();
			}
			public void ready(Object tags) {
	
				if(tags!=null)photoTags = (ArrayList<PhotoTag>)tags;
				
				if(photoTags!=null && photoTags.size()>0){
					getTagId();
					showPhotoTagsUI();
				}else{
					onFailed();
				}
			}	
		};
		/**
		 * Takes the first tag whose uid is the account; with none, account_tag_id stays 0.
		 */
		private void getTagId(){
			for (Iterator iterator = photoTags.iterator(); iterator.hasNext();) {
				PhotoTag photoTag = (PhotoTag) iterator.next();
				if(photoTag.uid==account_id){
					account_tag_id = photoTag.tag_id;
					break;
				}
			}
		}
		/**
		 * The callback may run off the UI thread, so drawing is posted to it.
		 */
		private void showPhotoTagsUI() {
			if(isFinishing()) return;
			runOnUiThread(new Runnable() {
				public void run() {
					postRunShowPhotoTags();
				}
			});
			
		}
		
		private OnClickListener confirmTagClickListener = new OnClickListener() {
			public void onClick(View v) {
				confirmPhotoTag(photo, true);
			}
		};
		private OnClickListener removeTagClickListener = new OnClickListener() {
			public void onClick(View v) {
				confirmPhotoTag(photo, false);
			}
		};
		/**
		 * Confirm and remove both act on account_tag_id and report to confirm_callback; the photo
		 * parameter shadows the field.
		 */
		private void confirmPhotoTag(final Photo photo, final boolean confirm){
			new Thread(){
				public void run() {
					if(confirm)
						KApplication.session.confirmPhotoTag(Long.parseLong(photo.owner_id), photo.pid, account_tag_id, confirm_callback, SinglePhotoViewer.this);
					else
						KApplication.session.removePhotoTag(Long.parseLong(photo.owner_id), photo.pid, account_tag_id, confirm_callback, SinglePhotoViewer.this);
				};
			}.start();
		}
		
		/**
		 * Success closes the activity with RESULT_OK; errors go to the base Callback handling.
		 */
		private Callback confirm_callback = new Callback(this){
			public void error(Throwable tr) {
				super.error(tr);
			}
			public void ready(Object photo) {
				readyInUiThread();
			}
			
		};
		
		private void readyInUiThread() {
			if(isFinishing()) return;
			runOnUiThread(new Runnable() {
				public void run() {
					setResult(RESULT_OK);
					finish();
				}
			});
			
		}
		/**
		 * Only a toast is shown; the activity stays open.
		 */
		private void onFailed(){
			if(isFinishing()) return;
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(SinglePhotoViewer.this, R.string.tags_load_error, Toast.LENGTH_LONG).show();
				}
			});
		}
		
		private void  showConfirmButtons(){
			View photo_confirm_section = findViewById(R.id.photo_tag_action);
			photo_confirm_section.setVisibility(View.VISIBLE);
			findViewById(R.id.img_bt_no).setOnClickListener(removeTagClickListener);
			findViewById(R.id.img_bt_yes).setOnClickListener(confirmTagClickListener);
		}

		/**
		 * Starts or continues a 350 ms polling loop on the UI thread, reusing one handler and one
		 * runnable; the runnable removes any queued copies of itself before it draws.
		 */
		private void postRunShowPhotoTags() {
			if(handlerTimer==null) handlerTimer = new Handler();
			if(runnableTimer==null)
				runnableTimer = new Runnable() {
					public void run() {
						if(handlerTimer!=null)
							handlerTimer.removeCallbacks(runnableTimer);
						showPhotoTags();
					}
			};
			handlerTimer.postDelayed(runnableTimer, 350);
		}
		
		/**
		 * Maps each tag to the screen with the current image matrix, the inverse of onAccept's
		 * mapping. Example: scale 1.5 on a 480 px wide bitmap gives 7.2 per unit, so x=33.3 at
		 * offset 20 lands at 260.
		 */
		private void showPhotoTags() {
			// retry later until the image has been loaded
			if(!(img_photo_view.getDrawable() instanceof BitmapDrawable)){
				postRunShowPhotoTags();
				return;
			}
			// The confirm buttons appear only once the bitmap is ready, together with the labels.
			showConfirmButtons();
			Bitmap immutableBitmap = ((BitmapDrawable)img_photo_view.getDrawable()).getBitmap();
			if(immutableBitmap!=null && img_photo_view.getImageMatrix()!=null){
				float[] values = new float[9];
		        img_photo_view.getImageMatrix().getValues(values);
		    	double scaleX = values[0]*immutableBitmap.getWidth()/100; // start scale = 100 = fit screen
		        double scaleY = values[4]*immutableBitmap.getHeight()/100; // start scale = 100 = fit screen
		        double startX = values[2];
		        double startY = values[5];
				for (Iterator<PhotoTag> iterator = photoTags.iterator(); iterator.hasNext();) {
					PhotoTag photoTag = (PhotoTag) iterator.next();
					double left = startX+photoTag.x*scaleX;
					double top = startY+photoTag.y*scaleY;
					int width = (int)((photoTag.x2-photoTag.x)*scaleX);
					int height = (int)((photoTag.y2-photoTag.y)*scaleY);
					
					// Tags whose top-left lies beyond the screen or more than 50 px left of or
					// above it are skipped.
					if(left>screen_width || left<-50 || top>screen_height || top<-50)continue;
					
					RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					relParams.leftMargin=(int)left;relParams.topMargin=(int)top;
					View v = getLayoutInflater().inflate(R.layout.photo_tag, null);
					
					TextView tv = ((TextView) v.findViewById(R.id.tv_photo_tagged_name_item));
					tv.setVisibility(View.VISIBLE);
					tv.setText(photoTag.tagged_name);
					// The account's own tag is shown in bold.
					if(photoTag.uid==account_id){
						tv.setTypeface(null,Typeface.BOLD);
					}
					// The uid is stored as the view tag for the click handler to parse.
					tv.setTag(String.valueOf(photoTag.uid));
					tv.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
				    		String butId = (String)(v.getTag()); // get ID
				    		if(butId!=null){
				    			long uid = Long.parseLong(butId);
				    			Helper.ShowProfile(uid, SinglePhotoViewer.this);
				    		}
				    	}
					});
					// The frame image is sized to the tag's scaled width and height, so the frame
					// outlines the tagged area.
					LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(width, height);
					ImageView imv = (ImageView) v.findViewById(R.id.imgv_photo_view);
					imv.setLayoutParams(lParams);
					fl_tags_placeholder.addView(v, relParams);
				}
				
			}
		}
	}
