/*
 * Converts a map tileset description between JSON and MapTileset. It covers id, localized name,
 * tileset URL, OSM zoom range, the top-left and bottom-right corner locations, size in megabytes,
 * version and a generic flag. Numbers read as 0 when missing and are always written. Strings, the
 * name and the locations are written only when non-null.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapTileset;

public class V2MapTilesetConverter extends BaseConverter<MapTileset> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TILESET_URL = "tilesetUrl";
    public static final String FIELD_MIN_OSM_ZOOM = "minOSMZoom";
    public static final String FIELD_MAX_OSM_ZOOM = "maxOSMZoom";
    public static final String FIELD_TOP_LEFT_LOCATION = "topLeftLocation";
    public static final String FIELD_BOTTOM_RIGHT_LOCATION = "bottomRightLocation";
    public static final String FIELD_SIZE_IN_MB = "sizeInMB";
    public static final String FIELD_VERSION = "version";
    public static final String FIELD_GENERIC = "generic";

    @Override
    public MapTileset convert(JSONMap src) {
        MapTileset dest = new MapTileset();

        dest.setId(getString(src, FIELD_ID, null));
        dest.setName(getStringMultiValue(src, FIELD_NAME, null));
        dest.setTilesetUrl(getString(src, FIELD_TILESET_URL, null));
        dest.setMinOSMZoom(getInt(src, FIELD_MIN_OSM_ZOOM, 0));
        dest.setMaxOSMZoom(getInt(src, FIELD_MAX_OSM_ZOOM, 0));
        // Corners are read through getLocation and written with toJSONMap, and either may be null
        // when absent.
        dest.setTopLeftLocation(getLocation(src, FIELD_TOP_LEFT_LOCATION, null));
        dest.setBottomRightLocation(getLocation(src, FIELD_BOTTOM_RIGHT_LOCATION, null));
        // Size is a double, and a missing value gives 0.
        dest.setSizeInMB(getDouble(src, FIELD_SIZE_IN_MB, 0));
        dest.setVersion(getInt(src, FIELD_VERSION, 0));
        dest.setGeneric(getBoolean(src, FIELD_GENERIC, false));




        return dest;
    }

    @Override
    public JSONMap convert(MapTileset src) {
        JSONMap dest = new SimpleJSONMap();

        if (src.getId() != null) {
            dest.put(FIELD_ID, src.getId());
        }

        if (src.getName() != null) {
            dest.put(FIELD_NAME, src.getName().toJSONMap());
        }

        if (src.getTilesetUrl() != null) {
            dest.put(FIELD_TILESET_URL, src.getTilesetUrl());
        }

        // Zoom bounds are written even when 0, so a written tileset always carries both keys.
        dest.put(FIELD_MIN_OSM_ZOOM, src.getMinOSMZoom());

        dest.put(FIELD_MAX_OSM_ZOOM, src.getMaxOSMZoom());

        if (src.getTopLeftLocation() != null) {
            dest.put(FIELD_TOP_LEFT_LOCATION, src.getTopLeftLocation().toJSONMap());
        }

        if (src.getBottomRightLocation() != null) {
            dest.put(FIELD_BOTTOM_RIGHT_LOCATION, src.getBottomRightLocation().toJSONMap());
        }

        dest.put(FIELD_SIZE_IN_MB, src.getSizeInMB());

        dest.put(FIELD_VERSION, src.getVersion());

        // The flag is written only when true. A missing key reads back as false, so the value
        // survives a round trip.
        if (src.isGeneric()) {
            dest.put(FIELD_GENERIC, src.isGeneric());
        }


        return dest;
    }


}
