/*
 * Converts FeaturesAvailability, a maximum OSM zoom plus a set of feature switches, to and from a
 * flat JSON map. Reading passes each value straight to the constructor, using -1 for a missing
 * zoom and true for any missing switch, so an empty map sets every switch to true. Writing puts
 * all keys back unconditionally, so a written map never depends on those fallbacks.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.security.FeaturesAvailability;

/**
 * Class to convert json data into FeaturesAvailability
 */
@Deprecated
public class V2FeaturesAvailabilityConverter extends BaseConverter<FeaturesAvailability> {

    /**
     * Only the string values matter on the wire; changing one stops maps written earlier from
     * being read under that key. A zoom of -1 marks a missing key on read.
     */
    public static final String FIELD_MAX_ALLOWED_OSM_ZOOM = "maxAllowedOSMZoom";
    /**
     * The first group holds eight switches, read in this order as constructor arguments two to
     * nine.
     */
    public static final String FIELD_TRAILS_VISIBLE_ON_MAP = "trailsVisibleOnMap";
    public static final String FIELD_POIS_VISIBLE_ON_MAP = "poisVisibleOnMap";
    public static final String FIELD_MAP_OBJECT_STATUS_VISIBLE_ON_MAP = "mapObjectStatusVisibleOnMap";
    public static final String FIELD_MAP_CONTENT_SEARCHABLE = "mapContentSearchable";
    public static final String FIELD_USER_LOCATION_VISIBLE_ON_MAP = "userLocationVisibleOnMap";
    public static final String FIELD_SHARE_LOCATION_AVAILABLE = "shareLocationAvailable";
    public static final String FIELD_LANDSCAPE_MODE_AVAILABLE = "landscapeModeAvailable";
    public static final String FIELD_PREMIUM_MAP_OBJECTS_AVAILABLE_ON_MAP = "premiumMapObjectsAvailableOnMap";

    /**
     * Twenty more switches follow, passed as constructor arguments ten to twenty-nine.
     */
    public static final String FIELD_MAP_BACKGROUND_AVAILABLE_OFFLINE = "mapBackgroundAvailableOffline";
    public static final String FIELD_MAP_BACKGROUND_DOWNLOADABLE = "mapBackgroundDownloadable";
    public static final String FIELD_PARKING_AUTO_DETECTION_AVAILABLE = "parkingAutoDetectionAvailable";
    /**
     * The constant's name and its key differ; the key "mapObjectStatusAvailableOffline" is what is
     * read and written, paired with isMapObjectStatusAvailableOffline.
     */
    public static final String FIELD_TRAIL_STATUS_AVAILABLE_OFFLINE = "mapObjectStatusAvailableOffline";
    public static final String FIELD_ROUTE_EDITION_AVAILABLE = "routeEditionAvailable";
    public static final String FIELD_ROUTE_SHARING_AVAILABLE = "routeSharingAvailable";
    public static final String FIELD_ROUTE_SUBSCRIPTION_AVAILABLE = "routeSubscriptionAvailable";
    public static final String FIELD_LAYER_SUBSCRIPTION_AVAILABLE = "layerSubscriptionAvailable";
    public static final String FIELD_USER_ACCOUNT_EDITION_AVAILABLE = "userAccountEditionAvailable";
    public static final String FIELD_RECORD_ACTIVITY_AVAILABLE = "recordActivityAvailable";
    public static final String FIELD_FRIENDS_MANAGERMENT_AVAILABLE = "friendsManagementAvailable";
    public static final String FIELD_EQUIPMENT_MANAGEMENT_AVAILABLE = "equipmentManagementAvailable";
    public static final String FIELD_CHECK_IN_ON_SOCIAL_MEDIA_AVAILABLE = "checkInOnSocialMediaAvailable";
    public static final String FIELD_MESSAGE_MANAGEMENT_AVAILABLE = "messageManagementAvailable";
    public static final String FIELD_DISTANCE_MARKER_AVAILABLE = "distanceMarkerAvailable";
    public static final String FIELD_LABEL_MARKER_AVAILABLE = "labelMarkerAvailable";
    public static final String FIELD_SHOW_HIDE_STATUS_AVAILABLE = "showHideStatusAvailable";
    public static final String FIELD_SHOW_PREMIUM_MAP_LAYERS_AVAILABLE = "showPremiumMapLayersAvailable";
    /**
     * This key is read with a fallback of true like every other switch, so a map without it gives
     * adMobDisabled true.
     */
    public static final String FIELD_ADMOD_DISABLED = "adMobDisabled";
    public static final String FIELD_ADD_PRIVATE_MAP_OBJECT_AVAILABLE = "addPrivateMapObjectAvailable";

