/*
 * Turns one place-search result map into an interactive point MapObject, taking its place id,
 * coordinates and display name; the reverse direction is not supported and throws.
 */
package com.raldelio.ondagocommon.datasource.converter;

import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiValue;

public class NominatimResultConverter extends BaseConverter<MapObject> {
	
	public static final String FIELD_PLACE_ID = "place_id";
	public static final String FIELD_LATITUDE = "lat";
	public static final String FIELD_LONGITUDE = "lon";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	
	@Override
	public MapObject convert(JSONMap data) {
		MapObject mapObject = new MapObject();
		// Every result becomes a point, whatever the input holds.
		mapObject.setType("point", false);
		mapObject.setId(getString(data, FIELD_PLACE_ID, null));
		mapObject.setInteractive(true);
		
		// Missing coordinates fall back to 0.0, so such a result lands at latitude 0, longitude 0
		// rather than being rejected.
		double latitude = getDouble(data, FIELD_LATITUDE, 0.0);
		double longitude = getDouble(data, FIELD_LONGITUDE, 0.0);
		Location location = new Location(latitude, longitude);
		mapObject.setLocation(location);
		
		// An absent display name gives an empty string wrapped in a MultiValue, so the name is
		// never null.
		String name = getString(data, FIELD_DISPLAY_NAME, "");
		mapObject.setName(new MultiValue<String>(name));
		
		return mapObject;
	}

	@Override
	public JSONMap convert(MapObject unit) {
		// Only reading is supported; any call to turn a MapObject back into this format throws.
		throw new UnsupportedOperationException();
	}

}
