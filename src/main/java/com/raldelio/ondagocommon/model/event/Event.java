package com.raldelio.ondagocommon.model.event;

/**
 * A timed event (a race...) on a map: attendees share their location and, between their splits,
 * their position is estimated from the gun time and the default speed.
 */
public class Event {
	private String id;
	private String name;
	private String mapBundleId;
	private String mapId;
	private String gpxFilePath;
	private double defaultSpeedInKmH;
	private long gunTimeInSeconds;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMapBundleId() {
		return mapBundleId;
	}

	public void setMapBundleId(String mapBundleId) {
		this.mapBundleId = mapBundleId;
	}

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public String getGpxFilePath() {
		return gpxFilePath;
	}

	public void setGpxFilePath(String gpxFilePath) {
		this.gpxFilePath = gpxFilePath;
	}

	public double getDefaultSpeedInKmH() {
		return defaultSpeedInKmH;
	}

	public void setDefaultSpeedInKmH(double defaultSpeedInKmH) {
		this.defaultSpeedInKmH = defaultSpeedInKmH;
	}

	public long getGunTimeInSeconds() {
		return gunTimeInSeconds;
	}

	public void setGunTimeInSeconds(long gunTimeInSeconds) {
		this.gunTimeInSeconds = gunTimeInSeconds;
	}
}
