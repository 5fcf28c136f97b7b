/*
 * Converts notification topics between a JSON map and one of three topic subclasses, chosen by the
 * "type" entry. Reading needs an id; it builds the subclass for the type, sets that subclass's own
 * id field, and then sets the fields that every topic shares. Writing picks the type string from
 * the model's runtime class and writes each shared field only when it is set.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.NotificationTopic;
import com.raldelio.ondagocommon.model.NotificationTopicMap;
import com.raldelio.ondagocommon.model.NotificationTopicMapObject;
import com.raldelio.ondagocommon.model.NotificationTopicRoute;
import com.raldelio.ondagocommon.utils.EnumUtils;

public class V2NotificationTopicConverter extends BaseConverter<NotificationTopic> {

    /**
     * Values of the "type" entry; the default branch of the reader maps MAP, and any other value
     * reaching it, to NotificationTopicMap.
     */
    public enum NotificationType {
        MAP,
        ROUTE,
        MAP_OBJECT;

        /**
         * The lookup is delegated to EnumUtils with this enum's class, so its handling of case and
         * of unknown strings is whatever that helper does.
         */
        public static NotificationType fromString(String value) {
            return EnumUtils.getEnumFromString(NotificationType.class, value);
        }
    }

    public static final String FIELD_ID = "id";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_ROUTE_ID = "routeId";
    public static final String FIELD_MAP_OBJECT_ID = "mapObjectId";
    public static final String FIELD_PUBLISHER_ID = "publisherId";
    public static final String FIELD_MAP_BUNDLE_ID = "mapBundleId";
    public static final String FIELD_MAP_ID = "mapId";
    public static final String FIELD_APPLICATION_ID = "applicationId";
    public static final String FIELD_API_SERVER_URL = "apiServerUrl";
    public static final String FIELD_SUBSCRIPTION_DATE = "subscriptionDate";
    public static final String FIELD_DISPLAY_LANGUAGE = "displayLanguage";

    @Override
    public NotificationTopic convert(JSONMap map) {
        // A missing type falls back to MAP's string form, so a map with only an id becomes a
        // NotificationTopicMap.
        NotificationType type = NotificationType.fromString(getString(map, FIELD_TYPE, NotificationType.MAP.toString()));
        NotificationTopic model = null;
        String id = getString(map, FIELD_ID, null);
        // Without an id no topic is built and null is returned; the type has already been parsed
        // by this point.
        if (id != null) {
            switch (type) {
                case ROUTE:
                    NotificationTopicRoute routeTopic = new NotificationTopicRoute(id);
                    routeTopic.setRouteId(getString(map, FIELD_ROUTE_ID, null));
                    model = routeTopic;
                    break;

                case MAP_OBJECT:
                    NotificationTopicMapObject mapObjectTopic = new NotificationTopicMapObject(id);
                    mapObjectTopic.setMapObjectId(getString(map, FIELD_MAP_OBJECT_ID, null));
                    model = mapObjectTopic;
                    break;

                // Covers MAP, so this subclass gets none of the extra id fields.
                default:
                    model = new NotificationTopicMap(id);
                    break;
            }
            // Shared fields are set after the switch, so they apply to whichever subclass was
            // built; a missing subscriptionDate becomes 0.
            model.setSubscriptionDate(getLong(map, FIELD_SUBSCRIPTION_DATE, 0));
            model.setPublisherId(getString(map, FIELD_PUBLISHER_ID, null));
            model.setMapBundleId(getString(map, FIELD_MAP_BUNDLE_ID, null));
            model.setMapId(getString(map, FIELD_MAP_ID, null));
            model.setAPIServerUrl(getString(map, FIELD_API_SERVER_URL, null));
            model.setApplicationId(getString(map, FIELD_APPLICATION_ID, null));
            model.setDisplayLanguage(getString(map, FIELD_DISPLAY_LANGUAGE, null));
        }
        return model;
    }

    @Override
    public JSONMap convert(NotificationTopic model) {
        JSONMap map = new SimpleJSONMap();
        if (model.getId() != null) {
            map.put(FIELD_ID, model.getId());
        }
        // The subclass is tested to pick the type, and anything other than a route or map-object
        // topic is written as the map type.
        if (model instanceof NotificationTopicRoute) {
            // Types are written in lower case, for example "map_object" for MAP_OBJECT, and the
            // reader depends on fromString accepting that form.
            map.put(FIELD_TYPE, NotificationType.ROUTE.toString().toLowerCase());
            NotificationTopicRoute routeTopic = (NotificationTopicRoute) model;
            if (routeTopic.getRouteId() != null) {
                map.put(FIELD_ROUTE_ID, routeTopic.getRouteId());
            }
        } else if (model instanceof NotificationTopicMapObject) {
            map.put(FIELD_TYPE, NotificationType.MAP_OBJECT.toString().toLowerCase());
            NotificationTopicMapObject mapObjectTopic = (NotificationTopicMapObject) model;
            if (mapObjectTopic.getMapObjectId() != null) {
                map.put(FIELD_MAP_OBJECT_ID, mapObjectTopic.getMapObjectId());
            }
        } else {
            map.put(FIELD_TYPE, NotificationType.MAP.toString().toLowerCase());
        }

        if (model.getPublisherId() != null) {
            map.put(FIELD_PUBLISHER_ID, model.getPublisherId());
        }
        if (model.getMapBundleId() != null) {
            map.put(FIELD_MAP_BUNDLE_ID, model.getMapBundleId());
        }
        if (model.getMapId() != null) {
            map.put(FIELD_MAP_ID, model.getMapId());
        }
        if (model.getAPIServerUrl() != null) {
            map.put(FIELD_API_SERVER_URL, model.getAPIServerUrl());
        }
        if (model.getApplicationId() != null) {
            map.put(FIELD_APPLICATION_ID, model.getApplicationId());
        }
        // Any nonzero date is written, and zero is left out because the reader defaults it to 0.
        if (model.getSubscriptionDate() != 0) {
            map.put(FIELD_SUBSCRIPTION_DATE, model.getSubscriptionDate());
        }
        if (model.getDisplayLanguage() != null) {
            map.put(FIELD_DISPLAY_LANGUAGE, model.getDisplayLanguage());
        }
        return map;
    }
}
