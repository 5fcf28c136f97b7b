package com.raldelio.ondagocommon.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Trail details of a map object: elevation profile, elevation gain and loss and length in meters,
 * duration in milliseconds, and the difficulty, direction and type chosen among the map's
 * enumerations. The fields can also be read and written by name (see FIELDS); the type is named
 * "trailType" so it never shadows the map object's own "type".
 */
public class TrailInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final List<String> FIELDS = Arrays.asList("elevationData", "elevationGain", "elevationLoss",
			"length", "duration", "difficulty", "direction", "trailType");

	private List<GeoPoint> elevationData;
	private double elevationGain;
	private double elevationLoss;
	private double length;
	private long duration;
	private MapEnumeration<String> difficulty;
	private MapEnumeration<String> direction;
	private MapEnumeration<String> type;

	public TrailInformation() {}

	public List<GeoPoint> getElevationData() {
		return elevationData;
	}

	public void setElevationData(List<GeoPoint> elevationData) {
		this.elevationData = elevationData;
	}

	public double getElevationGain() {
		return elevationGain;
	}

	public void setElevationGain(double elevationGain) {
		this.elevationGain = elevationGain;
	}

	public double getElevationLoss() {
		return elevationLoss;
	}

	public void setElevationLoss(double elevationLoss) {
		this.elevationLoss = elevationLoss;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public MapEnumeration<String> getDifficulty() {
		return difficulty;
	}

	public void setDifficulty(MapEnumeration<String> difficulty) {
		this.difficulty = difficulty;
	}

	public MapEnumeration<String> getDirection() {
		return direction;
	}

	public void setDirection(MapEnumeration<String> direction) {
		this.direction = direction;
	}

	public MapEnumeration<String> getType() {
		return type;
	}

	public void setType(MapEnumeration<String> type) {
		this.type = type;
	}

	/**
	 * True for the names of the fields this information holds, whatever their values.
	 */
	public boolean hasField(String field) {
		return FIELDS.contains(field);
	}

	/**
	 * The value of a field by name (numbers boxed), null for an unknown name.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String field) {
		Object value = null;
		if ("elevationData".equals(field)) value = elevationData;
		else if ("elevationGain".equals(field)) value = elevationGain;
		else if ("elevationLoss".equals(field)) value = elevationLoss;
		else if ("length".equals(field)) value = length;
		else if ("duration".equals(field)) value = duration;
		else if ("difficulty".equals(field)) value = difficulty;
		else if ("direction".equals(field)) value = direction;
		else if ("trailType".equals(field)) value = type;
		return (T) value;
	}

	/**
	 * Sets a field by name; numbers may be any Number (null gives 0). An unknown name changes
	 * nothing.
	 */
	@SuppressWarnings("unchecked")
	public void set(String field, Object value) {
		if ("elevationData".equals(field)) elevationData = (List<GeoPoint>) value;
		else if ("elevationGain".equals(field)) elevationGain = toDouble(value);
		else if ("elevationLoss".equals(field)) elevationLoss = toDouble(value);
		else if ("length".equals(field)) length = toDouble(value);
		else if ("duration".equals(field)) duration = (long) toDouble(value);
		else if ("difficulty".equals(field)) difficulty = (MapEnumeration<String>) value;
		else if ("direction".equals(field)) direction = (MapEnumeration<String>) value;
		else if ("trailType".equals(field)) type = (MapEnumeration<String>) value;
	}

	private static double toDouble(Object value) {
		return value != null ? ((Number) value).doubleValue() : 0;
	}

}
