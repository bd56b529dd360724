/*
 * Stores an integer percentage preference and edits it in a dialog holding a seek bar whose zero
 * point is shifted to a lower bound read from layout attributes. Each time the dialog opens, its
 * view is rebuilt from the persisted value. Dragging updates a working value and its label, and
 * only a positive close writes that value back and notifies listeners.
 */
package su.normedex.sovietkate.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import su.normedex.sovietkate.R;

public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * The bounds come from the app's own attribute namespace (defaults 50 and 250) and the default
	 * from android:defaultValue (100). All three are fixed once the preference is inflated.
	 */
	private final int mMaxValue, mMinValue, mDefaultValue;
	private SeekBar mSeekBar;
	private TextView mValueText;

	/**
	 * Working value while the dialog is open; onDialogClosed persists it.
	 */
	private int mCurrentValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMinValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/su.normedex.sovietkate", "minValue", 50);
		mMaxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/su.normedex.sovietkate", "maxValue", 250);
		mDefaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 100);
	}

	@Override
	public CharSequence getSummary() {
		// Reads storage rather than mCurrentValue, so the summary shows the last saved value, for
		// example "100%" when nothing has been saved yet.
		return Integer.toString(getPersistedInt(mDefaultValue))+"%";
	}

	@Override
	protected View onCreateDialogView() {
		mCurrentValue = getPersistedInt(mDefaultValue);
		LayoutInflater li = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = li.inflate(R.layout.seekbar_dialog, null);

		mSeekBar = (SeekBar) contentView.findViewById(R.id.seekBar);
		// SeekBar progress starts at 0, so the range is offset by the minimum: with 50..250 the
		// bar spans 0..200, and a stored 100 sits at progress 50.
		mSeekBar.setMax(mMaxValue - mMinValue);
		mSeekBar.setProgress(mCurrentValue - mMinValue);
		mSeekBar.setOnSeekBarChangeListener(this);

		mValueText = (TextView) contentView.findViewById(R.id.textView);
		mValueText.setText(Integer.toString(mCurrentValue)+"%");

		return contentView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// On cancel the dragged value is dropped, because the next opening reloads mCurrentValue
		// from storage.
		if(positiveResult == false) return;

		if (shouldPersist())
			persistInt(mCurrentValue);

		// Triggers a refresh so the summary re-reads the newly persisted value.
		notifyChanged();
		callChangeListener(mCurrentValue);
	}

	@Override
	public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch) {
		// Undoes the offset: progress 125 with a minimum of 50 gives 175.
		mCurrentValue = newValue + mMinValue;
		mValueText.setText(Integer.toString(mCurrentValue)+"%");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}
}
