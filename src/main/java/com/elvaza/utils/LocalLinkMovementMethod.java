/*
 * Routes touches on a TextView to clickable spans. A press on a link selects the link's text, a
 * release on it runs its click, and either event is consumed. Touches that hit no link clear the
 * selection and go to the standard LinkMovementMethod handling. A ScaleTextView is flagged through
 * linkHit, so it can tell that a touch landed on a link.
 */
package com.elvaza.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import su.normedex.sovietkate.ScaleTextView;

//override standard LinkMovementMethod
public class LocalLinkMovementMethod extends LinkMovementMethod {

		static LocalLinkMovementMethod sInstance;

		public static LocalLinkMovementMethod getInstance() {
		    if (sInstance == null)
		        sInstance = new LocalLinkMovementMethod();

		    return sInstance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer,
		                            MotionEvent event) {
		    int action = event.getAction();

		    if (action == MotionEvent.ACTION_UP ||
		        action == MotionEvent.ACTION_DOWN) {
		        int x = (int) event.getX();
		        int y = (int) event.getY();

		        // Converts the touch point from view to layout coordinates by removing padding and
		        // adding scroll: a touch at y=50 with top padding 10 and scroll 200 lands at
		        // layout y=240.
		        x -= widget.getTotalPaddingLeft();
		        y -= widget.getTotalPaddingTop();

		        x += widget.getScrollX();
		        y += widget.getScrollY();

		        Layout layout = widget.getLayout();
		        int line = layout.getLineForVertical(y);
		        int off = layout.getOffsetForHorizontal(line, x);

		        // A zero-length range finds any clickable span covering the touched offset; only
		        // the first one found is used.
		        ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

		        if (link.length != 0) {
		        	if (action == MotionEvent.ACTION_UP) {
		                link[0].onClick(widget);
		            } else if (action == MotionEvent.ACTION_DOWN) {
		                Selection.setSelection(buffer,
		                                       buffer.getSpanStart(link[0]),
		                                       buffer.getSpanEnd(link[0]));
		            }
		        	if(widget instanceof ScaleTextView)
		        		((ScaleTextView)widget).linkHit = true;
		        	//a link was hit, so the event is consumed
		            return true; 
		        } else {
		            Selection.removeSelection(buffer);
		        }
		    }

		    return super.onTouchEvent(widget, buffer, event);
		}

}
