/*
 * Lets the user adjust brush size, opacity, blur, emboss and color, and previews them by stroking
 * one round point onto a small offscreen bitmap shown in an ImageView. onCreate binds the views,
 * then init copies the current values from PaintActivity's static fields into local fields and
 * builds the bitmap, canvas and paint. Only after that are the listeners attached; each updates a
 * local field and calls drawSample. Color comes back from ColorPickerActivity through
 * onActivityResult. Save writes the local values back to PaintActivity, while cancel discards
 * them.
 */
package su.normedex.sovietkate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

public class SettingsPaint extends BaseActivity {
      
    private Button btn_brush_cancel;
    private Button btn_brush_save;
    
    private CheckBox cb_emboss;

    private SeekBar sb_brush_blur;
    private SeekBar sb_brush_opacity;
    private SeekBar sb_brush_size;

    private ImageView iv_color_view;
    private Button btn_brush_color; 
    
    private Canvas mCanvas;
    private Paint mPaint;
    private Bitmap mBitmap;
    
    /**
     * Working copies of the brush settings; init overwrites these defaults from PaintActivity
     * before the first preview is drawn.
     */
    private int brushColor = 0xf7336699;
    private int brushSize = 15;
    private int brushOpacity = 0xFF;
    private int brushBlur = 0;
    /**
     * Rebuilt on every drawSample that needs blur, because its radius follows the slider, whereas
     * mEmboss is built once in init.
     */
    private MaskFilter mBlur;
    private MaskFilter mEmboss;
    private boolean enableEmboss = false;
    
