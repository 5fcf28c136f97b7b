/*
 * Combines one or more FeaturesAvailability records and the current network connection quality
 * into one immutable set of feature flags plus a map zoom limit. fromFeaturesAvailability walks
 * the records. It ORs each flag across them, keeps the largest zoom, and applies the connection
 * quality to the two map flags that depend on offline support. The constructor stores the merged
 * values in final fields that are read only through getters. equals and hashCode compare all
 * twenty-eight fields by value, so two merges that yield the same flags are equal.
 */
package com.raldelio.ondagocommon.security;

import com.raldelio.ondagocommon.model.security.FeaturesAvailability;
import com.raldelio.ondagocommon.network.NetworkManager;

/**
 * Immutable value object: every field is final and set once in the constructor, so a change in
 * permissions or connectivity needs a new instance built by fromFeaturesAvailability.
 */
public class EffectiveFeaturesAvailability {


    /** Maximum allowed OSM zoom on map */
    private final int maxAllowedOSMZoom;
    /** Flag indicating if on map user location should be visible */
    private final boolean userLocationVisible;
    /** Flag indicating if user can share their location */
    private final boolean shareLocationAvailable;
    /** Landscape mode availability */
    private final boolean landscapeModeAvailable;
    /** Premium map objects availability */
    private final boolean premiumMapObjectAvailable;
    /** Flag indicating if map content can be searched for */
    private final boolean mapContentSearchable;
    /** Flag indicating if trails can be visible on on map */
    private final boolean trailsVisible;
    /** Flag indicating if pois can be visible on on map */
    private final boolean poisVisible;
    /** Flag indicating if map background can be visible on map */
    private final boolean mapBackgroundAvailable;
    /** Flag indicating if map background can be downloaded */
    private final boolean mapBackgroundDownloadable;
    /** Automatic parking spot detection availability */
    private final boolean parkingAutoDetectionAvailable;
    /** Map object status availability */
    private final boolean mapObjectStatusAvailable;
    /** Flag indicating if user can edit routes */
    private final boolean routeEditionAvailable;
    /** Flag indicating if user can set / change route sharing type (private, friends, public) */
    private final boolean routeSharingAvailable;
    /** Flag indicating if user can suscribe to route notifications */
    private final boolean routeSubscriptionAvailable;
    /** Flag indicating if user can suscribe to layer notifications */
    private final boolean layerSubscriptionAvailable;
    /** AccountEdition feature availability */
    private final boolean userAccountEditionAvailable;
    /** Flag indicating if user can record activity */
    private final boolean recordActivityAvailable;
    /** Flag indicating if user can manage friends */
    private final boolean friendsManagementAvailable;
    /** Equipment Management availability */
    private final boolean equipmentManagementAvailable;
    /** Flag indicating if user can check in on social media */
    private final boolean checkInOnSocialMediaAvailable;
    /** Flag indicating if user can manage messages */
    private final boolean messageManagementAvailable;
    /** Flag indicating if user can manage distance markers */
    private final boolean distanceMarkersAvailable;
    /** Flag indicating if user can manage label markers */
    private final boolean labelMarkersAvailable;
    /** Flag indicating if user can show/hide its status on network */
    private final boolean showHideStatusAvailable;
    /** Flag indicating if user can show/hide premium map layers */
    private final boolean showPremiumMapLayersAvailable;
    /** Flag indicating if user can add private map objects */
    private final boolean addPrivateMapObjectAvailable;
    /** Flag indicating if AdMob is disabled */
    private final boolean adMobDisabled;

