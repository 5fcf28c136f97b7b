/*
 * Holds a map's live objects, their styles, a refresh interval in seconds and a minimal update
 * distance in meters. Fields are set one by one through setters, and nothing is checked.
 */
package com.raldelio.ondagocommon.model;

import java.util.List;

/**
 * Live data of a map: map objects refreshed from a server at an interval, with their styles.
 */
public class MapLiveData {

	private List<MapObject> mapObjects;
	private List<MapStyle> styles;
	/**
	 * Zero until set; the class accepts any int, including zero or negative values.
	 */
	private int refreshIntervalInSeconds;
	/**
	 * Zero until set, with no range check, the same as the refresh interval.
	 */
	private int updateMinimalDistanceInMeters;

	public MapLiveData() {}

	public List<MapObject> getMapObjects() {
		return mapObjects;
	}

	public void setMapObjects(List<MapObject> mapObjects) {
		this.mapObjects = mapObjects;
	}

	public void setStyles(List<MapStyle> styles) {
		this.styles = styles;
	}

	public int getRefreshIntervalInSeconds() {
		return refreshIntervalInSeconds;
	}

	public void setRefreshIntervalInSeconds(int refreshIntervalInSeconds) {
		this.refreshIntervalInSeconds = refreshIntervalInSeconds;
	}

	public void setUpdateMinimalDistanceInMeters(int updateMinimalDistanceInMeters) {
		this.updateMinimalDistanceInMeters = updateMinimalDistanceInMeters;
	}

}
