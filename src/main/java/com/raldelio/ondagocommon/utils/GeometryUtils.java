/*
 * Point-in-polygon tests by ray casting, one for plane points and one for locations that uses
 * longitude as x and latitude as y, plus a Euclidean distance. For each edge, including the one
 * closing from the last vertex back to the first, a helper checks whether the point lies left of
 * where the edge meets the point's horizontal line. The caller counts such edges that straddle
 * that line, and an odd count means inside.
 */
package com.raldelio.ondagocommon.utils;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;

import java.util.ArrayList;

public class GeometryUtils {

	private static boolean isLeft(Point point, Point spoint, Point epoint) {
		
		double x1 = spoint.x;
		double x2 = epoint.x;
		
		if(x1 == x2){// vertical line
			return point.x <= spoint.x;
		}
		
		double y1 = spoint.y;
		double y2 = epoint.y;
		x1 = spoint.x;
		x2 = epoint.x;
	
		// A horizontal edge gives m = 0 and an infinite or NaN iX, but the callers' straddle test
		// never accepts an edge whose ends share a y value, so that result is ignored.
		double m = (y2 - y1) / (x2 - x1); // rise / run
		double iX = (point.y - y1) / m + x1; // x where the edge crosses the horizontal line through the point
	
		return point.x <= iX;
	}
	
	private static boolean isLeftLocation(Location point, Location spoint, Location epoint) {
		
		double x1 = spoint.longitude;
		double x2 = epoint.longitude;
		
		if(x1 == x2){// vertical line
			return point.longitude <= spoint.longitude;
		}
		
		double y1 = spoint.latitude;
		double y2 = epoint.latitude;
		x1 = spoint.longitude;
		x2 = epoint.longitude;
	
		double m = (y2 - y1) / (x2 - x1); // rise / run
		double iX = (point.latitude - y1) / m + x1; // longitude where the edge crosses the parallel through the point
	
		return point.longitude <= iX;
	}

	/**
	 * method to check if a point is inside a polygon using ray casting algorithm
	 */
	public static boolean isPointInPolygon(Point point, ArrayList<Point> poly) {
		Point spoint, epoint;
		int count = 0;
		
		for(int i = 0; i < poly.size(); i++){
			
			int next = i == poly.size() - 1 ? 0 : i + 1;
			
			spoint = poly.get(i);
			epoint = poly.get(next);
			
			if(isLeft(point, spoint, epoint)){
				// The half-open test (above one end, at or below the other) counts a vertex shared
				// by two edges only once.
				if((point.y > spoint.y && point.y <= epoint.y) || (point.y > epoint.y && point.y <= spoint.y)){
					count++;
				}
			}
		}
		
		// Example: the square (0,0), (1,0), (1,1), (0,1) and the point (0.5, 0.5) count only the
		// edge at x = 1, so the count is 1 and the point is inside. An empty polygon gives 0, so
		// outside.
		return count % 2 != 0;
		
	}

	public static boolean isLocationInPolygon(Location point, ArrayList<Location> poly) {
		Location spoint, epoint;
		int count = 0;

		for(int i = 0; i < poly.size(); i++){

			int next = i == poly.size() - 1 ? 0 : i + 1;

			spoint = poly.get(i);
			epoint = poly.get(next);

			if(isLeftLocation(point, spoint, epoint)){
				if((point.latitude > spoint.latitude && point.latitude <= epoint.latitude) || (point.latitude > epoint.latitude && point.latitude <= spoint.latitude)){
					count++;
				}
			}
		}

		return count % 2 != 0;

	}
	
	public static double getDistance(Point a, Point b){

        double dx = Math.abs(b.getY() - a.getY());
        double dy = Math.abs(b.getX() - a.getX());
        
        return Math.hypot(dx, dy);
        
    }
	
}
