/*
 * Converts projection JSON into a MapProjection holding its type and the reference points built by
 * the reference point converter; null JSON gives null, and the reverse direction throws.
 */
package com.raldelio.ondagocommon.datasource.converter.v101;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.MapProjection;

public class V101MapProjectionConverter extends BaseConverter<MapProjection> {
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_REFERENCE_POINTS = "referencePoints";

    private V101ReferencePointConverter referencePointConverter = new V101ReferencePointConverter();

    @Override
    public MapProjection convert(JSONMap json) {
        MapProjection model = null;
        if (json != null) {
            model = new MapProjection();
            model.setType(json.getString(FIELD_TYPE));
            model.setReferencePoints(referencePointConverter.convert(json.getList(FIELD_REFERENCE_POINTS)));

            // mercator with more than two reference points becomes mercator+
            if ("mercator".equals(model.getType()) && model.getReferencePoints().size() > 2) {
                model.setType("mercator+");
            }
        }
        return model;
    }

    @Override
    public JSONMap convert(MapProjection model) {
        throw new UnsupportedOperationException();
    }
}
