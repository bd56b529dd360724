/*
 * Small static helpers for adding points, clamping, linear interpolation, inclusive range tests
 * and floor division or modulo, plus a converter that turns ShapeData into an android Path.
 * getPathFromData walks the shape's curves in order, remembering the previous vertex so it can
 * draw straight lines where a cubic segment has no real bend. The other methods are independent
 * pure functions.
 */
package com.airbnb.lottie.utils;

import android.graphics.Path;
import android.graphics.PointF;

import com.airbnb.lottie.model.CubicCurveData;
import com.airbnb.lottie.model.content.ShapeData;

public class MiscUtils {

  public static PointF addPoints(PointF p1, PointF p2) {
    return new PointF(p1.x + p2.x, p1.y + p2.y);
  }

  public static int clamp(int number, int min, int max) {
    // The inner min caps the number at max and the outer max lifts it to min, so clamp(15, 0, 10)
    // gives 10 and clamp(-3, 0, 10) gives 0; if min exceeds max the result is min.
    return Math.max(min, Math.min(max, number));
  }

  public static float clamp(float number, float min, float max) {
    return Math.max(min, Math.min(max, number));
  }

  public static void getPathFromData(ShapeData shapeData, Path outPath) {
    // outPath may already hold a path, so it is cleared before drawing.
    outPath.reset();

    PointF initialPoint = shapeData.getInitialPoint();
    outPath.moveTo(initialPoint.x, initialPoint.y);

    PointF points[] = new PointF[3];
    // previousPoint is a separate object, so the set call at the end of each pass leaves the
    // shape's initial point unchanged.
    PointF previousPoint = new PointF(initialPoint.x, initialPoint.y);
    for (int i = 0; i < shapeData.getCurves().size(); i++) {
      CubicCurveData curveData = shapeData.getCurves().get(i);
      points[0] = curveData.getControlPoint1();
      points[1] = curveData.getControlPoint2();
      points[2] = curveData.getVertex();
      // When the first control point sits on the segment start and the second on its end vertex,
      // the curve is a straight line, so lineTo is drawn instead of cubicTo.
      if (points[0].equals(previousPoint) && points[1].equals(points[2])) {
        outPath.lineTo(points[2].x, points[2].y);
      } else {
        outPath.cubicTo(points[0].x, points[0].y, points[1].x, points[1].y, points[2].x, points[2].y);
      }
      previousPoint.set(points[2].x, points[2].y);
    }

    if (shapeData.isClosed()) {
      outPath.close();
    }
  }

  public static double lerp(double startValue, double endValue, double percentage) {
    return startValue + (percentage * (endValue - startValue));
  }

  public static float lerp(float startValue, float endValue, float percentage) {
    return startValue + (percentage * (endValue - startValue));
  }

  public static int lerp(int startValue, int endValue, float percentage) {
    // The cast truncates toward zero: lerp(0, 10, 0.55f) gives 5.5 and returns 5, and lerp(0, -10,
    // 0.55f) returns -5.
    return (int) (startValue + (percentage * (endValue - startValue)));
  }

  /**
   * Whether the number lies between minimum and maximum, both inclusive.
   */
  public static boolean contains(float number, float minimum, float maximum) {
    return number >= minimum && number <= maximum;
  }

  private static int floorDiv(int x, int y) {
    int r = x / y;
    // if the signs are different and modulo not zero, round down
    if ((x ^ y) < 0 && (r * y != x)) {
      r--;
    }
    return r;
  }

  private static int floorMod(int x, int y) {
    // The result takes the sign of y: floorMod(-7, 2) is -7 - (-4 * 2) = 1.
    return x - floorDiv(x, y) * y;
  }

  static int floorMod(float x, float y) {
    // Both arguments are truncated first, so floorMod(5.9f, 2.5f) becomes floorMod(5, 2) = 1; a y
    // between -1 and 1 becomes 0 and the integer division throws ArithmeticException.
    return floorMod((int)x, (int)y);
  }
}
