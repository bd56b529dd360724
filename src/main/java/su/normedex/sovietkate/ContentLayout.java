/*
 * Lays out full-width pages side by side and moves between them by horizontal drag, fling, focus
 * navigation or direct calls. Without an adapter each child is a page. With one, only the current
 * page and its neighbours are kept as children, built by the adapter with old children reused as
 * convert views, and mBaseScreen holds the page of the first child, so child index equals page
 * minus mBaseScreen. scrollToScreen starts a Scroller animation and records the target in
 * mNextScreen; computeScroll drives it and, once it ends, commits the target, rebuilds the
 * children and tells the listener. Touch handling separates horizontal paging from a vertical
 * swipe and steps aside while is_zooming is set.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Scroller;

import java.util.ArrayList;

public class ContentLayout extends ViewGroup {
    private static final int INVALID_SCREEN = -1;

    public static interface ViewChangeListener {
        void onFinishedScroll(View screenView);
        void onVerticalSwipe();
        void onScroll();
    }

    /**
     * When true, both touch handlers hand events to the default ViewGroup handling and do no
     * paging.
     */
    public boolean is_zooming = false;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;

    private int mCurrentScreen;
    /**
     * Page index of the child at index 0; stays 0 without an adapter.
     */
    private int mBaseScreen;
    /**
     * Target page of a running scroll animation, or INVALID_SCREEN when none is pending.
     */
    private int mNextScreen = INVALID_SCREEN;
    private boolean mFirstLayout = true;

    private float mLastMotionX;
    private float mLastMotionY;

    private final static int TOUCH_STATE_REST = 0;
    private final static int TOUCH_STATE_SCROLLING = 1;
    /**
     * A vertical drag claimed for onVerticalSwipe instead of paging.
     */
    private final static int TOUCH_STATE_PHOTO_SWIPE = 2;

    private int mTouchState = TOUCH_STATE_REST;

    private OnLongClickListener mLongClickListener;
    private boolean mAllowLongPress;

    private ViewChangeListener mListener = null;

    private Adapter mAdapter = null;

    public ContentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(getContext());
    }

    /**
     * Reads the user setting that enables the vertical swipe; it is on unless the preference is
     * set to false.
     */
    public static boolean photoSwipeEnabled() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(KApplication.current);

        return sp.getBoolean("photo_swipe_close", true);
    }

    public ContentLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentLayout(Context context) {
        this(context, null, 0);
    }

    /**
     * Must run whenever the current page changes so the children match mCurrentScreen; the
     * previous page decides whether children are rebuilt or shifted by one.
     */
    private void setCurrentScreenInternal(int whichScreen) {
        int lastScreen = mCurrentScreen;
        mCurrentScreen = whichScreen;

        if (mAdapter != null) {
            if (mCurrentScreen == 0) {
                mBaseScreen = 0;
            } else {
                mBaseScreen = mCurrentScreen - 1;
            }

            // Rebuild all child views on a jump; shift by one view on a neighbour step
            if (getChildCount() == 0 || Math.abs(mCurrentScreen - lastScreen) > 1) {
                // Up to three old children are kept and passed to the adapter as convert views.
                // Example: jumping from page 0 to page 5 of 10 builds pages 4, 5 and 6 with base
                // 4.
                View v1 = null;
                if (getChildCount() > 0) {
                    v1 = getChildAt(0);
                }

                View v2 = null;
                if (getChildCount() > 1) {
                    v2 = getChildAt(1);
                }

                View v3 = null;
                if (getChildCount() > 2) {
                    v3 = getChildAt(2);
                }

                removeAllViews();

                if (mCurrentScreen > 0) {
                    addView(mAdapter.getView(mCurrentScreen - 1, v1, this));

                    // The first spare view went to the previous page, so the remaining spares
                    // shift down for the current and next pages.
                    v1 = v2;
                    v2 = v3;
                }

                addView(mAdapter.getView(mCurrentScreen, v1, this));

                if (mCurrentScreen < getScreenCount() - 1) {
                    addView(mAdapter.getView(mCurrentScreen + 1, v2, this));
                }
            } else if (mCurrentScreen - lastScreen == 1) {
                // Stepping forward with three children drops the oldest and reuses it for the new
                // next page. Example: children for pages 3, 4, 5 and a move to 5 leave 4, 5, 6
                // with base 4; from page 0 with children 0, 1 nothing is dropped and page 2 is
                // appended.
                View v1 = null;
                if (getChildCount() > 2) {
                    v1 = getChildAt(0);
                    removeViewAt(0);
                }

                if (mCurrentScreen < getScreenCount() - 1) {
                    addView(mAdapter.getView(mCurrentScreen + 1, v1, this));
                }
            } else if (mCurrentScreen - lastScreen == -1) {
                // Stepping back mirrors this: the last child is dropped and reused as the new
                // previous page, inserted at index 0.
                View v1 = null;
                if (getChildCount() > 2) {
                    v1 = getChildAt(2);
                    removeViewAt(2);
                }

                if (mCurrentScreen > 0) {
                    addView(mAdapter.getView(mCurrentScreen - 1, v1, this), 0);
                }
            }

            // Newly added children lack the long-click listener, so it is set on all children
            // again.
            if (mLongClickListener != null) {
                updateOnLongClickListener();
            }
        } else {
            mBaseScreen = 0;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children start at the base page's offset so that scroll X of page times width shows that
        // page; with base 4 and width 1000 the first child sits at 4000.
        int childLeft = mBaseScreen  * getWidth();
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                child.layout(childLeft, getPaddingTop(),
                        childLeft + childWidth, getPaddingTop() + child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }

        // Scroll X starts at 0, so the first layout moves it to the current page without
        // animation.
        if (mFirstLayout) {
            scrollTo(mCurrentScreen * getWidth(), 0);
            mFirstLayout = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Both sizes must be exact because every child is measured with the layout's own width
        // spec and pages are placed at multiples of getWidth().
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ContentLayout can only be used in EXACTLY mode.");
        }

        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ContentLayout can only be used in EXACTLY mode.");
        }

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                child.setLayoutParams(lp);
            }

            // Height follows the child's layout params minus vertical padding; the width spec is
            // passed unchanged, making each child as wide as the layout.
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                    getPaddingTop() + getPaddingBottom(), lp.height);
            child.measure(widthMeasureSpec, childHeightSpec);
        }
    }

    @Override
    public void computeScroll() {
        // While the animation runs, each frame scrolls to the Scroller position and requests
        // another frame; after it ends, the pending target is clamped again against the current
        // page count, committed and reported.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNextScreen != INVALID_SCREEN) {
            int toScreen = mNextScreen;
            mNextScreen = INVALID_SCREEN;

            int newScreen = Math.max(0, Math.min(toScreen, getScreenCount() - 1));
            setCurrentScreenInternal(newScreen);

            if (mListener != null) {
                mListener.onFinishedScroll(getCurrentScreenView());
            }
        }
    }

    /**
     * Set once a second pointer shows up during a move; it blocks the vertical swipe until the
     * gesture ends with up or cancel.
     */
    boolean multitouch = false;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            mLastMotionX = x;
            mLastMotionY = y;
		}

		// While zooming, events go to the default handling and no gesture is detected.
		if (is_zooming) {
			return super.onInterceptTouchEvent(ev);
		}

        // Once a gesture is claimed, later moves are intercepted without checking again.
        if (action == MotionEvent.ACTION_MOVE && mTouchState != TOUCH_STATE_REST) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                // Distances are measured from the down point, since the last motion coordinates
                // are not updated here.
                final int xDiff = (int) Math.abs(x - mLastMotionX);
                final int yDiff = (int) Math.abs(y - mLastMotionY);

                final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

                boolean xMoved = xDiff > touchSlop;
                boolean yMoved = yDiff > touchSlop;
                
                if (xMoved || yMoved) {
                	// A move past the touch slop only horizontally starts paging; a mainly
                	// vertical one-finger move, with no earlier multitouch and the setting on,
                	// becomes the vertical swipe; other multi-finger moves only mark multitouch
                	// and claim nothing.
                	if ((xMoved) && (!yMoved)) {
                        mTouchState = TOUCH_STATE_SCROLLING;
                	} else if ((yDiff > xDiff) && yMoved && MotionEventCompat.getPointerCount(ev) == 1 && !multitouch && photoSwipeEnabled()) {
                        mTouchState = TOUCH_STATE_PHOTO_SWIPE;
                	} else if (MotionEventCompat.getPointerCount(ev) > 1) {
                		multitouch = true;
                	}

                    // Any move past the slop cancels a pending long press on the current page,
                    // once per gesture.
                    if (mAllowLongPress) {
                        mAllowLongPress = false;
                        getChildAt(mCurrentScreen - mBaseScreen).cancelLongPress();
                    }
                }

                break;
            }

            case MotionEvent.ACTION_DOWN: {
                mAllowLongPress = true;

                // A touch during a running animation is claimed as scrolling at once, so the
                // finger can catch the moving page.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mTouchState = TOUCH_STATE_REST;
                multitouch = false;
                break;
        }

        // Returning true takes the rest of the gesture away from the children.
        return mTouchState != TOUCH_STATE_REST;
	}

	@Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            mLastMotionX = x;
            mLastMotionY = y;
		}

		if (is_zooming) {
			return super.onTouchEvent(ev);
		}

		// The tracker is obtained lazily and released only when a horizontal scroll ends.
		if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stopping the animation leaves the content at its current offset for the finger
                // to take over.
                if (!mScroller.isFinished()){
                    mScroller.abortAnimation();
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    // deltaX is positive when the finger moves left, scrolling toward later pages.
                    final int deltaX = (int) (mLastMotionX - x);
                    mLastMotionX = x;
        			
        			final int scrollX = getScrollX();
                    // The drag is clamped so scroll X never goes left of the first child or past the
                    // right edge of the last child.
                    if (deltaX < 0) {
                		// Example: width 1000, base 4, scroll X 4100 and deltaX -300 scroll by
                		// max(-100, -300) = -100, stopping at 4000.
                		if (scrollX > mBaseScreen * getWidth())
                			scrollBy(Math.max(mBaseScreen * getWidth() - scrollX, deltaX), 0);
                    } else if (deltaX > 0) {
                        final int availableToScroll =
                                getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();

                        if (availableToScroll > 0) {
                            scrollBy(Math.min(availableToScroll, deltaX), 0);
                        }
                    }
        			
        			if (mListener != null)
        				mListener.onScroll();
                }

                break;
            case MotionEvent.ACTION_UP:
                if (mTouchState == TOUCH_STATE_SCROLLING) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity is in pixels per second; a rightward fling above 500 goes back a
                    // page, a leftward one below -500 goes forward, and anything slower snaps to
                    // the nearest page.
                    velocityTracker.computeCurrentVelocity(1000);

                    int velocityX = (int) velocityTracker.getXVelocity();

                    if (velocityX > 500 && mCurrentScreen > 0) {
                        scrollToScreen(mCurrentScreen - 1);
                    } else if (velocityX < -500 && mCurrentScreen < getScreenCount() - 1) {
                        scrollToScreen(mCurrentScreen + 1);
                    } else {
                        final int screenWidth = getWidth();
                        // Adding half a width rounds to the nearest page: width 1000 and scroll X
                        // 5600 give 6100 / 1000 = 6.
                        scrollToScreen((getScrollX() + (screenWidth / 2)) / screenWidth);
                    }

                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                } else if (mTouchState == TOUCH_STATE_PHOTO_SWIPE) {
                	// Measured from the down point; vertical travel above 100 dip in either
                	// direction counts as the swipe.
                	int deltaY = (int) (mLastMotionY - y);
                	
                	if (Math.abs(deltaY) > Helper.getDIP(100)) {
    					if (mListener != null) {
    						mListener.onVerticalSwipe();
    					}
                	}
                }

                mTouchState = TOUCH_STATE_REST;
                multitouch = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchState = TOUCH_STATE_REST;
                multitouch = false;
        }

        // The event is consumed in every case so the whole gesture keeps arriving here.
        return true;
    }

    public void scrollToScreen(int whichScreen) {
        // The target is recorded even when it equals the current page, so a partial drag animates
        // back and still ends with onFinishedScroll.
        int newScreen = Math.max(0, Math.min(whichScreen, getScreenCount() - 1));
        final boolean screenChanged = newScreen != mCurrentScreen;

        mNextScreen = newScreen;

        final View focusedChild = getFocusedChild();
        // Focus is cleared from the page being left so it doesn't stay on a view that scrolls out
        // of sight.
        if (focusedChild != null && screenChanged && focusedChild == getChildAt(mCurrentScreen - mBaseScreen)) {
            focusedChild.clearFocus();
        }

        final int newX = newScreen * getWidth();
        final int delta = newX - getScrollX();
        // Animates over 360 ms; invalidate leads to computeScroll, which advances the animation
        // frame by frame.
        mScroller.startScroll(getScrollX(), 0, delta, 0, 360);
        invalidate();
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // Reports the request as handled, without scrolling, for any child other than the current
        // page or while an animation runs; otherwise returns false and scrolls nothing itself.
        if (indexOfChild(child) != mCurrentScreen - mBaseScreen || !mScroller.isFinished()) {
            return true;
        }
        return false;
    }

	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (getChildCount() > 0) {
            // Focus goes to the pending target page during an animation, otherwise to the current
            // page.
            getChildAt(((mNextScreen != INVALID_SCREEN) ? mNextScreen : mCurrentScreen) - mBaseScreen)
                    .requestFocus(direction, previouslyFocusedRect);
        }
        return false;
	}

	@Override
	public void addFocusables(ArrayList<View> views, int direction) {
		// Offers the current page's focusables plus those of the neighbour in the direction of
		// travel, so focus can move into the next page.
		getChildAt(mCurrentScreen - mBaseScreen).addFocusables(views, direction);
        if (direction == View.FOCUS_LEFT) {
            if (mCurrentScreen - mBaseScreen > 0) {
                getChildAt(mCurrentScreen - mBaseScreen - 1).addFocusables(views, direction);
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (mCurrentScreen - mBaseScreen < getChildCount() - 1) {
                getChildAt(mCurrentScreen - mBaseScreen + 1).addFocusables(views, direction);
            }
        }
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		// The listener is stored and applied to the children attached now and to those added later.
		mLongClickListener = l;
		updateOnLongClickListener();
	}
	
	private void updateOnLongClickListener() {
		int n = getChildCount();
		for (int i = 0; i < n; i++) {
			getChildAt(i).setOnLongClickListener(mLongClickListener);
		}
	}

	@Override
	public boolean dispatchUnhandledMove(View focused, int direction) {
        // A left or right focus move that found no target pages to the neighbour and reports the
        // move handled.
        if (direction == View.FOCUS_LEFT) {
            if (getCurrentScreen() > 0) {
                scrollToScreen(getCurrentScreen() - 1);
                return true;
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (getCurrentScreen() < getScreenCount() - 1) {
                scrollToScreen(getCurrentScreen() + 1);
                return true;
            }
        }
        return super.dispatchUnhandledMove(focused, direction);
	}

    public int getCurrentScreen() {
        return mCurrentScreen;
    }
    
    public View getCurrentScreenView() {
    	return getChildAt(mCurrentScreen - mBaseScreen);
    }

	public int getScreenCount() {
		// With an adapter, its count decides the pages, since at most three children exist at a
		// time.
		return mAdapter != null ? mAdapter.getCount() : getChildCount();
	}

    /**
     * Jumps without animation: the children are rebuilt, scroll X is set directly and the listener
     * is told at once.
     */
    public void setCurrentScreen(int currentScreen) {
        int newScreen = Math.max(0, Math.min(currentScreen, getScreenCount() - 1));
    	setCurrentScreenInternal(newScreen);
        scrollTo(mCurrentScreen * getWidth(), 0);
        
        if (mListener != null) {
			mListener.onFinishedScroll(getCurrentScreenView());
		}
        
        invalidate();
    }

	public void setViewChangeListener(ViewChangeListener vcl) {
		mListener = vcl;
	}

	public Adapter getAdapter() {
		return mAdapter;
	}
	
	/**
	 * Children are removed but not rebuilt here; the next setCurrentScreen finds no children and
	 * builds the current page and its neighbours from the new adapter.
	 */
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		removeAllViews();
	}
}
