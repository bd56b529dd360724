package su.normedex.sovietkate;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.TypedValue;

import java.util.List;

/**
 * Makes the axis labels of a ChartView: the values beside it (VERTICAL) or the
 * labels under the chart (HORIZONTAL). With use_labels the label of a point is its entry in the
 * list given to the chart (a date, say); otherwise it is the value itself.
 */
public class ValueLabelAdapter {

	public enum LabelOrientation {
		HORIZONTAL, VERTICAL
	}

	public final LabelOrientation orientation;
	private final boolean use_labels;
	private List<String> labels;
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ValueLabelAdapter(Context context, LabelOrientation orientation) {
		this(context, orientation, false);
	}

	public ValueLabelAdapter(Context context, LabelOrientation orientation, boolean use_labels) {
		this.orientation = orientation;
		this.use_labels = use_labels;
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, context.getResources().getDisplayMetrics()));
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
		paint.setColor(a.getColor(0, 0xFF808080));
		a.recycle();
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	/**
	 * A whole value is shown without decimals, e.g. 12; any other with one, e.g. 2.5. With
	 * use_labels the value is rounded to an index of the list; a missing entry gives "".
	 */
	public String getLabel(double value) {
		if (use_labels) {
			int i = (int) Math.round(value);
			if (labels == null || i < 0 || i >= labels.size() || labels.get(i) == null)
				return "";
			return labels.get(i);
		}
		if (value == Math.rint(value))
			return Long.toString((long) value);
		return String.format(java.util.Locale.US, "%.1f", value);
	}
}
