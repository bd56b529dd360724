package su.normedex.sovietkate;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * TextView whose text size is multiplied by the scale chosen in the settings (key_scale_text).
 * With dontConsumeNonUrlClicks set, a touch that hits no link is left to the parent, so a list row
 * still gets its click although the text has a link movement method.
 */
public class ScaleTextView extends TextView {

	/** Text scale for every ScaleTextView, 1 for the size the layout gives. */
	public static float scale = 1.0f;

	/** Set by LocalLinkMovementMethod when the current touch went to a link. */
	public boolean linkHit;
	public boolean dontConsumeNonUrlClicks = false;

	public ScaleTextView(Context context) {
		super(context);
		applyScale();
	}

	public ScaleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyScale();
	}

	public ScaleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyScale();
	}

	public static void setGlobalScale(float value) {
		scale = value;
	}

	private void applyScale() {
		if (scale != 1.0f)
			setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() * scale);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		linkHit = false;
		boolean res = super.onTouchEvent(event);
		if (dontConsumeNonUrlClicks)
			return linkHit;
		return res;
	}
}
