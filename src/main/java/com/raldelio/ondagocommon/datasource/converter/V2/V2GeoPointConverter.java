/*
 * Converts a GeoPoint to and from a JSON map holding latitude, longitude, altitude and timestamp.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.Location;

public class V2GeoPointConverter extends BaseConverter<GeoPoint> {
    public static final String FIELD_ALTITUDE = "altitude";
    public static final String FIELD_TIMESTAMP = "timestamp";

    @Override
    public GeoPoint convert(JSONMap map) {
        GeoPoint geoPoint = new GeoPoint();
        // Missing coordinates fall back to 0, so a map without them yields a Location at 0, 0
        // rather than a null location.
        double latitude = getDouble(map, "latitude", 0);
        double longitude = getDouble(map, "longitude", 0);
        geoPoint.setLocation(new Location(latitude, longitude));
        geoPoint.setAltitude(getDouble(map, FIELD_ALTITUDE, 0));
        geoPoint.setTimestamp(getLong(map, FIELD_TIMESTAMP, 0));
        return geoPoint;
    }

    @Override
    public JSONMap convert(GeoPoint geoPoint) {
        JSONMap map = new SimpleJSONMap();
        // A null location writes no coordinate keys, which then read back as a Location at 0, 0.
        if (geoPoint.getLocation() != null) {
            map.put("latitude", geoPoint.getLocation().latitude);
            map.put("longitude", geoPoint.getLocation().longitude);
        }
        // Altitude and timestamp are written only when strictly positive. An altitude of -12.5 or
        // 0 is left out and reads back as 0.
        if (geoPoint.getAltitude() > 0) {
            map.put(FIELD_ALTITUDE, geoPoint.getAltitude());
        }
        if (geoPoint.getTimestamp() > 0) {
            map.put(FIELD_TIMESTAMP, geoPoint.getTimestamp());
        }
        return map;
    }
}
