/*
 * Assembles deep-link URL strings that open screens such as map bundles, maps, map objects,
 * applications, publishers, authentication, location sharing and a world map view. A builder comes
 * from create, which normalizes the base domain. It is then configured through chained for...
 * setters, or in bulk through fromDeepLinkInfo; each setter stores values in instance fields and
 * returns the same builder. build picks one path from those fields by a fixed priority, appends
 * shared query parameters through addParameter, and passes the string through an optional
 * DeepLinkingTransformer. Query separators come from scanning the link for an existing question
 * mark, so helpers can append parameters in any order once the path is written.
 */
package com.raldelio.ondagocommon.navigation;

import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MultiValue;

/**
 * Every setter mutates this instance and returns it, so one builder accumulates state across
 * calls. build does not reset anything, so reusing a builder carries earlier settings into later
 * links.
 */
@Deprecated
public class DeepLinkingBuilder {
    /**
     * Path segment names that build joins with slashes, for example bundles/b1/maps/m1/objects/o1
     * for bundle b1, map m1 and object o1.
     */
    public static final String COMMAND_APPLICATION = "application";
    public static final String COMMAND_APPLICATIONS = "applications";
    public static final String COMMAND_BUNDLES = "bundles";
    public static final String COMMAND_MAPS = "maps";
    public static final String COMMAND_OBJECTS = "objects";
    public static final String COMMAND_RECORDED_ACTIVITIES = "recordedActivities";
    public static final String COMMAND_SHARED_RECORDED_ACTIVITY = "sharedRecordedActivity";
    public static final String COMMAND_PUBLISHER = "publishers";
    public static final String COMMAND_MAP_OBJECT_STATUS_TEMPLATES = "mapObjectStatusTemplates";
    public static final String COMMAND_SHARE_LOCATION = "shareLocation";
    public static final String COMMAND_ACCESS_CODES = "accessCodes";
    public static final String COMMAND_UPGRADE_TO_SUBSCRIPTION = "upgradeToSubscription";
    public static final String COMMAND_CONTRIBUTE_TO_ONDAGO = "contributeToOndago";
    public static final String COMMAND_SHARE_INFORMATION = "shareInformation";
    public static final String COMMAND_SETTINGS = "settings";
    public static final String COMMAND_AUTHENTICATION = "authentication";
    public static final String COMMAND_WORLD_MAP = "worldMap";
    public static final String COMMAND_RUN = "run";
    public static final String COMMAND_ROUTES = "routes";
    public static final String COMMAND_ADMIN_MAP = "admin";
    public static final String COMMAND_MANAGE_MAP_TRAIL_STATUS = "manageTrailStatus";
    public static final String COMMAND_MANAGE_MAP_POI_STATUS = "managePOIStatus";
    public static final String COMMAND_ADMIN_OPENING_MESSAGE = "adminOpeningMessage";
    public static final String COMMAND_MAP_OBJECT_STATUS_TEMPLATE = "mapObjectStatusTemplates";
    public static final String COMMAND_DYNAMIC_VIEW = "views";
    public static final String COMMAND_FRIEND_REQUEST = "friendRequest";
    public static final String COMMAND_RECEIVE_SHARED_LOCATION_FOR_EVENT = "receiveSharedLocationsForEvent";
    public static final String COMMAND_DATA_APPLICATION = "dataapplication";
    public static final String COMMAND_GENERIC_DETAIL = "genericDetail";
    public static final String COMMAND_GENERIC_LIST = "genericList";
    public static final String COMMAND_DATA_SYNC = "dataSync";
    public static final String COMMAND_DOWNLOADED_MAP_BUNDLE_LIST = "downloadedMapBundleList";
    public static final String COMMAND_PRIVACY_POLICY = "privacyPolicy";
    public static final String COMMAND_TERMS_OF_USE = "termsOfUse";
    public static final String COMMAND_STARTUP = "startup";
    public static final String COMMAND_CUSTOM_SCREEN = "customScreen";
    public static final String COMMAND_TABS = "tabs";

    /**
     * Query parameter names that build writes as name=value pairs. Values are appended as given;
     * this class applies no URL encoding to them.
     */
    public static final String PARAM_FOR_ROUTE_WAYPOINTS = "rw";
    public static final String PARAM_FOR_SHARE_LOCATION = "sl";
    public static final String PARAM_FRIEND_REQUEST_ID = "fr";
    public static final String PARAM_FOR_ACCESS_CODE_DIRECT_ENTRY_POPUP = "pop";
    public static final String PARAM_FOR_DIRECT_ADD_ACCESS_CODE = "ac";
    public static final String PARAM_LONGITUDE = "long";
    public static final String PARAM_PERMALINK_TOOL_GEOLOCATE = "glf";
    public static final String PARAM_POI_TYPE = "poiType";
    public static final String PARAM_LATITUDE = "lat";
    public static final String PARAM_REDIRECT = "redirect";
    public static final String PARAM_SERVER_NAME = "servername";
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_FOR_EVENT = "forEvent";
    public static final String PARAM_EDIT = "edit";
    public static final String PARAM_BUNDLE_ID = "bundleId";
    public static final String PARAM_MAP_ID = "mapId";
    public static final String PARAM_MAP_OBJECT_ID = "mapObjectId";
    public static final String PARAM_ROUTE_ID = "routeId";
    public static final String PARAM_ALLOW_STARTUP_VIDEO = "allowStartupVideoPlayback";
    public static final String PARAM_SCREEN_TITLE = "screenTitle";
    public static final String PARAM_APPLICATION_ID = "applicationId";
    public static final String PARAM_FORM_PUBLISHER_ID = "formPublisherId";
    public static final String PARAM_FORM_TYPE = "formType";
    public static final String PARAM_CAN_ADD = "canAdd";
    public static final String PARAM_CAN_DELETE = "canDelete";
    public static final String PARAM_CAN_SHOW_ICON = "canShowIcon";
    public static final String PARAM_CAN_SIGN_OUT = "canSignOut";
    public static final String PARAM_ICON_URL_FIELD_ID = "iconUrlFieldId";
    public static final String PARAM_TITLE_FIELD_ID = "titleFieldId";
    public static final String PARAM_SUMMARY_FIELD_ID = "summaryFieldId";
    public static final String PARAM_NAVIGATE_TO_DETAIL_BUTTON_LABEL = "navigateToDetailButtonLabel";
    public static final String PARAM_LOAD_EVOUALA_APPLICATIONS_LIST = "loadEvoualaApplicationsList";
    public static final String PARAM_LOAD_FROM_EVOUALA_DATASOURCE_ID = "loadFromEvoualaDatasourceId";
    public static final String PARAM_SAVE_TO_EVOUALA_DATASOURCE_ID = "saveToEvoualaDatasourceId";
    public static final String PARAM_PROVIDER = "provider";