    /**
     * The parameter order is not the field order: mapContentSearchable comes second, and
     * adMobDisabled comes before addPrivateMapObjectAvailable. Because almost every argument is a
     * positional boolean, swapping two of them still compiles and silently exchanges two features.
     * Any change here must be repeated at both call sites in fromFeaturesAvailability.
     */
    public EffectiveFeaturesAvailability(int maxAllowedOSMZoom,
                                         boolean mapContentSearchable,
                                         boolean userLocationVisible,
                                         boolean shareLocationAvailable,
                                         boolean landscapeModeAvailable,
                                         boolean premiumMapObjectAvailable,
                                         boolean trailsVisible,
                                         boolean poisVisible,
                                         boolean mapBackgroundAvailable,
                                         boolean mapBackgroundDownloadable,
                                         boolean parkingAutoDetectionAvailable,
                                         boolean mapObjectStatusAvailable,
                                         boolean routeEditionAvailable,
                                         boolean routeSharingAvailable,
                                         boolean routeSubscriptionAvailable,
                                         boolean layerSubscriptionAvailable,
                                         boolean userAccountEditionAvailable,
                                         boolean recordActivityAvailable,
                                         boolean friendsManagementAvailable,
                                         boolean equipmentManagementAvailable,
                                         boolean checkInOnSocialMediaAvailable,
                                         boolean messageManagementAvailable,
                                         boolean distanceMarkersAvailable,
                                         boolean labelMarkersAvailable,
                                         boolean showHideStatusAvailable,
                                         boolean showPremiumMapLayersAvailable,
                                         boolean adMobDisabled,
                                         boolean addPrivateMapObjectAvailable) {
        // Values are stored exactly as given, with no range check on the zoom and no link enforced
        // between flags. For example, mapBackgroundDownloadable may be true while
        // mapBackgroundAvailable is false.
        this.maxAllowedOSMZoom = maxAllowedOSMZoom;
        this.userLocationVisible = userLocationVisible;
        this.shareLocationAvailable = shareLocationAvailable;
        this.landscapeModeAvailable = landscapeModeAvailable;
        this.premiumMapObjectAvailable = premiumMapObjectAvailable;
        this.mapContentSearchable = mapContentSearchable;
        this.trailsVisible = trailsVisible;
        this.poisVisible = poisVisible;
        this.mapBackgroundAvailable = mapBackgroundAvailable;
        this.mapBackgroundDownloadable = mapBackgroundDownloadable;
        this.parkingAutoDetectionAvailable = parkingAutoDetectionAvailable;
        this.mapObjectStatusAvailable = mapObjectStatusAvailable;
        this.routeEditionAvailable = routeEditionAvailable;
        this.routeSharingAvailable = routeSharingAvailable;
        this.routeSubscriptionAvailable = routeSubscriptionAvailable;
        this.layerSubscriptionAvailable = layerSubscriptionAvailable;
        this.userAccountEditionAvailable = userAccountEditionAvailable;
        this.recordActivityAvailable = recordActivityAvailable;
        this.friendsManagementAvailable = friendsManagementAvailable;
        this.equipmentManagementAvailable = equipmentManagementAvailable;
        this.checkInOnSocialMediaAvailable = checkInOnSocialMediaAvailable;
        this.messageManagementAvailable = messageManagementAvailable;
        this.distanceMarkersAvailable = distanceMarkersAvailable;
        this.labelMarkersAvailable = labelMarkersAvailable;
        this.showHideStatusAvailable = showHideStatusAvailable;
        this.showPremiumMapLayersAvailable = showPremiumMapLayersAvailable;
        this.addPrivateMapObjectAvailable = addPrivateMapObjectAvailable;
        this.adMobDisabled = adMobDisabled;
    }

    /**
     * When built by fromFeaturesAvailability, this is the largest zoom among the records, or 8
     * when no records were given.
     */
    public int getMaxAllowedOSMZoom() {
        return maxAllowedOSMZoom;
    }

    public boolean isUserLocationVisible() {
        return userLocationVisible;
    }

    public boolean isShareLocationAvailable() {
        return shareLocationAvailable;
    }

    public boolean isLandscapeModeAvailable() {
        return landscapeModeAvailable;
    }

    public boolean isPremiumMapObjectAvailable() {
        return premiumMapObjectAvailable;
    }

    public boolean isMapContentSearchable() {
        return mapContentSearchable;
    }

    public boolean isTrailsVisible() {
        return trailsVisible;
    }

    public boolean isPOIsVisible() {
        return poisVisible;
    }

    /**
     * Already reflects the network quality passed to the factory at build time. It does not follow
     * later connectivity changes, so callers must rebuild the object when the connection drops or
     * returns.
     */
    public boolean isMapBackgroundAvailable() {
        return mapBackgroundAvailable;
    }

    public boolean isMapBackgroundDownloadable() {
        return mapBackgroundDownloadable;
    }

    public boolean isParkingAutoDetectionAvailable() {
        return parkingAutoDetectionAvailable;
    }

