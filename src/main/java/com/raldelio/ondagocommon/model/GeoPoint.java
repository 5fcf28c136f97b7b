/*
 * Holds a location, an altitude and an optional timestamp, and converts them to and from a fixed
 * 36-byte binary record. encode writes a version marker and then the fields in a set order. decode
 * reads them back in that same order and returns null for any record it does not recognise.
 */
package com.raldelio.ondagocommon.model;

import java.nio.ByteBuffer;

public class GeoPoint {
	
	private Location location;
	private double altitude;
	private long timestamp;

	public GeoPoint() {}

	public GeoPoint(Location location, double altitude) {
		// The timestamp defaults to 0 when this constructor is used.
		this(location, altitude, 0);
	}

	public GeoPoint(Location location, double altitude, long timestamp) {
		this.location = location;
		this.altitude = altitude;
		this.timestamp = timestamp;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(altitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((location == null) ? 0 : location.hashCode());
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeoPoint other = (GeoPoint) obj;
		if (Double.doubleToLongBits(altitude) != Double
				.doubleToLongBits(other.altitude))
			return false;
		if (location == null) {
			if (other.location != null)
				return false;
		} else if (!location.equals(other.location))
			return false;
		if (timestamp != other.timestamp)
			return false;
		return true;
	}
	
	public byte[] encode() {
		// The layout is a 4-byte version int followed by latitude, longitude, altitude and
		// timestamp at 8 bytes each, so 4+8+8+8+8 = 36 bytes, big-endian by ByteBuffer default. A
		// null location is written as 0, 0, so decoding gives back a Location at 0, 0 rather than
		// null.
		ByteBuffer b = ByteBuffer.wrap(new byte[36])
				.putInt(1) // version 
				.putDouble(location != null ? location.latitude : 0)
				.putDouble(location != null ? location.longitude : 0)
				.putDouble(altitude)
				.putLong(timestamp);
		return b.array();
	}
	
	public static GeoPoint decode(byte[] b) {
		// Any array that is not exactly 36 bytes long, or whose leading int is not 1, yields null
		// instead of an exception.
		if (b == null || b.length != 36) {
			return null;
		}
		ByteBuffer buffer = ByteBuffer.wrap(b);
		if (buffer.getInt() == 1) {
			// Java evaluates arguments left to right, so the doubles are read in the order encode
			// wrote them.
			return new GeoPoint(
					new Location(buffer.getDouble(), buffer.getDouble()), 
					buffer.getDouble(), buffer.getLong()
					);
		}
		return null;
	}
	
}
