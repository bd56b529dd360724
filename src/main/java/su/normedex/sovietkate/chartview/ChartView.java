package su.normedex.sovietkate.chartview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import su.normedex.sovietkate.ValueLabelAdapter;

/**
 * Draws line series over a grid. The value axis starts at 0 (or lower, for negative values) and
 * ends at the largest value; the other axis runs from the first to the last x. Grid lines split
 * each axis into equal parts: setGridLinesVertical gives the number of inner lines across the
 * value axis, setGridLinesHorizontal those across the x axis. The left labels show the value at
 * each line across the value axis and the bottom labels the x at each line across the x axis,
 * leaving out a label that would overlap the one before it.
 */
public class ChartView extends View {

	private final ArrayList<LinearSeries> series = new ArrayList<LinearSeries>();
	private int gridLinesVertical = 0;
	private int gridLinesHorizontal = 0;
	private ValueLabelAdapter leftLabelAdapter;
	private ValueLabelAdapter bottomLabelAdapter;

	private final Paint gridPaint = new Paint();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final float gap;

	public ChartView(Context context) {
		this(context, null);
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		gridPaint.setColor(0x40808080);
		gridPaint.setStrokeWidth(1);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void clearSeries() {
		series.clear();
		invalidate();
	}

	public void addSeries(LinearSeries s) {
		series.add(s);
		invalidate();
	}

	public void setGridLinesVertical(int count) {
		gridLinesVertical = Math.max(0, count);
		invalidate();
	}

	public void setGridLinesHorizontal(int count) {
		gridLinesHorizontal = Math.max(0, count);
		invalidate();
	}

	public void setLeftLabelAdapter(ValueLabelAdapter adapter) {
		leftLabelAdapter = adapter;
		invalidate();
	}

	public void setBottomLabelAdapter(ValueLabelAdapter adapter, List<String> labels) {
		adapter.setLabels(labels);
		bottomLabelAdapter = adapter;
		invalidate();
	}

	/**
	 * The chart takes the new width at the next layout and is drawn again for it.
	 */
	public void onOrientationChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = 0, maxY = 0;
		boolean any = false;
		for (LinearSeries s : series) {
			for (LinearSeries.LinearPoint p : s.points) {
				any = true;
				minX = Math.min(minX, p.x);
				maxX = Math.max(maxX, p.x);
				minY = Math.min(minY, p.y);
				maxY = Math.max(maxY, p.y);
			}
		}
		if (!any) {
			minX = 0;
			maxX = 1;
		}
		if (maxX == minX)
			maxX = minX + 1;
		if (maxY == minY)
			maxY = minY + 1;
		int partsY = gridLinesVertical + 1;
		int partsX = gridLinesHorizontal + 1;

		//the plot area leaves room for the labels
		float left = getPaddingLeft(), top = getPaddingTop();
		float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
		Paint leftPaint = leftLabelAdapter != null ? leftLabelAdapter.paint : null;
		Paint bottomPaint = bottomLabelAdapter != null ? bottomLabelAdapter.paint : null;
		if (leftPaint != null) {
			float w = 0;
			for (int i = 0; i <= partsY; i++)
				w = Math.max(w, leftPaint.measureText(leftLabelAdapter.getLabel(minY + (maxY - minY) * i / partsY)));
			left += w + gap;
			top += -leftPaint.ascent() / 2;
		}
		if (bottomPaint != null)
			bottom -= bottomPaint.descent() - bottomPaint.ascent() + gap;
		float pointPad = 0;
		for (LinearSeries s : series)
			pointPad = Math.max(pointPad, Math.max(s.lineWidth / 2, s.drawPoint ? s.pointRadius : 0));
		left += pointPad;
		right -= pointPad;
		top += pointPad;
		if (right <= left || bottom <= top)
			return;

		//lines across the value axis, with their values on the left
		for (int i = 0; i <= partsY; i++) {
			float y = bottom - (bottom - top) * i / partsY;
			canvas.drawLine(left, y, right, y, gridPaint);
			if (leftPaint != null) {
				String label = leftLabelAdapter.getLabel(minY + (maxY - minY) * i / partsY);
				canvas.drawText(label, left - pointPad - gap - leftPaint.measureText(label), y - (leftPaint.ascent() + leftPaint.descent()) / 2, leftPaint);
			}
		}
		//lines across the x axis, with their labels below
		float lastLabelEnd = -Float.MAX_VALUE;
		for (int i = 0; i <= partsX; i++) {
			float x = left + (right - left) * i / partsX;
			canvas.drawLine(x, top, x, bottom, gridPaint);
			if (bottomPaint != null) {
				String label = bottomLabelAdapter.getLabel(minX + (maxX - minX) * i / partsX);
				float w = bottomPaint.measureText(label);
				float start = Math.max(0, Math.min(getWidth() - w, x - w / 2));
				if (start < lastLabelEnd + gap)
					continue;
				canvas.drawText(label, start, bottom + gap - bottomPaint.ascent(), bottomPaint);
				lastLabelEnd = start + w;
			}
		}

		for (LinearSeries s : series) {
			linePaint.setColor(s.lineColor);
			linePaint.setStrokeWidth(s.lineWidth);
			linePaint.setStyle(Paint.Style.STROKE);
			path.reset();
			for (int i = 0; i < s.points.size(); i++) {
				LinearSeries.LinearPoint p = s.points.get(i);
				float x = (float) (left + (right - left) * (p.x - minX) / (maxX - minX));
				float y = (float) (bottom - (bottom - top) * (p.y - minY) / (maxY - minY));
				if (i == 0)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
			}
			canvas.drawPath(path, linePaint);
			if (s.drawPoint) {
				linePaint.setStyle(Paint.Style.FILL);
				for (LinearSeries.LinearPoint p : s.points) {
					float x = (float) (left + (right - left) * (p.x - minX) / (maxX - minX));
					float y = (float) (bottom - (bottom - top) * (p.y - minY) / (maxY - minY));
					canvas.drawCircle(x, y, s.pointRadius, linePaint);
				}
			}
		}
	}
}
