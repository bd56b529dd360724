/*
 * Holds one ARGB colour int as a preference, persisted as an int under the preference key.
 * onSetInitialValue loads the colour from storage or from the XML default. forceSetValue stores it
 * and asks for the row to be bound again, and onBindView draws it as a square swatch in the widget
 * frame.
 */
package su.normedex.sovietkate.color_picker.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import su.normedex.sovietkate.ColorPickerActivity;

/**
 * A colour setting, shown with a swatch of its colour. A click opens ColorPickerActivity for a
 * result (request 2005) with the colour and this preference's key; the settings screen hands the
 * picked colour back through onSettingsActivityResult, which stores it and tells the listener.
 */
public class ColorPickerPreference extends Preference {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int REQUEST_CODE = 2005;

	/**
	 * Opaque black until a stored or default value is loaded; it is also the fallback when nothing
	 * is stored.
	 */
	private int value = 0xff000000;
	private OnColorChangedListener listener;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Sets and stores the colour without telling the listener.
	 */
	public void forceSetValue(int color) {
		value = color;
		persistInt(color);
		// notifyChanged makes the list bind the row again, so onBindView repaints the swatch.
		notifyChanged();
	}

	public void onSettingsActivityResult(int color) {
		forceSetValue(color);
		if (listener != null)
			listener.colorChanged(color);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an int; with none given, it is opaque black.
		return a.getInt(index, 0xff000000);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Restoring only reads the stored value, falling back to the current one. An Integer
		// default is also written to storage through forceSetValue; with no default, the colour
		// stays opaque black.
		if (restorePersistedValue)
			value = getPersistedInt(value);
		else if (defaultValue instanceof Integer)
			forceSetValue((Integer) defaultValue);
	}

	@Override
	protected void onClick() {
		// startActivityForResult needs an Activity, so a click from any other context does
		// nothing.
		if (!(getContext() instanceof Activity))
			return;
		Intent intent = new Intent(getContext(), ColorPickerActivity.class);
		intent.putExtra("su.normedex.sovietkate.default_color", value);
		intent.putExtra("su.normedex.sovietkate.key_preference", getKey());
		intent.putExtra("su.normedex.sovietkate.is_theme", true);
		((Activity) getContext()).startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		if (frame == null)
			return;
		// Clearing the frame first keeps a row that is bound again from gaining a second swatch.
		frame.removeAllViews();
		frame.setVisibility(View.VISIBLE);
		int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getContext().getResources().getDisplayMetrics()));
		View swatch = new View(getContext());
		// A disabled row keeps the RGB and sets alpha to 0x40, so 0xffff0000 becomes 0x40ff0000.
		swatch.setBackgroundColor(isEnabled() ? value : (value & 0x00ffffff) | 0x40000000);
		frame.addView(swatch, new LinearLayout.LayoutParams(size, size));
	}
}
