/*
 * Draws a bitmap so that it covers the drawable's bounds, scaling it evenly and centring it so
 * that any overflow is split equally between the two sides. The shared data (bitmap, paint, theme
 * attributes and changing configurations) lives in BitmapState, a ConstantState. Drawables made
 * from one state through newDrawable therefore share a single Paint, and alpha or colour-filter
 * changes reach every copy. The intrinsic size is the bitmap scaled to the default density, and
 * the destination rectangle is rebuilt lazily in draw after onBoundsChange marks it stale.
 */
package com.elvaza.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

public class ScaleBitmapDrawable extends Drawable {

    /**
     * Cached destination rectangle, reused across draws and rebuilt only while
     * mDstRectAndInsetsDirty is set.
     */
    private final Rect mDstRect = new Rect();
    private BitmapState mBitmapState;
    private int mBitmapWidth;
    private int mBitmapHeight;
    /**
     * Density the intrinsic size is scaled to; nothing in this class changes it from the default.
     */
    private int mTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
    private boolean mDstRectAndInsetsDirty = true;

    static final class BitmapState extends ConstantState {
        int mChangingConfigurations;
        int[] mThemeAttrs = null;
        Bitmap mBitmap = null;
        /**
         * Filtering smooths the scaled bitmap and dithering reduces banding; this Paint is shared
         * by every drawable built from this state.
         */
        final Paint mPaint;

        int mTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

        BitmapState(Bitmap bitmap) {
            mBitmap = bitmap;
            mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        }

        public Drawable newDrawable() {
            return new ScaleBitmapDrawable(this, null);
        }

        public Drawable newDrawable(Resources res) {
            return new ScaleBitmapDrawable(this, res);
        }

        public int getChangingConfigurations() {
            return mChangingConfigurations;
        }

        public boolean canApplyTheme() {
            return mThemeAttrs != null;
        }
    }

    /**
     * Wraps the bitmap in a fresh state, so this drawable shares its paint with no other drawable.
     */
    @Deprecated
    public ScaleBitmapDrawable(Bitmap bitmap) {
        this(new BitmapState(bitmap), null);
    }

    private ScaleBitmapDrawable(BitmapState state, Resources res) {
        mBitmapState = state;
        updateLocalState(res);
    }

    private void updateLocalState(Resources res) {
        computeBitmapSize();
    }

    /**
     * getScaledWidth converts from the bitmap's own density to mTargetDensity, so a 200-pixel-wide
     * bitmap at 320 dpi reports 100 at the default 160. A missing bitmap gives -1, which Drawable
     * uses to mean no intrinsic size.
     */
    private void computeBitmapSize() {
        final Bitmap bitmap = mBitmapState.mBitmap;
        if (bitmap != null) {
            mBitmapWidth = bitmap.getScaledWidth(mTargetDensity);
            mBitmapHeight = bitmap.getScaledHeight(mTargetDensity);
        } else {
            mBitmapWidth = mBitmapHeight = -1;
        }
    }

    public boolean canApplyTheme() {
        return mBitmapState != null && mBitmapState.canApplyTheme();
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = mBitmapState.mBitmap;
        // Returning here when there is no bitmap also keeps the -1 sizes out of the scale
        // arithmetic.
        if (bitmap == null) {
            return;
        }
        Paint paint = mBitmapState.mPaint;
        // The rectangle is refreshed only here, so a bounds change takes effect on the next draw.
        updateDstRectAndInsetsIfDirty();
        // A null source rectangle means the whole bitmap is scaled into mDstRect.
        canvas.drawBitmap(bitmap, null, mDstRect, paint);
    }

    @Override
    public int getChangingConfigurations() {
        return super.getChangingConfigurations() | mBitmapState.getChangingConfigurations();
    }

    @Override
    public final ConstantState getConstantState() {
        // Folds this drawable's changing configurations into the shared state before handing it
        // out, so copies made from it report them too.
        mBitmapState.mChangingConfigurations |= getChangingConfigurations();
        return mBitmapState;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmapHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmapWidth;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    private void updateDstRectAndInsetsIfDirty() {
        if (mDstRectAndInsetsDirty) {
            final Rect bounds = getBounds();

            final Rect dstRect = mDstRect;

            // Scale to cover the bounds, keeping the bitmap centered
            double scaleX = bounds.width() / (double) mBitmapWidth;
            double scaleY = bounds.height() / (double) mBitmapHeight;
            // Taking the larger scale makes the image cover the bounds. For bounds of 200x100 and
            // a 100x100 bitmap, scaleX is 2 and scaleY is 1, so scale 2 gives a 200x200 image.
            // That yields left 0, right 200, top -50 and bottom 150, overflowing by 50 above and
            // below.
            double scale = Math.max(scaleX, scaleY);

            dstRect.left = (int) (bounds.left + bounds.width() / 2 - (scale * mBitmapWidth) / 2);
            dstRect.right = (int) (bounds.left + bounds.width() / 2 + (scale * mBitmapWidth) / 2);
            dstRect.top = (int) (bounds.top + bounds.height() / 2 - (scale * mBitmapHeight) / 2);
            dstRect.bottom = (int) (bounds.top + bounds.height() / 2 + (scale * mBitmapHeight) / 2);
        }
        // Cleared after every call, so later draws reuse the cached rectangle until the bounds
        // change again.
        mDstRectAndInsetsDirty = false;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Only marks the rectangle stale; the recalculation waits for the next draw.
        mDstRectAndInsetsDirty = true;
    }

    @Override
    public void setAlpha(int alpha) {
        // Skips the invalidation when the alpha is unchanged, which avoids a needless redraw.
        if (alpha != mBitmapState.mPaint.getAlpha()) {
            mBitmapState.mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mBitmapState.mPaint.setColorFilter(cf);
        invalidateSelf();
    }

}
