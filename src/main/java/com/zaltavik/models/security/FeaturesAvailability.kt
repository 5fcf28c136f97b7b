/*
 * Holds one set of feature flags for a user, plus a maximum OSM zoom level, and gives that set
 * value semantics. Each Boolean flag has a JVM getter renamed with an is prefix, so Java callers
 * use isX() names. Four flags are declared in the class body and filled by an init block; the
 * other values are constructor properties. Both equals and hashCode walk all 27 values in the same
 * order, so two instances are equal only when every value matches.
 */
package com.zaltavik.models.security

/**
 * The class is a holder for the flags
 * indicating features that are available
 * for the user.
 */
class FeaturesAvailability(
    val maxAllowedOSMZoom: Int,
    @get:JvmName("isTrailsVisible") val trailsVisible: Boolean,
    @get:JvmName("isPoisVisible") val poisVisible: Boolean,
    @get:JvmName("isMapObjectStatusVisible") val mapObjectStatusVisible: Boolean,
    @get:JvmName("isMapContentSearchable") val mapContentSearchable: Boolean,
    @get:JvmName("isUserLocationVisible") val userLocationVisible: Boolean,
    @get:JvmName("isShareLocationAvailable") val shareLocationAvailable: Boolean,
    @get:JvmName("isLandscapeModeAvailable") val landscapeModeAvailable: Boolean,
    @get:JvmName("isPremiumMapObjectAvailable") val premiumMapObjectVisible: Boolean,
    @get:JvmName("isMapBackgroundAvailableOffline") val mapBackgroundAvailableOffline: Boolean,
    @get:JvmName("isMapBackgroundDownloadable") val mapBackgroundDownloadable: Boolean,
    @get:JvmName("isParkingAutoDetectionAvailable") val parkingAutoDetectionAvailable: Boolean,
    @get:JvmName("isMapObjectStatusAvailableOffline") val mapObjectStatusAvailableOffline: Boolean,
    @get:JvmName("isRouteEditionAvailable") val routeEditionAvailable: Boolean,
    @get:JvmName("isRouteSharingAvailable") val routeSharingAvailable: Boolean,
    @get:JvmName("isRouteSubscriptionAvailable") val routeSubscriptionAvailable: Boolean,
    @get:JvmName("isLayerSubscriptionAvailable") val layerSubscriptionAvailable: Boolean,
    @get:JvmName("isUserAccountEditionAvailable") val userAccountEditionAvailable: Boolean,
    @get:JvmName("isRecordActivityAvailable") val recordActivityAvailable: Boolean,
    @get:JvmName("isFriendsManagementAvailable") val friendsManagementAvailable: Boolean,
    @get:JvmName("isEquipmentManagementAvailable") val equipmentManagementAvailable: Boolean,
    @get:JvmName("isCheckInOnSocialMediaAvailable") val checkInOnSocialMediaAvailable: Boolean,
    @get:JvmName("isMessageManagementAvailable") val messageManagementAvailable: Boolean,
    distanceMarkersAvailable: Boolean,
    labelMarkersAvailable: Boolean,
    showHideStatusAvailable: Boolean,
    showPremiumMapLayersAvailable: Boolean
) {
    // These four properties have no initializer here, so each must be assigned exactly once in the
    // init block below. The JvmName annotation fixes the Java getter name, which means changing it
    // changes what Java callers must call.
    @get:JvmName("isShowPremiumMapLayersAvailable")
    val showPremiumMapLayersAvailable: Boolean
    @get:JvmName("isShowHideStatusAvailable")
    val showHideStatusAvailable: Boolean
    @get:JvmName("isLabelMarkersAvailable")
    val labelMarkersAvailable: Boolean
    @get:JvmName("isDistanceMarkersAvailable")
    val distanceMarkersAvailable: Boolean

    // Each constructor parameter has the same name as a body property, so the explicit this. is
    // what sends the value to the property rather than back to the parameter. If one assignment is
    // dropped, the matching val is left unassigned and compilation fails.
    init {
        this.distanceMarkersAvailable = distanceMarkersAvailable
        this.labelMarkersAvailable = labelMarkersAvailable
        this.showHideStatusAvailable = showHideStatusAvailable
        this.showPremiumMapLayersAvailable = showPremiumMapLayersAvailable
    }

    // Equality compares every value one by one and returns false at the first difference. Any new
    // property must be added both here and in hashCode, or equal objects could end up with
    // different hashes.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact runtime class must match, so an object of any other type is never equal to
        // this one, even if it has the same fields. A null argument also returns false.
        if (other == null || javaClass != other.javaClass) return false
        val that = other as FeaturesAvailability
        // The zoom level is compared as a plain Int, so 15 and 16 differ just as two opposite
        // flags would.
        if (maxAllowedOSMZoom != that.maxAllowedOSMZoom) return false
        if (trailsVisible != that.trailsVisible) return false
        if (poisVisible != that.poisVisible) return false
        if (mapObjectStatusVisible != that.mapObjectStatusVisible) return false
        if (mapContentSearchable != that.mapContentSearchable) return false
        if (userLocationVisible != that.userLocationVisible) return false
        if (shareLocationAvailable != that.shareLocationAvailable) return false
        if (landscapeModeAvailable != that.landscapeModeAvailable) return false
        if (premiumMapObjectVisible != that.premiumMapObjectVisible) return false
        if (mapBackgroundAvailableOffline != that.mapBackgroundAvailableOffline) return false
        if (mapBackgroundDownloadable != that.mapBackgroundDownloadable) return false
        if (parkingAutoDetectionAvailable != that.parkingAutoDetectionAvailable) return false
        if (mapObjectStatusAvailableOffline != that.mapObjectStatusAvailableOffline) return false
        if (routeEditionAvailable != that.routeEditionAvailable) return false
        if (routeSharingAvailable != that.routeSharingAvailable) return false
        if (routeSubscriptionAvailable != that.routeSubscriptionAvailable) return false
        if (layerSubscriptionAvailable != that.layerSubscriptionAvailable) return false
        if (userAccountEditionAvailable != that.userAccountEditionAvailable) return false
        if (recordActivityAvailable != that.recordActivityAvailable) return false
        if (friendsManagementAvailable != that.friendsManagementAvailable) return false
        if (equipmentManagementAvailable != that.equipmentManagementAvailable) return false
        if (checkInOnSocialMediaAvailable != that.checkInOnSocialMediaAvailable) return false
        if (messageManagementAvailable != that.messageManagementAvailable) return false
        if (distanceMarkersAvailable != that.distanceMarkersAvailable) return false
        if (labelMarkersAvailable != that.labelMarkersAvailable) return false
        if (showHideStatusAvailable != that.showHideStatusAvailable) return false
        // The last value's comparison becomes the result directly, which saves one more if
        // statement.
        return showPremiumMapLayersAvailable == that.showPremiumMapLayersAvailable
    }

    // Builds the hash the usual 31-multiplier way, starting from the zoom level and folding in
    // each flag in the same order equals checks them. Boolean.hashCode gives 1231 for true and
    // 1237 for false.
    override fun hashCode(): Int {
        var result = maxAllowedOSMZoom
        // For example, zoom 15 with trails visible gives 31 * 15 + 1231 = 1696 at this step. Later
        // multiplications can overflow Int, which simply wraps around and is harmless for a hash.
        result = 31 * result + trailsVisible.hashCode()
        result = 31 * result + poisVisible.hashCode()
        result = 31 * result + mapObjectStatusVisible.hashCode()
        result = 31 * result + mapContentSearchable.hashCode()
        result = 31 * result + userLocationVisible.hashCode()
        result = 31 * result + shareLocationAvailable.hashCode()
        result = 31 * result + landscapeModeAvailable.hashCode()
        result = 31 * result + premiumMapObjectVisible.hashCode()
        result = 31 * result + mapBackgroundAvailableOffline.hashCode()
        result = 31 * result + mapBackgroundDownloadable.hashCode()
        result = 31 * result + parkingAutoDetectionAvailable.hashCode()
        result = 31 * result + mapObjectStatusAvailableOffline.hashCode()
        result = 31 * result + routeEditionAvailable.hashCode()
        result = 31 * result + routeSharingAvailable.hashCode()
        result = 31 * result + routeSubscriptionAvailable.hashCode()
        result = 31 * result + layerSubscriptionAvailable.hashCode()
        result = 31 * result + userAccountEditionAvailable.hashCode()
        result = 31 * result + recordActivityAvailable.hashCode()
        result = 31 * result + friendsManagementAvailable.hashCode()
        result = 31 * result + equipmentManagementAvailable.hashCode()
        result = 31 * result + checkInOnSocialMediaAvailable.hashCode()
        result = 31 * result + messageManagementAvailable.hashCode()
        // The four flags assigned in the init block are folded in last, the same order in which
        // equals compares them.
        result = 31 * result + distanceMarkersAvailable.hashCode()
        result = 31 * result + labelMarkersAvailable.hashCode()
        result = 31 * result + showHideStatusAvailable.hashCode()
        result = 31 * result + showPremiumMapLayersAvailable.hashCode()
        // Equal objects always give the same value here, because the same fields feed the same
        // arithmetic. Unequal objects may still collide, since 27 fields are squeezed into one
        // Int.
        return result
    }
}
