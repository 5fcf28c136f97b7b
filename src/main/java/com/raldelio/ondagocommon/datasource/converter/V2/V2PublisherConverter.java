/*
 * Converts a publisher's id, two tri-state action flags and two visibility booleans to and from a
 * JSON map. The flags go through FlagState as lower-case strings, and the booleans are always
 * written.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Publisher;

public class V2PublisherConverter extends BaseConverter<Publisher> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_EMERGENCY_ACTION_AVAILABLE = "emergencyActionAvailable";
    public static final String FIELD_TERRAIN_REPORT_ACTION_AVAILABLE = "terrainReportActionAvailable";
    public static final String FIELD_EMERGENCY_ACTION_VISIBLE_ON_MAP = "emergencyActionVisibleOnMap";
    public static final String FIELD_TERRAIN_REPORT_ACTION_VISIBLE_ON_MAP = "terrainReportActionVisibleOnMap";

    @Override
    public Publisher convert(JSONMap map) {
        Publisher publisher = new Publisher();
        publisher.setId(getString(map, FIELD_ID, null));
        // A missing flag falls back to NOT_SPECIFIED's string form, so an absent key and an
        // explicit NOT_SPECIFIED read back the same.
        publisher.setEmergencyActionAvailable(Publisher.FlagState.fromString(getString(map, FIELD_EMERGENCY_ACTION_AVAILABLE, Publisher.FlagState.NOT_SPECIFIED.toString())));
        publisher.setTerrainReportActionAvailable(Publisher.FlagState.fromString(getString(map, FIELD_TERRAIN_REPORT_ACTION_AVAILABLE, Publisher.FlagState.NOT_SPECIFIED.toString())));
        publisher.setEmergencyActionVisibleOnMap(getBoolean(map, FIELD_EMERGENCY_ACTION_VISIBLE_ON_MAP, false));
        publisher.setTerrainReportActionVisibleOnMap(getBoolean(map, FIELD_TERRAIN_REPORT_ACTION_VISIBLE_ON_MAP, false));
        return publisher;
    }

    @Override
    public JSONMap convert(Publisher publisher) {
        JSONMap map = new SimpleJSONMap();
        if (publisher.getId() != null) {
            map.put(FIELD_ID, publisher.getId());
        }
        if (publisher.getEmergencyActionAvailable() != null) {
            // Flags are written in lower case, so FlagState.fromString must accept that form for
            // the value to round-trip.
            map.put(FIELD_EMERGENCY_ACTION_AVAILABLE, publisher.getEmergencyActionAvailable().toString().toLowerCase());
        }
        if (publisher.getTerrainReportActionAvailable() != null) {
            map.put(FIELD_TERRAIN_REPORT_ACTION_AVAILABLE, publisher.getTerrainReportActionAvailable().toString().toLowerCase());
        }
        // Both visibility booleans are written even when false, whereas the reader would default
        // them to false anyway.
        map.put(FIELD_EMERGENCY_ACTION_VISIBLE_ON_MAP, publisher.isEmergencyActionVisibleOnMap());
        map.put(FIELD_TERRAIN_REPORT_ACTION_VISIBLE_ON_MAP, publisher.isTerrainReportActionVisibleOnMap());
        return map;
    }
}