    /**
     * Holds the normalized prefix that build writes whenever forPathFromEvouala is false.
     * addLocationParameters also reads it to choose between projected and raw coordinates.
     */
    private String baseAppDomain;
    private String publisherId;
    private String applicationId;
    private String mapBundleId;
    private String mapId;
    private String mapObjectId;
    private String recordedActivityId;
    private String sharedRecordedActivityId;
    private String forMapObjectStatusTemplateId;
    private String routeId;
    private String openingMessageId;
    private String redirectUrl;
    private String accessCodeToAdd;
    private String friendRequestId;
    private String dynamicViewId;
    private String formPublisherId;
    private String formType;
    /**
     * These four flags reach the link only as name=true parameters; false writes nothing, so a
     * false value cannot be expressed in the URL.
     */
    private boolean canAdd;
    private boolean canDelete;
    private boolean canShowIcon;
    private boolean canSignOut;
    private String protocol;
    private String serverName;
    private String userName;
    /**
     * Read only in the bundles branch of build, and only when a map object id is also set.
     */
    private String tabId;
    /**
     * Written only as the lang parameter of friend request links.
     */
    private String locale;
    /**
     * Serialized by addFormParametersIfNecessary into a key;value; sequence rather than a single
     * value.
     */
    private MultiValue<String> screenTitle;
    private MultiValue<String> navigateToDetailButtonLabel;
    private String iconUrlFieldId;
    private String titleFieldId;
    private String summaryFieldId;
    private String loadFromEvoualaDatasourceId;
    private String saveToEvoualaDatasourceId;

    /**
     * Zero doubles as "no location". addLocationParameters writes nothing unless both values are
     * non-zero, so a point exactly on the equator or the prime meridian produces no coordinates.
     */
    private double latitude = 0;
    private double longitude = 0;
    private boolean forAdminMap;
    private boolean forAdminStatus;
    private boolean forManageTrailStatus;
    private boolean forManagePOIStatus;
    private boolean forAccessCodes;
    private boolean showAccessCodeDirectEntryPopup;
    private boolean forPathFromEvouala;
    private boolean forUpgradeToSubscription;
    private boolean forContributeToOndago;
    private boolean forSettings;
    private boolean forShareInformation;
    /**
     * Read only by the shareInformation branch of build. These do not drive the bundles branch,
     * which looks only at mapBundleId.
     */
    private String forShareInformationMapBundleId;
    private String forShareInformationMapId;
    private String forRouteWaypoints;
    private boolean forShareLocation;
    private boolean forShareLocationWithFriends;
    private boolean forShareLocationForEvent;
    /**
     * Together with forShareLocationForEvent, this flag keeps build out of the bundles and
     * publisher branches even when mapBundleId or publisherId is set.
     */
    private boolean forReceiveSharedLocationForEvent;
    private boolean forAuthentication;
    private boolean forWorldMap;
    private boolean forDetail;
    private boolean forEdition;
    private boolean forDataSync;
    private boolean forTermsOfUse;
    private boolean forPrivacyPolicy;
    private boolean forGenericList;
    private boolean forGenericDetail;
    private boolean loadEvoualaApplicationsList;
    /**
     * Read only by the worldMap branch, where they become bundleId and mapId query parameters
     * instead of path segments.
     */
    private String forWorldMapMapBundleId;
    private String forWorldMapMapId;
    private boolean forStartup;
    /**
     * Applied to the finished string as the very last step of build; when null the raw link is
     * returned.
     */
    private DeepLinkingTransformer transformer;
    /**
     * When non-null and the base domain passes the check in addLocationParameters, coordinates are
     * converted and emitted as a single glf parameter.
     */
    private Proj4 proj4;
    /**
     * If blank at build time, addLocationParameters fills these with defaults and stores them back
     * here, so later builds reuse those defaults.
     */
    private String sourceProjectionName;
    private String destinationProjectionName;
    private boolean allowStartupVideoPlayback;
    private boolean forCustomScreen;
    private String customScreenProviderUrl;
    private String poiType;


    /**
     * Use {@link #create(String)} instead
     */
    private DeepLinkingBuilder(String baseAppDomain) {
        this.baseAppDomain = baseAppDomain;
        if (baseAppDomain != null && !baseAppDomain.equals("ondago://")) {
            if (!this.baseAppDomain.startsWith("https:") && !this.baseAppDomain.startsWith("http:")) {
                this.baseAppDomain = "https://" + this.baseAppDomain;
            }
            // build appends command names straight after baseAppDomain, so this slash is what
            // separates the domain from the first path segment.
            if (!this.baseAppDomain.endsWith("/")) {
                this.baseAppDomain = this.baseAppDomain + "/";
            }
        }
    }

    /**
     * Create a deep linking builder that will create URLs with a given base host domain
     *
     * @param baseAppDomain
     *          the base host domain
     * @return
     *          a new deep linking builder
     */
    public static DeepLinkingBuilder create(String baseAppDomain) {
        return new DeepLinkingBuilder(baseAppDomain);
    }

