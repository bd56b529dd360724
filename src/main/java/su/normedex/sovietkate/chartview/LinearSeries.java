package su.normedex.sovietkate.chartview;

import java.util.ArrayList;

/**
 * A line through points, drawn by ChartView in the order the points were added.
 */
public class LinearSeries {

	public static class LinearPoint {
		final double x;
		final double y;

		public LinearPoint(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}

	final ArrayList<LinearPoint> points = new ArrayList<LinearPoint>();
	int lineColor = 0xFF000000;
	float lineWidth = 1;
	boolean drawPoint = false;
	float pointRadius = 0;

	public void addPoint(LinearPoint point) {
		points.add(point);
	}

	public void setLineColor(int color) {
		lineColor = color;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	/**
	 * With draw true every point gets a dot of the given radius, in the line's colour.
	 */
	public void setDrawPoint(boolean draw, float radius) {
		drawPoint = draw;
		pointRadius = radius;
	}
}
