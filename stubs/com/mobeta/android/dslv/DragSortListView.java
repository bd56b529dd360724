// Replacement for DragSortListView (com.mobeta.android.dslv, not served): a ListView whose items
// can be dragged to another place. A touch that starts on the right edge of an item (the drag
// handle, 48dp wide) picks the item up; where the finger is lifted it is dropped, and the drop
// listener gets the two positions. The rest of the item clicks as in a plain ListView.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragSortListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private boolean dragEnabled = true;
    private int from = INVALID_POSITION;
    private View dragged;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && dragEnabled && dropListener != null
                && ev.getX() >= getWidth() - 48 * getResources().getDisplayMetrics().density) {
            from = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (from != INVALID_POSITION) {
                dragged = getChildAt(from - getFirstVisiblePosition());
                dragged.setAlpha(0.5f);
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (from == INVALID_POSITION)
            return super.onTouchEvent(ev);
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragged.setAlpha(1f);
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (to == INVALID_POSITION)
                to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
            int start = from;
            from = INVALID_POSITION;
            dragged = null;
            if (action == MotionEvent.ACTION_UP)
                dropListener.drop(start, to);
        }
        return true;
    }
}