    /**
     * Copies a DeepLinkInfo into this builder. The chained setters overwrite their fields with
     * whatever the info holds, including null and false. The flag methods after the chain run only
     * when the matching info flag is true, so they can set a flag but never clear one set earlier
     * on this builder. A null deepLinkInfo throws NullPointerException on the first getter call.
     */
    public DeepLinkingBuilder fromDeepLinkInfo(DeepLinkInfo deepLinkInfo) {
        // forFriendRequestForShareLocation is part of this unconditional chain. It sets
        // forShareLocation to true even when the friend request id is null, and it resets locale
        // to null.
        forApplication(deepLinkInfo.getApplicationId())
                .forPublisher(deepLinkInfo.getPublisherId())
                .forMapBundle(deepLinkInfo.getMapBundleId())
                .forMap(deepLinkInfo.getMapId())
                .forMapObject(deepLinkInfo.getMapObjectId())
                .forRecordedActivity(deepLinkInfo.getRecordedActivityId())
                .forSharedRecordedActivity(deepLinkInfo.getSharedRecordedActivityId())
                .forFriendRequestForShareLocation(deepLinkInfo.getFriendRequestId(), null)
                .forOpeningMessagesId(deepLinkInfo.getOpeningMessageId())
                .forMapObjectStatusTemplate(deepLinkInfo.getMapObjectStatusTemplateId())
                .forAddAccessCode(deepLinkInfo.getAccessCodeToAdd())
                .forDynamicView(deepLinkInfo.getDynamicViewId())
                .forRouteWaypoints(deepLinkInfo.getEncodedRouteWaypoints())
                .forRoute(deepLinkInfo.getRouteId())
                .forRedirect(deepLinkInfo.getRedirectUrl())
                .forLoadEvoualaApplicationsList(deepLinkInfo.isLoadEvoualaApplicationsList())
                .forLoadFromEvoualaDatasourceId(deepLinkInfo.getLoadFromEvoualaDatasourceId())
                .forSaveToEvoualaDatasourceId(deepLinkInfo.getSaveToEvoualaDatasourceId())
                .forFormPublisherId(deepLinkInfo.getFormPublisherId())
                .forFormType(deepLinkInfo.getFormType())
                .forCustomScreen(deepLinkInfo.isForCustomScreen(), deepLinkInfo.getProvider())
                .forCanAdd(deepLinkInfo.isCanAdd())
                .forCanDelete(deepLinkInfo.isCanDelete())
                .forCanShowIcon(deepLinkInfo.isCanShowIcon())
                .forCanSignOut(deepLinkInfo.isCanSignOut())
                .forScreenTitle(deepLinkInfo.getScreenTitle())
                .forIconUrlFieldId(deepLinkInfo.getIconUrlFieldId())
                .forTitleFieldId(deepLinkInfo.getTitleFieldId())
                .forSummaryFieldId(deepLinkInfo.getSummaryFieldId())
                .forNavigateToDetailButtonLabel(deepLinkInfo.getNavigateToDetailButtonLabel())
                .allowStartupVideoPlayback(deepLinkInfo.isAllowStartupVideoPlayback())
                .forProtocol(deepLinkInfo.getProtocol())
                .forServerName(deepLinkInfo.getEvoualaServerName())
                .forUserName(deepLinkInfo.getUserName())
                .forEdition(deepLinkInfo.isForEdition())
                .forDataSync(deepLinkInfo.isForDataSync())
                .forGenericDetail(deepLinkInfo.isForGenericDetail())
                .forGenericList(deepLinkInfo.isForGenericList())
                .forPoiType(deepLinkInfo.getPoiType())
        ;

        // Coordinates are replaced only when the info carries a location; otherwise any
        // coordinates already on the builder stay in place.
        Location location = deepLinkInfo.getLocation();
        if (location != null) {
            forLocation(location.getLatitude(), location.getLongitude());
        }

        // The popup preference is read only when access codes are requested, and passes through as
        // showAccessCodeDirectEntryPopup.
        if (deepLinkInfo.isForAccessCodes()) {
            forAccessCodes(deepLinkInfo.isPopupAccessCodeEntryDialog());
        }

        if (deepLinkInfo.isPathFromEvouala()) {
            forPathFromEvouala();
        }

        if (deepLinkInfo.isForUpgradeToSubscription()) {
            forUpgradeToSubscription();
        }

        if (deepLinkInfo.isForContributeToOndago()) {
            forContributeToOndago();
        }

        // Share information and world map reuse the info's bundle and map ids as their own query
        // ids. The same ids were already set by forMapBundle and forMap above, and build's bundles
        // branch wins whenever mapBundleId is non-null.
        if (deepLinkInfo.isForShareInformation()) {
            forShareInformation(deepLinkInfo.getMapBundleId(), deepLinkInfo.getMapId());
        }

        if (deepLinkInfo.isForAuthentication()) {
            forAuthentication();
        }

        if (deepLinkInfo.isForWorldMap()) {
            forWorldMap(deepLinkInfo.getMapBundleId(), deepLinkInfo.getMapId());
        }

        // The two sub-flags are examined only when isForShareLocation is true. Each sub-flag
        // method also sets forShareLocation itself.
        if (deepLinkInfo.isForShareLocation()) {
            if (deepLinkInfo.isForShareLocationWithFriends()) {
                forShareLocationWithFriends();
            }
            if (deepLinkInfo.isForShareLocationForEvent()) {
                forShareLocationForEvent();
            }
        }

        if (deepLinkInfo.isForReceiveSharedLocationForEvent()) {
            forReceiveSharedLocationForEvent();
        }

        // The remaining screen flags follow the same set-only pattern: a false info flag leaves
        // the builder's current value unchanged.
        if (deepLinkInfo.isForPrivacyPolicy()) {
            forPrivacyPolicy();
        }

        if (deepLinkInfo.isForTermsOfUse()) {
            forTermsOfUse();
        }

        if (deepLinkInfo.isForStartup()) {
            forStartup();
        }

        if (deepLinkInfo.isForManagePOIStatus()) {
            forManagePOIStatus();
        }

        if (deepLinkInfo.isForManageTrailStatus()) {
            forManageTrailStatus();
        }

        return this;
    }

