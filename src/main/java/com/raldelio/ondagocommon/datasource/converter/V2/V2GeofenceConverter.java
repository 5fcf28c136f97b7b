/*
 * Converts a Geofence to and from a JSON map with an id, a location, a radius in meters and an
 * active flag. The location goes through BaseConverter's getLocation and putLocation helpers.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.gps.Geofence;

@Deprecated
public class V2GeofenceConverter extends BaseConverter<Geofence> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_LOCATION = "location";
    public static final String FIELD_RADIUS_IN_METERS = "radiusInMeters";
    public static final String FIELD_ACTIVE = "active";

    @Override
    public Geofence convert(JSONMap map) {
        // A null map yields a null geofence instead of an empty one.
        if (map == null) {
            return null;
        }
        Geofence geofence = new Geofence();
        geofence.setId(getString(map, FIELD_ID, null));
        geofence.setLocation(getLocation(map, FIELD_LOCATION, null));
        geofence.setRadiusInMeters(getInt(map, FIELD_RADIUS_IN_METERS, 0));
        geofence.setActive(getBoolean(map, FIELD_ACTIVE, false));
        return geofence;
    }

    @Override
    public JSONMap convert(Geofence geofence) {
        JSONMap map = new SimpleJSONMap();
        if (geofence.getId() != null) {
            map.put(FIELD_ID, geofence.getId());
        }
        if (geofence.getLocation() != null) {
            putLocation(map, FIELD_LOCATION, geofence.getLocation());
        }
        // The radius is written whenever it is not 0, negative values included. The active flag is
        // written only when true, since both read back as 0 and false when absent.
        if (geofence.getRadiusInMeters() != 0) {
            map.put(FIELD_RADIUS_IN_METERS, geofence.getRadiusInMeters());
        }
        if (geofence.isActive()) {
            map.put(FIELD_ACTIVE, geofence.isActive());
        }
        return map;
    }
}
