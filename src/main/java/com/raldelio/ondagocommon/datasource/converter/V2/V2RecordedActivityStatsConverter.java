/*
 * Maps activity statistics to and from a JSON map: total distance, total duration and activity
 * count. Absent keys read as 0, and on write all three are always put, even when they are zero.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.activity.RecordedActivityStats;

public class V2RecordedActivityStatsConverter extends BaseConverter<RecordedActivityStats> {

    public static final String FIELD_TOTAL_DISTANCE = "totalDistance";
    public static final String FIELD_TOTAL_DURATION = "totalDuration";
    public static final String FIELD_NB_ACTIVITIES = "nbActivities";

    @Override
    public RecordedActivityStats convert(JSONMap sourceObject) {
        RecordedActivityStats activityStats = new RecordedActivityStats();
        // Distance is read as a long here, and absent values become 0 or 0L.
        activityStats.setTotalDistance(getLong(sourceObject, FIELD_TOTAL_DISTANCE, 0L));
        activityStats.setTotalDuration(getLong(sourceObject, FIELD_TOTAL_DURATION, 0L));
        activityStats.setNbActivities(getInt(sourceObject, FIELD_NB_ACTIVITIES, 0));
        return activityStats;
    }

    @Override
    public JSONMap convert(RecordedActivityStats targetObject) {
        JSONMap jsonMap = new SimpleJSONMap();
        // No field is skipped on write, so a stats map always carries all three keys.
        jsonMap.put(FIELD_TOTAL_DISTANCE, targetObject.getTotalDistance());
        jsonMap.put(FIELD_TOTAL_DURATION, targetObject.getTotalDuration());
        jsonMap.put(FIELD_NB_ACTIVITIES, targetObject.getNbActivities());
        return jsonMap;
    }
}
