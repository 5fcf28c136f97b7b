/*
 * Maps the feature switches of FeaturesAvailability to and from a flat JSONMap, one key per
 * property, with the key names held in the companion object. Reading passes every value by
 * position to the FeaturesAvailability constructor, defaulting the zoom limit to -1 and every flag
 * to true. Writing puts all 27 properties back, so the output always has every key, whatever the
 * input had.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.security.FeaturesAvailability

class FeaturesAvailabilityConverter : BaseConverter<FeaturesAvailability>() {

    /**
     * Never returns null even though the return type allows it, because the constructor is always
     * called. For example, an empty map gives maxAllowedOSMZoom -1 and every flag true, so a
     * missing key leaves a feature enabled. The map {"maxAllowedOSMZoom": 12,
     * "routeSharingAvailable": false} changes only those two values.
     */
    override fun convert(jsonObject: JSONMap): FeaturesAvailability? {

        // Arguments are matched to the constructor by position, not by name, and all but the first
        // are Boolean. Swapping two lines therefore still compiles but silently exchanges two
        // flags, so this order must follow the constructor's parameter order. The groups split by
        // blank lines match the groups in the companion's key list.
        return FeaturesAvailability(
            getInt(jsonObject, FeaturesAvailabilityConverter.FIELD_MAX_ALLOWED_OSM_ZOOM, -1),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_TRAILS_VISIBLE_ON_MAP, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_POIS_VISIBLE_ON_MAP, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_MAP_OBJECT_STATUS_VISIBLE_ON_MAP, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_MAP_CONTENT_SEARCHABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_USER_LOCATION_VISIBLE_ON_MAP, true),

            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_SHARE_LOCATION_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_LANDSCAPE_MODE_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_PREMIUM_MAP_OBJECTS_AVAILABLE_ON_MAP, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_MAP_BACKGROUND_AVAILABLE_OFFLINE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_MAP_BACKGROUND_DOWNLOADABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_PARKING_AUTO_DETECTION_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_TRAIL_STATUS_AVAILABLE_OFFLINE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_ROUTE_EDITION_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_ROUTE_SHARING_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_ROUTE_SUBSCRIPTION_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_LAYER_SUBSCRIPTION_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_USER_ACCOUNT_EDITION_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_RECORD_ACTIVITY_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_FRIENDS_MANAGERMENT_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_EQUIPMENT_MANAGEMENT_AVAILABLE, true),

            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_CHECK_IN_ON_SOCIAL_MEDIA_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_MESSAGE_MANAGEMENT_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_DISTANCE_MARKER_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_LABEL_MARKER_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_SHOW_HIDE_STATUS_AVAILABLE, true),
            getBoolean(jsonObject, FeaturesAvailabilityConverter.FIELD_SHOW_PREMIUM_MAP_LAYERS_AVAILABLE, true)
        )
    }

    /**
     * Every property is written unconditionally, including values equal to the read defaults. A
     * round trip of an empty map therefore produces a full map of 27 keys holding -1 and true.
     */
    override fun convert(obj: FeaturesAvailability): JSONMap {
        val map = SimpleJSONMap()
        // The read default -1 is written as it is, so reading this map back yields -1 from the key
        // itself rather than from a missing key.
        map.put(FeaturesAvailabilityConverter.FIELD_MAX_ALLOWED_OSM_ZOOM, obj.maxAllowedOSMZoom)
        map.put(FeaturesAvailabilityConverter.FIELD_TRAILS_VISIBLE_ON_MAP, obj.trailsVisible)
        map.put(FeaturesAvailabilityConverter.FIELD_POIS_VISIBLE_ON_MAP, obj.poisVisible)
        // Unlike reading, the write order does not matter, because each value goes in under its
        // own named key.
        map.put(
            FeaturesAvailabilityConverter.FIELD_MAP_OBJECT_STATUS_VISIBLE_ON_MAP,
            obj.mapObjectStatusVisible
        )
        map.put(
            FeaturesAvailabilityConverter.FIELD_MAP_CONTENT_SEARCHABLE,
            obj.mapContentSearchable
        )
        map.put(
            FeaturesAvailabilityConverter.FIELD_USER_LOCATION_VISIBLE_ON_MAP,
            obj.userLocationVisible
        )

        map.put(
            FeaturesAvailabilityConverter.FIELD_SHARE_LOCATION_AVAILABLE,
            obj.shareLocationAvailable
        )
        map.put(
            FeaturesAvailabilityConverter.FIELD_LANDSCAPE_MODE_AVAILABLE,
            obj.landscapeModeAvailable
        )
        // The key name speaks of objects available on the map while the property is
        // premiumMapObjectVisible. Both methods use the same key, so the two directions stay in
        // step.
        map.put(
            FeaturesAvailabilityConverter.FIELD_PREMIUM_MAP_OBJECTS_AVAILABLE_ON_MAP,
            obj.premiumMapObjectVisible
        )
        map.put(
            FeaturesAvailabilityConverter.FIELD_MAP_BACKGROUND_AVAILABLE_OFFLINE,
            obj.mapBackgroundAvailableOffline
        )
        map.put(
            FeaturesAvailabilityConverter.FIELD_MAP_BACKGROUND_DOWNLOADABLE,
            obj.mapBackgroundDownloadable
        )
        map.put(
            FeaturesAvailabilityConverter.FIELD_PARKING_AUTO_DETECTION_AVAILABLE,
            obj.parkingAutoDetectionAvailable
        )
        // FIELD_TRAIL_STATUS_AVAILABLE_OFFLINE holds the text mapObjectStatusAvailableOffline,
        // which matches this property rather than the constant's own name.
        map.put(
            FeaturesAvailabilityConverter.FIELD_TRAIL_STATUS_AVAILABLE_OFFLINE,
            obj.mapObjectStatusAvailableOffline
        )
        map.put(
            FeaturesAvailabilityConverter.FIELD_ROUTE_EDITION_AVAILABLE,
            obj.routeEditionAvailable
        )
        map.put(
            FeaturesAvailabilityConverter.FIELD_ROUTE_SHARING_AVAILABLE,
            obj.routeSharingAvailable
        )
        map.put(
            FeaturesAvailabilityConverter.FIELD_ROUTE_SUBSCRIPTION_AVAILABLE,
            obj.routeSubscriptionAvailable
        )

        map.put(
            FeaturesAvailabilityConverter.FIELD_LAYER_SUBSCRIPTION_AVAILABLE,
            obj.layerSubscriptionAvailable
        )
        map.put(
            FeaturesAvailabilityConverter.FIELD_USER_ACCOUNT_EDITION_AVAILABLE,
            obj.userAccountEditionAvailable
        )
        map.put(
            FeaturesAvailabilityConverter.FIELD_RECORD_ACTIVITY_AVAILABLE,
            obj.recordActivityAvailable
        )
        // The constant name is spelled MANAGERMENT, but its string value is
        // friendsManagementAvailable, and that value is what appears in the JSON.
        map.put(
            FeaturesAvailabilityConverter.FIELD_FRIENDS_MANAGERMENT_AVAILABLE,
            obj.friendsManagementAvailable
        )
        map.put(
            FeaturesAvailabilityConverter.FIELD_EQUIPMENT_MANAGEMENT_AVAILABLE,
            obj.equipmentManagementAvailable
        )
        map.put(
            FeaturesAvailabilityConverter.FIELD_CHECK_IN_ON_SOCIAL_MEDIA_AVAILABLE,
            obj.checkInOnSocialMediaAvailable
        )

        map.put(
            FeaturesAvailabilityConverter.FIELD_MESSAGE_MANAGEMENT_AVAILABLE,
            obj.messageManagementAvailable
        )

        // The plural properties distanceMarkersAvailable and labelMarkersAvailable map to the
        // singular keys distanceMarkerAvailable and labelMarkerAvailable.
        map.put(
            FeaturesAvailabilityConverter.FIELD_DISTANCE_MARKER_AVAILABLE,
            obj.distanceMarkersAvailable
        )

        map.put(
            FeaturesAvailabilityConverter.FIELD_LABEL_MARKER_AVAILABLE,
            obj.labelMarkersAvailable
        )

        map.put(
            FeaturesAvailabilityConverter.FIELD_SHOW_HIDE_STATUS_AVAILABLE,
            obj.showHideStatusAvailable
        )

        map.put(
            FeaturesAvailabilityConverter.FIELD_SHOW_PREMIUM_MAP_LAYERS_AVAILABLE,
            obj.showPremiumMapLayersAvailable
        )

        return map
    }

    /**
     * The string values, not the constant names, form the JSON format. Changing one changes both
     * convert methods at once and stops reading of any JSON written with the old key.
     */
    companion object {

        ///////////////////////////////////////////////////////////////////////////
        // JSON fields
        ///////////////////////////////////////////////////////////////////////////

        const val FIELD_MAX_ALLOWED_OSM_ZOOM = "maxAllowedOSMZoom"
        /**
         * Together with maxAllowedOSMZoom above, this block gives the first six constructor
         * arguments in order.
         */
        const val FIELD_TRAILS_VISIBLE_ON_MAP = "trailsVisibleOnMap"
        const val FIELD_POIS_VISIBLE_ON_MAP = "poisVisibleOnMap"
        const val FIELD_MAP_OBJECT_STATUS_VISIBLE_ON_MAP = "mapObjectStatusVisibleOnMap"
        const val FIELD_MAP_CONTENT_SEARCHABLE = "mapContentSearchable"
        const val FIELD_USER_LOCATION_VISIBLE_ON_MAP = "userLocationVisibleOnMap"

        /**
         * The keys from here to the next blank line are the constructor's second group of fifteen
         * flags.
         */
        const val FIELD_SHARE_LOCATION_AVAILABLE = "shareLocationAvailable"
        const val FIELD_LANDSCAPE_MODE_AVAILABLE = "landscapeModeAvailable"
        const val FIELD_PREMIUM_MAP_OBJECTS_AVAILABLE_ON_MAP = "premiumMapObjectsAvailableOnMap"
        const val FIELD_MAP_BACKGROUND_AVAILABLE_OFFLINE = "mapBackgroundAvailableOffline"
        const val FIELD_MAP_BACKGROUND_DOWNLOADABLE = "mapBackgroundDownloadable"
        const val FIELD_PARKING_AUTO_DETECTION_AVAILABLE = "parkingAutoDetectionAvailable"
        const val FIELD_TRAIL_STATUS_AVAILABLE_OFFLINE = "mapObjectStatusAvailableOffline"
        const val FIELD_ROUTE_EDITION_AVAILABLE = "routeEditionAvailable"
        const val FIELD_ROUTE_SHARING_AVAILABLE = "routeSharingAvailable"
        const val FIELD_ROUTE_SUBSCRIPTION_AVAILABLE = "routeSubscriptionAvailable"
        const val FIELD_LAYER_SUBSCRIPTION_AVAILABLE = "layerSubscriptionAvailable"
        const val FIELD_USER_ACCOUNT_EDITION_AVAILABLE = "userAccountEditionAvailable"
        const val FIELD_RECORD_ACTIVITY_AVAILABLE = "recordActivityAvailable"
        const val FIELD_FRIENDS_MANAGERMENT_AVAILABLE = "friendsManagementAvailable"
        const val FIELD_EQUIPMENT_MANAGEMENT_AVAILABLE = "equipmentManagementAvailable"

        /**
         * These are the last six constructor arguments, in order.
         */
        const val FIELD_CHECK_IN_ON_SOCIAL_MEDIA_AVAILABLE = "checkInOnSocialMediaAvailable"
        const val FIELD_MESSAGE_MANAGEMENT_AVAILABLE = "messageManagementAvailable"
        const val FIELD_DISTANCE_MARKER_AVAILABLE = "distanceMarkerAvailable"
        const val FIELD_LABEL_MARKER_AVAILABLE = "labelMarkerAvailable"
        const val FIELD_SHOW_HIDE_STATUS_AVAILABLE = "showHideStatusAvailable"
        const val FIELD_SHOW_PREMIUM_MAP_LAYERS_AVAILABLE = "showPremiumMapLayersAvailable"
    }
}
