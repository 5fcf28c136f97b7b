/*
 * Deprecated numeric helpers: degree and radian conversion, barycentric coordinates for a
 * triangle, decimal rounding, a range test that accepts bounds in either order, the secant, and
 * rounding of a rectangle's edges.
 */
package com.raldelio.ondagocommon.utils;

import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Rect;

@Deprecated
public class MathUtils {

	public static double toRadians(double degrees){
		return Math.toRadians(degrees);
	}
	
	public static double toDegrees(double radians){
		return Math.toDegrees(radians);
	}

	// convert from cartesian coordinates (x, y) to barycentric coordinates
	// (l1, l2, l3), and back here
	public static double[] cartesianToBarycentric(Point vec0, Point vec1, Point vec2,
			Point pt) {

		double x = pt.x;
		double y = pt.y;

		double y23 = vec1.y - vec2.y;
		double x13 = vec0.x - vec2.x;
		double y13 = vec0.y - vec2.y;
		double y31 = vec2.y - vec0.y;
		double dx = x - vec2.x;
		double dy = y - vec2.y;
		double x32 = vec2.x - vec1.x;

		// det is zero for a degenerate triangle, which makes the coordinates infinite or NaN.
		// Example: vertices (0,0), (1,0), (0,1) and pt (0,0) give det 1, l1 1, l2 0 and l3 0.
		double det = y23 * x13 + x32 * y13;
		double l1 = (y23 * dx + x32 * dy) / det;
		double l2 = (y31 * dx + x13 * dy) / det;
		double l3 = 1.0 - l1 - l2;

		return new double[] { l1, l2, l3 };
	}

	public static Point barycentricToCartesian(double[] baryCoords, Point vec0,
			Point vec1, Point vec2) {

		double x = (vec0.x * baryCoords[0]) + (vec1.x * baryCoords[1])
				+ (vec2.x * baryCoords[2]);
		double y = (baryCoords[0]) * vec0.y + baryCoords[1] * vec1.y
				+ baryCoords[2] * vec2.y;

		return new Point(x, y);
	}
	
	 public static double roundToDecimal(double d, int places) {
        // Example: d 3.14159 and places 2 give factor 100, round(314.159) is 314, and the result
        // is 3.14.
        double factor = Math.round(Math.pow(10, places));
        return (double) Math.round(d * factor) / factor;
    }
	
	public static Boolean contains(double n, double low, double high) {
        // Bounds are inclusive and may be given in either order, so contains(5, 10, 0) is true.
        return ((n >= low && n <= high) || (n <= low && n >= high));
    }
	
	public static double sec(double n){
        return 1 / Math.cos(n);
    }

    public static Rect roundRect(Rect frame){
        return new Rect(
                (double) Math.round(frame.getTop()),
                (double) Math.round(frame.getRight()),
                (double) Math.round(frame.getBottom()),
                (double) Math.round(frame.getLeft()));
    }

}
