/*
 * Reads a map projection's type and reference points from JSON, returns null for null input, and
 * cannot convert back to JSON.
 */
package com.raldelio.ondagocommon.datasource.converter.v102;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MapProjection;

public class V102MapProjectionConverter extends BaseConverter<MapProjection> {
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_REFERENCE_POINTS = "referencePoints";
    /**
     * Turns the referencePoints list into Reference models for the projection.
     */
    private V102ReferencePointConverter referencePointConverter = new V102ReferencePointConverter();

    @Override
    public MapProjection convert(JSONMap json) {
        MapProjection model = null;

        if (json != null) {
            model = new MapProjection();
            model.setType(json.getString(FIELD_TYPE));
            model.setReferencePoints(referencePointConverter.convert(json.getList(FIELD_REFERENCE_POINTS)));

            // A mercator projection with more than two reference points is renamed mercator+; e.g.
            // three points give mercator+, while two stay mercator.
            if ("mercator".equals(model.getType()) && model.getReferencePoints().size() > 2) {
                model.setType("mercator+");
            }
        }

        return model;
    }

    @Override
    public SimpleJSONMap convert(MapProjection model) {
        throw new UnsupportedOperationException();
    }
}
