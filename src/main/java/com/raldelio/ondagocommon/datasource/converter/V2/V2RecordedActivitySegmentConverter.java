/*
 * Maps one recorded activity segment to and from a JSON map: an id, start and end times, and a
 * list of geo points. The points are converted by a V2GeoPointConverter that is created once per
 * instance. After a read the point list is never null, and on write an empty list is omitted.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.activity.RecordedActivitySegment;

import java.util.ArrayList;
import java.util.List;

public class V2RecordedActivitySegmentConverter extends BaseConverter<RecordedActivitySegment> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_START_TIME = "startTime";
    public static final String FIELD_END_TIME = "endTime";
    public static final String FIELD_GEOPOINTS = "geoPoints";

    private V2GeoPointConverter geoPointConverter;

    public V2RecordedActivitySegmentConverter() {
        super();
        geoPointConverter = new V2GeoPointConverter();
    }

    @Override
    public RecordedActivitySegment convert(JSONMap sourceObject) {
        RecordedActivitySegment segment = new RecordedActivitySegment();
        segment.setId(getString(sourceObject, FIELD_ID, null));
        segment.setStartTime(getLong(sourceObject, FIELD_START_TIME, 0L));
        segment.setEndTime(getLong(sourceObject, FIELD_END_TIME, 0L));
        // An absent "geoPoints" key gives an empty ArrayList rather than null, so code reading a
        // segment can iterate without a null check.
        JSONList geoPointList = getList(sourceObject, FIELD_GEOPOINTS, null);
        if (geoPointList != null)
            segment.setGeoPoints(geoPointConverter.convert(geoPointList));
        else
            segment.setGeoPoints(new ArrayList<>());
        return segment;
    }

    @Override
    public JSONMap convert(RecordedActivitySegment targetObject) {
        JSONMap jsonMap = new SimpleJSONMap();
        if (targetObject.getId() != null)
            jsonMap.put(FIELD_ID, targetObject.getId());
        // Times of 0 or less are not written and read back as the 0 default.
        if (targetObject.getStartTime() > 0)
            jsonMap.put(FIELD_START_TIME, targetObject.getStartTime());
        if (targetObject.getEndTime() > 0)
            jsonMap.put(FIELD_END_TIME, targetObject.getEndTime());
        List<GeoPoint> geoPoints = targetObject.getGeoPoints();
        // Empty or null point lists are omitted. A read turns the missing key back into an empty
        // list.
        if (geoPoints != null && geoPoints.size() > 0)
            jsonMap.put(FIELD_GEOPOINTS, geoPointConverter.convert(geoPoints));
        return jsonMap;
    }
}
