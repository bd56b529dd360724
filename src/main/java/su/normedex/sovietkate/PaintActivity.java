/*
 * A full-screen finger-drawing screen that returns the picture as a PNG file. MyView draws each
 * stroke into an offscreen bitmap the size of the display, using the activity's mPaint, and keeps
 * earlier states for up to two undo steps. The activity sets that paint from static brush settings
 * and toggles an eraser. The options menu and an optional popup menu button both go to the same
 * handlers. Saving writes the bitmap to a temporary file and finishes with its URI as the result.
 */
package su.normedex.sovietkate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import su.normedex.sovietkate.photoupload.PhotoChooser;

public class PaintActivity extends Activity {
	/**
	 * Inner class, so touch_up and onDraw use the outer activity's mPaint, which onCreate sets up
	 * before any touch can arrive.
	 */
	public class MyView extends View {
	    private Bitmap  mBitmap;
	    private Canvas  mCanvas;
	    private Path    mPath;
	    private Paint   mBitmapPaint;
	    /**
	     * isClean turns false once a stroke moves past the tolerance and true again after
	     * clearCanvas; the back key reads it. bitmapChanged marks that the current stroke drew
	     * something.
	     */
	    private boolean isClean = true;
	    private boolean bitmapChanged = false;
	    /**
	     * Undo stack, newest first, holding at most two snapshots.
	     */
	    private ArrayList<Bitmap> history_bitmaps = new ArrayList<Bitmap>();
	    /**
	     * Copy of the bitmap as it stood after the last committed stroke; it becomes the next
	     * history entry when another stroke ends.
	     */
	    private Bitmap copy_mBitmap;
	    

	    public MyView(Context c, int w, int h) {
	        super(c);
	        
	        mBitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_8888);
	        mCanvas = new Canvas(mBitmap);
	        isClean = true;
	        mPath = new Path();
	        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
	        copy_mBitmap = mBitmap.copy( Bitmap.Config.ARGB_8888, false );   
	    }
	    
	    /**
	     * Pops the newest snapshot at index 0, or returns null when there is none; the caller then
	     * owns the bitmap.
	     */
	    private Bitmap getPreviuosBitmap() {
	    	try{
		    	if ( history_bitmaps.size() == 0 )
		    		return null;
		    	Bitmap result = history_bitmaps.get( 0 );
		    	history_bitmaps.remove( result );
		    	return result;
	    	}catch ( Exception ex ) {
	    		ex.printStackTrace();
	    		Helper.reportError( ex );
	    	}
	    	return null;
	    }
	    
	    /**
	     * Example after strokes A, B, C from start S0: the stack goes [S0], then [SA, S0], then
	     * [SB, SA, S0], whose oldest entry S0 is removed and recycled, leaving [SB, SA] with
	     * copy_mBitmap holding SC.
	     */
	    private void saveCurrentBitmap() {
	    	try {
		    	if ( mBitmap == null )
		    		return;
		    	if ( copy_mBitmap != null )
		    		history_bitmaps.add( 0, copy_mBitmap );
		    	
		    	copy_mBitmap = mBitmap.copy( Bitmap.Config.ARGB_8888, false );    	
		    	if  ( history_bitmaps.size() > 2 ) {
		    		Bitmap old_bitmap = history_bitmaps.get( history_bitmaps.size() - 1 );
		    		history_bitmaps.remove( old_bitmap );
		    		old_bitmap.recycle();
		    	}
	    	}catch( Throwable e ) {
				e.printStackTrace();
				Helper.reportError( e );	    		
	    	}
	    }
	    
	    
	    private float mX, mY;
	    private static final float TOUCH_TOLERANCE = 2;

