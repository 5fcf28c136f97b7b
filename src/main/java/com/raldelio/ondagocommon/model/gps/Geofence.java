/*
 * Holds a geofence's id, center location, radius in meters and active flag, with a getter and
 * setter for each. The radius is an int stored without a range check, so zero or negative values
 * pass through.
 */
package com.raldelio.ondagocommon.model.gps;

import com.raldelio.ondagocommon.model.Location;

/**
 * A circular zone around a location; entering or leaving it triggers notifications. New
 * geofences start inactive. Equality compares every field, active included.
 */
public class Geofence {
	private String id;
	private Location location;
	private int radiusInMeters;
	private boolean active;

	/**
	 * Leaves id and location null, radius 0 and active false.
	 */
	public Geofence() {
	}

	public Geofence(String id, Location location, int radiusInMeters) {
		this.id = id;
		this.location = location;
		this.radiusInMeters = radiusInMeters;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public int getRadiusInMeters() {
		return radiusInMeters;
	}

	public void setRadiusInMeters(int radiusInMeters) {
		this.radiusInMeters = radiusInMeters;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + radiusInMeters;
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false, so active adds
		// to the hash as a Boolean would.
		result = prime * result + (active ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Geofence other = (Geofence) obj;
		// Null-safe comparison: two null ids match, a null and a non-null id do not.
		if (id == null) {
			if (other.id != null) return false;
		} else if (!id.equals(other.id)) return false;
		if (location == null) {
			if (other.location != null) return false;
		} else if (!location.equals(other.location)) return false;
		if (radiusInMeters != other.radiusInMeters) return false;
		if (active != other.active) return false;
		return true;
	}
}
