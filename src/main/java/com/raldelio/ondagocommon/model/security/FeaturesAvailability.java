/*
 * Carries a fixed set of 28 feature flags plus one zoom limit, all set once by the constructor and
 * read back through getters that add no logic. Every field is final, so an instance never changes
 * after construction. Value equality compares all 29 fields, while the hash mixes only 27 of them.
 */
package com.raldelio.ondagocommon.model.security;

@Deprecated
public class FeaturesAvailability {

	/**
	 * Upper bound for the OSM zoom level, kept exactly as given: no range is checked, so negative
	 * or very large values pass through unchanged.
	 */
	private final int maxAllowedOSMZoom;
	private final boolean trailsVisible;
	private final boolean poisVisible;
	private final boolean mapObjectStatusVisible;
	private final boolean mapContentSearchable;
	private final boolean userLocationVisible;
	private final boolean shareLocationAvailable;
	private final boolean landscapeModeAvailable;
	private final boolean premiumMapObjectVisible;
	private final boolean mapBackgroundAvailableOffline;
	private final boolean mapBackgroundDownloadable;
	private final boolean parkingAutoDetectionAvailable;
	private final boolean mapObjectStatusAvailableOffline;
	private final boolean routeEditionAvailable;
	private final boolean routeSharingAvailable;
	private final boolean routeSubscriptionAvailable;
	private final boolean layerSubscriptionAvailable;
	private final boolean userAccountEditionAvailable;
	private final boolean recordActivityAvailable;
	private final boolean friendsManagementAvailable;
	private final boolean equipmentManagementAvailable;
	private final boolean checkInOnSocialMediaAvailable;
	private final boolean messageManagementAvailable;
	private final boolean distanceMarkersAvailable;
	private final boolean labelMarkersAvailable;
	private final boolean showHideStatusAvailable;
	private final boolean showPremiumMapLayersAvailable;
	/**
	 * Declared in this order, but the constructor takes adMobDisabled before
	 * addPrivateMapObjectAvailable; since both are boolean, swapping them at a call site still
	 * compiles and flips the two flags.
	 */
	private final boolean addPrivateMapObjectAvailable;
	private final boolean adMobDisabled;

	/**
	 * Takes all 29 values by position and has no defaults, so every caller must supply every flag;
	 * long runs of boolean parameters make the argument order the only thing tying each value to
	 * its field.
	 */
	public FeaturesAvailability(int maxAllowedOSMZoom, boolean trailsVisible, boolean poisVisible,
			boolean mapObjectStatusVisible, boolean mapContentSearchable, boolean userLocationVisible,
			boolean shareLocationAvailable, boolean landscapeModeAvailable, boolean premiumMapObjectVisible,
			boolean mapBackgroundAvailableOffline, boolean mapBackgroundDownloadable,
			boolean parkingAutoDetectionAvailable, boolean mapObjectStatusAvailableOffline,
			boolean routeEditionAvailable, boolean routeSharingAvailable, boolean routeSubscriptionAvailable,
			boolean layerSubscriptionAvailable, boolean userAccountEditionAvailable, boolean recordActivityAvailable,
			boolean friendsManagementAvailable, boolean equipmentManagementAvailable,
			boolean checkInOnSocialMediaAvailable, boolean messageManagementAvailable,
			boolean distanceMarkersAvailable, boolean labelMarkersAvailable, boolean showHideStatusAvailable,
			boolean showPremiumMapLayersAvailable, boolean adMobDisabled, boolean addPrivateMapObjectAvailable) {

		this.maxAllowedOSMZoom = maxAllowedOSMZoom;
		this.trailsVisible = trailsVisible;
		this.poisVisible = poisVisible;
		this.mapObjectStatusVisible = mapObjectStatusVisible;
		this.mapContentSearchable = mapContentSearchable;
		this.userLocationVisible = userLocationVisible;
		this.shareLocationAvailable = shareLocationAvailable;
		this.landscapeModeAvailable = landscapeModeAvailable;
		this.premiumMapObjectVisible = premiumMapObjectVisible;
		this.mapBackgroundAvailableOffline = mapBackgroundAvailableOffline;
		this.mapBackgroundDownloadable = mapBackgroundDownloadable;
		this.parkingAutoDetectionAvailable = parkingAutoDetectionAvailable;
		this.mapObjectStatusAvailableOffline = mapObjectStatusAvailableOffline;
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
		// Assigned by name, so this body is unaffected by the differing parameter order; only
		// callers need to follow the signature's order.
		this.addPrivateMapObjectAvailable = addPrivateMapObjectAvailable;
		this.adMobDisabled = adMobDisabled;
	}

