package com.raldelio.ondagocommon.model;

/**
 * A latitude/longitude box given by two corners. The corners are normalized, so either diagonal
 * may be passed. Bounds are inclusive.
 */
public class LatLongBounds implements Cloneable {

	private final Location min;
	private final Location max;

	public LatLongBounds(Location corner1, Location corner2) {
		this.min = new Location(Math.min(corner1.latitude, corner2.latitude), Math.min(corner1.longitude, corner2.longitude));
		this.max = new Location(Math.max(corner1.latitude, corner2.latitude), Math.max(corner1.longitude, corner2.longitude));
	}

	public double minLat() {
		return min.latitude;
	}

	public double minLong() {
		return min.longitude;
	}

	public double maxLat() {
		return max.latitude;
	}

	public double maxLong() {
		return max.longitude;
	}

	/**
	 * True when the location lies inside the bounds or on their edges; false for null.
	 */
	public boolean contains(Location location) {
		if (location == null) return false;
		return location.latitude >= min.latitude && location.latitude <= max.latitude
				&& location.longitude >= min.longitude && location.longitude <= max.longitude;
	}

	@Override
	public LatLongBounds clone() {
		return new LatLongBounds(min, max);
	}

}
