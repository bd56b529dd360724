package com.elvaza.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows a number of seconds as minutes and seconds, e.g. 75 as "1:15", and hours when there are
 * any, e.g. 3725 as "1:02:05".
 */
public class TimerTextView extends TextView {

	public TimerTextView(Context context) {
		super(context);
	}

	public TimerTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimerTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTime(long seconds) {
		long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
		if (h > 0)
			setText(String.format(Locale.US, "%d:%02d:%02d", h, m, s));
		else
			setText(String.format(Locale.US, "%d:%02d", m, s));
	}
}