    public DeepLinkingBuilder forApplication(String applicationId) {
        this.applicationId = applicationId;
        return this;
    }
    public DeepLinkingBuilder forPublisher(String publisherId) {
        this.publisherId = publisherId;
        return this;
    }
    public DeepLinkingBuilder forPoiType(String poiType) {
        this.poiType = poiType;
        return this;
    }
    public DeepLinkingBuilder forMapBundle(String mapBundleId) {
        this.mapBundleId = mapBundleId;
        return this;
    }
    public DeepLinkingBuilder forMap(String mapId) {
        this.mapId = mapId;
        return this;
    }
    public DeepLinkingBuilder forMapObject(String mapObjectId) {
        this.mapObjectId = mapObjectId;
        return this;
    }
    public DeepLinkingBuilder forRecordedActivity(String recordedActivityId) {
        this.recordedActivityId = recordedActivityId;
        return this;
    }
    public DeepLinkingBuilder forSharedRecordedActivity(String sharedRecordedActivityId) {
        this.sharedRecordedActivityId = sharedRecordedActivityId;
        return this;
    }
    /**
     * Adds a tabs/<id> segment only in the bundles branch, after a map object segment.
     */
    public DeepLinkingBuilder forTab(String tabId) {
        this.tabId = tabId;
        return this;
    }
    public DeepLinkingBuilder forDynamicView(String dynamicViewId) {
        this.dynamicViewId = dynamicViewId;
        return this;
    }
    /**
     * Also raises forShareLocation, which makes build append sl=true to the friend request link.
     * The locale becomes the lang parameter, and passing null clears a locale set earlier.
     */
    public DeepLinkingBuilder forFriendRequestForShareLocation(String friendRequestId, String locale) {
        this.friendRequestId = friendRequestId;
        this.forShareLocation = true;

        this.locale = locale;
        return this;
    }
    /**
     * Leads to the plain shareLocation path, but only when no earlier branch in build matches:
     * bundle, application, publisher, authentication, dynamic view or friend request.
     */
    public DeepLinkingBuilder forShareLocationWithFriends() {
        this.forShareLocation = true;
        this.forShareLocationWithFriends = true;
        return this;
    }
    /**
     * Keeps mapBundleId out of the bundles and publisher branches, so bundle and map ids become
     * query parameters instead. For example, bundle b and map m give
     * shareLocation?forEvent=true&bundleId=b&mapId=m, provided no applicationId, authentication,
     * dynamic view or friend request takes precedence.
     */
    public DeepLinkingBuilder forShareLocationForEvent() {
        this.forShareLocation = true;
        this.forShareLocationForEvent = true;
        return this;
    }
    /**
     * Like the event sharing flag, this keeps mapBundleId out of the bundles path. In the
     * resulting query, mapId is written only when mapBundleId is also set.
     */
    public DeepLinkingBuilder forReceiveSharedLocationForEvent() {
        this.forReceiveSharedLocationForEvent = true;
        return this;
    }
    /**
     * When showAccessCodeDirectEntryPopup is true, build writes accessCodes?pop=true; otherwise it
     * writes plain accessCodes.
     */
    public DeepLinkingBuilder forAccessCodes(boolean showAccessCodeDirectEntryPopup) {
        this.forAccessCodes = true;
        this.showAccessCodeDirectEntryPopup = showAccessCodeDirectEntryPopup;
        return this;
    }
    /**
     * Appended as the ac parameter after whatever path build chose, so it can ride on any link
     * type; null skips it.
     */
    public DeepLinkingBuilder forAddAccessCode(String accessCodeToAdd) {
        this.accessCodeToAdd = accessCodeToAdd;
        return this;
    }
    public DeepLinkingBuilder forUpgradeToSubscription() {
        this.forUpgradeToSubscription = true;
        return this;
    }
    public DeepLinkingBuilder forContributeToOndago() {
        this.forContributeToOndago = true;
        return this;
    }
    public DeepLinkingBuilder forSettings() {
        this.forSettings = true;
        return this;
    }
    public DeepLinkingBuilder forShareInformation(String mapBundleId, String mapId) {
        this.forShareInformation = true;
        this.forShareInformationMapBundleId = mapBundleId;
        this.forShareInformationMapId = mapId;
        return this;
    }
    public DeepLinkingBuilder forAuthentication() {
        this.forAuthentication = true;
        return this;
    }
    public DeepLinkingBuilder forUserName(String userName) {
        this.userName = userName;
        return this;
    }
    /**
     * build writes the map id only when the bundle id is also non-null, giving
     * worldMap?bundleId=b&mapId=m.
     */
    public DeepLinkingBuilder forWorldMap(String mapBundleId, String mapId) {
        this.forWorldMap = true;
        this.forWorldMapMapBundleId = mapBundleId;
        this.forWorldMapMapId = mapId;
        return this;
    }



