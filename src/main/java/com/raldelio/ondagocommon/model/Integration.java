/*
 * Holds the settings for a server connection and a GPS beacon. These are an auth token and server
 * name, the beacon's client id, URL, datasource id and on/off flag, and its minimum distance and
 * time between saved locations. It also holds a datasource id for map-object reviews. The class
 * only stores values, and equals and hashCode cover all nine fields, so instances with the same
 * settings behave as the same key in hash-based collections.
 */
package com.raldelio.ondagocommon.model;

public class Integration {
	
	private String authToken;
	private String gpsBeaconClientId;
	/**
	 * A boxed Integer, so this datasource id may stay null, unlike the primitive fields, which
	 * default to 0 or false.
	 */
	private Integer gpsBeaconDatasourceId;
	private boolean gpsBeaconEnabled;
	private double gpsBeaconMinimumDistanceBetweenSavedLocations;
	private long gpsBeaconMinimumTimeBetweenSavedLocations;
	private String gpsBeaconUrl;
	private Integer mapObjectReviewsDatasourceId;
	private String serverName;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public Integer getMapObjectReviewsDatasourceId() {
		return mapObjectReviewsDatasourceId;
	}

	public void setMapObjectReviewsDatasourceId(Integer mapObjectReviewsDatasourceId) {
		this.mapObjectReviewsDatasourceId = mapObjectReviewsDatasourceId;
	}
	
	public Integer getGpsBeaconDatasourceId() {
		return gpsBeaconDatasourceId;
	}

	public void setGpsBeaconDatasourceId(Integer gpsBeaconDatasourceId) {
		this.gpsBeaconDatasourceId = gpsBeaconDatasourceId;
	}

	public String getGpsBeaconUrl() {
		return gpsBeaconUrl;
	}

	public void setGpsBeaconUrl(String gpsBeaconUrl) {
		this.gpsBeaconUrl = gpsBeaconUrl;
	}

	public double getGpsBeaconMinimumDistanceBetweenSavedLocations() {
		return gpsBeaconMinimumDistanceBetweenSavedLocations;
	}

	public void setGpsBeaconMinimumDistanceBetweenSavedLocations(
			double gpsBeaconMinimumDistanceBetweenSavedLocations) {
		this.gpsBeaconMinimumDistanceBetweenSavedLocations = gpsBeaconMinimumDistanceBetweenSavedLocations;
	}

	public long getGpsBeaconMinimumTimeBetweenSavedLocations() {
		return gpsBeaconMinimumTimeBetweenSavedLocations;
	}

	public void setGpsBeaconMinimumTimeBetweenSavedLocations(
			long gpsBeaconMinimumTimeBetweenSavedLocations) {
		this.gpsBeaconMinimumTimeBetweenSavedLocations = gpsBeaconMinimumTimeBetweenSavedLocations;
	}

	public boolean isGpsBeaconEnabled() {
		return gpsBeaconEnabled;
	}

	public void setGpsBeaconEnabled(boolean gpsBeaconEnabled) {
		this.gpsBeaconEnabled = gpsBeaconEnabled;
	}

	public String getGpsBeaconClientId() {
		return gpsBeaconClientId;
	}

	public void setGpsBeaconClientId(String gpsBeaconClientId) {
		this.gpsBeaconClientId = gpsBeaconClientId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Every field that equals compares is mixed in here, which keeps equal objects at equal
		// hashes. A null reference field contributes 0.
		result = prime * result
				+ ((authToken == null) ? 0 : authToken.hashCode());
		result = prime
				* result
				+ ((gpsBeaconClientId == null) ? 0 : gpsBeaconClientId.hashCode());
		result = prime
				* result
				+ ((gpsBeaconDatasourceId == null) ? 0 : gpsBeaconDatasourceId
						.hashCode());
		// Uses the same constants as Boolean.hashCode: 1231 for true and 1237 for false.
		result = prime * result + (gpsBeaconEnabled ? 1231 : 1237);
		long temp;
		// A double is hashed through its bit pattern, with the high and low 32 bits folded
		// together by XOR, as Double.hashCode does.
		temp = Double.doubleToLongBits(gpsBeaconMinimumDistanceBetweenSavedLocations);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		// A long is folded the same way. For example, 0x100000002 XOR its upper half (1) gives
		// 0x100000003, and the int cast keeps 3.
		result = prime
				* result
				+ (int) (gpsBeaconMinimumTimeBetweenSavedLocations ^ (gpsBeaconMinimumTimeBetweenSavedLocations >>> 32));
		result = prime * result
				+ ((gpsBeaconUrl == null) ? 0 : gpsBeaconUrl.hashCode());
		result = prime
				* result
				+ ((mapObjectReviewsDatasourceId == null) ? 0
						: mapObjectReviewsDatasourceId.hashCode());
		result = prime * result
				+ ((serverName == null) ? 0 : serverName.hashCode());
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
		// The getClass test above means a subclass instance is never equal to an Integration, so
		// this cast cannot fail.
		Integration other = (Integration) obj;
		if (authToken == null) {
			if (other.authToken != null)
				return false;
		} else if (!authToken.equals(other.authToken))
			return false;
		if (gpsBeaconClientId == null) {
			if (other.gpsBeaconClientId != null)
				return false;
		} else if (!gpsBeaconClientId.equals(other.gpsBeaconClientId))
			return false;
		if (gpsBeaconDatasourceId == null) {
			if (other.gpsBeaconDatasourceId != null)
				return false;
		} else if (!gpsBeaconDatasourceId.equals(other.gpsBeaconDatasourceId))
			return false;
		if (gpsBeaconEnabled != other.gpsBeaconEnabled)
			return false;
		// Comparing bit patterns means NaN equals NaN while 0.0 and -0.0 differ, which stays
		// consistent with the hash above.
		if (Double
				.doubleToLongBits(gpsBeaconMinimumDistanceBetweenSavedLocations) != Double
				.doubleToLongBits(other.gpsBeaconMinimumDistanceBetweenSavedLocations))
			return false;
		if (gpsBeaconMinimumTimeBetweenSavedLocations != other.gpsBeaconMinimumTimeBetweenSavedLocations)
			return false;
		if (gpsBeaconUrl == null) {
			if (other.gpsBeaconUrl != null)
				return false;
		} else if (!gpsBeaconUrl.equals(other.gpsBeaconUrl))
			return false;
		if (mapObjectReviewsDatasourceId == null) {
			if (other.mapObjectReviewsDatasourceId != null)
				return false;
		} else if (!mapObjectReviewsDatasourceId
				.equals(other.mapObjectReviewsDatasourceId))
			return false;
		if (serverName == null) {
			if (other.serverName != null)
				return false;
		} else if (!serverName.equals(other.serverName))
			return false;
		// This is reached only when all nine fields match.
		return true;
	}

}
