/*
 * Converts a map legend, made of a multi-value name and a list of legend items, between JSON and
 * MapLegend, handing each item to the legend item converter.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapLegend;

import java.util.ArrayList;

public class V2MapLegendConverter extends BaseConverter<MapLegend> {

    public static final String FIELD_NAME = "name";
    public static final String FIELD_ITEMS = "items";

    private V2MapLegendItemConverter itemConverter = new V2MapLegendItemConverter();

    @Override
    public MapLegend convert(JSONMap input) {
        MapLegend output = new MapLegend();
        output.setName(getStringMultiValue(input, FIELD_NAME, null));
        JSONList list = getList(input, FIELD_ITEMS, null);
        if (list != null) {
            output.setItems(itemConverter.convert(list));
        } else {
            // A missing items key gives the model an empty list instead of leaving the items
            // unset.
            output.setItems(new ArrayList<>());
        }
        return output;
    }

    @Override
    public JSONMap convert(MapLegend input) {
        JSONMap output = new SimpleJSONMap();
        if (input.getName() != null) {
            output.put(FIELD_NAME, input.getName().toJSONMap());
        }
        // Writing drops the items key for both a null list and an empty list, and when read back
        // either one becomes an empty list.
        if (input.getItems() != null && input.getItems().size() > 0) {
            output.put(FIELD_ITEMS, itemConverter.convert(input.getItems()));
        }
        return output;
    }

}
