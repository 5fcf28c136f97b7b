/*
 * Converts density-independent units and model colours for drawing, and tests whether a screen
 * point or a geographic location lies inside a polygon. Both polygon tests use ray crossing, and
 * the last vertex joins back to the first to close the polygon. An edge counts when the point sits
 * on or left of it and its y, or latitude, falls in the edge's half-open range. An odd count means
 * inside, and locations are treated as plane coordinates with longitude as x and latitude as y.
 */
package com.zaltavik.ondago.utils;

import android.content.Context;
import android.graphics.PointF;
import android.location.Location;

import com.raldelio.ondagocommon.model.Color;
import com.zaltavik.ondago.OndagoApplication;

import java.util.ArrayList;

public class GraphicsUtils {

    /**
     * Used to scale a view locally according to the screen density
     */
    public static int toPixels(int pDP) {
        Context context = OndagoApplication.sharedInstance().getApplicationContext();
        // Adding 0.5 before the truncating cast rounds to nearest: 10 dp at density 2.75 is 27.5 +
        // 0.5, giving 28.
        return (int) (pDP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int toIntColor(Color color) {
        // A null colour falls back to opaque black.
        if (color != null) {
            return android.graphics.Color.argb(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue());
        } else {
            return android.graphics.Color.BLACK;
        }
    }

    /**
     * Finds the x where the edge's line reaches the point's y and reports whether the point lies
     * at or left of it; a vertical edge is handled separately because its slope would divide by
     * zero.
     */
    private static boolean isLeft(PointF point, PointF linePoint1, PointF linePoint2) {
        boolean result = false;
        if (linePoint1.x == linePoint2.x) {
            result = (point.x <= linePoint1.x);
        } else {
            float slope = (linePoint2.y - linePoint1.y) / (linePoint2.x - linePoint1.x);
            float doubleX = (point.y - linePoint1.y) / slope + linePoint1.x;
            result = (point.x <= doubleX);
        }

        return result;
    }

    private static boolean isLeftLocation(Location location, Location linePoint1, Location linePoint2) {
        boolean result = false;
        if (linePoint1.getLongitude() == linePoint2.getLongitude()) {
            result = (location.getLongitude() <= linePoint1.getLongitude());
        } else {
            double slope = (linePoint2.getLatitude() - linePoint1.getLatitude()) / (linePoint2.getLongitude() - linePoint1.getLongitude());
            double doubleX = (location.getLatitude() - linePoint1.getLatitude()) / slope + linePoint1.getLongitude();
            result = (location.getLongitude() <= doubleX);
        }

        return result;
    }

    public static boolean isPointInPolygon(PointF point, ArrayList<PointF> polygon) {
        int count = 0;
        for (int i = 0; i < polygon.size(); i ++) {
            int nextIndex = ((i == polygon.size() - 1) ? 0 : i + 1);
            PointF linePoint1 = polygon.get(i);
            PointF linePoint2 = polygon.get(nextIndex);

            if (isLeft(point, linePoint1, linePoint2)) {
                // The half-open range (lower, upper] counts a vertex shared by two edges only
                // once, and no horizontal edge ever passes it, so their isLeft results never
                // matter. For the square (0,0), (10,0), (10,10), (0,10) and the point (5,5), only
                // the right edge counts, giving 1, which means inside.
                if ((point.y > linePoint1.y && point.y <= linePoint2.y) || (point.y > linePoint2.y&& point.y <= linePoint1.y)) {
                    count ++;
                }
            }
        }

        // An empty polygon gives a count of 0 and so false; a first vertex repeated at the end
        // forms a zero-length edge that never counts.
        return (count % 2 != 0);
    }

    /**
     * Applies the same crossing test as isPointInPolygon, with latitude for y and longitude for x.
     */
    public static boolean isLocationInPolygon(Location location, ArrayList<Location> polygon) {
        int count = 0;
        for (int i = 0; i < polygon.size(); i ++) {
            int nextIndex = ((i == polygon.size() - 1) ? 0 : i + 1);
            Location linePoint1 = polygon.get(i);
            Location linePoint2 = polygon.get(nextIndex);

            if (isLeftLocation(location, linePoint1, linePoint2)) {
                if ((location.getLatitude() > linePoint1.getLatitude() && location.getLatitude() <= linePoint2.getLatitude()) || (location.getLatitude() > linePoint2.getLatitude() && location.getLatitude() <= linePoint1.getLatitude())) {
                    count ++;
                }
            }
        }

        return (count % 2 != 0);
    }

}