	    private void touch_start(float x, float y) {
	        mPath.reset();
	        mPath.moveTo(x, y);
	        mX = x;
	        mY = y;
	    }
	    private void touch_move(float x, float y) {
	        float dx = Math.abs(x - mX);
	        float dy = Math.abs(y - mY);
	        // Moves under two pixels on both axes are skipped. Otherwise a quadratic curve goes to
	        // the midpoint: from (10,10) to (13,10) it ends at (11.5,10) with (10,10) as control,
	        // which smooths the line.
	        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
	            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
	            mX = x;
	            mY = y;
	            isClean = false;
	            bitmapChanged = true;
	        }
	    }
	    private void touch_up() {
	        // Ends the path at the last accepted point before it is drawn into the bitmap.
	        mPath.lineTo(mX, mY);
	        // commit the path to our offscreen
	        mCanvas.drawPath(mPath, mPaint);
	        // kill this so we don't double draw
	        mPath.reset();
	    }
	    
	    public void clearCanvas() {
	    	// Fills with white rather than clearing. The snapshot is then reset to the white
	    	// bitmap and all history is recycled, so undo cannot go back past a clear.
	    	mCanvas.drawColor(Color.WHITE);
	    	isClean = true;
	    	bitmapChanged = false;
	    	try {
		    	if ( copy_mBitmap != null )
		    		copy_mBitmap.recycle();
		    	copy_mBitmap = mBitmap.copy( Bitmap.Config.ARGB_8888, false );
		    	for( Bitmap b : history_bitmaps ) {
		    		b.recycle();
		    	}
		    	history_bitmaps.clear();
	    	}catch( Throwable e ) {
				e.printStackTrace();
				Helper.reportError( e );
	    	}
	    	invalidate();
	    }
	    
	    public Bitmap getBitmap() {
	    	return mBitmap;
	    }
	    
	    public boolean getIsClean() {
	    	return isClean;
	    }
	    
	    public boolean hasPrevious() {
	    	return history_bitmaps.size() > 0;
	    }
	    
	    /**
	     * Not a View callback; PaintActivity.onDestroy calls it to recycle every bitmap this view
	     * holds.
	     */
	    protected void onDestroy() {
	    	try {
		    	if ( copy_mBitmap != null ) {
		    		copy_mBitmap.recycle();
		    		copy_mBitmap = null;
		    	}
		    	if ( mBitmap != null ) {
		    		mBitmap.recycle();
		    		mBitmap = null;
		    	}
		    	if ( history_bitmaps != null && history_bitmaps.size() > 0 ) {
			    	for( Bitmap b : history_bitmaps ) {
			    		b.recycle();
			    	}
			    	history_bitmaps.clear();
		    	}
	    	}catch( Throwable e ) {
				e.printStackTrace();
				Helper.reportError( e );
	    	}
	    }
	    
	    @Override
	    protected void onDraw(Canvas canvas) {
	        // White first, so pixels the eraser made transparent show as white; the path still in
	        // progress is drawn over the committed bitmap.
	        canvas.drawColor(Color.WHITE);
	        canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);	        
            canvas.drawPath( mPath, mPaint);
	    }
	    @Override
	    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	        super.onSizeChanged(w, h, oldw, oldh);
	    }
	    
	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        float x = event.getX();
	        float y = event.getY();

	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                touch_start(x, y);
	                invalidate();
	                break;
	            case MotionEvent.ACTION_MOVE:
	                touch_move(x, y);
	                invalidate();
	                break;
	            case MotionEvent.ACTION_UP:
	                touch_up();
	                invalidate();	                
	                // A snapshot is taken only when the stroke moved past the tolerance.
	                if ( bitmapChanged )
	                	saveCurrentBitmap();
	                bitmapChanged = false;
	                break;
	        }
	        return true;
	    }
	    
	    /**
	     * Copies the popped snapshot's pixels into mBitmap, so the canvas stays bound to the same
	     * bitmap. That snapshot then becomes copy_mBitmap, and the copy it replaces is recycled.
	     * Snapshots match mBitmap's size because they are copied from it.
	     */
	    public void setPreviousBitmap() {
	    	try {
		    	Bitmap previuosBitmap = getPreviuosBitmap();
		    	if ( previuosBitmap == null ) {
		    		return;
		    	}
		    	int width = previuosBitmap.getWidth();
		    	int height= previuosBitmap.getHeight();
		    	int[] pixels = new int[width*height];
		    	previuosBitmap.getPixels(pixels, 0, width, 0, 0, width, height );	    	
		    	mBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		    	if ( copy_mBitmap != null )
		    		copy_mBitmap.recycle();
		    	copy_mBitmap = previuosBitmap;		    	
		    	this.invalidate();
	    	}catch( Throwable e ) {
				e.printStackTrace();
				Helper.reportError( e );	    		
	    	}
	    }
	}
    
    /**
     * Menu item ids, also the cases in onOptionsItemSelected.
     */
    private static final int MENU_COLOR = 1;
    private static final int MENU_ERASE = 2;
    private static final int MENU_SETTINGS = 3;
    private static final int MENU_CLEAR = 4;
    private static final int MENU_SAVE = 5;
    private static final int MENU_CANCEL = 6;
    
    private MyView paintView;
    private Paint       mPaint;
    private MaskFilter  mEmboss;
    private MaskFilter  mBlur;
    private int width, height;
    private boolean enableErase = false;
    
    /**
     * Static, so brush settings outlive this activity and carry over to the next drawing;
     * setBrushParameters reads them.
     */
    static boolean enableEmboss = false;
    static int brushColor = 0xe6336699;
    static int brushOpacity = 230;
    static int brushSize = 15;
    static int brushBlur = 0;
	
	private void fillMenuItems(Menu menu) {
	    // Undo is listed only while a snapshot exists. onPrepareOptionsMenu rebuilds the menu each
	    // time, so this follows the history.
	    if ( paintView != null && paintView.hasPrevious() )
	    	menu.add( 0, MENU_CANCEL, 0, R.string.word_cancel_action );
	    menu.add( 0, MENU_COLOR, 0, R.string.label_color );
	    menu.add( 0, MENU_ERASE, 0, R.string.label_erase );
	    menu.add( 0, MENU_SETTINGS, 0, R.string.label_settings );
	    menu.add( 0, MENU_CLEAR, 0, R.string.label_clear );
	    menu.add( 0, MENU_SAVE, 0, R.string.label_save );
	}
	
	private void onCancel() {
		if ( paintView == null )
			return;
		paintView.setPreviousBitmap();
	}

	private void onClear() {
		AlertDialog dialog = new AlertDialog.Builder( this ).setMessage( R.string.confirm_del_selected ).setPositiveButton( R.string.word_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        paintView.clearCanvas();
		        enableErase = false;
		        setBrushParameters();				
			}
		} ).setNegativeButton( R.string.word_no, null ).create();
		dialog.show(); 

	}
	private void onErase() {
		// Turning the eraser on drops the mask filter and uses full alpha with the CLEAR mode, so
		// strokes set bitmap pixels to transparent. Turning it off restores the brush from the
		// static settings.
		if ( !enableErase ) {
			mPaint.setXfermode(null);
			mPaint.setMaskFilter(null);
			mPaint.setAlpha( 0xff );
			mPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR  ) );
		}else {
			setBrushParameters();
		}
		enableErase = !enableErase;
	}
	private void onSave() {
		try {
			File file = PhotoChooser.getTempFile();
	    	FileOutputStream fOut = new FileOutputStream( file );
	    	try {
	    		Bitmap mBitmap = paintView.getBitmap();
	    		// PNG is lossless, so the quality value has no effect.
	    		mBitmap.compress( Bitmap.CompressFormat.PNG, 90, fOut );
	    	} finally {
	    		fOut.close();
	    	}
	    	Intent intent = new Intent();
	    	// The caller gets the file URI as a string under "uri"; on failure the error is
	    	// reported and the activity stays open.
	    	intent.putExtra( "uri", Uri.fromFile( file).toString() );
	    	setResult( RESULT_OK, intent );
	    	finish();
		}catch( Exception ex ) {
			ex.printStackTrace();
			Helper.reportError( ex );
		}
	}
	
	private void onSettings() {
		Intent intent = new Intent();
		intent.setClass( this, SettingsPaint.class );
		startActivityForResult( intent, 2001 );		
	}
	/**
	 * setColor comes first because setAlpha then replaces the color's alpha with brushOpacity.
	 * Emboss wins over blur, and blur applies only when emboss is off and brushBlur is positive:
	 * brushBlur 5 gives a normal blur of radius 5.
	 */
	private void setBrushParameters() {
		mPaint.setXfermode(null);
		mPaint.setColor( brushColor );
		mPaint.setAlpha( brushOpacity );
		mPaint.setStrokeWidth(brushSize);
		if ( !enableEmboss && brushBlur > 0 ) {			
			mBlur = new BlurMaskFilter( brushBlur, BlurMaskFilter.Blur.NORMAL);
			mPaint.setMaskFilter(mBlur);
		}else
		if ( enableEmboss ) {
			mPaint.setMaskFilter(mEmboss);
		}else {
			mPaint.setMaskFilter(null);
		}

		
	}

	private void setupMenuButton() {
		View v = findViewById( R.id.iv_menu_button );
		View v_delimiter = findViewById( R.id.iv_delimiter );
		// Layouts without the menu button keep it hidden.
		if ( v == null )
			return;
		if ( v_delimiter != null )
			v_delimiter.setVisibility( View.VISIBLE );
		v.setVisibility( View.VISIBLE );
		v.setOnClickListener( new MenuOnClickListener() );
	}
	
	private void showColorPicker() {
		Intent intent = new Intent();
		intent.setClass( this, ColorPickerActivity.class );
		intent.putExtra( "su.normedex.sovietkate.default_color", mPaint.getColor() );
		startActivityForResult( intent, 2003 );
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == 2001 ) {
			if ( resultCode == RESULT_OK ) {
		        enableErase = false;
		        setBrushParameters();
			}			
		}
		if ( requestCode == 2003 ) {
			if ( resultCode == RESULT_OK ) {
				// A missing extra gives 0 as the brush color; the eraser is switched off in either
				// case.
				brushColor = data.getIntExtra( "su.normedex.sovietkate.color_selected", 0 );
		        enableErase = false;
		        setBrushParameters();
			}
			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ForceLocale.changeLocale( this );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);        
        
        Display display = getWindowManager().getDefaultDisplay(); 
        // The bitmap is sized to the display once here; onSizeChanged does not resize it.
        width = display.getWidth();
        height = display.getHeight();
        
        try {
		    paintView = new MyView( this, width, height );
		    if ( BaseActivity.getShowMenuFlag( this ) ) {
		    	setContentView( R.layout.paint_layout );
		    	setupMenuButton();
		    	RelativeLayout rl = (RelativeLayout) findViewById( R.id.rl_root );
		    	// Index 0 puts the drawing view first among the children, so the menu button is
		    	// drawn over it.
		    	rl.addView( paintView, 0 );
		    }else {
		    	setContentView( paintView );
		    }
		    
		    // Stroke style with round joins and caps gives continuous lines; setBrushParameters
		    // then applies color, opacity, size and filter.
		    mPaint = new Paint();
		    mPaint.setAntiAlias(true);
		    mPaint.setDither(true);
		    mPaint.setColor( brushColor );
		    mPaint.setStyle(Paint.Style.STROKE);
		    mPaint.setStrokeJoin(Paint.Join.ROUND);
		    mPaint.setStrokeCap(Paint.Cap.ROUND);
		    mPaint.setStrokeWidth(brushSize);		
	   
		    mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 },
		            0.4f, 10 * 0.6f, 3.5f);
		    mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);   
	        
		    setBrushParameters();
        }catch( Throwable e ) {
			e.printStackTrace();
			Helper.reportError( e );
        	// Any setup failure is reported and the screen closes.
        	finish();
        }
    }
	
	@TargetApi(11)
	class MenuOnClickListener implements View.OnClickListener {

		private boolean showPopupMenu( View v ) {
			try {
				PopupMenu popup = new PopupMenu( PaintActivity.this, v );
				Menu menu = popup.getMenu();
				fillMenuItems( menu );
	            popup.setOnMenuItemClickListener( new PopupMenu.OnMenuItemClickListener() {
					
	            	public boolean onMenuItemClick(MenuItem item) {
						return onOptionsItemSelected( item );
					}
	            });
	            popup.show();
	            return true;
			}catch( Throwable e ) {
				e.printStackTrace();
				Helper.reportError( e );
				return false;
			}
		}
		
		@Override
		public void onClick(View v) {
			showPopupMenu( v );
		}
		
	}
	
	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu( menu );
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch( item.getItemId() ) {
    		case MENU_COLOR:
    			showColorPicker();
    			return true;    		
	       	case MENU_ERASE:
	       		onErase();
	    		return true;
	    	case MENU_SETTINGS:
	    		onSettings();
	    		return true;
	    	case MENU_CLEAR:
	    		onClear();
	    		return true;
	    	case MENU_SAVE:
	    		onSave();
	    		return true;
	    	case MENU_CANCEL:
	    		onCancel();
	    		return true;	    		
    	}
    	return super.onOptionsItemSelected( item );
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	menu.clear();
    	fillMenuItems( menu );
    	return true;
	}   


	
	@Override
	protected void onDestroy() {
		if ( paintView != null )
			paintView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the decrement in onStop, so the counter tracks started activities.
		ActivityCounter.increment();
	};
	
	@Override
	public void onStop() {
		super.onStop();
		ActivityCounter.decrement();
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with strokes on the canvas asks for confirmation; a clean canvas closes directly.
		if ( keyCode == KeyEvent.KEYCODE_BACK && !paintView.getIsClean() ) {
			AlertDialog.Builder builder = new AlertDialog.Builder( this );
			builder.setMessage( R.string.drawbar_cancel_confirm )
			    .setPositiveButton( R.string.word_yes, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int id) {
			            finish();
			        }
			    })
			    .setNegativeButton( R.string.word_no, new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int id) {
			            // User cancelled the dialog
			        }
			    }
			);
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
