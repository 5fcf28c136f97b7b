/*
 * Converts a shared live location between its JSON map form and the SharedLocation model, in both
 * directions. Reading pulls each flat field out of the map with the inherited BaseConverter
 * getters. If a nested map object entry is present, reading then hands it to an owned
 * V110MapObjectConverter. Writing uses the same keys, adds a derived event-attendee key, and
 * passes the map object back through that same converter. The nested converter is built once in
 * the constructor and shared by both directions, so they agree on the map object format.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.datasource.converter.v110.V110MapObjectConverter;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.service.MapObjectService;

public class V2SharedLocationConverter extends BaseConverter<SharedLocation> {
    /**
     * Key names shared by both convert methods, so renaming one changes the stored format for
     * reading and writing alike.
     */
    public static final String FIELD_EVENT_ID = "eventId";
    public static final String FIELD_ATTENDEE_ID = "attendeeId";
    public static final String FIELD_USER_DISPLAY_NAME = "userDisplayName";
    public static final String FIELD_USER_PHOTO_URL = "userPhotoUrl";
    public static final String FIELD_LOCATION = "location";
    public static final String FIELD_LOCATION_ACCURACY = "locationAccuracy";
    public static final String FIELD_HEADING = "heading";
    public static final String FIELD_HEADING_ACCURACY = "headingAccuracy";
    public static final String FIELD_ALTITUDE = "altitude";
    public static final String FIELD_ESTIMATED_LOCATION = "estimatedLocation";
    public static final String FIELD_CURRENT_SPLIT_TIMESTAMP_IN_SECONDS = "currentSplitTimestampInSeconds";
    public static final String FIELD_CURRENT_SPLIT_DISTANCE_IN_METERS = "currentSplitDistanceInMeters";
    public static final String FIELD_LAST_SPLIT_TIMESTAMP_IN_SECONDS = "lastSplitTimestampInSeconds";
    public static final String FIELD_LAST_SPLIT_DISTANCE_IN_METERS = "lastSplitDistanceInMeters";
    public static final String FIELD_SPEED_KM_H = "speedInKmH";
    public static final String FIELD_ESTIMATED_SPEED_RANDOM = "estimatedSpeedRandom";
    public static final String FIELD_MAP_OBJECT = "mapObject";
    /**
     * Only written, never read back by convert(JSONMap); it holds the event id and attendee id
     * joined by an underscore.
     */
    public static final String FIELD_EVENT_EVENT_ATTENDEE = "eventEventAttendee";


    /**
     * Handles the nested map object in both directions; it is created once and reused for every
     * conversion.
     */
    private final V110MapObjectConverter mapObjectConverter;


    public V2SharedLocationConverter(String platformType,
                                                NumberFactory numberFactory,
                                                NewNotificationManager newNotificationManager,
                                                ApplicationConfiguration configuration,
                                                MapObjectService mapObjectService,
                                                GenericBitmapFactory bitmapFactory,
                                                AsyncManager asyncManager) {
        // The constructor arguments are only forwarded here; this class keeps no other reference
        // to them.
        mapObjectConverter = new V110MapObjectConverter(platformType, numberFactory, newNotificationManager, configuration,
                mapObjectService, bitmapFactory, asyncManager);
    }


    @Override
    public SharedLocation convert(JSONMap dataMap) {
        SharedLocation sharedLocation = new SharedLocation();

        sharedLocation.setEventId(getString(dataMap, FIELD_EVENT_ID, null));
        sharedLocation.setAttendeeId(getString(dataMap, FIELD_ATTENDEE_ID, null));
        // The display name is multi-valued, so it is read with getStringMultiValue and written
        // back through its toJSONMap.
        sharedLocation.setUserDisplayName(getStringMultiValue(dataMap, FIELD_USER_DISPLAY_NAME, null));
        sharedLocation.setUserPhotoUrl(getString(dataMap, FIELD_USER_PHOTO_URL, null));
        sharedLocation.setLocation(getLocation(dataMap, FIELD_LOCATION, null));
        // -1.0 is passed as the default for the numeric readings below. The exception is
        // estimatedSpeedRandom, which uses 0.0.
        sharedLocation.setLocationAccuracy(getDouble(dataMap, FIELD_LOCATION_ACCURACY, -1.0));
        sharedLocation.setHeading(getDouble(dataMap, FIELD_HEADING, -1.0));
        sharedLocation.setHeadingAccuracy(getDouble(dataMap, FIELD_HEADING_ACCURACY, -1.0));
        sharedLocation.setAltitude(getDouble(dataMap, FIELD_ALTITUDE, -1.0));
        sharedLocation.setEstimatedLocation(getBoolean(dataMap, FIELD_ESTIMATED_LOCATION, false));
        // getNumber gets an int default of -1, and longValue widens it, so a missing timestamp
        // becomes -1L.
        sharedLocation.setCurrentSplitTimestampInSeconds(getNumber(dataMap, FIELD_CURRENT_SPLIT_TIMESTAMP_IN_SECONDS, -1).longValue());
        sharedLocation.setCurrentSplitDistanceInMeters(getDouble(dataMap, FIELD_CURRENT_SPLIT_DISTANCE_IN_METERS, -1.0));
        sharedLocation.setLastSplitTimestampInSeconds(getNumber(dataMap, FIELD_LAST_SPLIT_TIMESTAMP_IN_SECONDS, -1).longValue());
        sharedLocation.setLastSplitDistanceInMeters(getDouble(dataMap, FIELD_LAST_SPLIT_DISTANCE_IN_METERS, -1.0));
        sharedLocation.setSpeedInKmH(getDouble(dataMap, FIELD_SPEED_KM_H, -1.0));
        sharedLocation.setEstimatedSpeedRandom(getDouble(dataMap, FIELD_ESTIMATED_SPEED_RANDOM, 0.0));



        // When the entry is absent, getMap's result is checked for null and mapObject is left
        // unset on the new model.
        JSONMap childDataMap = dataMap.getMap(FIELD_MAP_OBJECT);
        if (childDataMap != null) {
            sharedLocation.setMapObject(mapObjectConverter.convert(childDataMap));
        }

        return sharedLocation;
    }

    @Override
    public JSONMap convert(SharedLocation model) {
        JSONMap dataMap = new SimpleJSONMap();

        // Each scalar field is passed to put even when its value is null.
        // V2StylePredicateConverter instead skips null fields.
        dataMap.put(FIELD_EVENT_ID, model.getEventId());
        dataMap.put(FIELD_ATTENDEE_ID, model.getAttendeeId());
        // The null check avoids calling toJSONMap on a missing display name; null is put in its
        // place.
        dataMap.put(FIELD_USER_DISPLAY_NAME, model.getUserDisplayName() != null ? model.getUserDisplayName().toJSONMap() : null);
        dataMap.put(FIELD_USER_PHOTO_URL, model.getUserPhotoUrl());
        this.putLocation(dataMap, FIELD_LOCATION, model.getLocation());
        dataMap.put(FIELD_LOCATION_ACCURACY, model.getLocationAccuracy());
        dataMap.put(FIELD_HEADING, model.getHeading());
        dataMap.put(FIELD_HEADING_ACCURACY, model.getHeadingAccuracy());
        dataMap.put(FIELD_ALTITUDE, model.getAltitude());
        dataMap.put(FIELD_ESTIMATED_LOCATION, model.isEstimatedLocation());
        dataMap.put(FIELD_CURRENT_SPLIT_TIMESTAMP_IN_SECONDS, model.getCurrentSplitTimestampInSeconds());
        dataMap.put(FIELD_CURRENT_SPLIT_DISTANCE_IN_METERS, model.getCurrentSplitDistanceInMeters());
        dataMap.put(FIELD_LAST_SPLIT_TIMESTAMP_IN_SECONDS, model.getLastSplitTimestampInSeconds());
        dataMap.put(FIELD_LAST_SPLIT_DISTANCE_IN_METERS, model.getLastSplitDistanceInMeters());
        dataMap.put(FIELD_SPEED_KM_H, model.getSpeedInKmH());
        dataMap.put(FIELD_ESTIMATED_SPEED_RANDOM, model.getEstimatedSpeedRandom());

        // The key is written only when both ids are set. For example, eventId "e1" and attendeeId
        // "a7" give "e1_a7", while a null attendeeId leaves the key out.
        if (model.getEventId() != null && model.getAttendeeId() != null) {
            dataMap.put(FIELD_EVENT_EVENT_ATTENDEE, model.getEventId() + "_" + model.getAttendeeId());
        }

        // A missing map object writes no key at all, which matches the null check on the read
        // side.
        if (model.getMapObject() != null) {
            dataMap.put(FIELD_MAP_OBJECT, mapObjectConverter.convert(model.getMapObject()));
        }

        return dataMap;
    }
}