    @Override
    public FeaturesAvailability convert(JSONMap json) {

        // Arguments are positional, so their order must match the constructor's parameters: the
        // zoom first, then the twenty-eight switches. Swapping two booleans would still compile
        // and would silently exchange their values.
        return new FeaturesAvailability(
                getInt(json, FIELD_MAX_ALLOWED_OSM_ZOOM, -1),
                getBoolean(json, FIELD_TRAILS_VISIBLE_ON_MAP, true),
                getBoolean(json, FIELD_POIS_VISIBLE_ON_MAP, true),
                getBoolean(json, FIELD_MAP_OBJECT_STATUS_VISIBLE_ON_MAP, true),
                getBoolean(json, FIELD_MAP_CONTENT_SEARCHABLE, true),
                getBoolean(json, FIELD_USER_LOCATION_VISIBLE_ON_MAP, true),
                getBoolean(json, FIELD_SHARE_LOCATION_AVAILABLE, true),
                getBoolean(json, FIELD_LANDSCAPE_MODE_AVAILABLE, true),
                getBoolean(json, FIELD_PREMIUM_MAP_OBJECTS_AVAILABLE_ON_MAP, true),
                getBoolean(json, FIELD_MAP_BACKGROUND_AVAILABLE_OFFLINE, true),
                getBoolean(json, FIELD_MAP_BACKGROUND_DOWNLOADABLE, true),
                getBoolean(json, FIELD_PARKING_AUTO_DETECTION_AVAILABLE, true),
                getBoolean(json, FIELD_TRAIL_STATUS_AVAILABLE_OFFLINE, true),
                getBoolean(json, FIELD_ROUTE_EDITION_AVAILABLE, true),
                getBoolean(json, FIELD_ROUTE_SHARING_AVAILABLE, true),
                getBoolean(json, FIELD_ROUTE_SUBSCRIPTION_AVAILABLE, true),
                getBoolean(json, FIELD_LAYER_SUBSCRIPTION_AVAILABLE, true),
                getBoolean(json, FIELD_USER_ACCOUNT_EDITION_AVAILABLE, true),
                getBoolean(json, FIELD_RECORD_ACTIVITY_AVAILABLE, true),
                getBoolean(json, FIELD_FRIENDS_MANAGERMENT_AVAILABLE, true),
                getBoolean(json, FIELD_EQUIPMENT_MANAGEMENT_AVAILABLE, true),
                getBoolean(json, FIELD_CHECK_IN_ON_SOCIAL_MEDIA_AVAILABLE, true),
                getBoolean(json, FIELD_MESSAGE_MANAGEMENT_AVAILABLE, true),
                getBoolean(json, FIELD_DISTANCE_MARKER_AVAILABLE, true),
                getBoolean(json, FIELD_LABEL_MARKER_AVAILABLE, true),
                getBoolean(json, FIELD_SHOW_HIDE_STATUS_AVAILABLE, true),
                getBoolean(json, FIELD_SHOW_PREMIUM_MAP_LAYERS_AVAILABLE, true),
                getBoolean(json, FIELD_ADMOD_DISABLED, true),
                getBoolean(json, FIELD_ADD_PRIVATE_MAP_OBJECT_AVAILABLE, true));
    }