    /**
     * Like the map background flag, this is fixed at build time. It combines the record's
     * visibility flag with its offline availability and the connection quality seen then.
     */
    public boolean isMapObjectStatusAvailable() {
        return mapObjectStatusAvailable;
    }

    public boolean isRouteEditionAvailable() {
        return routeEditionAvailable;
    }

    public boolean isRouteSharingAvailable() {
        return routeSharingAvailable;
    }

    public boolean isRouteSubscriptionAvailable() {
        return routeSubscriptionAvailable;
    }

    public boolean isLayerSubscriptionAvailable() {
        return layerSubscriptionAvailable;
    }

    public boolean isUserAccountEditionAvailable() {
        return userAccountEditionAvailable;
    }

    public boolean isRecordActivityAvailable() {
        return recordActivityAvailable;
    }

    public boolean isFriendsManagementAvailable() {
        return friendsManagementAvailable;
    }

    public boolean isEquipmentManagementAvailable() {
        return equipmentManagementAvailable;
    }

    public boolean isMessageManagementAvailable() {
        return messageManagementAvailable;
    }

    public boolean isCheckInOnSocialMediaAvailable() {
        return checkInOnSocialMediaAvailable;
    }

    public boolean isDistanceMarkersAvailable() {
        return distanceMarkersAvailable;
    }

    public boolean isLabelMarkersAvailable() {
        return labelMarkersAvailable;
    }

    public boolean isShowHideStatusAvailable() {
        return showHideStatusAvailable;
    }

    public boolean isShowPremiumMapLayersAvailable() {
        return showPremiumMapLayersAvailable;
    }

    public boolean isAddPrivateMapObjectAvailable() {
        return addPrivateMapObjectAvailable;
    }

