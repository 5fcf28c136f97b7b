/*
 * Reads and writes a visit record for a map object, made of a visit count and the timestamp of the
 * last visit; both values are always written, and missing values read as zero.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.user.MapObjectVisit;

public class V2MapObjectVisitConverter extends BaseConverter<MapObjectVisit> {

    public static final String FIELD_NB_VISITS = "nbVisits";
    public static final String FIELD_LAST_VISIT_TIMESTAMP = "lastVisitTimestamp";

    @Override
    public MapObjectVisit convert(JSONMap src) {

        MapObjectVisit dest = new MapObjectVisit();

        // A record with no visits yet reads as a count of 0 and a timestamp of 0.
        dest.setNbVisits(getInt(src, FIELD_NB_VISITS, 0));
        dest.setLastVisitTimestamp(getLong(src, FIELD_LAST_VISIT_TIMESTAMP, 0));




        return dest;
    }

    @Override
    public JSONMap convert(MapObjectVisit src) {
        JSONMap dest = new SimpleJSONMap();

        dest.put(FIELD_NB_VISITS, src.getNbVisits());
        dest.put(FIELD_LAST_VISIT_TIMESTAMP, src.getLastVisitTimestamp());


        return dest;
    }
}
