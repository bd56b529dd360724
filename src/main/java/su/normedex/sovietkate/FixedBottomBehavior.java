/*
 * Keeps up to three views lifted off the bottom by as much of the app bar as is still scrolled
 * into view. It does this by setting their bottom margins each time the CoordinatorLayout reports
 * that the app bar moved. The views come in through setLayout and setLayout3, and any that are
 * still null are skipped. The work only happens on API 21 and above, and only while MainActivity
 * reports header scrolling as enabled; in every other case the parent's result is passed back
 * unchanged.
 */
package su.normedex.sovietkate;

import android.content.Context;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

class FixedBottomBehavior extends AppBarLayout.ScrollingViewBehavior {
    private View layout1;
    private View layout2;
    private View layout3;

    public FixedBottomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        boolean ret = super.onDependentViewChanged(parent, child, dependency);
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            // Check if scroll is enabled. If not then not do anything and return.
            if (!MainActivity.isHeaderScrollEnabled())
                return ret;

            AppBarLayout appBarLayout = (AppBarLayout) dependency;
            // getTop runs from 0 when the bar is expanded down to minus the scroll range when it
            // is collapsed. With a range of 168 and a top of -56, the margin is 112, and it
            // reaches 0 once the bar is fully collapsed.
            int bottomMargin = appBarLayout.getTotalScrollRange()
                    + appBarLayout.getTop();

            // The casts assume layout1 and layout2 sit in a FrameLayout and layout3 sits in a
            // LinearLayout; any other parent would throw ClassCastException.
            if (layout1 != null)
                ((FrameLayout.LayoutParams) layout1.getLayoutParams()).bottomMargin = bottomMargin;
            if (layout2 != null)
                ((FrameLayout.LayoutParams) layout2.getLayoutParams()).bottomMargin = bottomMargin;
            if (layout3 != null)
                ((LinearLayout.LayoutParams) layout3.getLayoutParams()).bottomMargin = bottomMargin;

            if (layout1 != null) layout1.requestLayout();
            if (layout3 != null) layout3.requestLayout();

            return ret;
        } else {
            return ret;
        }
    }

    public void setLayout(View layout1, View layout2) {
        this.layout1 = layout1;
        this.layout2 = layout2;
    }

    public void setLayout3(View layout) {
        this.layout3 = layout;
    }
}
