/*
 * A ListView whose height is capped at 168 dip: onMeasure swaps the parent's height spec for an
 * AT_MOST spec, so a short list shrinks to fit and a long one scrolls.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MentionsListView extends ListView {

	public MentionsListView(Context context) {
		super(context);
	}

	public MentionsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MentionsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Helper.getDIP(168),
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
