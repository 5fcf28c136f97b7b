/*
 * Converts one reference point JSON entry into a Reference pairing the point from "xy" with the
 * location from "latLong"; an absent field is passed as null, and the reverse direction throws.
 */
package com.raldelio.ondagocommon.datasource.converter.v101;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.gis.Reference;

public class V101ReferencePointConverter extends BaseConverter<Reference> {
    public static final String FIELD_XY = "xy";
    public static final String FIELD_LATLONG = "latLong";

    @Override
    public Reference convert(JSONMap json) {
        Point point = getPoint(json, FIELD_XY, null);
        Location location = getLocation(json, FIELD_LATLONG, null);
        return new Reference(point, location);
    }

    @Override
    public SimpleJSONMap convert(Reference model) {
        throw new UnsupportedOperationException();
    }
}
