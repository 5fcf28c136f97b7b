/*
 * Holds one segment's id, its start and end times and its list of geo points. Equality and hashing
 * are based on the values of all four fields.
 */
package com.raldelio.ondagocommon.model.activity;

import com.raldelio.ondagocommon.model.GeoPoint;

import java.util.List;

/**
 * One uninterrupted part of a recorded activity, from a start to a pause or stop. An end time of 0
 * means the segment is still open.
 */
public class RecordedActivitySegment {
	private String id;
	private long startTime;
	private long endTime;
	/**
	 * The setter stores the given list reference and the getter returns that same reference, so a
	 * caller's later changes to the list show up here.
	 */
	private List<GeoPoint> geoPoints;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public List<GeoPoint> getGeoPoints() {
		return geoPoints;
	}

	public void setGeoPoints(List<GeoPoint> geoPoints) {
		this.geoPoints = geoPoints;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (endTime ^ (endTime >>> 32));
		result = prime * result + ((geoPoints == null) ? 0 : geoPoints.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + (int) (startTime ^ (startTime >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		RecordedActivitySegment other = (RecordedActivitySegment) obj;
		if (endTime != other.endTime) return false;
		if (geoPoints == null) {
			if (other.geoPoints != null) return false;
		} else if (!geoPoints.equals(other.geoPoints)) return false;
		if (id == null) {
			if (other.id != null) return false;
		} else if (!id.equals(other.id)) return false;
		if (startTime != other.startTime) return false;
		return true;
	}
}
