/*
 * Converts a map's configuration, made of three boolean flags, between JSON and MapConfig. All
 * three fall back to false when read and all three are written every time, so a map without a flag
 * and a map with that flag set to false convert to the same model.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapConfig;

public class V2MapConfigConverter extends BaseConverter<MapConfig> {

    public static final String FIELD_STATUS_AVAILABLE_ON_MAP = "statusAvailableOnMap";
    public static final String FIELD_STATUS_VISIBLE_BY_DEFAULT = "statusVisibleByDefault";
    public static final String FIELD_LEGACY_OPENING_MESSAGES = "legacyOpeningMessages";

    @Override
    public MapConfig convert(JSONMap input) {
        MapConfig output = new MapConfig();
        output.setStatusAvailableOnMap(getBoolean(input, FIELD_STATUS_AVAILABLE_ON_MAP, false));
        output.setStatusVisibleByDefault(getBoolean(input, FIELD_STATUS_VISIBLE_BY_DEFAULT, false));
        // The JSON key "legacyOpeningMessages" feeds the model's usingLegacyOpeningMessages flag;
        // the names differ, so renaming either side must keep the key constant in step.
        output.setUsingLegacyOpeningMessages(getBoolean(input, FIELD_LEGACY_OPENING_MESSAGES, false));
        return output;
    }

    @Override
    public JSONMap convert(MapConfig input) {
        JSONMap output = new SimpleJSONMap();
        output.put(FIELD_STATUS_AVAILABLE_ON_MAP, input.isStatusAvailableOnMap());
        output.put(FIELD_STATUS_VISIBLE_BY_DEFAULT, input.isStatusVisibleByDefault());
        output.put(FIELD_LEGACY_OPENING_MESSAGES, input.isUsingLegacyOpeningMessages());
        return output;
    }

}
