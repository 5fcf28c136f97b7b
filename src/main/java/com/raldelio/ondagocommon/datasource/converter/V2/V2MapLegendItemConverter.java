/*
 * Converts one legend entry, made of a color, a multi-value name, a stroke dash pattern and a
 * stroke width, between JSON and MapLegendItem.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapLegendItem;

public class V2MapLegendItemConverter extends BaseConverter<MapLegendItem> {

    public static final String FIELD_COLOR = "color";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_STROKE_PATTERN = "strokePattern";
    public static final String FIELD_STROKE_WIDTH = "strokeWidth";

    @Override
    public MapLegendItem convert(JSONMap input) {
        MapLegendItem output = new MapLegendItem();
        output.setColor(getColor(input, FIELD_COLOR, null));
        output.setName(getStringMultiValue(input, FIELD_NAME, null));
        output.setStrokePattern(getFloatArray(input, FIELD_STROKE_PATTERN, null));
        // The stroke width falls back to 5 when read, and as an int it has no unset value, so the
        // writer emits it every time; a legend item with no width key comes back out with width 5.
        output.setStrokeWidth(getInt(input, FIELD_STROKE_WIDTH, 5));
        return output;
    }

    @Override
    public JSONMap convert(MapLegendItem input) {
        JSONMap output = new SimpleJSONMap();
        if (input.getColor() != null) {
            output.put(FIELD_COLOR, input.getColor().toString());
        }
        if (input.getName() != null) {
            output.put(FIELD_NAME, input.getName().toJSONMap());
        }
        if (input.getStrokePattern() != null) {
            JSONList list = new SimpleJSONList();
            // The float array is copied element by element into a JSON list, so a pattern {4.0,
            // 2.0} becomes the list [4.0, 2.0]; an empty array gives an empty list that is still
            // written.
            for (int i = 0; i < input.getStrokePattern().length; i++) {
                list.add(input.getStrokePattern()[i]);
            }
            output.put(FIELD_STROKE_PATTERN, list);
        }
        output.put(FIELD_STROKE_WIDTH, input.getStrokeWidth());
        return output;
    }

}