	/**
	 * Returns the zoom limit as stored; nothing here clamps it to a valid zoom range.
	 */
	public int getMaxAllowedOSMZoom() {
		return this.maxAllowedOSMZoom;
	}

	public boolean isTrailsVisible() {
		return this.trailsVisible;
	}

	public boolean isPoisVisible() {
		return this.poisVisible;
	}

	public boolean isMapObjectStatusVisible() {
		return this.mapObjectStatusVisible;
	}
	
	public boolean isMapContentSearchable() {
		return this.mapContentSearchable;
	}

	public boolean isUserLocationVisible() {
		return this.userLocationVisible;
	}

	public boolean isShareLocationAvailable() {
		return this.shareLocationAvailable;
	}

	public boolean isLandscapeModeAvailable() {
		return this.landscapeModeAvailable;
	}

	/**
	 * Reads premiumMapObjectVisible; there is no field named premiumMapObjectAvailable, so this
	 * getter's name differs from the field it returns.
	 */
	public boolean isPremiumMapObjectAvailable() {
		return this.premiumMapObjectVisible;
	}

	public boolean isMapBackgroundAvailableOffline() {
		return this.mapBackgroundAvailableOffline;
	}

	public boolean isMapBackgroundDownloadable() {
		return this.mapBackgroundDownloadable;
	}

	public boolean isParkingAutoDetectionAvailable() {
		return this.parkingAutoDetectionAvailable;
	}
	
	public boolean isMapObjectStatusAvailableOffline() {
		return this.mapObjectStatusAvailableOffline;
	}
	
	public boolean isRouteEditionAvailable() {
		return this.routeEditionAvailable;
	}
	
	public boolean isRouteSharingAvailable() {
		return this.routeSharingAvailable;
	}
	
	public boolean isRouteSubscriptionAvailable() {
		return this.routeSubscriptionAvailable;
	}
	
	public boolean isLayerSubscriptionAvailable() {
		return layerSubscriptionAvailable;
	}

