/*
 * Builds a colour dialog around one shared hsv array. The constructor fills it from the starting
 * colour. Each of the three SeekBars writes its own channel into it and repaints the swatch.
 * getColor converts it back to an ARGB int when OK is pressed. The listener gets onOk with that
 * colour, or onCancel from either the negative button or a dialog cancel such as Back.
 */
package su.normedex.sovietkate.color_picker;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import su.normedex.sovietkate.R;

/**
 * Picks any opaque colour with three sliders (hue, saturation, brightness) under a swatch of the
 * colour they make. OK hands the colour to the listener, Cancel or Back tell it nothing was picked.
 */
public class ColorPickerDialog extends AlertDialog {

	public interface OnColorPickerListener {
		void onOk(ColorPickerDialog dialog, int color);

		void onCancel(ColorPickerDialog dialog);
	}

	private final float[] hsv = new float[3];
	private final View swatch;

	public ColorPickerDialog(Context context, int initialColor, final OnColorPickerListener listener) {
		super(context);
		// hsv must be filled before addSlider runs, because each slider takes its starting
		// position from it.
		Color.colorToHSV(initialColor, hsv);
		int pad = dip(context, 16);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, 0);
		swatch = new View(context);
		layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(context, 48)));
		addSlider(context, layout, "Оттенок", 360, 0);
		addSlider(context, layout, "Насыщенность", 100, 1);
		addSlider(context, layout, "Яркость", 100, 2);
		setView(layout);
		// The swatch shows the starting colour before any slider moves.
		updateSwatch();
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onOk(ColorPickerDialog.this, getColor());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onCancel(ColorPickerDialog.this);
			}
		});
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				listener.onCancel(ColorPickerDialog.this);
			}
		});
	}

	public int getColor() {
		// HSVToColor without an alpha gives a fully opaque colour, so the alpha of initialColor is
		// dropped.
		return Color.HSVToColor(hsv);
	}

	//hue goes 0..360, saturation and brightness 0..100 on their sliders
	private void addSlider(Context context, LinearLayout layout, String title, final int max, final int index) {
		TextView label = new TextView(context);
		label.setText(title);
		label.setPadding(0, dip(context, 12), 0, 0);
		layout.addView(label);
		SeekBar bar = new SeekBar(context);
		bar.setMax(max);
		// Saturation and brightness are 0..1 in hsv, so 0.5 starts its bar at 50, while hue is
		// already in degrees. The listener is attached after this call, so the starting position
		// does not write a rounded value back into hsv.
		bar.setProgress(Math.round(index == 0 ? hsv[0] : hsv[index] * 100));
		bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 50 on a 0..100 bar becomes 0.5; on the hue bar it stays 50 degrees.
				hsv[index] = index == 0 ? progress : progress / 100f;
				updateSwatch();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		layout.addView(bar);
	}

	private void updateSwatch() {
		swatch.setBackgroundColor(getColor());
	}

	private static int dip(Context context, float dp) {
		// At density 2, 16 dip is 32 px; the result is rounded to whole pixels.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}
}
