/*
 * Maps a route to and from a JSON map, including its waypoints and an OSRM detail map. Bundle and
 * map ids go into the Route constructor, and every other field is set afterwards. On write, null
 * references, non-positive numbers and empty waypoint lists are left out. The OSRM detail is
 * carried as a raw JSONMap, with no conversion either way.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.model.Waypoint;

import java.util.List;

public class V2RouteConverter extends BaseConverter<Route> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_TOTAL_DISTANCE = "totalDistance";
    public static final String FIELD_TOTAL_DURATION = "totalDuration";
    public static final String FIELD_WAYPOINTS = "waypoints";
    public static final String FIELD_OSRM_DETAIL = "osrmDetail";
    public static final String FIELD_BUNDLE_ID = "bundleId";
    public static final String FIELD_MAP_ID = "mapId";

    /**
     * Built once in the constructor; it converts whole waypoint lists in both directions.
     */
    private V2WaypointConverter waypointConverter;

    public V2RouteConverter() {
        super();
        waypointConverter = new V2WaypointConverter();
    }

    @Override
    public Route convert(JSONMap sourceObject) {
        // Bundle and map ids are constructor arguments, not setter calls, and are null when
        // absent.
        Route route = new Route(getString(sourceObject, FIELD_BUNDLE_ID, null), getString(sourceObject, FIELD_MAP_ID, null));
        route.setId(getString(sourceObject, FIELD_ID, null));
        // Name and description are multi-value strings and are written back through toJSONMap.
        route.setName(getStringMultiValue(sourceObject, FIELD_NAME, null));
        route.setDescription(getStringMultiValue(sourceObject, FIELD_DESCRIPTION, null));
        route.setTimestamp(getLong(sourceObject, FIELD_TIMESTAMP, 0L));
        // Distance is a double, while duration and timestamp are longs; absent values read as 0.
        route.setTotalDistance(getDouble(sourceObject, FIELD_TOTAL_DISTANCE, 0.0));
        route.setTotalDuration(getLong(sourceObject, FIELD_TOTAL_DURATION, 0L));

        // An absent waypoints key skips setWaypoints, so the route keeps what its constructor set.
        JSONList waypointsList = getList(sourceObject, FIELD_WAYPOINTS, null);
        if (waypointsList != null) {
            route.setWaypoints(waypointConverter.convert(waypointsList));
        }

        // The OSRM detail is stored as whatever getMap returns, without a null check.
        route.setOsrmDetail(sourceObject.getMap(FIELD_OSRM_DETAIL));

        return route;
    }

    @Override
    public JSONMap convert(Route targetObject) {
        JSONMap jsonObject = new SimpleJSONMap();
        if (targetObject.getId() != null)
            jsonObject.put(FIELD_ID, targetObject.getId());
        // Name and description are written whenever they are non-null, even if empty, unlike the
        // isEmpty check in the role converter.
        if (targetObject.getName() != null)
            jsonObject.put(FIELD_NAME, targetObject.getName().toJSONMap());
        if (targetObject.getDescription() != null)
            jsonObject.put(FIELD_DESCRIPTION, targetObject.getDescription().toJSONMap());
        // Numbers of 0 or less are not written and read back as the 0 defaults.
        if (targetObject.getTimestamp() > 0)
            jsonObject.put(FIELD_TIMESTAMP, targetObject.getTimestamp());
        if (targetObject.getTotalDistance() > 0)
            jsonObject.put(FIELD_TOTAL_DISTANCE, targetObject.getTotalDistance());
        if (targetObject.getTotalDuration() > 0)
            jsonObject.put(FIELD_TOTAL_DURATION, targetObject.getTotalDuration());

        List<Waypoint> waypoints = targetObject.getWaypoints();
        // Waypoints are written only when the list is non-null and non-empty.
        if (waypoints != null && !waypoints.isEmpty())
            jsonObject.put(FIELD_WAYPOINTS, waypointConverter.convert(waypoints));

        // The stored detail map is put back as the same object, with no copy or conversion.
        if (targetObject.getOsrmDetail() != null)
            jsonObject.put(FIELD_OSRM_DETAIL, targetObject.getOsrmDetail());

        // Bundle and map ids are written last. A null id drops its key, and a read then passes
        // null to the constructor.
        if (targetObject.getBundleId() != null)
            jsonObject.put(FIELD_BUNDLE_ID, targetObject.getBundleId());
        if (targetObject.getMapId() != null)
            jsonObject.put(FIELD_MAP_ID, targetObject.getMapId());

        return jsonObject;
    }
}
