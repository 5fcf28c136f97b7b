/*
 * Maps integration settings between a JSON map and an Integration model in both directions,
 * covering a server name, an auth token, two datasource ids and the GPS beacon settings. Reading
 * pulls each key with a fallback value. Writing emits a key only when its value passes a presence
 * test, so the fallbacks used on read are what mark a field as unset.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Integration;

public class V2IntegrationConverter extends BaseConverter<Integration> {

	public static final String FIELD_AUTH_TOKEN = "authToken";
	public static final String FIELD_ENABLED = "gpsBeaconEnabled";
	public static final String FIELD_GPS_BEACON_CLIENT_ID = "gpsBeaconClientId";
	public static final String FIELD_GPS_BEACON_DATASOURCE_ID = "gpsBeaconDatasourceId";
	public static final String FIELD_GPS_BEACON_MINIMUM_DISTANCE_BETWEEN_SAVED_LOCATIONS = "gpsBeaconMinimumDistanceBetweenSavedLocations";
	public static final String FIELD_GPS_BEACON_MINIMUM_TIME_BETWEEN_SAVED_LOCATIONS = "gpsBeaconMinimumTimeBetweenSavedLocations";
	public static final String FIELD_GPS_BEACON_URL = "gpsBeaconUrl";
	public static final String FIELD_MAP_OBJECT_REVIEWS_DATASOURCE_ID = "mapObjectReviewsDatasourceId";
	public static final String FIELD_SERVER_NAME = "serverName";

	@Override
	public Integration convert(JSONMap input) {
		Integration output = new Integration();
		output.setServerName(getString(input, FIELD_SERVER_NAME, null));
		output.setAuthToken(getString(input, FIELD_AUTH_TOKEN, null));
		// Both datasource ids fall back to -1 when read, and the writer treats that as unset: an
		// id of -1 fails the >= 0 test and its key is left out, while an id of 0 is still written.
		output.setMapObjectReviewsDatasourceId(getInt(input, FIELD_MAP_OBJECT_REVIEWS_DATASOURCE_ID, -1));
		output.setGpsBeaconDatasourceId(getInt(input, FIELD_GPS_BEACON_DATASOURCE_ID, -1));
		output.setGpsBeaconUrl(getString(input, FIELD_GPS_BEACON_URL, null));
		// Distance and time fall back to 0, and 0 passes the writer's >= 0 test, so a map lacking
		// these keys comes back out with both keys present and set to 0.
		output.setGpsBeaconMinimumDistanceBetweenSavedLocations(getDouble(input, FIELD_GPS_BEACON_MINIMUM_DISTANCE_BETWEEN_SAVED_LOCATIONS, 0));
		output.setGpsBeaconMinimumTimeBetweenSavedLocations(getLong(input, FIELD_GPS_BEACON_MINIMUM_TIME_BETWEEN_SAVED_LOCATIONS, 0));
		output.setGpsBeaconEnabled(getBoolean(input, FIELD_ENABLED, false));
		output.setGpsBeaconClientId(getString(input, FIELD_GPS_BEACON_CLIENT_ID, null));
		return output;
	}

	@Override
	public JSONMap convert(Integration input) {
		JSONMap output = new SimpleJSONMap();
		if (input.getServerName() != null) {
			output.put(FIELD_SERVER_NAME, input.getServerName());
		}
		if (input.getAuthToken() != null) {
			output.put(FIELD_AUTH_TOKEN, input.getAuthToken());
		}
		if (input.getMapObjectReviewsDatasourceId() >= 0) {
			output.put(FIELD_MAP_OBJECT_REVIEWS_DATASOURCE_ID, input.getMapObjectReviewsDatasourceId());
		}
		if (input.getGpsBeaconDatasourceId() >= 0) {
			output.put(FIELD_GPS_BEACON_DATASOURCE_ID, input.getGpsBeaconDatasourceId());
		}
		if (input.getGpsBeaconUrl() != null) {
			output.put(FIELD_GPS_BEACON_URL, input.getGpsBeaconUrl());
		}
		if (input.getGpsBeaconMinimumDistanceBetweenSavedLocations() >= 0) {
			output.put(FIELD_GPS_BEACON_MINIMUM_DISTANCE_BETWEEN_SAVED_LOCATIONS, input.getGpsBeaconMinimumDistanceBetweenSavedLocations());
		}
		if (input.getGpsBeaconMinimumTimeBetweenSavedLocations() >= 0) {
			output.put(FIELD_GPS_BEACON_MINIMUM_TIME_BETWEEN_SAVED_LOCATIONS, input.getGpsBeaconMinimumTimeBetweenSavedLocations());
		}
		// The enabled flag is a primitive with no unset value, so it is written every time under
		// the "gpsBeaconEnabled" key, even when false.
		output.put(FIELD_ENABLED, input.isGpsBeaconEnabled());
		if (input.getGpsBeaconClientId() != null) {
			output.put(FIELD_GPS_BEACON_CLIENT_ID, input.getGpsBeaconClientId());
		}
		return output;
	}

}
