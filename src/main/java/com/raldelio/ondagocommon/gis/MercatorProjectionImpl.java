/*
 * Fits a linear map from spherical Mercator world coordinates to view points using two reference
 * pairs, then converts in both directions through it. The constructor computes a scale and offset
 * for each axis. locationToPoint projects to world coordinates, subtracts the offset and scales;
 * pointToLocation runs those steps backwards. The static helpers do the raw Mercator math on a
 * world square MK_MAP_SIZE wide, with ORIGIN at its centre.
 */
package com.raldelio.ondagocommon.gis;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.gis.Reference;
import com.raldelio.ondagocommon.utils.MathUtils;

public class MercatorProjectionImpl implements MapProjectionImpl {

	private static final Double MK_MAP_SIZE = 268435456.0;
	/**
	 * Longitude -180 maps to world x 0 and 180 to MK_MAP_SIZE; latitude 0 maps to ORIGIN.y.
	 */
	private static final Point ORIGIN = new Point(MK_MAP_SIZE / 2, MK_MAP_SIZE / 2);
	private static final double PIXELS_PER_LONGITUDE_DEGREE = MK_MAP_SIZE / 360;
	private static final double PIXELS_PER_LONGITUDE_RADIAN = MK_MAP_SIZE / (2 * Math.PI);

	private Double xScale;
	private Double yScale;
	private Double offsetX;
	private Double offsetY;

	public MercatorProjectionImpl(Point topLeftPoint, Location topLeftLocation, Point bottomRightPoint, Location bottomRightLocation) {
		Reference reference1 = new Reference(topLeftPoint, topLeftLocation);
		Reference reference2 = new Reference(bottomRightPoint, bottomRightLocation);

		// Each axis is ordered separately. topLeftReference and bottomRightReference hold the
		// smaller and larger longitude, bottomLeftReference and topRightReference the smaller and
		// larger latitude. On ties, reference1 takes the smaller side and reference2 the larger.
		Reference topLeftReference = (reference1.location.longitude <= reference2.location.longitude) ? reference1 : reference2;
		Reference bottomLeftReference = (reference1.location.latitude <= reference2.location.latitude) ? reference1 : reference2;
		Reference bottomRightReference = (reference1.location.longitude > reference2.location.longitude) ? reference1 : reference2;
		Reference topRightReference = (reference1.location.latitude > reference2.location.latitude) ? reference1 : reference2;

		Point topLeftWorldPoint, bottomRightWorldPoint;
		Location tmp = new Location(bottomLeftReference.location);

		tmp.latitude = bottomLeftReference.location.latitude;
		tmp.longitude = topLeftReference.location.longitude;
		topLeftWorldPoint = locationToWorldPoint(tmp);

		tmp.latitude = topRightReference.location.latitude;
		tmp.longitude = bottomRightReference.location.longitude;
		bottomRightWorldPoint = locationToWorldPoint(tmp);

		// Math.abs keeps both scales non-negative, so no axis flip is ever fitted. Equal
		// longitudes or latitudes make a world span zero and the scale Infinity or NaN.
		Double spanX = Math.abs(topLeftWorldPoint.x - bottomRightWorldPoint.x);
		Double viewSpanX = Math.abs(topLeftReference.point.x - bottomRightReference.point.x);

		Double spanY = Math.abs(topLeftWorldPoint.y - bottomRightWorldPoint.y);
		Double viewSpanY = Math.abs(bottomLeftReference.point.y - topRightReference.point.y);

		xScale = viewSpanX / spanX;
		yScale = viewSpanY / spanY;

		Double scaledOffsetX = topLeftReference.point.x / xScale;
		Double scaledOffsetY = bottomLeftReference.point.y / yScale;

		// Offsets make the anchor references land on their own points, since xScale * (worldX -
		// offsetX) equals the point x. E.g. xScale 0.5, point x 100 and world x 1000 give offsetX
		// 800, so world x 1010 projects to 105.
		offsetX = topLeftWorldPoint.x - scaledOffsetX;
		offsetY = topLeftWorldPoint.y - scaledOffsetY;
	}

	@Override
	public Point locationToPoint(Location location) {
		Point point = locationToWorldPoint(location);
		Double unscaledX = point.x - offsetX;
		Double unscaledY = point.y - offsetY;
		Double projectedX = xScale * unscaledX;
		Double projectedY = yScale * unscaledY;
		return new Point(projectedX, projectedY);
	}

	@Override
	public Location pointToLocation(Point point) {
		Double unprojectedX = point.x / xScale;
		Double unprojectedY = point.y / yScale;
		Double x = offsetX + unprojectedX;
		Double y = offsetY + unprojectedY;
		return worldPointToLocation(new Point(x, y));
	}

	@Override
	public double rotationFromNorthAtLocation(Location location) {
		// World x depends only on longitude, so a step north changes only y and north points
		// straight up.
		return 0;
	}

	/** Mercator projection code */

	public static Point locationToWorldPoint(Location location) {
		Point point = new Point(0.0, 0.0);
		point.x = ORIGIN.x + location.longitude * PIXELS_PER_LONGITUDE_DEGREE;

		// Truncating to 0.9999 effectively limits latitude to 89.189. This is
		// about a third of a tile past the edge of the world tile.
		double sinY = bound(Math.sin(MathUtils.toRadians(location.latitude)), -0.9999, 0.9999);
		// 0.5 * ln((1 + s) / (1 - s)) is the Mercator y for a latitude with sine s, negated so
		// that higher latitudes get smaller y. Latitude 0 gives ln(1) = 0 and y = ORIGIN.y.
		point.y = ORIGIN.y + 0.5 * Math.log((1 + sinY) / (1 - sinY)) * -PIXELS_PER_LONGITUDE_RADIAN;

		return point;
	}

	private static double bound(double value, double min, double max) {
		value = Math.max(value, min);
		value = Math.min(value, max);
		return value;
	}

	public static Location worldPointToLocation(Point point) {
		double longitude = (point.x - ORIGIN.x) / PIXELS_PER_LONGITUDE_DEGREE;
		double latitudeRadians = (point.y - ORIGIN.y) / -PIXELS_PER_LONGITUDE_RADIAN;
		// 2 * atan(exp(r)) - pi/2 inverts locationToWorldPoint's formula, so a latitude past the
		// clamp comes back at the clamped value.
		double latitude = MathUtils.toDegrees(2 * Math.atan(Math.exp(latitudeRadians)) - Math.PI/2);

		return new Location(latitude, longitude);
	}

}