    /**
     * Inverted sense compared with the other flags: true means ads are turned off. The merge still
     * ORs it, so a single record that disables ads disables them for the whole result.
     */
    public boolean isAdMobDisabled() {
        return adMobDisabled;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier accumulation. Each boolean adds 1231 when true and 1237 when
        // false, the same constants Boolean.hashCode uses. For example, starting from result 1, a
        // true first flag gives 31*1+1231 = 1262 and a false one gives 1268. Overflow simply wraps
        // in int arithmetic, which is allowed for a hash. The field list must stay identical to
        // the one in equals, or equal objects could hash differently.
        final int prime = 31;
        int result = 1;
        result = prime * result + (distanceMarkersAvailable ? 1231 : 1237);
        result = prime * result + (equipmentManagementAvailable ? 1231 : 1237);
        result = prime * result + (checkInOnSocialMediaAvailable ? 1231 : 1237);
        result = prime * result + (messageManagementAvailable ? 1231 : 1237);
        result = prime * result + (friendsManagementAvailable ? 1231 : 1237);
        result = prime * result + (labelMarkersAvailable ? 1231 : 1237);
        result = prime * result + (landscapeModeAvailable ? 1231 : 1237);
        result = prime * result + (mapBackgroundAvailable ? 1231 : 1237);
        result = prime * result + (mapBackgroundDownloadable ? 1231 : 1237);
        result = prime * result + (mapContentSearchable ? 1231 : 1237);
        result = prime * result + (mapObjectStatusAvailable ? 1231 : 1237);
        // The zoom is mixed in as its raw int value; every other step folds in a boolean constant.
        result = prime * result + maxAllowedOSMZoom;
        result = prime * result + (parkingAutoDetectionAvailable ? 1231 : 1237);
        result = prime * result + (poisVisible ? 1231 : 1237);
        result = prime * result + (premiumMapObjectAvailable ? 1231 : 1237);
        result = prime * result + (recordActivityAvailable ? 1231 : 1237);
        result = prime * result + (routeEditionAvailable ? 1231 : 1237);
        result = prime * result + (routeSharingAvailable ? 1231 : 1237);
        result = prime * result + (routeSubscriptionAvailable ? 1231 : 1237);
        result = prime * result + (layerSubscriptionAvailable ? 1231 : 1237);
        result = prime * result + (shareLocationAvailable ? 1231 : 1237);
        result = prime * result + (showHideStatusAvailable ? 1231 : 1237);
        result = prime * result + (showPremiumMapLayersAvailable ? 1231 : 1237);
        result = prime * result + (trailsVisible ? 1231 : 1237);
        result = prime * result + (userAccountEditionAvailable ? 1231 : 1237);
        result = prime * result + (userLocationVisible ? 1231 : 1237);
        result = prime * result + (adMobDisabled ? 1231 : 1237);
        result = prime * result + (addPrivateMapObjectAvailable ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity shortcut; it also makes an object equal to itself without comparing the
        // twenty-eight fields.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses exact class comparison rather than instanceof, so an instance of any subclass is
        // never equal to an instance of this class. This keeps equals symmetric.
        if (getClass() != obj.getClass())
            return false;
        // The cast cannot fail here because the class check above has already guaranteed the
        // runtime type.
        EffectiveFeaturesAvailability other = (EffectiveFeaturesAvailability) obj;
        if (distanceMarkersAvailable != other.distanceMarkersAvailable)
            return false;
        if (equipmentManagementAvailable != other.equipmentManagementAvailable)
            return false;
        if (checkInOnSocialMediaAvailable != other.checkInOnSocialMediaAvailable)
            return false;
        if (messageManagementAvailable != other.messageManagementAvailable)
            return false;
        if (friendsManagementAvailable != other.friendsManagementAvailable)
            return false;
        if (labelMarkersAvailable != other.labelMarkersAvailable)
            return false;
        if (landscapeModeAvailable != other.landscapeModeAvailable)
            return false;
        if (mapBackgroundAvailable != other.mapBackgroundAvailable)
            return false;
        if (mapBackgroundDownloadable != other.mapBackgroundDownloadable)
            return false;
        if (mapContentSearchable != other.mapContentSearchable)
            return false;
        if (mapObjectStatusAvailable != other.mapObjectStatusAvailable)
            return false;
        // The zoom is compared as a plain int; all other checks compare booleans. The first
        // differing field returns false immediately, so the order of checks only affects speed,
        // not the result.
        if (maxAllowedOSMZoom != other.maxAllowedOSMZoom)
            return false;
        if (parkingAutoDetectionAvailable != other.parkingAutoDetectionAvailable)
            return false;
        if (poisVisible != other.poisVisible)
            return false;
        if (premiumMapObjectAvailable != other.premiumMapObjectAvailable)
            return false;
        if (recordActivityAvailable != other.recordActivityAvailable)
            return false;
        if (routeEditionAvailable != other.routeEditionAvailable)
            return false;
        if (routeSharingAvailable != other.routeSharingAvailable)
            return false;
        if (routeSubscriptionAvailable != other.routeSubscriptionAvailable)
            return false;
        if (layerSubscriptionAvailable != other.layerSubscriptionAvailable)
            return false;
        if (shareLocationAvailable != other.shareLocationAvailable)
            return false;
        if (showHideStatusAvailable != other.showHideStatusAvailable)
            return false;
        if (showPremiumMapLayersAvailable != other.showPremiumMapLayersAvailable)
            return false;
        if (trailsVisible != other.trailsVisible)
            return false;
        if (userAccountEditionAvailable != other.userAccountEditionAvailable)
            return false;
        if (userLocationVisible != other.userLocationVisible)
            return false;
        if (adMobDisabled != other.adMobDisabled)
            return false;
        if (addPrivateMapObjectAvailable != other.addPrivateMapObjectAvailable)
            return false;
        // Reached only when all twenty-eight fields match, the same set that hashCode covers.
        return true;
    }

    /**
     * Merges any number of records into one effective set. The array may be null or empty, and
     * either case yields the fixed minimal configuration below. Elements must be non-null, because
     * each one is dereferenced at its first zoom read. networkQuality is only consulted for the
     * map background and map object status flags.
     */
    public static EffectiveFeaturesAvailability fromFeaturesAvailability(
            NetworkManager.NetworkConnectionQuality networkQuality,
            FeaturesAvailability ...featureAv) {
        EffectiveFeaturesAvailability efa;
        if (featureAv != null && featureAv.length > 0) {
            // Despite the name, this keeps the largest zoom seen, not the smallest. It starts at
            // 0, so a record reporting a negative zoom never lowers it. For example, records with
            // zooms 12 and 16 give 16 in either order. If every record reports 0, the result is 0,
            // not the default 8 used when no records are given.
            int minMaxAllowedOSMZoom = 0;
            // Each flag starts false and becomes true as soon as any record grants it, making the
            // merge a logical OR. The result is therefore as permissive as the most permissive
            // record.
            boolean mapContentSearchable = false;
            boolean userLocationVisible = false;
            boolean shareLocationAvailable = false;
            boolean landscapeModeAvailable = false;
            boolean premiumMapObjectAvailable = false;
            boolean trailsVisible = false;
            boolean poisVisible = false;
            boolean mapBackgroundAvailable = false;
            boolean mapBackgroundDownloadable = false;
            boolean parkingAutoDetectionAvailable = false;
            boolean mapObjectStatusAvailable = false;
            boolean routeEditionAvailable = false;
            boolean routeSharingAvailable = false;
            boolean routeSubscriptionAvailable = false;
            boolean layerSubscriptionAvailable = false;
            boolean userAccountEditionAvailable = false;
            boolean recordActivityAvailable = false;
            boolean friendsManagementAvailable = false;
            boolean equipmentManagementAvailable = false;
            boolean checkInOnSocialMediaAvailable = false;
            boolean messageManagementAvailable = false;
            boolean distanceMarkersAvailable = false;
            boolean labelMarkersAvailable = false;
            boolean showHideStatusAvailable = false;
            boolean showPremiumMapLayersAvailable = false;
            boolean addPrivateMapObjectAvailable = false;
            boolean adMobDisabled = false;


             // OR and max are both order-independent, so the merged result does not depend on the
             // order of the records. Once a flag is true, its guard skips further getter calls for
             // that flag. For example, with trailsVisible false, true, false across three records,
             // the flag becomes true at the second record and the third is not asked.
             for(FeaturesAvailability fa : featureAv) {


                 // Takes the larger zoom of the running value and this record.
                 if (minMaxAllowedOSMZoom < fa.getMaxAllowedOSMZoom()) {
                     minMaxAllowedOSMZoom = fa.getMaxAllowedOSMZoom();
                 }

                 if (!mapContentSearchable) {
                     mapContentSearchable = fa.isMapContentSearchable();
                 }

                 if (!userLocationVisible) {
                     userLocationVisible = fa.isUserLocationVisible();
                 }

                 if (!shareLocationAvailable) {
                     shareLocationAvailable = fa.isShareLocationAvailable();
                 }

                 if (!landscapeModeAvailable) {
                     landscapeModeAvailable = fa.isLandscapeModeAvailable();
                 }

                 if (!premiumMapObjectAvailable) {
                     premiumMapObjectAvailable = fa.isPremiumMapObjectAvailable();
                 }

                 if (!trailsVisible) {
                     trailsVisible = fa.isTrailsVisible();
                 }

                 if (!poisVisible) {
                     poisVisible = fa.isPoisVisible();
                 }

                 // This flag is derived from the record's offline support and the connection
                 // quality, not copied from the record. It is false only when the record cannot
                 // show the background offline and the quality is NONE. Any other quality,
                 // including a null networkQuality (NONE.equals(null) is false), makes it true at
                 // the first record. For example, under NONE with records marked offline false
                 // then offline true, the flag is false after the first record and true after the
                 // second.
                 if (!mapBackgroundAvailable) {
                     if (!fa.isMapBackgroundAvailableOffline() && NetworkManager.NetworkConnectionQuality.NONE.equals(networkQuality)) {
                         // Assigning false here leaves the flag unchanged. Later records can still
                         // turn it true, because the guard above keeps checking while the flag is
                         // false.
                         mapBackgroundAvailable = false;
                     } else {
                         mapBackgroundAvailable = true;
                     }

                 }


                 if (!mapBackgroundDownloadable) {
                     mapBackgroundDownloadable = fa.isMapBackgroundDownloadable();
                 }

                 if (!parkingAutoDetectionAvailable) {
                     parkingAutoDetectionAvailable = fa.isParkingAutoDetectionAvailable();
                 }

                 if (!mapObjectStatusAvailable) {
                     // Needs two conditions from the same record: status visible, and either
                     // offline support or a connection quality other than NONE. For example, a
                     // record with status visible but no offline support gives false under NONE
                     // and true under any other quality. A record with status not visible never
                     // sets it, whatever the connection.
                     if (!fa.isMapObjectStatusVisible() || (!fa.isMapObjectStatusAvailableOffline() && NetworkManager.NetworkConnectionQuality.NONE.equals(networkQuality)))
                         mapObjectStatusAvailable = false;
                     else {
                         mapObjectStatusAvailable = true;
                     }
                 }


                 // From here on, each flag is copied from the record with the same OR guard. No
                 // network rule applies to these.
                 if (!routeEditionAvailable) {
                     routeEditionAvailable = fa.isRouteEditionAvailable();
                 }

                 if (!routeSharingAvailable) {
                     routeSharingAvailable = fa.isRouteSharingAvailable();
                 }

                 if (!routeSubscriptionAvailable) {
                     routeSubscriptionAvailable = fa.isRouteSubscriptionAvailable();
                 }

                 if (!layerSubscriptionAvailable) {
                     layerSubscriptionAvailable = fa.isLayerSubscriptionAvailable();
                 }

                 if (!userAccountEditionAvailable) {
                     userAccountEditionAvailable = fa.isUserAccountEditionAvailable();
                 }

                 if (!recordActivityAvailable) {
                     recordActivityAvailable = fa.isRecordActivityAvailable();
                 }

                 if (!friendsManagementAvailable) {
                     friendsManagementAvailable = fa.isFriendsManagementAvailable();
                 }

                 if (!equipmentManagementAvailable) {
                     equipmentManagementAvailable = fa.isEquipmentManagementAvailable();
                 }

                 if (!checkInOnSocialMediaAvailable) {
                     checkInOnSocialMediaAvailable = fa.isCheckInOnSocialMediaAvailable();
                 }

                 if (!messageManagementAvailable) {
                     messageManagementAvailable = fa.isMessageManagementAvailable();
                 }

                 if (!distanceMarkersAvailable) {
                     distanceMarkersAvailable = fa.isDistanceMarkersAvailable();
                 }

                 if (!labelMarkersAvailable) {
                     labelMarkersAvailable = fa.isLabelMarkersAvailable();
                 }

                 if (!showHideStatusAvailable) {
                     showHideStatusAvailable = fa.isShowHideStatusAvailable();
                 }

                 if (!showPremiumMapLayersAvailable) {
                     showPremiumMapLayersAvailable = fa.isShowPremiumMapLayersAvailable();
                 }

                 // ORed like the others, so any record that disables ads wins over records that
                 // show them.
                 if (!adMobDisabled) {
                     adMobDisabled = fa.isAdMobDisabled();
                 }

                 // The last flag in the loop. Its argument position at construction is after
                 // adMobDisabled, not before it.
                 if (!addPrivateMapObjectAvailable) {
                     addPrivateMapObjectAvailable = fa.isAddPrivateMapObjectAvailable();
                 }

            }
            // The argument order follows the constructor signature, not the order of the local
            // declarations. adMobDisabled is passed before addPrivateMapObjectAvailable, and
            // mapContentSearchable comes right after the zoom.
            efa = new EffectiveFeaturesAvailability(minMaxAllowedOSMZoom, mapContentSearchable, userLocationVisible, shareLocationAvailable, landscapeModeAvailable, premiumMapObjectAvailable, trailsVisible, poisVisible, mapBackgroundAvailable, mapBackgroundDownloadable, parkingAutoDetectionAvailable, mapObjectStatusAvailable, routeEditionAvailable, routeSharingAvailable, routeSubscriptionAvailable, layerSubscriptionAvailable, userAccountEditionAvailable, recordActivityAvailable, friendsManagementAvailable, equipmentManagementAvailable, checkInOnSocialMediaAvailable, messageManagementAvailable, distanceMarkersAvailable, labelMarkersAvailable, showHideStatusAvailable, showPremiumMapLayersAvailable, adMobDisabled, addPrivateMapObjectAvailable);

        } else { // no featuresAvailability .. minimum configuration
            // Fixed fallback: zoom 8, and only the seventeenth argument,
            // userAccountEditionAvailable, is true. Every other feature is off, and adMobDisabled
            // is false, so ads stay enabled. networkQuality has no effect on this branch.
            efa = new EffectiveFeaturesAvailability(8, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false);
        }
        // The result is always non-null: one of the two branches above always assigns efa.
        return efa;
    }
}