	public boolean isUserAccountEditionAvailable() {
		return this.userAccountEditionAvailable;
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

	public boolean isCheckInOnSocialMediaAvailable() {
		return checkInOnSocialMediaAvailable;
	}

	public boolean isMessageManagementAvailable() {
		return messageManagementAvailable;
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
	
	/**
	 * Unlike most flags in this class, true here means something is turned off rather than made
	 * available.
	 */
	public boolean isAdMobDisabled() {
		return adMobDisabled;
	}
	
	public boolean isAddPrivateMapObjectAvailable() {
		return addPrivateMapObjectAvailable;
	}
	
	/**
	 * Uses the common 31-multiplier scheme, mapping each boolean to 1231 for true and 1237 for
	 * false, the same values Boolean.hashCode returns; int overflow simply wraps around.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Starting from 1, a true distanceMarkersAvailable gives 31 * 1 + 1231 = 1262; a false
		// equipmentManagementAvailable on the next line then gives 31 * 1262 + 1237 = 40359.
		result = prime * result + (distanceMarkersAvailable ? 1231 : 1237);
		result = prime * result + (equipmentManagementAvailable ? 1231 : 1237);
		result = prime * result + (checkInOnSocialMediaAvailable ? 1231 : 1237);
		result = prime * result + (messageManagementAvailable ? 1231 : 1237);
		result = prime * result + (friendsManagementAvailable ? 1231 : 1237);
		result = prime * result + (labelMarkersAvailable ? 1231 : 1237);
		result = prime * result + (landscapeModeAvailable ? 1231 : 1237);
		result = prime * result + (mapBackgroundAvailableOffline ? 1231 : 1237);
		result = prime * result + (mapBackgroundDownloadable ? 1231 : 1237);
		result = prime * result + (mapContentSearchable ? 1231 : 1237);
		result = prime * result + (mapObjectStatusAvailableOffline ? 1231 : 1237);
		result = prime * result + (mapObjectStatusVisible ? 1231 : 1237);
		// The zoom enters as its raw int, so zooms 10 and 11 with otherwise equal flags give
		// hashes that differ by 31 to the 14th power, wrapped to int, since 14 more steps follow.
		result = prime * result + maxAllowedOSMZoom;
		result = prime * result + (parkingAutoDetectionAvailable ? 1231 : 1237);
		result = prime * result + (poisVisible ? 1231 : 1237);
		result = prime * result + (premiumMapObjectVisible ? 1231 : 1237);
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
		// addPrivateMapObjectAvailable and adMobDisabled are not mixed in, so instances differing
		// only in those two flags share a hash; equals still tells them apart, and equal objects
		// always get equal hashes.
		return result;
	}

	/**
	 * Compares the fields one by one and returns false at the first mismatch; the order of the
	 * checks only changes how early it stops, not the result.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Checking getClass rather than using instanceof means a subclass instance never equals a
		// plain FeaturesAvailability, even with identical fields, which keeps the comparison
		// symmetric.
		if (getClass() != obj.getClass()) return false;
		FeaturesAvailability other = (FeaturesAvailability) obj;
		if (distanceMarkersAvailable != other.distanceMarkersAvailable) return false;
		if (equipmentManagementAvailable != other.equipmentManagementAvailable) return false;
		if (checkInOnSocialMediaAvailable != other.checkInOnSocialMediaAvailable) return false;
		if (messageManagementAvailable != other.messageManagementAvailable) return false;
		if (friendsManagementAvailable != other.friendsManagementAvailable) return false;
		if (labelMarkersAvailable != other.labelMarkersAvailable) return false;
		if (landscapeModeAvailable != other.landscapeModeAvailable) return false;
		if (mapBackgroundAvailableOffline != other.mapBackgroundAvailableOffline) return false;
		if (mapBackgroundDownloadable != other.mapBackgroundDownloadable) return false;
		if (mapContentSearchable != other.mapContentSearchable) return false;
		if (mapObjectStatusAvailableOffline != other.mapObjectStatusAvailableOffline) return false;
		if (mapObjectStatusVisible != other.mapObjectStatusVisible) return false;
		if (maxAllowedOSMZoom != other.maxAllowedOSMZoom) return false;
		if (parkingAutoDetectionAvailable != other.parkingAutoDetectionAvailable) return false;
		if (poisVisible != other.poisVisible) return false;
		if (premiumMapObjectVisible != other.premiumMapObjectVisible) return false;
		if (recordActivityAvailable != other.recordActivityAvailable) return false;
		if (routeEditionAvailable != other.routeEditionAvailable) return false;
		if (routeSharingAvailable != other.routeSharingAvailable) return false;
		if (routeSubscriptionAvailable != other.routeSubscriptionAvailable) return false;
		if (layerSubscriptionAvailable != other.layerSubscriptionAvailable) return false;
		if (shareLocationAvailable != other.shareLocationAvailable) return false;
		if (showHideStatusAvailable != other.showHideStatusAvailable) return false;
		if (showPremiumMapLayersAvailable != other.showPremiumMapLayersAvailable) return false;
		if (trailsVisible != other.trailsVisible) return false;
		if (userAccountEditionAvailable != other.userAccountEditionAvailable) return false;
		if (addPrivateMapObjectAvailable != other.addPrivateMapObjectAvailable) return false;
		if (adMobDisabled != other.adMobDisabled) return false;
		// Comparing userLocationVisible last yields the result directly; reaching this line means
		// the other 28 fields already matched.
		return userLocationVisible == other.userLocationVisible;
	}

}
