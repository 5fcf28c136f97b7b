/*
 * Converts notifications between JSON and the Notification model, and merges JSON deltas into
 * existing notifications. setup stores the surrounding bundle, map, map object, tab, bundle name
 * and center point. convert uses these as defaults for fields the JSON lacks and for the generated
 * deep link, so setup must come first for those defaults to apply. convert and merge both end by
 * making sure the id starts with the bundle id and an underscore, building a composite id through
 * forgeFullId when it does not.
 */
package com.raldelio.ondagocommon.datasource.converter.v105;

import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.platform.DateFormatter;

import java.sql.Date;

public class V105NotificationConverter extends BaseConverter<Notification> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_APPLICATION_ID = "applicationId";
    public static final String FIELD_MESSAGE = "message";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_FREQUENCY = "frequency";
    public static final String FIELD_WHEN = "when";
    public static final String FIELD_MAP_BUNDLE_NAME = "mapBundleName";
    public static final String FIELD_NEAR_RADIUS = "nearRadius";
    public static final String FIELD_MAP_BUNDLE_ID = "mapBundleId";
    public static final String FIELD_MAP_ID = "mapId";
    public static final String FIELD_MAP_OBJECT_ID = "mapObjectId";
    public static final String FIELD_LOG_VISIT_FOR_USER = "logVisitForUser";
    public static final String FIELD_CENTER_POINT_LATITUDE = "centerPointLatitude";
    public static final String FIELD_CENTER_POINT_LONGITUDE = "centerPointLongitude";
    public static final String FIELD_START_DATE_TIME = "startDateTime";
    public static final String FIELD_END_DATE_TIME = "endDateTime";
    public static final String FIELD_START_DATE = "startDate";
    public static final String FIELD_END_DATE = "endDate";
    public static final String FIELD_LINK_TO = "linkTo";

    /**
     * Context from setup, used by every later convert, merge and forgeFullId call until setup runs
     * again. The map object converter calls setup on its single instance before each object's
     * notifications.
     */
    private String mapBundleId;
    private String mapId;
    private String mapObjectId;
    private String tabId;
    private MultiValue<String> mapBundleName;
    private Location centerPoint;

    private final ApplicationConfiguration applicationConfig;


    public V105NotificationConverter(ApplicationConfiguration applicationConfig) {
        this.applicationConfig = applicationConfig;
    }

    /**
     * Only stores the values without checking them; a null here just gives no default for that
     * field.
     */
    public void setup(String mapBundleId, String mapId, String mapObjectId, Location centerPoint, String tabId, MultiValue<String> mapBundleName) {
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.mapObjectId = mapObjectId;
        this.tabId = tabId;
        this.mapBundleName = mapBundleName;
        this.centerPoint = centerPoint;
    }

    @Override
    public Notification convert(JSONMap jsonMap) {
        Notification n = new Notification();
        n.setId(getString(jsonMap, FIELD_ID, null));
        n.setApplicationId(getInt(jsonMap, FIELD_APPLICATION_ID, 0));
        n.setTitle(getStringMultiValue(jsonMap, FIELD_TITLE, null));
        n.setMessage(getStringMultiValue(jsonMap, FIELD_MESSAGE, null));
        n.setType(getString(jsonMap, FIELD_TYPE, "popup"));
        n.setFrequency(getString(jsonMap, FIELD_FREQUENCY, "once"));
        n.setWhen(getString(jsonMap, FIELD_WHEN, "mapOpened"));
        // Bundle name, bundle id, map id and map object id fall back to the setup context, so
        // notifications embedded in a map object take that object's ids without repeating them.
        n.setMapBundleName(getStringMultiValue(jsonMap, FIELD_MAP_BUNDLE_NAME, mapBundleName));
        n.setNearRadius(getInt(jsonMap, FIELD_NEAR_RADIUS, -1));
        n.setMapBundleId(getString(jsonMap, FIELD_MAP_BUNDLE_ID, mapBundleId));
        n.setMapId(getString(jsonMap, FIELD_MAP_ID, mapId));
        n.setMapObjectId(getString(jsonMap, FIELD_MAP_OBJECT_ID, mapObjectId));
        n.setLogVisitForUser(getBoolean(jsonMap, FIELD_LOG_VISIT_FOR_USER, false));
        // The JSON center point is used only when both latitude and longitude are present; one
        // alone is ignored and the setup center point is used instead.
        if (jsonMap.hasValue(FIELD_CENTER_POINT_LATITUDE) && jsonMap.hasValue(FIELD_CENTER_POINT_LONGITUDE))
            n.setCenterPoint(new Location(jsonMap.getDouble(FIELD_CENTER_POINT_LATITUDE), jsonMap.getDouble(FIELD_CENTER_POINT_LONGITUDE)));
        else
            n.setCenterPoint(centerPoint);
        // The string date-times are applied first and the numeric "startDate" and "endDate"
        // millisecond values after them, so the number wins when both are given. A number of 0 or
        // below counts as absent; "startDate": 1000 sets the start one second after the epoch,
        // whatever "startDateTime" says.
        String startTimeString = getString(jsonMap, FIELD_START_DATE_TIME, null);
        if (startTimeString != null)
            n.setStartTime(DateFormatter.getInstance().parse(startTimeString));
        String endTimeString = getString(jsonMap, FIELD_END_DATE_TIME, null);
        if (endTimeString != null)
            n.setEndTime(DateFormatter.getInstance().parse(endTimeString));
        long startTime = getLong(jsonMap, FIELD_START_DATE, 0);
        if (startTime > 0)
            n.setStartTime(new Date(startTime));
        long endTime = getLong(jsonMap, FIELD_END_DATE, 0);
        if (endTime > 0)
            n.setEndTime(new Date(endTime));
        String linkTo = getString(jsonMap, FIELD_LINK_TO, null);
        // Without an explicit "linkTo", the deep link is built from the base app domain and the
        // setup context ids, not from ids read out of this JSON.
        n.setLinkTo(linkTo == null ? DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forMapBundle(mapBundleId).forMap(mapId).forMapObject(mapObjectId).forTab(tabId).build(): linkTo);


        // Ids not already scoped to their bundle are rewritten. With bundle id "b", id "n1" and
        // context map "m" and object "o", the id becomes "b_m_o_n1", while "b_n1" is kept; a
        // notification with no bundle id keeps its id.
        if (n.getMapBundleId() != null && (n.getId() == null || !n.getId().startsWith(n.getMapBundleId() + "_")))
            n.setId(forgeFullId(n));

        return n;
    }

    /**
     * Writes only non-null values, except that near radius is always written, application id only
     * when nonzero and logVisitForUser only when true. Start and end times are written only as
     * formatted "startDateTime" and "endDateTime" strings, never as the numeric date fields.
     */
    @Override
    public JSONMap convert(Notification object) {
        JSONMap jsonMap = new SimpleJSONMap();
        if (object.getId() != null)
            jsonMap.put(FIELD_ID, object.getId());
        if (object.getApplicationId() != 0)
            jsonMap.put(FIELD_APPLICATION_ID, object.getApplicationId());
        if (object.getTitle() != null)
            jsonMap.put(FIELD_TITLE, object.getTitle().toJSONMap());
        if (object.getMessage() != null)
            jsonMap.put(FIELD_MESSAGE, object.getMessage().toJSONMap());
        if (object.getType() != null)
            jsonMap.put(FIELD_TYPE, object.getType());
        if (object.getFrequency() != null)
            jsonMap.put(FIELD_FREQUENCY, object.getFrequency());
        if (object.getWhen() != null)
            jsonMap.put(FIELD_WHEN, object.getWhen());
        if (object.getMapBundleName() != null)
            jsonMap.put(FIELD_MAP_BUNDLE_NAME, object.getMapBundleName().toJSONMap());
        jsonMap.put(FIELD_NEAR_RADIUS, object.getNearRadius());
        if (object.getMapBundleId() != null)
            jsonMap.put(FIELD_MAP_BUNDLE_ID, object.getMapBundleId());
        if (object.getMapId() != null)
            jsonMap.put(FIELD_MAP_ID,object.getMapId());
        if (object.getMapObjectId() != null)
            jsonMap.put(FIELD_MAP_OBJECT_ID,object.getMapObjectId());
        if (object.isLogVisitForUser())
            jsonMap.put(FIELD_LOG_VISIT_FOR_USER,object.isLogVisitForUser());
        if (object.getCenterPoint() != null) {
            jsonMap.put(FIELD_CENTER_POINT_LATITUDE, object.getCenterPoint().getLatitude());
            jsonMap.put(FIELD_CENTER_POINT_LONGITUDE, object.getCenterPoint().getLongitude());
        }
        if (object.getStartTime() != null)
            jsonMap.put(FIELD_START_DATE_TIME, DateFormatter.getInstance().format(object.getStartTime()));
        if (object.getEndTime() != null)
            jsonMap.put(FIELD_END_DATE_TIME,DateFormatter.getInstance().format(object.getEndTime()));
        if (object.getLinkTo() != null)
            jsonMap.put(FIELD_LINK_TO,object.getLinkTo());

        return jsonMap;
    }

    /**
     * Each scalar field goes through mergeValue with its current value and its key. The center
     * point and times follow the same rules as in convert, but when the delta lacks them the
     * target keeps its own values instead of taking setup defaults. The id is then scoped the same
     * way as in convert.
     */
    @Override
    public void merge(Notification target, JSONMap deltaObject) {
        try {
            target.setId(mergeValue(target.getId(), deltaObject, FIELD_ID));
            target.setApplicationId(mergeValue(target.getApplicationId(), deltaObject, FIELD_APPLICATION_ID));
            target.setTitle(mergeValue(target.getTitle(), deltaObject, FIELD_TITLE));
            target.setMessage(mergeValue(target.getMessage(), deltaObject, FIELD_MESSAGE));
            target.setType(mergeValue(target.getType(), deltaObject, FIELD_TYPE));
            target.setFrequency(mergeValue(target.getFrequency(), deltaObject, FIELD_FREQUENCY));
            target.setWhen(mergeValue(target.getWhen(), deltaObject, FIELD_WHEN));
            target.setId(mergeValue(target.getId(), deltaObject, FIELD_ID));
            target.setMapBundleName(mergeValue(target.getMapBundleName(), deltaObject, FIELD_MAP_BUNDLE_NAME));
            target.setNearRadius(mergeValue(target.getNearRadius(), deltaObject, FIELD_NEAR_RADIUS));
            target.setMapBundleId(mergeValue(target.getMapBundleId(), deltaObject, FIELD_MAP_BUNDLE_ID));
            target.setMapId(mergeValue(target.getMapId(), deltaObject, FIELD_MAP_ID));
            target.setMapObjectId(mergeValue(target.getMapObjectId(), deltaObject, FIELD_MAP_OBJECT_ID));
            target.setLogVisitForUser(mergeValue(target.isLogVisitForUser(), deltaObject, FIELD_LOG_VISIT_FOR_USER));
            target.setLinkTo(mergeValue(target.getLinkTo(), deltaObject, FIELD_LINK_TO));
            if (deltaObject.hasValue(FIELD_CENTER_POINT_LATITUDE) && deltaObject.hasValue(FIELD_CENTER_POINT_LONGITUDE))
                target.setCenterPoint(new Location(deltaObject.getDouble(FIELD_CENTER_POINT_LATITUDE), deltaObject.getDouble(FIELD_CENTER_POINT_LONGITUDE)));
            String startTimeString = getString(deltaObject, FIELD_START_DATE_TIME, null);
            if (startTimeString != null)
                target.setStartTime(DateFormatter.getInstance().parse(startTimeString));
            String endTimeString = getString(deltaObject, FIELD_END_DATE_TIME, null);
            if (endTimeString != null)
                target.setEndTime(DateFormatter.getInstance().parse(endTimeString));
            long startTime = getLong(deltaObject, FIELD_START_DATE, 0);
            if (startTime > 0)
                target.setStartTime(new Date(startTime));
            long endTime = getLong(deltaObject, FIELD_END_DATE, 0);
            if (endTime > 0)
                target.setEndTime(new Date(endTime));
            if (target.getMapBundleId() != null && (target.getId() == null || !target.getId().startsWith(target.getMapBundleId() + "_")))
                target.setId(forgeFullId(target));
        } catch (Throwable t) {
        }
    }

    /**
     * Builds bundle_map_object_id, preferring the notification's own ids over the setup context.
     * The map and object parts are added only when the setup context has a map id or object id,
     * whatever the notification holds. A null notification id leaves a trailing underscore: bundle
     * "b", context map "m", no context object and a null id give "b_m_".
     */
    private String forgeFullId(Notification notification) {
        StringBuilder sb = new StringBuilder();
        sb.append(notification.getMapBundleId() != null ? notification.getMapBundleId(): mapBundleId);
        sb.append("_");
        if (mapId != null) {
            sb.append(notification.getMapId() != null ? notification.getMapId(): mapId);
            sb.append("_");
        }
        if (mapObjectId != null) {
            sb.append(notification.getMapObjectId() != null ? notification.getMapObjectId(): mapObjectId);
            sb.append("_");
        }
        if (notification.getId() != null)
            sb.append(notification.getId());
        return sb.toString();
    }
}
