/*
 * Pauses the shared image loader while a list is being dragged or flung, and resumes it in any
 * other scroll state.
 */
package com.elvaza.utils;

import android.widget.AbsListView.OnScrollListener;

import su.normedex.sovietkate.KApplication;

public class ScrollPauser {
    public void scrollStateChanged(int state) {
        if (state == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                || state == OnScrollListener.SCROLL_STATE_FLING) {
            KApplication.getImageLoader().pause();
        } else {
            KApplication.getImageLoader().resume();
        }
    }
}