    private View.OnClickListener color_clickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	showColorPicker();
        }
    };
    
    private SeekBar.OnSeekBarChangeListener sizeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	brushSize = progress;
        	drawSample();
        }
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		// Reapplies the final slider position when the drag ends.
		public void onStopTrackingTouch(SeekBar seekBar) {
			brushSize = seekBar.getProgress();
        	drawSample();
		}        
    };
    
    private SeekBar.OnSeekBarChangeListener opacityChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	brushOpacity = progress;
        	drawSample();
        }
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		public void onStopTrackingTouch(SeekBar seekBar) {
			brushOpacity = seekBar.getProgress();
        	drawSample();
		}
    };
    
    private SeekBar.OnSeekBarChangeListener blurChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	brushBlur = progress;
        	drawSample();
        }
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		public void onStopTrackingTouch(SeekBar seekBar) {
			brushBlur = seekBar.getProgress();
			drawSample();
		}
    };

    private CompoundButton.OnCheckedChangeListener  emboss_listener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	enableEmboss = isChecked;
        	drawSample();
        }
    };
    
    private View.OnClickListener saveOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Settings reach PaintActivity only through its static fields, and only here, so the
        	// cancel button leaves them untouched.
        	PaintActivity.brushColor = brushColor;
        	PaintActivity.brushSize = brushSize;
        	PaintActivity.brushOpacity = brushOpacity;
        	PaintActivity.brushBlur = brushBlur;
        	PaintActivity.enableEmboss = enableEmboss;
        	setResult(RESULT_OK);
        	finish();
        }
    };

    private View.OnClickListener cancelOnCliclListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Finishing without setResult leaves the Android default result, RESULT_CANCELED.
        	finish();
        }
    };
    
	private void drawSample() {
		// Clears the bitmap to opaque white first so each preview replaces the last one instead of
		// stacking on it.
		mCanvas.drawColor(0xFFFFFFFF);
		
		mPaint.setXfermode(null);
		mPaint.setColor(brushColor);
		// setColor also takes alpha from the color's top byte, so setAlpha must come after it for
		// the opacity slider to win.
		mPaint.setAlpha(brushOpacity);
		mPaint.setStrokeWidth(brushSize);
		// Emboss takes priority over blur: with blur 5 and emboss on, the emboss filter is used;
		// with blur 0 and emboss off, no filter is set.
		if (!enableEmboss && brushBlur > 0) {
	        mBlur = new BlurMaskFilter(brushBlur, BlurMaskFilter.Blur.NORMAL);
			mPaint.setMaskFilter(mBlur);
		} else if(enableEmboss) {
			mPaint.setMaskFilter(mEmboss);
		} else
			mPaint.setMaskFilter(null);
		
		float dip = Helper.getDIP(50.0);
		mCanvas.drawPoint(dip, dip, mPaint);
		iv_color_view.setImageBitmap(mBitmap);
	}
	
	private void init() {
		// Must run before the canvas and paint exist, and while no listeners are attached, because
		// setProgress below can fire change callbacks that would call drawSample on a null canvas.
		brushColor = PaintActivity.brushColor;
		brushSize = PaintActivity.brushSize;
		brushOpacity = PaintActivity.brushOpacity;
		brushBlur = PaintActivity.brushBlur;
		enableEmboss = PaintActivity.enableEmboss;
		
		sb_brush_size.setProgress(brushSize);
		sb_brush_opacity.setProgress(brushOpacity);
		sb_brush_blur.setProgress(brushBlur);
		cb_emboss.setChecked(enableEmboss);
		
		mBitmap = Bitmap.createBitmap(Helper.getDIP(100.0), Helper.getDIP(100.0), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);

        mPaint.setColor(brushColor);
        mPaint.setAlpha(brushOpacity);
		mPaint.setStrokeWidth(brushSize);
        
        
		// Built once and reused by every drawSample that has emboss enabled.
		mEmboss = new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 6, 3.5f);
	}
	
	private void showColorPicker() {
		Intent intent = new Intent();
		intent.setClass(this, ColorPickerActivity.class);
		// Seeds the picker with the paint's current color, which carries the opacity alpha applied
		// in drawSample.
		intent.putExtra("su.normedex.sovietkate.default_color", mPaint.getColor());
		// The request code must match the one checked in onActivityResult.
		startActivityForResult(intent, 2003);  
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 2003 && resultCode == RESULT_OK) {
			// If the extra is absent the color falls back to 0, and the preview is redrawn
			// immediately.
			brushColor = data.getIntExtra("su.normedex.sovietkate.color_selected", 0);
			drawSample();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_paint);

		setHeaderTitle(R.string.settings_paint_title);
		
		setButtonsBg();
		
		iv_color_view = (ImageView) findViewById(R.id.settings_paint_color_view);
		sb_brush_size = (SeekBar) findViewById(R.id.settings_paint_brush_size);
		btn_brush_color = (Button) findViewById(R.id.settings_paint_brush_color);
		
		sb_brush_opacity = (SeekBar) findViewById(R.id.settings_paint_brush_opacity);
		sb_brush_blur = (SeekBar) findViewById(R.id.settings_paint_brush_blur);
		cb_emboss = (CheckBox) findViewById(R.id.settings_paint_emboss_enable);
		btn_brush_save = (Button) findViewById(R.id.settings_paint_btn_save);
		btn_brush_cancel = (Button) findViewById(R.id.settings_paint_btn_cancel);
		
		// init must precede drawSample, since drawSample uses the canvas, paint and bitmap that
		// init creates.
		init();
		drawSample();
		
		
		// Listeners are attached last so the setProgress and setChecked calls in init do not
		// trigger drawing.
		btn_brush_color.setOnClickListener(color_clickListener);
		sb_brush_size.setOnSeekBarChangeListener(sizeChangeListener);
		sb_brush_opacity.setOnSeekBarChangeListener(opacityChangeListener);
		sb_brush_blur.setOnSeekBarChangeListener(blurChangeListener);
		cb_emboss.setOnCheckedChangeListener(emboss_listener);
		btn_brush_save.setOnClickListener(saveOnClickListener);
		btn_brush_cancel.setOnClickListener(cancelOnCliclListener);

	}
	
}
