/*
 * Converts geographic bounds between LatLongBounds and a JSON map holding minLat, minLong, maxLat
 * and maxLong. Reading pairs the minima into one corner Location and the maxima into the other.
 * Writing emits the same four keys from the bounds' accessors.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.LatLongBounds;
import com.raldelio.ondagocommon.model.Location;

public class V110CoveringBoundsConverter extends BaseConverter<LatLongBounds> {
    public static final String FIELD_MIN_LAT = "minLat";
    public static final String FIELD_MIN_LONG = "minLong";
    public static final String FIELD_MAX_LAT = "maxLat";
    public static final String FIELD_MAX_LONG = "maxLong";

    @Override
    public LatLongBounds convert(JSONMap jsonMap) {
        // A null map yields null bounds instead of an exception. A present map must hold all four
        // numbers, since none has a default.
        if (jsonMap != null) {
            double minLat = jsonMap.getNumber(FIELD_MIN_LAT).doubleValue();
            double maxLat = jsonMap.getNumber(FIELD_MAX_LAT).doubleValue();
            double minLong = jsonMap.getNumber(FIELD_MIN_LONG).doubleValue();
            double maxLong = jsonMap.getNumber(FIELD_MAX_LONG).doubleValue();

            // Location takes latitude, then longitude. With minLat 45, minLong 6, maxLat 46 and
            // maxLong 7, the corners are (45, 6) and (46, 7).
            LatLongBounds bounds = new LatLongBounds(new Location(minLat, minLong), new Location(maxLat, maxLong));
            return bounds;
        } else {
            return null;
        }
    }

    @Override
    public SimpleJSONMap convert(LatLongBounds object) {
        SimpleJSONMap jsonMap = new SimpleJSONMap();

        jsonMap.put(FIELD_MIN_LAT, object.minLat());
        jsonMap.put(FIELD_MIN_LONG, object.minLong());

        jsonMap.put(FIELD_MAX_LAT, object.maxLat());
        jsonMap.put(FIELD_MAX_LONG, object.maxLong());

        return jsonMap;
    }

}
