/*
 * Builds one projection reference point from JSON by pairing a point in map coordinates with a
 * geographic location; it reads from JSON only.
 */
package com.raldelio.ondagocommon.datasource.converter.v102;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.gis.Reference;

public class V102ReferencePointConverter extends BaseConverter<Reference> {
    public static final String FIELD_COORDINATE = "coordinate";
    public static final String FIELD_LOCATION = "location";

    @Override
    public Reference convert(JSONMap json) {
        // Both fields are read with null as their default. The Reference is built from whatever
        // values result, without checking that either one is present.
        Point coordinate = getPoint(json, FIELD_COORDINATE, null);
        Location location = getLocation(json, FIELD_LOCATION, null);

        return new Reference(coordinate, location);
    }

    @Override
    public SimpleJSONMap convert(Reference model) {
        throw new UnsupportedOperationException();
    }
}