    @Override
    public JSONMap convert(FeaturesAvailability o) {
        // A new map is built on each call, so nothing is shared between calls.
        JSONMap json = new SimpleJSONMap();
        // The zoom is written even when it is -1, so an object without a zoom writes
        // "maxAllowedOSMZoom": -1, which reads back the same.
        json.put(FIELD_MAX_ALLOWED_OSM_ZOOM, o.getMaxAllowedOSMZoom());
        // Each switch comes from its own getter; keep every put paired with the same key the
        // reader uses for that value.
        json.put(FIELD_TRAILS_VISIBLE_ON_MAP, o.isTrailsVisible());
        json.put(FIELD_POIS_VISIBLE_ON_MAP, o.isPoisVisible());
        json.put(FIELD_MAP_OBJECT_STATUS_VISIBLE_ON_MAP, o.isMapObjectStatusVisible());
        json.put(FIELD_MAP_CONTENT_SEARCHABLE, o.isMapContentSearchable());
        json.put(FIELD_USER_LOCATION_VISIBLE_ON_MAP, o.isUserLocationVisible());
        json.put(FIELD_SHARE_LOCATION_AVAILABLE, o.isShareLocationAvailable());
        json.put(FIELD_LANDSCAPE_MODE_AVAILABLE, o.isLandscapeModeAvailable());
        // Getter names differ from the keys, as isPremiumMapObjectAvailable does for
        // "premiumMapObjectsAvailableOnMap", so each pair is matched by its constant, not by name.
        json.put(FIELD_PREMIUM_MAP_OBJECTS_AVAILABLE_ON_MAP, o.isPremiumMapObjectAvailable());
        json.put(FIELD_MAP_BACKGROUND_AVAILABLE_OFFLINE, o.isMapBackgroundAvailableOffline());
        json.put(FIELD_MAP_BACKGROUND_DOWNLOADABLE, o.isMapBackgroundDownloadable());
        json.put(FIELD_PARKING_AUTO_DETECTION_AVAILABLE, o.isParkingAutoDetectionAvailable());
        json.put(FIELD_TRAIL_STATUS_AVAILABLE_OFFLINE, o.isMapObjectStatusAvailableOffline());
        json.put(FIELD_ROUTE_EDITION_AVAILABLE, o.isRouteEditionAvailable());
        json.put(FIELD_ROUTE_SHARING_AVAILABLE, o.isRouteSharingAvailable());
        json.put(FIELD_ROUTE_SUBSCRIPTION_AVAILABLE, o.isRouteSubscriptionAvailable());
        json.put(FIELD_LAYER_SUBSCRIPTION_AVAILABLE, o.isLayerSubscriptionAvailable());
        json.put(FIELD_USER_ACCOUNT_EDITION_AVAILABLE, o.isUserAccountEditionAvailable());
        json.put(FIELD_RECORD_ACTIVITY_AVAILABLE, o.isRecordActivityAvailable());
        json.put(FIELD_FRIENDS_MANAGERMENT_AVAILABLE, o.isFriendsManagementAvailable());
        json.put(FIELD_EQUIPMENT_MANAGEMENT_AVAILABLE, o.isEquipmentManagementAvailable());
        json.put(FIELD_CHECK_IN_ON_SOCIAL_MEDIA_AVAILABLE, o.isCheckInOnSocialMediaAvailable());
        json.put(FIELD_MESSAGE_MANAGEMENT_AVAILABLE, o.isMessageManagementAvailable());
        // isDistanceMarkersAvailable and isLabelMarkersAvailable fill the singular keys
        // "distanceMarkerAvailable" and "labelMarkerAvailable".
        json.put(FIELD_DISTANCE_MARKER_AVAILABLE, o.isDistanceMarkersAvailable());
        json.put(FIELD_LABEL_MARKER_AVAILABLE, o.isLabelMarkersAvailable());
        json.put(FIELD_SHOW_HIDE_STATUS_AVAILABLE, o.isShowHideStatusAvailable());
        json.put(FIELD_SHOW_PREMIUM_MAP_LAYERS_AVAILABLE, o.isShowPremiumMapLayersAvailable());
        json.put(FIELD_ADMOD_DISABLED, o.isAdMobDisabled());
        // The order of puts does not matter for a map; what matters is the key used for each
        // getter, which must mirror the matching constructor argument.
        json.put(FIELD_ADD_PRIVATE_MAP_OBJECT_AVAILABLE, o.isAddPrivateMapObjectAvailable());

        return json;
    }
}
