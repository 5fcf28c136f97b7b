/*
 * Maps an Event to and from a flat JSON map with six keys, where the map bundle id and the map id
 * share one "bundle/map" string. Reading splits that string and fills every other field from its
 * own key, falling back to a default when a key is missing. Writing puts every key back, nulls
 * included.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.event.Event;

/**
 * Class to convert json data into Events
 */
public class V2EventConverter extends BaseConverter<Event> {

    public static final String FIELD_ID = "eventId";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_MAP_ID = "mapId";
    public static final String FIELD_GPX_FILE_PATH = "gpxFilePath";
    public static final String FIELD_DEFAULT_SPEED_IN_KM_H = "defaultSpeedInKmH";
    public static final String FIELD_GUN_TIME_IN_SECONDS = "gunTime";

    @Override
    public Event convert(JSONMap json) {
        Event event = new Event();
        // Id, name and gpx path fall back to null when absent; speed and gun time fall back to 0.
        event.setId(getString(json, FIELD_ID, null));
        event.setName(getString(json, FIELD_NAME, null));
        
        // mapId is stored as "<mapBundleId>/<mapId>"
        String mapId = getString(json, FIELD_MAP_ID, null);
        if (mapId != null) {
            // split keeps empty and extra segments. "b1/m7" gives bundle "b1" and map "m7". A
            // value with no '/', or ending in '/', sets only the bundle id.
            String[] mapIdSplitted = mapId.split("/");
            event.setMapBundleId(mapIdSplitted[0]);
            // A value such as "b1/m7/x" keeps only the first two segments, so "x" is dropped.
            if (mapIdSplitted.length > 1) {
                event.setMapId(mapIdSplitted[1]);
            }
        }
        
        event.setGpxFilePath(getString(json, FIELD_GPX_FILE_PATH, null));
        event.setDefaultSpeedInKmH(getDouble(json, FIELD_DEFAULT_SPEED_IN_KM_H, 0));
        event.setGunTimeInSeconds(getLong(json, FIELD_GUN_TIME_IN_SECONDS, 0));
        return event;
    }

    @Override
    public JSONMap convert(Event o) {
        JSONMap json = new SimpleJSONMap();
        json.put(FIELD_ID, o.getId());
        json.put(FIELD_NAME, o.getName());
        // Joins the two ids with '/' and writes null only when both are null. A map id alone,
        // "m7", becomes "/m7", which reads back as an empty bundle id and map "m7".
        json.put(FIELD_MAP_ID, o.getMapBundleId() == null && o.getMapId() == null ? null
                : (o.getMapBundleId() == null ? "" : o.getMapBundleId()) + "/"
                + (o.getMapId() == null ? "" : o.getMapId()));
        json.put(FIELD_GPX_FILE_PATH, o.getGpxFilePath());
        json.put(FIELD_DEFAULT_SPEED_IN_KM_H, o.getDefaultSpeedInKmH());
        json.put(FIELD_GUN_TIME_IN_SECONDS, o.getGunTimeInSeconds());
        return json;
    }
}
