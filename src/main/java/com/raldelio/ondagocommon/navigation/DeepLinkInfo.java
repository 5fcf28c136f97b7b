/*
 * Holds the parameters parsed from a deep link as one mutable, serializable bean, and marks that
 * holder as deprecated. It keeps a validity flag, a set of ID strings naming the target, many
 * boolean destination flags, and display options such as titles, field IDs and permission
 * switches. Each value is stored and returned by a plain getter/setter pair, with no checks and no
 * links between fields. The equals and hashCode methods cover the same full set of fields, so two
 * holders match only when every flag and every reference agrees. Nothing here fills the fields
 * from a link or picks one destination; callers set and read them.
 */
package com.raldelio.ondagocommon.navigation;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MultiValue;

import java.io.Serializable;
import java.util.Objects;

/**
   * Encapsulates all deep link information to drive the deep link implementation. 
   */
  
  @Deprecated
  public class DeepLinkInfo implements Serializable {
  	  /**
  	   * Java serialization compares this value when reading a stored instance back. Changing it
  	   * makes earlier serialized holders fail to load with InvalidClassException. Adding a field
  	   * while keeping it at 1 stays readable, and the new field comes back with its default (false
  	   * or null).
  	   */
  	  private static final long serialVersionUID = 1L;
  	  
  	  /**
  	   * Starts false and is never derived from the other fields; a caller must set it explicitly.
  	   * It takes part in equals and hashCode like every other field.
  	   */
  	  private boolean valid;
  	  
  	  /**
  	   * Like every String field here, it starts null and may stay null. equals compares it with
  	   * Objects.equals, so two nulls count as equal.
  	   */
  	  private String applicationId;
      private String publisherId;
       
      /**
       * Target identifiers are independent of one another; nothing requires a map ID when a map
       * object ID is set, or the reverse.
       */
      private String mapBundleId;
      private String mapId;
      private String mapObjectId;
      private String recordedActivityId;
      private String sharedRecordedActivityId;
      private String friendRequestId;

      /**
       * Destination flags all start false. Nothing in this class keeps them mutually exclusive, so
       * several can be true at once, and none is preferred over another here.
       */
      private boolean forMapObjectDetail;
      private boolean forCatalog;
      private boolean forShareLocation;
      private boolean forShareLocationWithFriends;
      private boolean forShareLocationForEvent;
      private boolean forReceiveSharedLocationForEvent;
      private boolean forDataSync;
      private boolean forGenericDetail;
      private boolean forGenericList;
      private boolean forPrivacyPolicy;
      private boolean forTermsOfUse;
      private boolean forStartup;
      private boolean forMapAdmin;
      private boolean forStatusAdmin;
      private boolean forManageTrailStatus;
      private boolean forManagePOIStatus;
      private boolean forDownloadedMapBundleList;
      /**
       * This and the next field are plain strings kept among the boolean flags. They are compared
       * and hashed like the other references.
       */
      private String openingMessageId;
      private String mapObjectStatusTemplateId;
      
      /**
       * The access code flag, the code string and the dialog switch are separate fields. Setting
       * the code does not set either boolean.
       */
      private boolean forAccessCodes;
      private String accessCodeToAdd;
      private boolean popupAccessCodeEntryDialog;
       
      /**
       * Read through isForUpgradeToSubscription and written through the setter declared with a
       * different spelling; both touch this one field.
       */
      private boolean forUpgradeToSubscription;
      
      /**
       * Each of these flags starts false and is set only by its own setter.
       */
      private boolean forContributeToOndago;
      private boolean forShareInformation;
      private boolean forAuthentication;
      private boolean forEdition;
      private boolean forSettings;
      /**
       * Stored as given, with no format or null check.
       */
      private String dynamicViewId;
      private boolean forWorldMap;
      /**
       * Held by reference; equals and hashCode delegate to Location's own methods. When serialized
       * while non-null, Location must itself be serializable.
       */
      private Location location;

      /**
       * A boolean request flag followed by two datasource ID strings for loading and saving; no
       * rule ties the flag to the IDs.
       */
      private boolean loadEvoualaApplicationsList;
      private String loadFromEvoualaDatasourceId;
      private String saveToEvoualaDatasourceId;
      
      /**
       * Form publisher ID and form type are independent strings, both null until set.
       */
      private String formPublisherId;
      private String formType;
      
      private boolean forCustomScreen;
  
      /**
       * Free-form string with no fixed set of values checked here.
       */
      private String provider;
      
      /**
       * Kept in encoded form; this class never decodes or checks the waypoints and stores the
       * string next to a separate route ID.
       */
      private String encodedRouteWaypoints;
      private String routeId;
      
      /**
       * Stored unchanged; no URL parsing or checking happens here.
       */
      private String redirectUrl;
      
      /**
       * These four explicit false initializers match the boolean default. Deserialization of a
       * Serializable class skips field initializers, but since the default is also false the
       * result is the same either way.
       */
      private boolean canAdd = false;
      private boolean canDelete = false;
      private boolean canShowIcon = false;
      private boolean canSignOut = false;
      /**
       * Localized-looking values held as MultiValue references. Equality and hashing go through
       * MultiValue's own methods, and a non-null value must be serializable when the holder is
       * serialized.
       */
      private MultiValue<String> screenTitle;
      
      /**
       * Three field ID strings, each independent and null until set.
       */
      private String iconUrlFieldId;
      private String titleFieldId;
      private String summaryFieldId;
      private MultiValue<String> navigateToDetailButtonLabel;
      
      /**
       * Starts false, so playback stays off unless a caller enables it.
       */
      private boolean allowStartupVideoPlayback;
      
      /**
       * The path-origin flag and the protocol, server and user strings are set separately; none is
       * derived from another.
       */
      private boolean pathFromEvouala;
      private String protocol;
      private String evoualaServerName;
      private String userName;
      
      /**
       * Plain string, compared and hashed last in equals and hashCode.
       */
      private String poiType;
  	  
  	public boolean isValid() {
  		return valid;
  	}

  	/**
  	 * Only changes the flag; it does not check or reset any other field.
  	 */
  	public void setValid(boolean valid) {
  		this.valid = valid;
  	}

  	public String getApplicationId() {
  		return applicationId;
  	}

  	public void setApplicationId(String applicationId) {
  		this.applicationId = applicationId;
  	}

  	public String getPublisherId() {
  		return publisherId;
  	}

  	public void setPublisherId(String publisherId) {
  		this.publisherId = publisherId;
  	}

  	public String getMapBundleId() {
  		return mapBundleId;
  	}

  	public void setMapBundleId(String mapBundleId) {
  		this.mapBundleId = mapBundleId;
  	}

  	public String getMapId() {
  		return mapId;
  	}

  	public void setMapId(String mapId) {
  		this.mapId = mapId;
  	}

  	public String getMapObjectId() {
  		return mapObjectId;
  	}

  	public void setMapObjectId(String mapObjectId) {
  		this.mapObjectId = mapObjectId;
  	}

  	public String getRecordedActivityId() {
  		return recordedActivityId;
  	}

  	public void setRecordedActivityId(String recordedActivityId) {
  		this.recordedActivityId = recordedActivityId;
  	}

  	public String getSharedRecordedActivityId() {
  		return sharedRecordedActivityId;
  	}

  	public void setSharedRecordedActivityId(String sharedRecordedActivityId) {
  		this.sharedRecordedActivityId = sharedRecordedActivityId;
  	}

  	public String getFriendRequestId() {
  		return friendRequestId;
  	}

  	public void setFriendRequestId(String friendRequestId) {
  		this.friendRequestId = friendRequestId;
  	}

  	public boolean isForShareLocation() {
  		return forShareLocation;
  	}

  	public void setForShareLocation(boolean forShareLocation) {
  		this.forShareLocation = forShareLocation;
  	}

  	public boolean isForShareLocationWithFriends() {
  		return forShareLocationWithFriends;
  	}

  	public void setForShareLocationWithFriends(boolean forShareLocationWithFriends) {
  		this.forShareLocationWithFriends = forShareLocationWithFriends;
  	}

  	public boolean isForShareLocationForEvent() {
  		return forShareLocationForEvent;
  	}

  	public void setForShareLocationForEvent(boolean forShareLocationForEvent) {
  		this.forShareLocationForEvent = forShareLocationForEvent;
  	}

  	public boolean isForReceiveSharedLocationForEvent() {
  		return forReceiveSharedLocationForEvent;
  	}

  	public void setForReceiveSharedLocationForEvent(
  			boolean forReceiveSharedLocationForEvent) {
  		this.forReceiveSharedLocationForEvent = forReceiveSharedLocationForEvent;
  	}

  	public boolean isForAccessCodes() {
  		return forAccessCodes;
  	}

  	public void setForAccessCodes(boolean forAccessCodes) {
  		this.forAccessCodes = forAccessCodes;
  	}
  	
  	public String getAccessCodeToAdd() {
  		return accessCodeToAdd;
  	}

  	/**
  	 * The code is stored exactly as passed, including null or empty values. Setting it does not
  	 * turn on forAccessCodes.
  	 */
  	public void setAccessCodeToAdd(String accessCodeToAdd) {
  		this.accessCodeToAdd = accessCodeToAdd;
  	}
  	
  	public boolean isPopupAccessCodeEntryDialog() {
  		return popupAccessCodeEntryDialog;
  	}

  	public void setPopupAccessCodeEntryDialog(boolean popupAccessCodeEntryDialog) {
  		this.popupAccessCodeEntryDialog = popupAccessCodeEntryDialog;
  	}
  	
  	public boolean isForUpgradeToSubscription() {
  		return forUpgradeToSubscription;
  	}

  	/**
  	 * The method name is spelled differently from the matching getter, so code that pairs
  	 * accessors by name sees them as different properties.
  	 */
  	public void setForUpgradeToSubscrption(
  			boolean forUpgradeToSubscription) {
  		this.forUpgradeToSubscription = forUpgradeToSubscription;
  	}
  	
  	public boolean isForSettings() {
  		return forSettings;
  	}

  	public void setForSettings(boolean forSettings) {
  		this.forSettings = forSettings;
  	}
  	
  	public boolean isForContributeToOndago() {
  		return forContributeToOndago;
  	}

  	public void setForContributeToOndago(boolean forContributeToOndago) {
  		this.forContributeToOndago = forContributeToOndago;
  	}
  	
  	public boolean isForShareInformation() {
  		return forShareInformation;
  	}

  	public void setForShareInformation(boolean forShareInformation) {
  		this.forShareInformation = forShareInformation;
  	}
  	
  	public boolean isForAuthentication() {
  		return forAuthentication;
  	}

  	public void setForAuthentication(boolean forAuthentication) {
  		this.forAuthentication = forAuthentication;
  	}
  	
  	public boolean isForWorldMap() {
  		return forWorldMap;
  	}

  	public void setForWorldMap(boolean forWorldMap) {
  		this.forWorldMap = forWorldMap;
  	}
  	
  	public String getDynamicViewId() {
  		return dynamicViewId;
  	}

  	public void setDynamicViewId(String dynamicViewId) {
  		this.dynamicViewId = dynamicViewId;
  	}
  	
  	public Location getLocation() {
  		return location;
  	}

  	/**
  	 * Keeps the caller's reference, so later changes to that Location object show through
  	 * getLocation and change this holder's hashCode.
  	 */
  	public void setLocation(Location location) {
  		this.location = location;
  	}
  	
  	public boolean isForCatalog() {
  		return forCatalog;
  	}

  	public void setForCatalog(boolean forCatalog) {
  		this.forCatalog = forCatalog;
  	}
  	
  	public boolean isForCustomScreen() {
  		return forCustomScreen;
  	}

  	public void setForCustomScreen(boolean forCustomScreen) {
  		this.forCustomScreen = forCustomScreen;
  	}
  	
  	public String getProvider() {
  		return provider;
  	}

  	public void setProvider(String provider) {
  		this.provider = provider;
  	}
  	
  	public String getEncodedRouteWaypoints() {
  		return encodedRouteWaypoints;
  	}

  	public void setEncodedRouteWaypoints(String encodedRouteWaypoints) {
  		// No decoding; the string comes back from the getter exactly as given.
  		this.encodedRouteWaypoints = encodedRouteWaypoints;
  	}
  	public String getRouteId() {
  		return routeId;
  	}

  	public void setRouteId(String routeId) {
  		this.routeId = routeId;
  	}
  	
  	public boolean isForMapAdmin() {
  		return forMapAdmin;
  	}

  	public void setForMapAdmin(boolean forMapAdmin) {
  		this.forMapAdmin = forMapAdmin;
  	}
  	
  	/**
  	 * Reads the forStatusAdmin field even though the method name differs from the field name.
  	 */
  	public boolean isForMapObjectStatusTemplateAdmin() {
  		return forStatusAdmin;
  	}

  	/**
  	 * Writes forStatusAdmin, the same field read by isForMapObjectStatusTemplateAdmin.
  	 */
  	public void setForMapObjectStatusTemplates(boolean forStatusAdmin) {
  		this.forStatusAdmin = forStatusAdmin;
  	}
  	
  	public boolean isForManageTrailStatus(){
  		return forManageTrailStatus;
  	}
  	
  	public void setForManageTrailStatus(boolean forManageTrailStatus){
  		this.forManageTrailStatus = forManageTrailStatus;
  	}
  	
  	public boolean isForManagePOIStatus(){
  		return forManagePOIStatus;
  	}
  	
  	public void setForManagePOIStatus(boolean forManagePOIStatus){
  		this.forManagePOIStatus = forManagePOIStatus;
  	}
  	
  	/**
  	 * Reads the forDownloadedMapBundleList field; the accessor names drop its "for" prefix.
  	 */
  	public boolean isDownloadedMapBundleList(){
  		return forDownloadedMapBundleList;
  	}
  	
  	public void setDownloadedMapBundleList(boolean forDownloadedMapBundleList){
  		this.forDownloadedMapBundleList = forDownloadedMapBundleList;
  	}

  	public String getOpeningMessageId() {
		return openingMessageId;
	}

	public void setOpeningMessageId(String openingMessageId) {
		this.openingMessageId = openingMessageId;
	}

	public String getRedirectUrl() {
		return redirectUrl;
	}

	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
	 
	public String getMapObjectStatusTemplateId() {
		return mapObjectStatusTemplateId;
	}

	public void setMapObjectStatusTemplateId(String mapObjectStatusTemplateId) {
		this.mapObjectStatusTemplateId = mapObjectStatusTemplateId;
	}

	public boolean isForEdition() {
		return forEdition;
	}

	public void setForEdition(boolean forEdition) {
		this.forEdition = forEdition;
	}
	
	public boolean isForMapObjectDetail() {
		return forMapObjectDetail;
	}

	public void setForMapObjectDetail(boolean forMapObjectDetail) {
		this.forMapObjectDetail = forMapObjectDetail;
	}
	
	public boolean isForDataSync() {
		return forDataSync;
	}

	public void setForDataSync(boolean forDataSync) {
		this.forDataSync = forDataSync;
	}
	
	public boolean isForGenericDetail() {
		return forGenericDetail;
	}

	public void setForGenericDetail(boolean forGenericDetail) {
		this.forGenericDetail = forGenericDetail;
	}
	
	public boolean isForGenericList() {
		return forGenericList;
	}

	public void setForGenericList(boolean forGenericList) {
		this.forGenericList = forGenericList;
	}
	
	public boolean isLoadEvoualaApplicationsList() {
		return loadEvoualaApplicationsList;
	}

	public void setLoadEvoualaApplicationsList(boolean loadEvoualaApplicationsList) {
		this.loadEvoualaApplicationsList = loadEvoualaApplicationsList;
	}
	
	public String getLoadFromEvoualaDatasourceId() {
		return loadFromEvoualaDatasourceId;
	}

	public void setLoadFromEvoualaDatasourceId(String loadFromEvoualaDatasourceId) {
		this.loadFromEvoualaDatasourceId = loadFromEvoualaDatasourceId;
	}
	
	public String getSaveToEvoualaDatasourceId() {
		return saveToEvoualaDatasourceId;
	}

	public void setSaveToEvoualaDatasourceId(String saveToEvoualaDatasourceId) {
		this.saveToEvoualaDatasourceId = saveToEvoualaDatasourceId;
	}
	
	public String getFormPublisherId() {
		return formPublisherId;
	}

	public void setFormPublisherId(String formPublisherId) {
		this.formPublisherId = formPublisherId;
	}
	
	public String getFormType() {
		return formType;
	}

	public void setFormType(String formType) {
		this.formType = formType;
	}
	
	public boolean isCanAdd() {
		return canAdd;
	}

	public void setCanAdd(boolean canAdd) {
		this.canAdd = canAdd;
	}
	
	public boolean isCanDelete() {
		return canDelete;
	}

	public void setCanDelete(boolean canDelete) {
		this.canDelete = canDelete;
	}
	
	public boolean isCanShowIcon() {
		return canShowIcon;
	}

	public void setCanShowIcon(boolean canShowIcon) {
		this.canShowIcon = canShowIcon;
	}
	
	public boolean isCanSignOut() {
		return canSignOut;
	}

	public void setCanSignOut(boolean canSignOut) {
		this.canSignOut = canSignOut;
	}
	
	public MultiValue<String> getScreenTitle() {
		return screenTitle;
	}

	public void setScreenTitle(MultiValue<String> screenTitle) {
		// The reference is stored as passed, so the caller and this holder share one MultiValue
		// instance.
		this.screenTitle = screenTitle;
	}
	
	public String getIconUrlFieldId() {
		return iconUrlFieldId;
	}

	public void setIconUrlFieldId(String iconUrlFieldId) {
		this.iconUrlFieldId = iconUrlFieldId;
	}
	
	public String getTitleFieldId() {
		return titleFieldId;
	}

	public void setTitleFieldId(String titleFieldId) {
		this.titleFieldId = titleFieldId;
	}
	
	public String getSummaryFieldId() {
		return summaryFieldId;
	}

	public void setSummaryFieldId(String summaryFieldId) {
		this.summaryFieldId = summaryFieldId;
	}
	
	public MultiValue<String> getNavigateToDetailButtonLabel() {
		return navigateToDetailButtonLabel;
	}

	public void setNavigateToDetailButtonLabel(MultiValue<String> navigateToDetailButtonLabel) {
		// Shares the passed MultiValue reference, as setScreenTitle does.
		this.navigateToDetailButtonLabel = navigateToDetailButtonLabel;
	}
	
	public boolean isForPrivacyPolicy() {
		return forPrivacyPolicy;
	}

	public void setForPrivacyPolicy(boolean forPrivacyPolicy) {
		this.forPrivacyPolicy = forPrivacyPolicy;
	}
	
	public boolean isForTermsOfUse() {
		return forTermsOfUse;
	}

	public void setForTermsOfUse(boolean forTermsOfUse) {
		this.forTermsOfUse = forTermsOfUse;
	}
	
	public boolean isForStartup() {
		return forStartup;
	}

	public void setForStartup(boolean forStartup) {
		this.forStartup = forStartup;
	}
	
	public boolean isAllowStartupVideoPlayback() {
		return allowStartupVideoPlayback;
	}

	public void setAllowStartupVideoPlayback(boolean allowStartupVideoPlayback) {
		this.allowStartupVideoPlayback = allowStartupVideoPlayback;
	}
	
	public boolean isPathFromEvouala() {
		return pathFromEvouala;
	}

	public void setPathFromEvouala(boolean pathFromEvouala) {
		// Only sets the flag; protocol, server name and user name must be set by their own
		// setters.
		this.pathFromEvouala = pathFromEvouala;
	}
	
	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public String getEvoualaServerName() {
		return evoualaServerName;
	}

	public void setEvoualaServerName(String evoualaServerName) {
		this.evoualaServerName = evoualaServerName;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
  
	public String getPoiType() {
		return poiType;
	}

	public void setPoiType(String poiType) {
		this.poiType = poiType;
	}
	
	/**
	 * Compares every field of the class. It checks cheap boolean fields first and reference fields
	 * with null-safe Objects.equals, stopping at the first difference. Because fields are mutable,
	 * the result for the same pair can change after any setter call.
	 */
	@Override
	public boolean equals(Object o) {
		// The identity shortcut returns true at once when both sides are the same object, skipping
		// all field checks.
		if (this == o) return true;
		// getClass is used instead of instanceof, so an instance of any subclass never equals a
		// plain DeepLinkInfo, which keeps equals symmetric.
		if (o == null || getClass() != o.getClass()) return false;

		DeepLinkInfo that = (DeepLinkInfo) o;

		// Checks the primitive flags before the reference fields, so a mismatch on any boolean
		// exits without calling any equals method.
		if (valid != that.valid) return false;
		if (forMapObjectDetail != that.forMapObjectDetail) return false;
		if (forCatalog != that.forCatalog) return false;
		if (forShareLocation != that.forShareLocation) return false;
		if (forShareLocationWithFriends != that.forShareLocationWithFriends)
			return false;
		if (forShareLocationForEvent != that.forShareLocationForEvent)
			return false;
		if (forReceiveSharedLocationForEvent != that.forReceiveSharedLocationForEvent)
			return false;
		if (forDataSync != that.forDataSync) return false;
		if (forGenericDetail != that.forGenericDetail) return false;
		if (forGenericList != that.forGenericList) return false;
		if (forPrivacyPolicy != that.forPrivacyPolicy) return false;
		if (forTermsOfUse != that.forTermsOfUse) return false;
		if (forStartup != that.forStartup) return false;
		if (forMapAdmin != that.forMapAdmin) return false;
		// Compares forStatusAdmin, the field behind the map-object status template accessors.
		if (forStatusAdmin != that.forStatusAdmin) return false;
		if (forManageTrailStatus != that.forManageTrailStatus) return false;
		if (forManagePOIStatus != that.forManagePOIStatus) return false;
		if (forDownloadedMapBundleList != that.forDownloadedMapBundleList) return false;
		if (forAccessCodes != that.forAccessCodes) return false;
		if (popupAccessCodeEntryDialog != that.popupAccessCodeEntryDialog)
			return false;
		if (forUpgradeToSubscription != that.forUpgradeToSubscription)
			return false;
		if (forContributeToOndago != that.forContributeToOndago) return false;
		if (forShareInformation != that.forShareInformation) return false;
		if (forAuthentication != that.forAuthentication) return false;
		if (forEdition != that.forEdition) return false;
		if (forSettings != that.forSettings) return false;
		if (forWorldMap != that.forWorldMap) return false;
		if (loadEvoualaApplicationsList != that.loadEvoualaApplicationsList)
			return false;
		if (forCustomScreen != that.forCustomScreen) return false;
		if (canAdd != that.canAdd) return false;
		if (canDelete != that.canDelete) return false;
		if (canShowIcon != that.canShowIcon) return false;
		if (canSignOut != that.canSignOut) return false;
		if (allowStartupVideoPlayback != that.allowStartupVideoPlayback)
			return false;
		if (pathFromEvouala != that.pathFromEvouala) return false;
		// From here on Objects.equals is used, so null equals null and null never equals a
		// non-null value, without a NullPointerException.
		if (!Objects.equals(applicationId, that.applicationId)) return false;
		if (!Objects.equals(publisherId, that.publisherId)) return false;
		if (!Objects.equals(mapBundleId, that.mapBundleId)) return false;
		if (!Objects.equals(mapId, that.mapId)) return false;
		if (!Objects.equals(mapObjectId, that.mapObjectId)) return false;
		if (!Objects.equals(recordedActivityId, that.recordedActivityId))
			return false;
		if (!Objects.equals(sharedRecordedActivityId,
			that.sharedRecordedActivityId))
			return false;
		if (!Objects.equals(friendRequestId, that.friendRequestId))
			return false;
		if (!Objects.equals(openingMessageId, that.openingMessageId))
			return false;
		if (!Objects.equals(mapObjectStatusTemplateId,
			that.mapObjectStatusTemplateId))
			return false;
		if (!Objects.equals(accessCodeToAdd, that.accessCodeToAdd))
			return false;
		if (!Objects.equals(dynamicViewId, that.dynamicViewId)) return false;
		// Delegates to Location.equals, so what counts as the same location is decided by that
		// class.
		if (!Objects.equals(location, that.location)) return false;
		if (!Objects.equals(encodedRouteWaypoints, that.encodedRouteWaypoints))
			return false;
		if (!Objects.equals(routeId, that.routeId)) return false;
		if (!Objects.equals(redirectUrl, that.redirectUrl)) return false;
		if (!Objects.equals(loadFromEvoualaDatasourceId,
			that.loadFromEvoualaDatasourceId))
			return false;
		if (!Objects.equals(saveToEvoualaDatasourceId,
			that.saveToEvoualaDatasourceId))
			return false;
		if (!Objects.equals(formPublisherId, that.formPublisherId))
			return false;
		if (!Objects.equals(formType, that.formType)) return false;
		if (!Objects.equals(provider, that.provider)) return false;
		// MultiValue fields are compared with their own equals, as Location is.
		if (!Objects.equals(screenTitle, that.screenTitle)) return false;
		if (!Objects.equals(iconUrlFieldId, that.iconUrlFieldId)) return false;
		if (!Objects.equals(titleFieldId, that.titleFieldId)) return false;
		if (!Objects.equals(summaryFieldId, that.summaryFieldId)) return false;
		if (!Objects.equals(navigateToDetailButtonLabel,
			that.navigateToDetailButtonLabel))
			return false;
		if (!Objects.equals(protocol, that.protocol)) return false;
		if (!Objects.equals(evoualaServerName, that.evoualaServerName))
			return false;
		if (!Objects.equals(userName, that.userName)) return false;
		// The final check's result is returned directly, so true comes back only after every
		// earlier comparison has passed.
		return Objects.equals(poiType, that.poiType);
	}

	/**
	 * Uses the same fields as equals, so equal holders always hash the same. Changing any field
	 * after the holder is used as a HashMap key or HashSet element changes its hash, and lookups
	 * then miss it.
	 */
	@Override
	public int hashCode() {
		// Seeds the hash from the validity flag: 1 when true, 0 when false.
		int result = (valid ? 1 : 0);
		// Each step multiplies the running value by 31 and adds the next field's hash, with 0 for
		// null. For example, valid false and applicationId "a" gives 0 * 31 + 97 = 97, and the
		// following steps keep multiplying by 31.
		result = 31 * result + (applicationId != null ? applicationId.hashCode() : 0);
		result = 31 * result + (publisherId != null ? publisherId.hashCode() : 0);
		result = 31 * result + (mapBundleId != null ? mapBundleId.hashCode() : 0);
		result = 31 * result + (mapId != null ? mapId.hashCode() : 0);
		result = 31 * result + (mapObjectId != null ? mapObjectId.hashCode() : 0);
		result = 31 * result + (recordedActivityId != null ? recordedActivityId.hashCode() : 0);
		result = 31 * result + (sharedRecordedActivityId != null ? sharedRecordedActivityId.hashCode() : 0);
		result = 31 * result + (friendRequestId != null ? friendRequestId.hashCode() : 0);
		// Booleans add 1 or 0. The running value multiplies by 31 at every step and wraps silently
		// on int overflow, which only affects the hash spread.
		result = 31 * result + (forMapObjectDetail ? 1 : 0);
		result = 31 * result + (forCatalog ? 1 : 0);
		result = 31 * result + (forShareLocation ? 1 : 0);
		result = 31 * result + (forShareLocationWithFriends ? 1 : 0);
		result = 31 * result + (forShareLocationForEvent ? 1 : 0);
		result = 31 * result + (forReceiveSharedLocationForEvent ? 1 : 0);
		result = 31 * result + (forDataSync ? 1 : 0);
		result = 31 * result + (forGenericDetail ? 1 : 0);
		result = 31 * result + (forGenericList ? 1 : 0);
		result = 31 * result + (forPrivacyPolicy ? 1 : 0);
		result = 31 * result + (forTermsOfUse ? 1 : 0);
		result = 31 * result + (forStartup ? 1 : 0);
		result = 31 * result + (forMapAdmin ? 1 : 0);
		result = 31 * result + (forStatusAdmin ? 1 : 0);
		result = 31 * result + (forManageTrailStatus ? 1 : 0);
		result = 31 * result + (forManagePOIStatus ? 1 : 0);
		result = 31 * result + (forDownloadedMapBundleList ? 1 : 0);
		result = 31 * result + (openingMessageId != null ? openingMessageId.hashCode() : 0);
		result = 31 * result + (mapObjectStatusTemplateId != null ? mapObjectStatusTemplateId.hashCode() : 0);
		result = 31 * result + (forAccessCodes ? 1 : 0);
		result = 31 * result + (accessCodeToAdd != null ? accessCodeToAdd.hashCode() : 0);
		result = 31 * result + (popupAccessCodeEntryDialog ? 1 : 0);
		result = 31 * result + (forUpgradeToSubscription ? 1 : 0);
		result = 31 * result + (forContributeToOndago ? 1 : 0);
		result = 31 * result + (forShareInformation ? 1 : 0);
		result = 31 * result + (forAuthentication ? 1 : 0);
		result = 31 * result + (forEdition ? 1 : 0);
		result = 31 * result + (forSettings ? 1 : 0);
		result = 31 * result + (forWorldMap ? 1 : 0);
		result = 31 * result + (dynamicViewId != null ? dynamicViewId.hashCode() : 0);
		// Uses Location.hashCode, matching the use of Location.equals in equals.
		result = 31 * result + (location != null ? location.hashCode() : 0);
		result = 31 * result + (encodedRouteWaypoints != null ? encodedRouteWaypoints.hashCode() : 0);
		result = 31 * result + (routeId != null ? routeId.hashCode() : 0);
		result = 31 * result + (redirectUrl != null ? redirectUrl.hashCode() : 0);
		result = 31 * result + (loadEvoualaApplicationsList ? 1 : 0);
		result = 31 * result + (loadFromEvoualaDatasourceId != null ? loadFromEvoualaDatasourceId.hashCode() : 0);
		result = 31 * result + (saveToEvoualaDatasourceId != null ? saveToEvoualaDatasourceId.hashCode() : 0);
		result = 31 * result + (formPublisherId != null ? formPublisherId.hashCode() : 0);
		result = 31 * result + (formType != null ? formType.hashCode() : 0);
		result = 31 * result + (forCustomScreen ? 1 : 0);
		result = 31 * result + (provider != null ? provider.hashCode() : 0);
		result = 31 * result + (canAdd ? 1 : 0);
		result = 31 * result + (canDelete ? 1 : 0);
		result = 31 * result + (canShowIcon ? 1 : 0);
		result = 31 * result + (canSignOut ? 1 : 0);
		// MultiValue's own hashCode is used, matching its use in equals.
		result = 31 * result + (screenTitle != null ? screenTitle.hashCode() : 0);
		result = 31 * result + (iconUrlFieldId != null ? iconUrlFieldId.hashCode() : 0);
		result = 31 * result + (titleFieldId != null ? titleFieldId.hashCode() : 0);
		result = 31 * result + (summaryFieldId != null ? summaryFieldId.hashCode() : 0);
		result = 31 * result + (navigateToDetailButtonLabel != null ? navigateToDetailButtonLabel.hashCode() : 0);
		result = 31 * result + (allowStartupVideoPlayback ? 1 : 0);
		result = 31 * result + (pathFromEvouala ? 1 : 0);
		result = 31 * result + (protocol != null ? protocol.hashCode() : 0);
		result = 31 * result + (evoualaServerName != null ? evoualaServerName.hashCode() : 0);
		result = 31 * result + (userName != null ? userName.hashCode() : 0);
		// The last field folded in; the accumulated int, possibly negative after wrap-around, is
		// returned as the hash.
		result = 31 * result + (poiType != null ? poiType.hashCode() : 0);
		return result;
	}
	
}
