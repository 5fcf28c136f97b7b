/*
 * Maps recorded activities, including their nested segments, to and from JSON maps. Reading fills
 * a new activity from a factory method, using 0, 0.0, false or null for absent fields, and hands
 * the "segments" list to the segment converter. Writing leaves out null references, zero or
 * negative numbers and a false shared flag. Those omitted values are the same ones a read falls
 * back to, so a write followed by a read gives back the same values for those fields. The class is
 * generic, so a subclass can reuse the field mapping for a subtype of RecordedActivity.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.activity.RecordedActivity;

/**
 * TYPE lets subclasses produce a subtype of RecordedActivity while reusing every field mapping
 * here.
 */
public class V2RecordedActivityConverter<TYPE extends RecordedActivity> extends BaseConverter<TYPE> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_START_TIME = "startTime";
    public static final String FIELD_END_TIME = "endTime";
    public static final String FIELD_TOTAL_DISTANCE_IN_METERS = "totalDistanceInMeters";
    public static final String FIELD_AVERAGE_SPEED_IN_METERS_PER_HOUR = "averageSpeedInMetersPerHour";
    public static final String FIELD_EQUIPMENT_ID = "equipmentId";
    public static final String FIELD_COMMENTS = "comments";
    public static final String FIELD_RECORDED_ON_BUNDLE_ID = "recordedOnBundleId";
    public static final String FIELD_RECORDED_ON_MAP_ID = "recordedOnMapId";
    public static final String FIELD_RECORDED_ON_EVOUALA_APPLICATION_ID = "recordedOnEvoualaApplicationId";
    public static final String FIELD_GPS_ACCURACY = "gpsAccuracy";
    public static final String FIELD_SEGMENTS = "segments";
    public static final String FIELD_SHARED = "shared";

    /**
     * Built once in the constructor and reused for every segment list, in both directions.
     */
    private V2RecordedActivitySegmentConverter segmentConverter;

    public V2RecordedActivityConverter() {
        super();
        segmentConverter = new V2RecordedActivitySegmentConverter();
    }

    /**
     * Subclasses that bind TYPE to a subtype override this so that convert(JSONMap) fills an
     * instance of that subtype.
     */
    protected TYPE createRecordedActivity() {
        return (TYPE) new RecordedActivity();
    }

    @Override
    public TYPE convert(JSONMap sourceObject) {
        TYPE recordedActivity = createRecordedActivity();
        recordedActivity.setId(getString(sourceObject, FIELD_ID, null));
        recordedActivity.setName(getString(sourceObject, FIELD_NAME, null));
        recordedActivity.setStartTime(getLong(sourceObject, FIELD_START_TIME, 0L));
        recordedActivity.setEndTime(getLong(sourceObject, FIELD_END_TIME, 0L));
        recordedActivity.setTotalDistanceInMeters(getDouble(sourceObject, FIELD_TOTAL_DISTANCE_IN_METERS, 0.0));
        recordedActivity.setAverageSpeedInMetersPerHour(getDouble(sourceObject, FIELD_AVERAGE_SPEED_IN_METERS_PER_HOUR, 0.0));
        recordedActivity.setEquipmentId(getString(sourceObject, FIELD_EQUIPMENT_ID, null));
        recordedActivity.setComments(getString(sourceObject, FIELD_COMMENTS, null));
        recordedActivity.setRecordedOnBundleId(getString(sourceObject, FIELD_RECORDED_ON_BUNDLE_ID, null));
        recordedActivity.setRecordedOnMapId(getString(sourceObject, FIELD_RECORDED_ON_MAP_ID, null));
        recordedActivity.setRecordedOnEvoualaApplicationId(getInt(sourceObject, FIELD_RECORDED_ON_EVOUALA_APPLICATION_ID, 0));
        // The accuracy is stored as an int and turned back into the enum with GPSAccuracy.valueOf;
        // an absent key gives valueOf(0).
        recordedActivity.setGPSAccuracy(GPSManager.GPSAccuracy.valueOf(getInt(sourceObject, FIELD_GPS_ACCURACY, 0)));
        recordedActivity.setShared(getBoolean(sourceObject, FIELD_SHARED, false));

        // When "segments" is absent, setSegments is not called, so the activity keeps the segments
        // it was created with.
        JSONList segmentList = getList(sourceObject, FIELD_SEGMENTS, null);
        if (segmentList != null)
            recordedActivity.setSegments(segmentConverter.convert(segmentList));

        return recordedActivity;
    }

    @Override
    public JSONMap convert(TYPE targetObject) {
        JSONMap jsonMap = new SimpleJSONMap();

        if (targetObject.getId() != null)
            jsonMap.put(FIELD_ID, targetObject.getId());
        if (targetObject.getName() != null)
            jsonMap.put(FIELD_NAME, targetObject.getName());
        // Times, distance and speed are written only when greater than zero. A value of 0 is
        // dropped and reads back as the 0 default.
        if (targetObject.getStartTime() > 0)
            jsonMap.put(FIELD_START_TIME, targetObject.getStartTime());
        if (targetObject.getEndTime() > 0)
            jsonMap.put(FIELD_END_TIME, targetObject.getEndTime());
        if (targetObject.getTotalDistanceInMeters() > 0)
            jsonMap.put(FIELD_TOTAL_DISTANCE_IN_METERS, targetObject.getTotalDistanceInMeters());
        if (targetObject.getAverageSpeedInMetersPerHour() > 0)
            jsonMap.put(FIELD_AVERAGE_SPEED_IN_METERS_PER_HOUR, targetObject.getAverageSpeedInMetersPerHour());
        if (targetObject.getEquipmentId() != null)
            jsonMap.put(FIELD_EQUIPMENT_ID, targetObject.getEquipmentId());
        if (targetObject.getComments() != null)
            jsonMap.put(FIELD_COMMENTS, targetObject.getComments());
        if (targetObject.getRecordedOnBundleId() != null)
            jsonMap.put(FIELD_RECORDED_ON_BUNDLE_ID, targetObject.getRecordedOnBundleId());
        if (targetObject.getRecordedOnMapId() != null)
            jsonMap.put(FIELD_RECORDED_ON_MAP_ID, targetObject.getRecordedOnMapId());
        // The application id is compared with null, not with 0. A read always sets an int here, so
        // after a read the id is written even when it is 0.
        if (targetObject.getRecordedOnEvoualaApplicationId() != null)
            jsonMap.put(FIELD_RECORDED_ON_EVOUALA_APPLICATION_ID, targetObject.getRecordedOnEvoualaApplicationId());

        // An empty segment list is left out, just like a null one.
        if (targetObject.getSegments() != null && targetObject.getSegments().size() > 0)
            jsonMap.put(FIELD_SEGMENTS, segmentConverter.convert(targetObject.getSegments()));

        if (targetObject.getGPSAccuracy() != null)
            jsonMap.put(FIELD_GPS_ACCURACY, targetObject.getGPSAccuracy().getValue());

        // Shared is written only when true; a missing key reads back as false.
        if (targetObject.isShared())
            jsonMap.put(FIELD_SHARED, targetObject.isShared());
        return jsonMap;
    }
}
