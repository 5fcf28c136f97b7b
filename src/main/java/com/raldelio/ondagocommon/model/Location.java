/*
 * Holds a latitude and longitude pair, with a copy constructor, conversion to and from a two-key
 * JSON map, and value equality on the exact coordinates.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;

import java.io.Serializable;

/**
 * A WGS84 position in decimal degrees. The fields are public because callers read them directly.
 */
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	public double latitude;
	public double longitude;

	public Location(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Copies both coordinates, so later changes to either object leave the other alone; a null
	 * argument throws NullPointerException.
	 */
	public Location(Location location) {
		this(location.latitude, location.longitude);
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * @return a map: {latitude:double, longitude:double}
	 */
	public JSONMap toJSONMap() {
		// Uses the same two keys that fromJSONMap reads.
		return new SimpleJSONMap("latitude", latitude, "longitude", longitude);
	}

	/**
	 * Null json gives null; a missing or null field becomes 0.
	 */
	public static Location fromJSONMap(JSONMap json) {
		if (json == null) {
			return null;
		}
		// Each coordinate falls back to 0 on its own, so {latitude: 45} gives Location(45.0, 0.0).
		double latitude = json.hasValue("latitude") ? json.getDouble("latitude") : 0;
		double longitude = json.hasValue("longitude") ? json.getDouble("longitude") : 0;
		return new Location(latitude, longitude);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		// Hashes the raw bit patterns, the same test equals uses, so 0.0 and -0.0 count as
		// different and NaN equals NaN.
		temp = Double.doubleToLongBits(latitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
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
		Location other = (Location) obj;
		if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Gives, for example, Location(45.5, 6.25).
		return "Location(" + latitude + ", " + longitude + ")";
	}

}
