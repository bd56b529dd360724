package su.normedex.sovietkate.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import su.normedex.sovietkate.imagezoom.easing.Cubic;

/**
 * An ImageView that fits its picture into itself and lets the user zoom it (pinch, double tap,
 * setZoom) between the fitted size and MAX_ZOOM times that, and move a zoomed picture with a
 * finger. The shown matrix is the fitting one followed by the user's zoom and move; a picture
 * smaller than the view stays centred, a bigger one is kept from leaving gaps at its edges.
 */
public class ImageViewTouchBase extends ImageView {

	/**
	 * Told about taps and about a zoom that has settled.
	 */
	public interface OnZoomChangedListener {
		void onSingleTap();

		/**
		 * @param scale zoom relative to the picture fitted into the view: 1 is fitted, 2 twice as big
		 */
		void onZoomChanged(float scale);
	}

	static final float MAX_ZOOM = 4f;
	static final float ZOOM_STEP = 1.5f;
	static final float DOUBLE_TAP_ZOOM = 2f;
	static final float ANIMATION_DURATION = 300f;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] matrixValues = new float[9];
	private OnZoomChangedListener zoomListener;
	private float notifiedScale = 1f;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	public ImageViewTouchBase(Context context) {
		this(context, null);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (zoomListener != null)
					zoomListener.onSingleTap();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				float target = getScale() > 1.01f ? 1f : DOUBLE_TAP_ZOOM;
				zoomTo(target, e.getX(), e.getY(), true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() <= 1f || scaleDetector.isInProgress())
					return false;
				suppMatrix.postTranslate(-distanceX, -distanceY);
				center();
				setImageMatrix(getImageViewMatrix());
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = Math.max(1f, Math.min(MAX_ZOOM, getScale() * detector.getScaleFactor()));
				zoomTo(scale, detector.getFocusX(), detector.getFocusY(), false);
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				notifyZoom();
			}
		});
	}

	public void setOnZoomChangedListener(OnZoomChangedListener listener) {
		zoomListener = listener;
	}

	/**
	 * Shows the bitmap; with reset the zoom goes back to the fitted picture, otherwise the user's
	 * zoom and move are kept.
	 */
	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		if (reset)
			suppMatrix.reset();
		super.setImageBitmap(bitmap);
		updateBaseMatrix();
		notifyZoom();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		//the ImageView constructor may set a picture before the fields exist
		if (baseMatrix != null)
			updateBaseMatrix();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
	}

	/**
	 * 0 back to the fitted picture, a positive value one step bigger, a negative one a step
	 * smaller; the zoom is centred on the view and animated.
	 */
	public void setZoom(int zoom) {
		float target;
		if (zoom == 0)
			target = 1f;
		else if (zoom > 0)
			target = getScale() * ZOOM_STEP;
		else
			target = getScale() / ZOOM_STEP;
		zoomTo(Math.max(1f, Math.min(MAX_ZOOM, target)), getWidth() / 2f, getHeight() / 2f, true);
	}

	/**
	 * {view size, picture size, shown matrix}: double[]{width, height} of the view (zeros while it
	 * has no picture), double[]{width, height} of the picture in its own pixels, and the 9 values of
	 * the matrix that maps picture pixels to view pixels.
	 */
	public Object[] getValues() {
		Drawable d = getDrawable();
		double[] view_size = new double[2];
		double[] picture_size = new double[2];
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			view_size[0] = getWidth();
			view_size[1] = getHeight();
			picture_size[0] = d.getIntrinsicWidth();
			picture_size[1] = d.getIntrinsicHeight();
		}
		float[] values = new float[9];
		getImageViewMatrix().getValues(values);
		return new Object[]{view_size, picture_size, values};
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null)
			return super.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		if (getScale() > 1f && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	/**
	 * Zoom relative to the fitted picture.
	 */
	protected float getScale() {
		suppMatrix.getValues(matrixValues);
		return matrixValues[Matrix.MSCALE_X];
	}

	protected Matrix getImageViewMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	//fits the picture into the view, keeping its proportions, and centres it
	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		baseMatrix.reset();
		float vw = getWidth(), vh = getHeight();
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
			float scale = Math.min(vw / w, vh / h);
			baseMatrix.postScale(scale, scale);
			baseMatrix.postTranslate((vw - w * scale) / 2f, (vh - h * scale) / 2f);
		}
		center();
		setImageMatrix(getImageViewMatrix());
	}

	private void zoomTo(float scale, float centerX, float centerY, boolean animate) {
		if (!animate) {
			float delta = scale / getScale();
			suppMatrix.postScale(delta, delta, centerX, centerY);
			center();
			setImageMatrix(getImageViewMatrix());
			return;
		}
		final float startScale = getScale();
		final float change = scale - startScale;
		final float cx = centerX, cy = centerY;
		final long startTime = System.currentTimeMillis();
		post(new Runnable() {
			@Override
			public void run() {
				float time = Math.min(ANIMATION_DURATION, System.currentTimeMillis() - startTime);
				zoomTo(Cubic.easeOut(time, startScale, change, ANIMATION_DURATION), cx, cy, false);
				if (time < ANIMATION_DURATION)
					post(this);
				else
					notifyZoom();
			}
		});
	}

	//keeps a smaller picture centred and a bigger one covering the view
	private void center() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		Matrix m = new Matrix(baseMatrix);
		m.postConcat(suppMatrix);
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(rect);
		float vw = getWidth(), vh = getHeight();
		float dx = 0, dy = 0;
		if (rect.width() <= vw)
			dx = (vw - rect.width()) / 2f - rect.left;
		else if (rect.left > 0)
			dx = -rect.left;
		else if (rect.right < vw)
			dx = vw - rect.right;
		if (rect.height() <= vh)
			dy = (vh - rect.height()) / 2f - rect.top;
		else if (rect.top > 0)
			dy = -rect.top;
		else if (rect.bottom < vh)
			dy = vh - rect.bottom;
		suppMatrix.postTranslate(dx, dy);
	}

	private void notifyZoom() {
		float scale = getScale();
		if (scale == notifiedScale)
			return;
		notifiedScale = scale;
		if (zoomListener != null)
			zoomListener.onZoomChanged(scale);
	}
}
