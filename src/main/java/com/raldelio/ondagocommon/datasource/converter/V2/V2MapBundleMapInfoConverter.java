/*
 * Converts the summary info of a map within a bundle, made of an id, a multi-value name, a center
 * point and a list of category ids, between JSON and MapBundleMapInfo.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapBundleMapInfo;

@Deprecated
public class V2MapBundleMapInfoConverter extends BaseConverter<MapBundleMapInfo> {

    public static final String FIELD_MAP_ID = "mapId";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_CENTER_POINT = "centerPoint";
    public static final String FIELD_CATEGORIES = "categories";

    @Override
    public MapBundleMapInfo convert(JSONMap input) {
        MapBundleMapInfo output = new MapBundleMapInfo();
        output.setMapId(getString(input, FIELD_MAP_ID, null));
        output.setName(getStringMultiValue(input, FIELD_NAME, null));
        output.setCenterPoint(getLocation(input, FIELD_CENTER_POINT, null));
        // The list is fetched once only to test that it is present, then read again as strings;
        // when the key is missing, setCategoryIds is not called and the model keeps its default.
        if (getList(input, FIELD_CATEGORIES, null) != null) {
            output.setCategoryIds(getStringList(input, FIELD_CATEGORIES, null));
        }
        return output;
    }

    @Override
    public JSONMap convert(MapBundleMapInfo input) {
        JSONMap output = new SimpleJSONMap();
        if (input.getMapId() != null) {
            output.put(FIELD_MAP_ID, input.getMapId());
        }
        if (input.getName() != null) {
            output.put(FIELD_NAME, input.getName().toJSONMap());
        }
        if (input.getCenterPoint() != null) {
            // The center point is written as a nested map with "latitude" and "longitude" keys
            // taken from the two coordinate getters, and reading uses getLocation on the same key.
            output.put(FIELD_CENTER_POINT, new SimpleJSONMap("latitude",
                    input.getCenterPoint().getLatitude(), "longitude",
                    input.getCenterPoint().getLongitude()));
        }
        // Category ids go out as a JSON list built from the model's list.
        if (input.getCategoryIds() != null) {
            output.put(FIELD_CATEGORIES, new SimpleJSONList(input.getCategoryIds()));
        }
        return output;
    }

}