    /**
     * Leaves proj4 and the projection names untouched, so a builder that was given a Proj4 earlier
     * still converts these coordinates.
     */
    public DeepLinkingBuilder forLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        return this;
    }

    /**
     * Projection names keep their previous values; if they are blank at build time they default to
     * WGS84 as source and EPSG:3857 as destination.
     */
    public DeepLinkingBuilder forLocation(Proj4 proj4, double latitude, double longitude) {
        this.proj4 = proj4;
        this.latitude = latitude;
        this.longitude = longitude;
        return this;
    }

    /**
     * Explicit projection names override the defaults. Empty strings still fall back to them in
     * addLocationParameters.
     */
    public DeepLinkingBuilder forLocation(Proj4 proj4, String sourceProjectionName, String destinationProjectionName, double latitude, double longitude) {
        this.proj4 = proj4;
        this.sourceProjectionName = sourceProjectionName;
        this.destinationProjectionName = destinationProjectionName;
        this.latitude = latitude;
        this.longitude = longitude;
        return this;
    }

    /**
     * An empty string is treated like null, and no rw parameter is written.
     */
    public DeepLinkingBuilder forRouteWaypoints(String forRouteWaypoints) {
        this.forRouteWaypoints = forRouteWaypoints;
        return this;
    }

    /**
     * Used as a routes/<id> segment in the bundles and applications paths when no object or
     * activity id is set first, and as a routeId query parameter on the worldMap path.
     */
    public DeepLinkingBuilder forRoute(String  routeId) {
        this.routeId = routeId;
        return this;
    }

    /**
     * Takes effect only in the bundles branch with a mapId set, and only when no object, recorded
     * activity, shared activity or route id comes before it in that chain.
     */
    public DeepLinkingBuilder forAdminMap() {
        this.forAdminMap = true;
        return this;
    }

    /**
     * Produces publishers/<id>/mapObjectStatusTemplates, but only when no specific template id is
     * set, since that id is checked first.
     */
    public DeepLinkingBuilder forMapObjectStatusTemplateAdmin() {
        this.forAdminStatus = true;
        return this;
    }
    /**
     * Checked in the bundles chain after forAdminMap, so the admin flag wins when both are set.
     */
    public DeepLinkingBuilder forManageTrailStatus() {
        this.forManageTrailStatus = true;
        return this;
    }
    /**
     * Checked after the trail status flag in the bundles chain.
     */
    public DeepLinkingBuilder forManagePOIStatus() {
        this.forManagePOIStatus = true;
        return this;
    }

    /**
     * Last choice in the bundles chain: it becomes adminOpeningMessage/<id> only when no other
     * map-level segment was chosen.
     */
    public DeepLinkingBuilder forOpeningMessagesId(String openingMessageId) {
        this.openingMessageId = openingMessageId;
        return this;
    }

    /**
     * Appended verbatim as the redirect parameter; null and empty strings are both skipped.
     */
    public DeepLinkingBuilder forRedirect(String redirectUrl) {
        this.redirectUrl = redirectUrl;
        return this;
    }

    /**
     * Used in the publisher branch, where it takes priority over forMapObjectStatusTemplateAdmin.
     */
    public DeepLinkingBuilder forMapObjectStatusTemplate(String mapObjectStatusTemplateId) {
        this.forMapObjectStatusTemplateId = mapObjectStatusTemplateId;
        return this;
    }

    /**
     * Adds edit=true to the final link whatever path was chosen.
     */
    public DeepLinkingBuilder forEdition(boolean forEdition) {
        this.forEdition = forEdition;
        return this;
    }

    /**
     * Appends /detail after the object segment, and after the tab segment when present; it has
     * effect only in the bundles path.
     */
    public DeepLinkingBuilder forDetail(boolean forDetail) {
        this.forDetail = forDetail;
        return this;
    }

    /**
     * Selects the dataSync path when no earlier branch of build matches.
     */
    public DeepLinkingBuilder forDataSync(boolean forDataSync) {
        this.forDataSync = forDataSync;
        return this;
    }

    public DeepLinkingBuilder forGenericDetail(boolean forGenericDetail) {
        this.forGenericDetail = forGenericDetail;
        return this;
    }
    /**
     * Combined with loadEvoualaApplicationsList and an applicationId, this produces
     * genericList?applicationId=<id>; otherwise it gives plain genericList once build reaches that
     * branch.
     */
    public DeepLinkingBuilder forGenericList(boolean forGenericList) {
        this.forGenericList = forGenericList;
        return this;
    }
    /**
     * Besides changing the application path, a true value also appends
     * loadEvoualaApplicationsList=true through addEvoualaParametersIfNecessary.
     */
    public DeepLinkingBuilder forLoadEvoualaApplicationsList(boolean loadEvoualaApplicationsList) {
        this.loadEvoualaApplicationsList = loadEvoualaApplicationsList;
        return this;
    }
    public DeepLinkingBuilder forLoadFromEvoualaDatasourceId(String loadFromEvoualaDatasourceId) {
        this.loadFromEvoualaDatasourceId = loadFromEvoualaDatasourceId;
        return this;
    }
    public DeepLinkingBuilder forSaveToEvoualaDatasourceId(String saveToEvoualaDatasourceId) {
        this.saveToEvoualaDatasourceId = saveToEvoualaDatasourceId;
        return this;
    }

    public DeepLinkingBuilder forFormPublisherId(String formPublisherId) {
        this.formPublisherId = formPublisherId;
        return this;
    }
    public DeepLinkingBuilder forFormType(String formType) {
        this.formType = formType;
        return this;
    }
    public DeepLinkingBuilder forCanAdd(boolean canAdd) {
        this.canAdd = canAdd;
        return this;
    }
    public DeepLinkingBuilder forCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
        return this;
    }
    public DeepLinkingBuilder forCanShowIcon(boolean canShowIcon) {
        this.canShowIcon = canShowIcon;
        return this;
    }
    public DeepLinkingBuilder forCanSignOut(boolean canSignOut) {
        this.canSignOut = canSignOut;
        return this;
    }
    /**
     * Serialized into screenTitle as key;value; pairs, one per key.
     */
    public DeepLinkingBuilder forScreenTitle(MultiValue<String> screenTitle) {
        this.screenTitle = screenTitle;
        return this;
    }
    public DeepLinkingBuilder forIconUrlFieldId(String iconUrlFieldId) {
        this.iconUrlFieldId = iconUrlFieldId;
        return this;
    }
    public DeepLinkingBuilder forTitleFieldId(String titleFieldId) {
        this.titleFieldId = titleFieldId;
        return this;
    }
    public DeepLinkingBuilder forSummaryFieldId(String summaryFieldId) {
        this.summaryFieldId = summaryFieldId;
        return this;
    }
    public DeepLinkingBuilder forNavigateToDetailButtonLabel(MultiValue<String> navigateToDetailButtonLabel) {
        this.navigateToDetailButtonLabel = navigateToDetailButtonLabel;
        return this;
    }
    public DeepLinkingBuilder forPrivacyPolicy() {
        this.forPrivacyPolicy = true;
        return this;
    }
    public DeepLinkingBuilder forTermsOfUse() {
        this.forTermsOfUse = true;
        return this;
    }
    public DeepLinkingBuilder forStartup() {
        this.forStartup = true;
        return this;
    }
    public DeepLinkingBuilder forPathFromEvouala() {
        this.forPathFromEvouala = true;
        return this;
    }
    public DeepLinkingBuilder forProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }
    /**
     * Besides the prefix, this also feeds the servername query parameter of authentication links.
     */
    public DeepLinkingBuilder forServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }
    /**
     * The transformer receives the fully assembled string, query included.
     */
    public DeepLinkingBuilder withTransformer(DeepLinkingTransformer deepLinkingTransformer) {
        this.transformer = deepLinkingTransformer;
        return this;
    }
    public DeepLinkingBuilder allowStartupVideoPlayback(boolean allowStartupVideoPlayback) {
        this.allowStartupVideoPlayback = allowStartupVideoPlayback;
        return this;
    }
    public DeepLinkingBuilder forCustomScreen(boolean forCustomScreen, String customScreenProviderUrl) {
        this.forCustomScreen = forCustomScreen;
        this.customScreenProviderUrl = customScreenProviderUrl;
        return this;
    }

    /**
     * Writes three parts in order: a prefix, exactly one path chosen by the if/else chain below,
     * and then the shared query parameters from the add... helpers. In the chain, the first
     * matching condition wins. The only state build writes back is the default projection names,
     * so repeated calls return the same string.
     */
    public String build() {
        StringBuilder link = new StringBuilder();

        if (forPathFromEvouala) {
            if (protocol != null && serverName != null) {
                link.append(protocol)
                        .append("://")
                        .append(serverName);
            }
            link.append("/");
        } else {
            // The constructor already ended this with a slash, so command names follow directly.
            link.append(baseAppDomain);
        }

        // Highest-priority path. It applies whenever mapBundleId is set, unless one of the two
        // event location flags is raised.
        if (!forShareLocationForEvent && !forReceiveSharedLocationForEvent && mapBundleId != null) {
            link.append(COMMAND_BUNDLES).append("/").append(mapBundleId);
            // Without a mapId the link stops at bundles/<id> and gets no location parameters,
            // because addLocationParameters is called only inside this block.
            if (mapId != null) {
                link.append("/").append(COMMAND_MAPS).append("/").append(mapId);
                if (mapObjectId != null) {
                    link.append("/").append(COMMAND_OBJECTS).append("/").append(mapObjectId);
                    if (tabId != null) {
                        link.append("/")
                                .append(COMMAND_TABS)
                                .append("/")
                                .append(tabId);
                    }
                    // The order is objects, then tabs, then detail; for example
                    // objects/o1/tabs/t1/detail.
                    if (forDetail) {
                        link.append("/detail");
                    }
                    // Starts the query directly with ?. The later helpers find this ? through
                    // addParameterSeparator and join further parameters with &.
                    if (poiType != null) {
                        link.append("?").append(PARAM_POI_TYPE).append("=").append(poiType);
                    }
                } else if (recordedActivityId != null) {
                    link.append("/").append(COMMAND_RECORDED_ACTIVITIES).append("/").append(recordedActivityId);
                } else if (sharedRecordedActivityId != null) {
                    link.append("/").append(COMMAND_SHARED_RECORDED_ACTIVITY).append("/").append(sharedRecordedActivityId);
                } else if (routeId != null) {
                    link.append("/").append(COMMAND_ROUTES).append("/").append(routeId);
                } else if(forAdminMap) {
                    link.append("/").append(COMMAND_ADMIN_MAP);
                } else if(forManageTrailStatus) {
                    link.append("/").append(COMMAND_MANAGE_MAP_TRAIL_STATUS);
                } else if(forManagePOIStatus) {
                    link.append("/").append(COMMAND_MANAGE_MAP_POI_STATUS);
                } else if(openingMessageId != null) {
                    link.append("/").append(COMMAND_ADMIN_OPENING_MESSAGE)
                            .append("/").append(openingMessageId);
                }
                addLocationParameters(link);
            }
        } else if (applicationId != null) {
            if (forPathFromEvouala) {
                link.append(COMMAND_APPLICATION)
                        .append("/")
                        .append(COMMAND_RUN)
                        .append("/")
                        .append(applicationId);
            } else {
                // Both flags are required; with only one of them the standard applications/<id>
                // path is written.
                if (forGenericList && loadEvoualaApplicationsList) {
                    link.append(COMMAND_GENERIC_LIST)
                            .append("?")
                            .append(PARAM_APPLICATION_ID)
                            .append("=")
                            .append(applicationId);

                } else {
                    // At most one sub-segment follows; for example applications/a1/objects/o1,
                    // where a map object id hides any activity or route id.
                    link.append(COMMAND_APPLICATIONS).append("/").append(applicationId);
                    if (mapObjectId != null) {
                        link.append("/").append(COMMAND_OBJECTS).append("/").append(mapObjectId);
                    } else if (recordedActivityId != null) {
                        link.append("/").append(COMMAND_RECORDED_ACTIVITIES).append("/").append(recordedActivityId);
                    } else if (sharedRecordedActivityId != null) {
                        link.append("/").append(COMMAND_SHARED_RECORDED_ACTIVITY).append("/").append(sharedRecordedActivityId);
                    } else if (routeId != null) {
                        link.append("/").append(COMMAND_ROUTES).append("/").append(routeId);
                    }
                }
            }
        } else if (!forShareLocationForEvent && !forReceiveSharedLocationForEvent && publisherId != null) {
            link.append(COMMAND_PUBLISHER).append("/").append(publisherId);
            if (forMapObjectStatusTemplateId != null) {
                link.append("/").append(COMMAND_MAP_OBJECT_STATUS_TEMPLATES).append("/").append(forMapObjectStatusTemplateId);
            } else if (forAdminStatus) {
                link.append("/").append(COMMAND_MAP_OBJECT_STATUS_TEMPLATES);
            }
        } else if (forAuthentication) {
            link.append(COMMAND_AUTHENTICATION);

            // Builds the query by hand. For example, server s and user u give
            // authentication?servername=s&username=u, and with only u set it is
            // authentication?username=u.
            if (serverName != null || userName != null) {
                link.append("?");

                if (serverName != null) {
                    link.append(PARAM_SERVER_NAME).append("=").append(serverName);

                    if (userName!= null) {
                        link.append("&");
                    }
                }
                if (userName!= null) {
                    link.append(PARAM_USERNAME).append("=").append(userName);
                }
            }
        } else if (dynamicViewId != null) {
            link.append(COMMAND_DYNAMIC_VIEW).append("/").append(dynamicViewId);
        } else if (friendRequestId != null) {
            link.append(COMMAND_FRIEND_REQUEST).append("?")
                    .append(PARAM_FRIEND_REQUEST_ID)
                    .append("=")
                    .append(friendRequestId);

            if (locale != null) {
                link.append("&lang=").append(locale);
            }

            if (forShareLocation) {
                link.append("&")
                        .append(PARAM_FOR_SHARE_LOCATION)
                        .append("=true");
            }
        } else if (forShareLocation && forShareLocationWithFriends) {
            link.append(COMMAND_SHARE_LOCATION);
        } else if (forShareLocation && forShareLocationForEvent) {
            link.append(COMMAND_SHARE_LOCATION)
                    .append("?")
                    .append(PARAM_FOR_EVENT)
                    .append("=true");
            if (mapBundleId != null) {
                link.append("&")
                        .append(PARAM_BUNDLE_ID)
                        .append("=")
                        .append(mapBundleId);
            }
            if (mapId != null) {
                link.append("&")
                        .append(PARAM_MAP_ID)
                        .append("=")
                        .append(mapId);
            }
        } else if (forReceiveSharedLocationForEvent) {
            // The ? is written even without a bundle id. Later parameters then find it and are
            // joined with &.
            link.append(COMMAND_RECEIVE_SHARED_LOCATION_FOR_EVENT)
                    .append("?");
            if (mapBundleId != null) {
                link.append(PARAM_BUNDLE_ID)
                        .append("=")
                        .append(mapBundleId);
                if (mapId != null) {
                    link.append("&")
                            .append(PARAM_MAP_ID)
                            .append("=")
                            .append(mapId);
                }
            }
        } else if (forAccessCodes) {
            link.append(COMMAND_ACCESS_CODES);
            if (showAccessCodeDirectEntryPopup) {
                link.append("?")
                        .append(PARAM_FOR_ACCESS_CODE_DIRECT_ENTRY_POPUP)
                        .append("=true");
            }
        } else if (forUpgradeToSubscription) {
            link.append(COMMAND_UPGRADE_TO_SUBSCRIPTION);
        } else if (forContributeToOndago) {
            link.append(COMMAND_CONTRIBUTE_TO_ONDAGO);
        } else if (forSettings) {
            link.append(COMMAND_SETTINGS);
        } else if (forShareInformation) {
            // For example, only map m gives shareInformation?mapId=m, while bundle b plus map m
            // gives shareInformation?bundleId=b&mapId=m.
            link.append(COMMAND_SHARE_INFORMATION);
            if (forShareInformationMapBundleId != null) {
                link.append("?").append(PARAM_BUNDLE_ID).append("=")
                        .append(forShareInformationMapBundleId);
            }
            if (forShareInformationMapId != null) {
                if (forShareInformationMapBundleId != null) {
                    link.append("&");
                } else {
                    link.append("?");
                }
                link.append(PARAM_MAP_ID).append("=")
                        .append(forShareInformationMapId);
            }
        } else if (forDataSync) {
            link.append(COMMAND_DATA_SYNC);
        } else if (forGenericDetail) {
            link.append(COMMAND_GENERIC_DETAIL);
        } else if (forGenericList) {
            link.append(COMMAND_GENERIC_LIST);
        } else if (forPrivacyPolicy) {
            link.append(COMMAND_PRIVACY_POLICY);
        } else if (forTermsOfUse) {
            link.append(COMMAND_TERMS_OF_USE);
        } else if (forStartup) {
            link.append(COMMAND_STARTUP);
        } else if (forWorldMap || (mapBundleId == null && mapId == null)) {
            link.append(COMMAND_WORLD_MAP);
            // Uses the world map ids, not mapBundleId or mapId; its map id is written only after
            // its bundle id.
            if (forWorldMapMapBundleId != null) {
                link.append("?").append(PARAM_BUNDLE_ID).append("=")
                        .append(forWorldMapMapBundleId);
                if (forWorldMapMapId != null) {
                    link.append("&").append(PARAM_MAP_ID).append("=")
                            .append(forWorldMapMapId);
                }
            }
            // The separator helper is used because the world map ids may or may not have opened
            // the query already; for example worldMap?bundleId=b&mapObjectId=o&poiType=t, or
            // worldMap?mapObjectId=o.
            if (mapObjectId != null) {
                addParameterSeparator(link);
                link.append(PARAM_MAP_OBJECT_ID);
                link.append("=");
                link.append(mapObjectId);
                if (poiType != null) {
                    addParameterSeparator(link);
                    link.append(PARAM_POI_TYPE);
                    link.append("=");
                    link.append(poiType);
                }
            } else if (routeId != null) {
                addParameterSeparator(link);
                link.append(PARAM_ROUTE_ID);
                link.append("=");
                link.append(routeId);
            }
            // Coordinates are added after the object or route parameter, following the same rules
            // as in the bundles branch.
            addLocationParameters(link);
        } else if (forDataSync) {
            link.append(COMMAND_DATA_SYNC);
        }

        // These run after every path branch in this fixed order. Each helper writes only when its
        // value is set, and the first one to write opens the query with ? unless the link already
        // contains one.
        addDirectAddAccessCodeParamIfNecessary(accessCodeToAdd, link);
        addRouteWaypointsParameterIfNecessary(link);
        addRedirectParameterIfNecessary(link);
        addForEditionParameterIfNecessary(link);
        addEvoualaParametersIfNecessary(link);
        addFormParametersIfNecessary(link);
        addCanParametersIfNecessary(link);
        addAllowStartupVideoPlayback(link);
        // The transformer's result is returned as is, with no further processing here.
        String rawLink = link.toString();
        return (transformer != null) ? transformer.apply(rawLink) : rawLink;
    }

    /**
     * Emits coordinates in one of two forms, depending on baseAppDomain, and only when both values
     * are non-zero.
     */
    private void addLocationParameters(StringBuilder link) {
        if (latitude != 0 && longitude != 0) {
            // A non-empty base domain that lacks the domain named in this check gets only the
            // projected glf parameter, and nothing when no Proj4 is set. A null or empty base
            // domain, or one containing that domain, gets raw lat and long parameters.
            if (baseAppDomain != null && !baseAppDomain.isEmpty() && !baseAppDomain.contains("maker-domain.example")) {
                if (proj4 != null) {
                    // Defaults are written into the fields, not into locals, so they persist on
                    // the builder after this build.
                    if (sourceProjectionName == null || sourceProjectionName.isEmpty()) {
                        sourceProjectionName = "WGS84";
                    }
                    if (destinationProjectionName == null || destinationProjectionName.isEmpty()) {
                        destinationProjectionName = "EPSG:3857";
                    }

                    // A null conversion result drops the parameter entirely. The value is
                    // longitude, then latitude, joined by %2C, the percent-encoded comma; for
                    // example, a converted longitude of 10.5 and latitude of 20.25 give
                    // glf=10.5%2C20.25.
                    Location convertedLocation = proj4.convertLocation(new Location(latitude, longitude), sourceProjectionName, destinationProjectionName);
                    if (convertedLocation != null) {
                        addParameter(PARAM_PERMALINK_TOOL_GEOLOCATE, Double.toString(convertedLocation.longitude) + "%2C" + Double.toString(convertedLocation.latitude), link);
                    }
                }
            } else {
                // Double.toString gives, for example, lat=45.5&long=6.25. Very small magnitudes
                // come out in scientific notation such as 1.0E-4.
                addParameter(PARAM_LATITUDE, Double.toString(latitude), link);
                addParameter(PARAM_LONGITUDE, Double.toString(longitude), link);
            }
        }
    }

    /**
     * Takes the code as an argument instead of reading the field; build passes accessCodeToAdd.
     */
    private void addDirectAddAccessCodeParamIfNecessary(String accessCode, StringBuilder link) {
        if (accessCode != null) {
            addParameter(PARAM_FOR_DIRECT_ADD_ACCESS_CODE, accessCode, link);
        }
    }

    private void addRouteWaypointsParameterIfNecessary(StringBuilder link) {
        if (forRouteWaypoints != null && !forRouteWaypoints.isEmpty()) {
            addParameter(PARAM_FOR_ROUTE_WAYPOINTS, forRouteWaypoints, link);
        }
    }

    private void addRedirectParameterIfNecessary(StringBuilder link) {
        if (redirectUrl != null && !redirectUrl.isEmpty()) {
            addParameter(PARAM_REDIRECT, redirectUrl, link);
        }
    }

    private void addForEditionParameterIfNecessary(StringBuilder link) {
        if (forEdition) {
            addParameter(PARAM_EDIT, "true", link);
        }
    }

    /**
     * The three parameters are independent; each is written only when its flag is true or its id
     * is non-null.
     */
    private void addEvoualaParametersIfNecessary(StringBuilder link) {
        if (loadEvoualaApplicationsList) {
            addParameter(PARAM_LOAD_EVOUALA_APPLICATIONS_LIST, (loadEvoualaApplicationsList) ? "true" : "false", link);
        }
        if (loadFromEvoualaDatasourceId != null) {
            addParameter(PARAM_LOAD_FROM_EVOUALA_DATASOURCE_ID, loadFromEvoualaDatasourceId, link);
        }
        if (saveToEvoualaDatasourceId != null) {
            addParameter(PARAM_SAVE_TO_EVOUALA_DATASOURCE_ID, saveToEvoualaDatasourceId, link);
        }
    }

    private void addFormParametersIfNecessary(StringBuilder link) {
        // Writes each key from keySet followed by its value, each ending with a semicolon; for
        // example keys en and fr with values Hi and Salut give en;Hi;fr;Salut;, in keySet
        // iteration order. An empty MultiValue still writes screenTitle= with an empty value.
        if (screenTitle != null) {
            StringBuilder paramValue = new StringBuilder();
            for(String iso : screenTitle.keySet()) {
                paramValue.append(iso)
                        .append(";")
                        .append(screenTitle.get(iso))
                        .append(";");
            }
            addParameter(PARAM_SCREEN_TITLE, paramValue.toString(), link);
        }

        if (formPublisherId != null) {
            addParameter(PARAM_FORM_PUBLISHER_ID, formPublisherId, link);
        }
        if (formType != null) {
            addParameter(PARAM_FORM_TYPE, formType, link);
        }
        if (iconUrlFieldId != null) {
            addParameter(PARAM_ICON_URL_FIELD_ID, iconUrlFieldId, link);
        }
        if (titleFieldId != null) {
            addParameter(PARAM_TITLE_FIELD_ID, titleFieldId, link);
        }
        if (summaryFieldId != null) {
            addParameter(PARAM_SUMMARY_FIELD_ID, summaryFieldId, link);
        }

        // Uses the same key;value; format as the screen title, under its own parameter name.
        if (navigateToDetailButtonLabel != null) {
            StringBuilder paramValue = new StringBuilder();
            for(String locale : navigateToDetailButtonLabel.keySet()) {
                paramValue.append(locale)
                        .append(";")
                        .append(navigateToDetailButtonLabel.get(locale))
                        .append(";");
            }
            addParameter(PARAM_NAVIGATE_TO_DETAIL_BUTTON_LABEL, paramValue.toString(), link);
        }
    }

    /**
     * Each flag adds name=true only when set; the order of these calls fixes their order in the
     * link.
     */
    private void addCanParametersIfNecessary(StringBuilder link) {
        if (canAdd) {
            addParameter(PARAM_CAN_ADD, "true", link);
        }
        if (canDelete) {
            addParameter(PARAM_CAN_DELETE, "true", link);
        }
        if (canShowIcon) {
            addParameter(PARAM_CAN_SHOW_ICON, "true", link);
        }
        if (canSignOut) {
            addParameter(PARAM_CAN_SIGN_OUT, "true", link);
        }
    }

    /**
     * Scans the whole link, base domain included, for a ?. The first parameter opens the query and
     * any later one uses &; for example worldMap becomes worldMap?, and worldMap?bundleId=b gets &
     * next.
     */
    private void addParameterSeparator(StringBuilder link) {
        if (link.indexOf("?") > -1) {
            link.append("&");
        } else {
            link.append("?");
        }
    }

    /**
     * All query helpers go through this method, which is what keeps separators consistent no
     * matter which path branch wrote the first ?.
     */
    private void addParameter(String paramName, String value, StringBuilder link) {
        addParameterSeparator(link);

        link.append(paramName)
                .append("=")
                .append(value);
    }

    /**
     * Runs last among the shared parameters, so allowStartupVideoPlayback=true, when present, ends
     * the link before the transformer is applied.
     */
    private void addAllowStartupVideoPlayback(StringBuilder link) {
        if (allowStartupVideoPlayback) {
            addParameter(PARAM_ALLOW_STARTUP_VIDEO, "true", link);
        }
    }
}
