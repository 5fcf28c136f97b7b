/*
 * Builds deep-link strings for the app from a set of mutable target fields. Callers get an
 * instance from create, which normalizes the base domain. They then chain for* setters, or copy a
 * whole DeepLinkInfo with fromDeepLinkInfo, and finally call build. build walks a fixed priority
 * chain and appends at most one path shape, then adds the shared query parameters in a fixed order
 * through addParameter, which opens the query with ? or continues it with &. Coordinates may be
 * converted between projections by the engine's CRS transformation before they are written, and an
 * optional transformer can rewrite the finished string.
 */
package com.zaltavik.shared.navigation

import com.zaltavik.models.MultiValue
import com.zaltavik.models.gis.CrsTransformation
import com.zaltavik.models.gps.Location
import com.zaltavik.models.navigation.DeepLinkInfo
import com.zaltavik.shared.system.Engine

/**
 * Fluent builder: every setter stores its argument and returns this, so calls chain. State is kept
 * between calls, and build reads all of it at once, so one instance describes one link. The
 * constructor is private, and create is the only entry point.
 */
class DeepLinkingBuilder private constructor(baseAppDomain: String?) {

    /**
     * COMMAND_* values are path segments or leading words of the link, and PARAM_* values are
     * query keys. build and its helpers write them verbatim, so renaming a value changes every
     * link produced.
     */
    companion object {
        const val COMMAND_STARTUP = "startup"
        const val COMMAND_BUNDLES = "bundles"
        const val COMMAND_MAPS = "maps"
        const val COMMAND_TABS = "tabs"
        const val COMMAND_DYNAMIC_VIEW = "views"
        const val COMMAND_ADMIN_MAP = "admin"
        const val COMMAND_ADMIN_OPENING_MESSAGE = "adminOpeningMessage"
        const val COMMAND_MAP_OBJECT_STATUS_TEMPLATE = "mapObjectStatusTemplates"
        /**
         * build uses this plural constant for both the template-id path and the admin-status path
         * under a publisher.
         */
        const val COMMAND_MAP_OBJECT_STATUS_TEMPLATES = "mapObjectStatusTemplates"
        const val COMMAND_MANAGE_MAP_POI_STATUS = "managePOIStatus"
        const val COMMAND_MANAGE_MAP_TRAIL_STATUS = "manageTrailStatus"
        const val COMMAND_OBJECTS = "objects"
        const val COMMAND_ROUTES = "routes"
        const val COMMAND_RUN = "run"
        const val COMMAND_RECORDED_ACTIVITIES = "recordedActivities"
        const val COMMAND_SHARED_RECORDED_ACTIVITY = "sharedRecordedActivity"
        const val COMMAND_PUBLISHER = "publishers"
        const val COMMAND_APPLICATION = "application"
        const val COMMAND_APPLICATIONS = "applications"
        const val COMMAND_DATA_APPLICATION = "dataapplication"
        const val COMMAND_FRIEND_REQUEST = "friendRequest"
        const val COMMAND_ACCESS_CODES = "accessCodes"
        const val COMMAND_TERMS_OF_USE = "termsOfUse"
        const val COMMAND_PRIVACY_POLICY = "privacyPolicy"
        const val COMMAND_AUTHENTICATION = "authentication"
        const val COMMAND_WORLD_MAP = "worldMap"
        const val COMMAND_CUSTOM_SCREEN = "customScreen"
        const val COMMAND_CUSTOM_PAGE = "customPage"
        const val COMMAND_SHARE_LOCATION = "shareLocation"
        const val COMMAND_SHARE_INFORMATION = "shareInformation"
        const val COMMAND_RECEIVE_SHARED_LOCATION_FOR_EVENT = "receiveSharedLocationsForEvent"
        const val COMMAND_UPGRADE_TO_ONDAGO_PLUS = "upgradeToOndagoPlus"
        const val COMMAND_CONTRIBUTE_TO_ONDAGO = "contributeToOndago"
        const val COMMAND_GENERIC_DETAIL = "genericDetail"
        const val COMMAND_GENERIC_LIST = "genericList"
        const val COMMAND_DATA_SYNC = "dataSync"

        /**
         * Some of these keys are written inline by build, such as forEvent, bundleId, mapId and
         * fr. The rest go through addParameter in the trailing helpers.
         */
        const val PARAM_FOR_EVENT = "forEvent"
        const val PARAM_BUNDLE_ID = "bundleId"
        const val PARAM_MAP_ID = "mapId"
        const val PARAM_FOR_DIRECT_ADD_ACCESS_CODE = "ac"
        const val PARAM_ROUTE_ID = "routeId"
        const val PARAM_FOR_ROUTE_WAYPOINTS = "rw"
        const val PARAM_REDIRECT = "redirect"
        const val PARAM_MAP_OBJECT_ID = "mapObjectId"
        const val PARAM_LATITUDE = "lat"
        const val PARAM_LONGITUDE = "long"
        const val PARAM_PERMALINK_TOOL_GEOLOCATE = "glf"
        const val PARAM_FOR_SHARE_LOCATION = "sl"
        const val PARAM_FRIEND_REQUEST_ID = "fr"
        const val PARAM_FOR_ACCESS_CODE_DIRECT_ENTRY_POPUP = "pop"
        const val PARAM_EDIT = "edit"
        const val PARAM_LOAD_EVOUALA_APPLICATIONS_LIST = "loadEvoualaApplicationsList"
        const val PARAM_LOAD_FROM_EVOUALA_DATASOURCE_ID = "loadFromEvoualaDatasourceId"
        const val PARAM_SAVE_TO_EVOUALA_DATASOURCE_ID = "saveToEvoualaDatasourceId"
        const val PARAM_FORM_PUBLISHER_ID = "formPublisherId"
        const val PARAM_FORM_TYPE = "formType"
        const val PARAM_CAN_ADD = "canAdd"
        const val PARAM_CAN_DELETE = "canDelete"
        const val PARAM_CAN_SHOW_ICON = "canShowIcon"
        const val PARAM_CAN_SIGN_OUT = "canSignOut"
        const val PARAM_SCREEN_TITLE = "screenTitle"
        const val PARAM_ICON_URL_FIELD_ID = "iconUrlFieldId"
        const val PARAM_TITLE_FIELD_ID = "titleFieldId"
        const val PARAM_SUMMARY_FIELD_ID = "summaryFieldId"
        const val PARAM_NAVIGATE_TO_DETAIL_BUTTON_LABEL = "navigateToDetailButtonLabel"
        const val PARAM_SERVER_NAME = "servername"
        const val PARAM_USERNAME = "username"
        const val PARAM_PROVIDER = "provider"
        const val PARAM_ALLOW_STARTUP_VIDEO = "allowStartupVideoPlayback"
        const val PARAM_APPLICATION_ID = "applicationId"

        /**
         * Passes the domain to the constructor, whose init block adds a scheme and trailing slash
         * where needed.
         */
        fun create(baseAppDomain: String): DeepLinkingBuilder {
            return DeepLinkingBuilder(baseAppDomain)
        }
    }

    /**
     * Prefix for every link except in forPathFromEvouala mode. After init it ends with "/" unless
     * it was null or the special custom-scheme value checked there.
     */
    private var baseAppDomain: String? = baseAppDomain
    private var mapBundleId: String? = null
    private var mapId: String? = null
    private var mapObjectId: String? = null
    private var recordedActivityId: String? = null
    private var sharedRecordedActivityId: String? = null
    private var tabId: String? = null
    private var dynamicViewId: String? = null
    private var forAdminMap = false
    private var forAdminStatus = false
    private var forManagePOIStatus = false
    private var forManageTrailStatus = false
    private var forMapObjectStatusTemplateId: String? = null
    private var forDetail = false
    private var forEdition = false
    private var forGenericDetail = false
    private var forGenericList = false
    private var forDataSync = false
    private var applicationId: String? = null
    private var protocol: String? = null
    private var serverName: String? = null
    private var loadEvoualaApplicationsList = false
    private var loadFromEvoualaDatasourceId: String? = null
    private var saveToEvoualaDatasourceId: String? = null
    private var screenTitle: MultiValue<String>? = null
    private var formPublisherId: String? = null
    private var userName: String? = null
    private var formType: String? = null
    private var canAdd = false
    private var canDelete = false
    private var canShowIcon = false
    private var canSignOut = false
    private var iconUrlFieldId: String? = null
    private var titleFieldId: String? = null
    private var summaryFieldId: String? = null
    private var navigateToDetailButtonLabel: MultiValue<String>? = null

    private var publisherId: String? = null
    private var friendRequestId: String? = null

    /**
     * 0.0 doubles as "no location": addLocationParameters writes nothing when either coordinate is
     * exactly zero.
     */
    private var longitude: Double = 0.0
    private var latitude: Double = 0.0
    /**
     * Both projections stay null until addLocationParameters fills in defaults (WGS84 source,
     * EPSG3857 destination). Those defaults are written back into these fields, so they persist
     * for later builds on the same instance.
     */
    private var sourceProjectionName: CrsTransformation.EPSG_PROJECTION? = null
    private var destinationProjectionName: CrsTransformation.EPSG_PROJECTION? = null

    private var redirectUrl: String? = null
    private var accessCodeToAdd: String? = null
    private var routeId: String? = null
    private var forPathFromEvouala = false
    private var forAccessCodes = false
    private var showAccessCodeDirectEntryPopup = false
    private var forShareLocation = false
    private var forShareLocationWithFriends = false
    private var forShareLocationForEvent = false
    private var forReceiveSharedLocationForEvent = false
    /**
     * Already-encoded waypoint string, emitted unchanged as the rw query value.
     */
    private var forRouteWaypoints: String? = null
    private var forUpgradeToOndagoPlus = false
    private var forContributeToOndago = false
    private var forShareInformation = false
    /**
     * Share-information and world-map targets keep their own bundle and map ids. They are written
     * as query parameters, apart from mapBundleId and mapId, which drive the bundles/…/maps/…
     * path.
     */
    private var forShareInformationMapBundleId: String? = null
    private var forShareInformationMapId: String? = null
    private var forStartup = false
    private var forAuthentication = false
    private var forWorldMap = false
    private var forWorldMapMapBundleId: String? = null
    private var forWorldMapMapId: String? = null
    private var forTermsOfUse = false
    private var forPrivacyPolicy = false
    private var openingMessageId: String? = null
    private var locale: String? = null
    private var forCustomScreen = false
    private var customScreenProviderUrl: String? = null

    /**
     * Optional post-processor applied to the finished string as the last step of build.
     */
    private var transformer: DeepLinkingTransformer? = null

    private var allowStartupVideoPlayback = false

    init {
        this.baseAppDomain = baseAppDomain
        if (baseAppDomain != null && baseAppDomain != "ondago://") {
            if (!baseAppDomain.startsWith("https:") && !baseAppDomain.startsWith("http:")) {
                this.baseAppDomain = "https://$baseAppDomain"
            }

            // The !! holds because baseAppDomain was non-null here and the branch above only
            // replaces it with a longer non-null string.
            if (!this.baseAppDomain!!.endsWith("/")) {
                this.baseAppDomain += "/"
            }
        }
    }

    /**
     * Copies every field of a DeepLinkInfo into this builder. Value setters are called
     * unconditionally, so null or false in info overwrites earlier settings. Flag-only setters
     * such as forStartup are called only when the flag is true, because they can only set a flag
     * and never clear it. forFriendRequestForShareLocation always sets forShareLocation to true,
     * so it is true after this call whatever info contains.
     */
    fun fromDeepLinkInfo(info: DeepLinkInfo): DeepLinkingBuilder {
        this.forApplication(info.applicationId)
        this.forPublisher(info.publisherId)
        this.forMapBundle(info.mapBundleId)
        this.forMap(info.mapId)
        this.forMapObject(info.mapObjectId)
        this.forRecordedActivity(info.recordedActivityId)
        this.forSharedRecordedActivity(info.sharedRecordedActivityId)
        this.forFriendRequestForShareLocation(info.friendRequestId, null)
        this.forOpeningMessagesId(info.openingMessageId)
        this.forMapObjectStatusTemplate(info.mapObjectStatusTemplateId)
        // forAccessCodes sets its flag unconditionally, so it is only called when info asks for
        // access codes, with the popup choice passed along.
        if (info.isForAccessCodes) {
            this.forAccessCodes(info.isPopupAccessCodeEntryDialog)
        }
        this.forAddAccessCode(info.accessCodeToAdd)
        this.forDynamicView(info.dynamicViewId)
        this.forRouteWaypoints(info.encodedRouteWaypoints)
        this.forRoute(info.routeId)
        this.forRedirect(info.redirectUrl)
        this.forLoadEvoualaApplicationsList(info.isLoadEvoualaApplicationsList)
        this.forLoadFromEvoualaDatasourceId(info.loadFromEvoualaDatasourceId)
        this.forSaveToEvoualaDatasourceId(info.saveToEvoualaDatasourceId)
        this.forFormPublisherId(info.formPublisherId)
        this.forFormType(info.formType)
        this.forCustomScreen(info.isForCustomScreen, info.provider)
        this.forCanAdd(info.isCanAdd)
        this.forCanDelete(info.isCanDelete)
        this.forCanShowIcon(info.isCanShowIcon)
        this.forCanSignOut(info.isCanSignOut)
        this.forScreenTitle(info.screenTitle)
        this.forIconUrlFieldId(info.iconUrlFieldId)
        this.forTitleFieldId(info.titleFieldId)
        this.forSummaryFieldId(info.summaryFieldId)
        this.forNavigateToDetailButtonLabel(info.navigateToDetailButtonLabel)
        this.allowStartupVideoPlayback(info.isAllowStartupVideoPlayback)
        this.forProtocol(info.protocol)
        this.forServerName(info.evoualaServerName)
        this.forUserName(info.userName)
        this.forEdition(info.isForEdition)
        this.forDataSync(info.isForDataSync)
        this.forGenericDetail(info.isForGenericDetail)
        this.forGenericList(info.isForGenericList)

        // Uses the two-coordinate overload, so any projections set earlier on this builder are
        // kept.
        val location = info.location
        if (location != null) {
            this.forLocation(location.latitude, location.longitude)
        }
        if (info.isPathFromEvouala) {
            this.forPathFromEvouala()
        }
        if (info.isForUpgradeToOndagoPlus) {
            this.forUpgradeToOndagoPlus()
        }
        if (info.isForContributeToOndago) {
            this.forContributeToOndago()
        }
        // mapBundleId and mapId were already copied above. If the bundle id is non-null, build
        // takes the bundles branch first and never reaches the share-information or world-map
        // branch.
        if (info.isForShareInformation) {
            this.forShareInformation(info.mapBundleId, info.mapId)
        }
        if (info.isForAuthentication) {
            this.forAuthentication()
        }
        if (info.isForWorldMap) {
            this.forWorldMap(info.mapBundleId, info.mapId)
        }
        // The two share-location variants only apply when the general share-location flag is set
        // in info.
        if (info.isForShareLocation) {
            if (info.isForShareLocationWithFriends) {
                this.forShareLocationWithFriends()
            }
            if (info.isForShareLocationForEvent) {
                this.forShareLocationForEvent()
            }
        }
        if (info.isForReceiveSharedLocationForEvent) {
            this.forReceiveSharedLocationForEvent()
        }
        if (info.isForPrivacyPolicy) {
            this.forPrivacyPolicy()
        }
        if (info.isForTermsOfUse) {
            this.forTermsOfUse()
        }
        if (info.isForStartup) {
            this.forStartup()
        }
        if (info.isForManagePOIStatus) {
            this.forManagePOIStatus()
        }
        if (info.isForManageTrailStatus) {
            this.forManageTrailStatus()
        }

        return this
    }

    /**
     * Plain value setters: a null argument clears the field, which removes the matching path
     * segment or parameter from build's output.
     */
    fun forApplication(applicationId: String?): DeepLinkingBuilder {
        this.applicationId = applicationId
        return this
    }

    fun forPublisher(publisherId: String?): DeepLinkingBuilder {
        this.publisherId = publisherId
        return this
    }

    fun forMapBundle(mapBundleId: String?): DeepLinkingBuilder {
        this.mapBundleId = mapBundleId
        return this
    }

    fun forMap(mapId: String?): DeepLinkingBuilder {
        this.mapId = mapId
        return this
    }

    fun forMapObject(mapObjectId: String?): DeepLinkingBuilder {
        this.mapObjectId = mapObjectId
        return this
    }

    fun forRecordedActivity(recordedActivityId: String?): DeepLinkingBuilder {
        this.recordedActivityId = recordedActivityId
        return this
    }

    fun forSharedRecordedActivity(sharedRecordedActivityId: String?): DeepLinkingBuilder {
        this.sharedRecordedActivityId = sharedRecordedActivityId
        return this
    }

    /**
     * tabId only reaches the link under the bundles/…/maps/…/objects/… path.
     */
    fun forTab(tabId: String?): DeepLinkingBuilder {
        this.tabId = tabId
        return this
    }

    fun forDynamicView(viewId: String?): DeepLinkingBuilder {
        this.dynamicViewId = viewId
        return this
    }

    /**
     * Sets forShareLocation to true even when friendRequestId is null. A null locale omits the
     * lang parameter.
     */
    fun forFriendRequestForShareLocation(friendRequestId: String?, locale: String?): DeepLinkingBuilder {
        this.friendRequestId = friendRequestId
        this.forShareLocation = true
        this.locale = locale
        return this
    }

    /**
     * Selects the shareLocation branch when no earlier branch in build matches first.
     */
    fun forShareLocationWithFriends(): DeepLinkingBuilder {
        this.forShareLocation = true
        this.forShareLocationWithFriends = true
        return this
    }

    /**
     * In build this flag also keeps mapBundleId and publisherId out of the path. The bundle and
     * map ids then become bundleId and mapId query parameters on shareLocation.
     */
    fun forShareLocationForEvent(): DeepLinkingBuilder {
        this.forShareLocation = true
        this.forShareLocationForEvent = true
        return this
    }

    /**
     * Like the event variant, this makes build skip the bundles and publisher branches and put the
     * ids in the query instead.
     */
    fun forReceiveSharedLocationForEvent(): DeepLinkingBuilder {
        this.forReceiveSharedLocationForEvent = true
        return this
    }

    /**
     * Sets forAccessCodes to true. showDirectEntryPopup adds pop=true to the accessCodes link.
     */
    fun forAccessCodes(showDirectEntryPopup: Boolean): DeepLinkingBuilder {
        this.forAccessCodes = true
        this.showAccessCodeDirectEntryPopup = showDirectEntryPopup
        return this
    }

    /**
     * A non-null code is appended as the ac parameter on any link shape, after the path is chosen.
     */
    fun forAddAccessCode(accessCodeToAdd: String?): DeepLinkingBuilder {
        this.accessCodeToAdd = accessCodeToAdd
        return this
    }

    fun forUpgradeToOndagoPlus(): DeepLinkingBuilder {
        this.forUpgradeToOndagoPlus = true
        return this
    }

    fun forContributeToOndago(): DeepLinkingBuilder {
        this.forContributeToOndago = true
        return this
    }

    /**
     * Stores the ids separately from mapBundleId and mapId, so they only appear as query
     * parameters on shareInformation.
     */
    fun forShareInformation(mapBundleId: String?, mapId: String?): DeepLinkingBuilder {
        this.forShareInformation = true
        this.forShareInformationMapBundleId = mapBundleId
        this.forShareInformationMapId = mapId
        return this
    }

    fun forAuthentication(): DeepLinkingBuilder {
        this.forAuthentication = true
        return this
    }

    fun forUserName(userName: String?): DeepLinkingBuilder {
        this.userName = userName
        return this
    }

    /**
     * The ids appear as bundleId and mapId query parameters. mapId is written only when the bundle
     * id is also set.
     */
    fun forWorldMap(mapBundleId: String?, mapId: String?): DeepLinkingBuilder {
        this.forWorldMap = true
        this.forWorldMapMapBundleId = mapBundleId
        this.forWorldMapMapId = mapId
        return this
    }

    /**
     * Leaves both projections unchanged. A zero in either coordinate makes build skip the location
     * entirely.
     */
    fun forLocation(latitude: Double, longitude: Double): DeepLinkingBuilder {
        this.latitude = latitude
        this.longitude = longitude
        return this
    }

    /**
     * Null projections are later replaced with WGS84 source and EPSG3857 destination by
     * addLocationParameters.
     */
    fun forLocation(sourceProjectionName: CrsTransformation.EPSG_PROJECTION?,
                    destinationProjectionName: CrsTransformation.EPSG_PROJECTION?,
                    latitude: Double, longitude: Double): DeepLinkingBuilder {
        this.sourceProjectionName = sourceProjectionName
        this.destinationProjectionName = destinationProjectionName
        this.latitude = latitude
        this.longitude = longitude
        return this
    }

    fun forRouteWaypoints(encodedRouteWaypoints: String?): DeepLinkingBuilder {
        this.forRouteWaypoints = encodedRouteWaypoints
        return this
    }

    fun forRoute(forRouteId: String?): DeepLinkingBuilder {
        this.routeId = forRouteId
        return this
    }

    /**
     * Only honored in build under a bundle and map with no object, recorded activity, shared
     * activity or route set.
     */
    fun forAdminMap(): DeepLinkingBuilder {
        this.forAdminMap = true
        return this
    }

    /**
     * Used only in the publisher branch, and only when no status template id is set. It yields
     * publishers/<id>/mapObjectStatusTemplates.
     */
    fun forMapObjectStatusTemplateAdmin(): DeepLinkingBuilder {
        this.forAdminStatus = true
        return this
    }

    /**
     * In the bundles branch, admin map is checked before trail status, and trail status before POI
     * status.
     */
    fun forManageTrailStatus(): DeepLinkingBuilder {
        this.forManageTrailStatus = true
        return this
    }

    fun forManagePOIStatus(): DeepLinkingBuilder {
        this.forManagePOIStatus = true
        return this
    }

    /**
     * Reaches the link only in the bundles branch with a map id, as adminOpeningMessage/<id>,
     * after every other map-level option.
     */
    fun forOpeningMessagesId(messageId: String?): DeepLinkingBuilder {
        this.openingMessageId = messageId
        return this
    }

    fun forRedirect(redirectUrl: String?): DeepLinkingBuilder {
        this.redirectUrl = redirectUrl
        return this
    }

    /**
     * Used only under a publisher, where it takes precedence over forMapObjectStatusTemplateAdmin.
     */
    fun forMapObjectStatusTemplate(templateId: String?): DeepLinkingBuilder {
        this.forMapObjectStatusTemplateId = templateId
        return this
    }

    /**
     * true adds edit=true to the query of whatever link shape build chooses.
     */
    fun forEdition(forEdition: Boolean): DeepLinkingBuilder {
        this.forEdition = forEdition
        return this
    }

    /**
     * true appends /detail only after a map object segment, optionally after its tab.
     */
    fun forDetail(forDetail: Boolean): DeepLinkingBuilder {
        this.forDetail = forDetail
        return this
    }

    fun forDataSync(forDataSync: Boolean): DeepLinkingBuilder {
        this.forDataSync = forDataSync
        return this
    }

    /**
     * The genericDetail and genericList branches are reached only when no earlier branch in build
     * matches.
     */
    fun forGenericDetail(forGenericDetail: Boolean): DeepLinkingBuilder {
        this.forGenericDetail = forGenericDetail
        return this
    }

    fun forGenericList(forGenericList: Boolean): DeepLinkingBuilder {
        this.forGenericList = forGenericList
        return this
    }

    /**
     * Also changes the applications branch: together with forGenericList it yields
     * genericList?applicationId=<id> instead of applications/<id>.
     */
    fun forLoadEvoualaApplicationsList(loadEvoualaApplicationsList: Boolean): DeepLinkingBuilder {
        this.loadEvoualaApplicationsList = loadEvoualaApplicationsList
        return this
    }

    fun forLoadFromEvoualaDatasourceId(evoualaDatasourceId: String?): DeepLinkingBuilder {
        this.loadFromEvoualaDatasourceId = evoualaDatasourceId
        return this
    }

    fun forSaveToEvoualaDatasourceId(evoualaDatasourceId: String?): DeepLinkingBuilder {
        this.saveToEvoualaDatasourceId = evoualaDatasourceId
        return this
    }

    fun forFormPublisherId(formPublisherId: String?): DeepLinkingBuilder {
        this.formPublisherId = formPublisherId
        return this
    }

    fun forFormType(formType: String?): DeepLinkingBuilder {
        this.formType = formType
        return this
    }

    fun forCanAdd(canAdd: Boolean): DeepLinkingBuilder {
        this.canAdd = canAdd
        return this
    }

    fun forCanDelete(canDelete: Boolean): DeepLinkingBuilder {
        this.canDelete = canDelete
        return this
    }

    fun forCanShowIcon(canShowIcon: Boolean): DeepLinkingBuilder {
        this.canShowIcon = canShowIcon
        return this
    }

    fun forCanSignOut(canSignOut: Boolean): DeepLinkingBuilder {
        this.canSignOut = canSignOut
        return this
    }

    /**
     * Encoded later as key;value; pairs, one pair per key of the MultiValue.
     */
    fun forScreenTitle(screenTitle: MultiValue<String>?): DeepLinkingBuilder {
        this.screenTitle = screenTitle
        return this
    }

    fun forIconUrlFieldId(iconUrlFieldId: String?): DeepLinkingBuilder {
        this.iconUrlFieldId = iconUrlFieldId
        return this
    }

    fun forTitleFieldId(titleFieldId: String?): DeepLinkingBuilder {
        this.titleFieldId = titleFieldId
        return this
    }

    fun forSummaryFieldId(summaryFieldId: String?): DeepLinkingBuilder {
        this.summaryFieldId = summaryFieldId
        return this
    }

    fun forNavigateToDetailButtonLabel(buttonLabel: MultiValue<String>?): DeepLinkingBuilder {
        this.navigateToDetailButtonLabel = buttonLabel
        return this
    }

    fun forPrivacyPolicy(): DeepLinkingBuilder {
        this.forPrivacyPolicy = true
        return this
    }

    fun forTermsOfUse(): DeepLinkingBuilder {
        this.forTermsOfUse = true
        return this
    }

    fun forStartup(): DeepLinkingBuilder {
        this.forStartup = true
        return this
    }

    fun forPathFromEvouala(): DeepLinkingBuilder {
        this.forPathFromEvouala = true
        return this
    }

    /**
     * protocol and serverName are both needed for the absolute prefix in forPathFromEvouala mode.
     * serverName is also used for the servername parameter of authentication links.
     */
    fun forProtocol(protocol: String?): DeepLinkingBuilder {
        this.protocol = protocol
        return this
    }

    fun forServerName(serverName: String?): DeepLinkingBuilder {
        this.serverName = serverName
        return this
    }

    fun withTransformer(transformer: DeepLinkingTransformer?): DeepLinkingBuilder {
        this.transformer = transformer
        return this
    }

    fun allowStartupVideoPlayback(allowStartupVideoPlayback: Boolean): DeepLinkingBuilder {
        this.allowStartupVideoPlayback = allowStartupVideoPlayback
        return this
    }

    /**
     * The provider URL is stored but build does not write it or the flag into the link.
     */
    fun forCustomScreen(forCustomScreen: Boolean, providerUrl: String?): DeepLinkingBuilder {
        this.forCustomScreen = forCustomScreen
        this.customScreenProviderUrl = providerUrl
        return this
    }

    /**
     * Chooses the path from the first matching branch, in order: bundles, applications,
     * publishers, authentication, views, friendRequest, share-location variants, accessCodes,
     * upgrade, contribute, shareInformation, dataSync, genericDetail, genericList, privacyPolicy,
     * termsOfUse, startup, then worldMap. After that, the common parameters are appended. Example:
     * bundle b1, map m1, object o1 and forDetail give baseAppDomain +
     * "bundles/b1/maps/m1/objects/o1/detail".
     */
    fun build(): String {
        val sb = StringBuilder()
        // Without both protocol and serverName, the link becomes a relative path starting with
        // "/".
        if (this.forPathFromEvouala) {
            if (protocol != null && this.serverName != null) {
                sb.append(protocol)
                sb.append("://")
                sb.append(this.serverName)
            }
            sb.append("/")
        } else {
            sb.append(this.baseAppDomain)
        }
        // The event share and receive modes carry the bundle id as a query parameter, so they must
        // not take this path branch.
        if (!this.forShareLocationForEvent && !this.forReceiveSharedLocationForEvent && this.mapBundleId != null) {
            sb.append(COMMAND_BUNDLES)
            sb.append("/")
            sb.append(this.mapBundleId)
            // With only a bundle id the result is bundles/<id>, and no location parameters are
            // added, because addLocationParameters is called inside this block.
            if (this.mapId != null) {
                sb.append("/")
                sb.append(COMMAND_MAPS)
                sb.append("/")
                sb.append(this.mapId)
                // A map object wins over recorded activity, shared activity, route, admin map,
                // trail status, POI status and opening message. Only one of these segments is
                // written.
                if (this.mapObjectId != null) {
                    sb.append("/")
                    sb.append(COMMAND_OBJECTS)
                    sb.append("/")
                    sb.append(this.mapObjectId)
                    if (this.tabId != null) {
                        sb.append("/")
                        sb.append(COMMAND_TABS)
                        sb.append("/")
                        sb.append(this.tabId)
                    }
                    if (this.forDetail) {
                        sb.append("/detail")
                    }
                } else if (this.recordedActivityId != null) {
                    sb.append("/")
                    sb.append(COMMAND_RECORDED_ACTIVITIES)
                    sb.append("/")
                    sb.append(this.recordedActivityId)
                } else if (this.sharedRecordedActivityId != null) {
                    sb.append("/")
                    sb.append(COMMAND_SHARED_RECORDED_ACTIVITY)
                    sb.append("/")
                    sb.append(this.sharedRecordedActivityId)
                } else if (this.routeId != null) {
                    sb.append("/")
                    sb.append(COMMAND_ROUTES)
                    sb.append("/")
                    sb.append(this.routeId)
                } else if (this.forAdminMap) {
                    sb.append("/")
                    sb.append(COMMAND_ADMIN_MAP)
                } else if (this.forManageTrailStatus) {
                    sb.append("/")
                    sb.append(COMMAND_MANAGE_MAP_TRAIL_STATUS)
                } else if (this.forManagePOIStatus) {
                    sb.append("/")
                    sb.append(COMMAND_MANAGE_MAP_POI_STATUS)
                } else if (this.openingMessageId != null) {
                    sb.append("/")
                    sb.append(COMMAND_ADMIN_OPENING_MESSAGE)
                    sb.append("/")
                    sb.append(this.openingMessageId)
                }

                // Location is added after the map-level segment. Example: map m1 with nonzero
                // coordinates produces …/maps/m1?glf=… or …?lat=…&long=…, depending on the base
                // domain.
                addLocationParameters(sb)
            }
        } else if (this.applicationId != null) {
            if (this.forPathFromEvouala) {
                sb.append(COMMAND_APPLICATION).append("/").append(COMMAND_RUN).append("/").append(this.applicationId)
            } else if (this.forGenericList && this.loadEvoualaApplicationsList) {
                sb.append(COMMAND_GENERIC_LIST).append("?").append(PARAM_APPLICATION_ID).append("=").append(this.applicationId)
            } else {
                sb.append(COMMAND_APPLICATIONS).append("/").append(this.applicationId)

                if (this.mapObjectId != null) {
                    sb.append("/")
                    sb.append(COMMAND_OBJECTS)
                    sb.append("/")
                    sb.append(this.mapObjectId)
                } else if (this.recordedActivityId != null) {
                    sb.append("/")
                    sb.append(COMMAND_RECORDED_ACTIVITIES)
                    sb.append("/")
                    sb.append(this.recordedActivityId)
                } else if (this.sharedRecordedActivityId != null) {
                    sb.append("/")
                    sb.append(COMMAND_SHARED_RECORDED_ACTIVITY)
                    sb.append("/")
                    sb.append(this.sharedRecordedActivityId)
                } else if (this.routeId != null) {
                    sb.append("/")
                    sb.append(COMMAND_ROUTES)
                    sb.append("/")
                    sb.append(this.routeId)
                }
            }
        } else if (!this.forShareLocationForEvent && !this.forReceiveSharedLocationForEvent && this.publisherId != null) {
            sb.append(COMMAND_PUBLISHER)
            sb.append("/")
            sb.append(this.publisherId)

            if (this.forMapObjectStatusTemplateId != null) {
                sb.append("/")
                sb.append(COMMAND_MAP_OBJECT_STATUS_TEMPLATES)
                sb.append("/")
                sb.append(this.forMapObjectStatusTemplateId)
            } else if (this.forAdminStatus) {
                sb.append("/")
                sb.append(COMMAND_MAP_OBJECT_STATUS_TEMPLATES)
            }
        } else if (this.forAuthentication) {
            sb.append(COMMAND_AUTHENTICATION)
            if (this.serverName != null || this.userName != null) {
                sb.append("?")
                if (this.serverName != null) {
                    sb.append(PARAM_SERVER_NAME)
                    sb.append("=")
                    sb.append(this.serverName)
                    if (this.userName != null) {
                        sb.append("&")
                    }
                }
                if (this.userName != null) {
                    sb.append(PARAM_USERNAME)
                    sb.append("=")
                    sb.append(this.userName)
                }
            }
        } else if (this.dynamicViewId != null) {
            sb.append(COMMAND_DYNAMIC_VIEW)
            sb.append("/")
            sb.append(this.dynamicViewId)
        } else if (this.friendRequestId != null) {
            sb.append(COMMAND_FRIEND_REQUEST)
            sb.append("?")
            sb.append(PARAM_FRIEND_REQUEST_ID)
            sb.append("=")
            sb.append(this.friendRequestId)
            if (this.locale != null) {
                sb.append("&lang=").append(this.locale)
            }
            if (this.forShareLocation) {
                sb.append("&").append(PARAM_FOR_SHARE_LOCATION).append("=true")
            }
        } else if (this.forShareLocation && this.forShareLocationWithFriends) {
            sb.append(COMMAND_SHARE_LOCATION)
        } else if (this.forShareLocation && this.forShareLocationForEvent) {
            sb.append(COMMAND_SHARE_LOCATION).append("?").append(PARAM_FOR_EVENT).append("=true")
            if (this.mapBundleId != null) {
                sb.append("&").append(PARAM_BUNDLE_ID).append("=").append(this.mapBundleId)
            }
            if (this.mapId != null) {
                sb.append("&").append(PARAM_MAP_ID).append("=").append(this.mapId)
            }
        } else if (this.forReceiveSharedLocationForEvent) {
            sb.append(COMMAND_RECEIVE_SHARED_LOCATION_FOR_EVENT).append("?")
            if (this.mapBundleId != null) {
                sb.append(PARAM_BUNDLE_ID).append("=").append(this.mapBundleId)
                if (this.mapId != null) {
                    sb.append("&").append(PARAM_MAP_ID).append("=").append(this.mapId)
                }
            }
        } else if (this.forAccessCodes) {
            sb.append(COMMAND_ACCESS_CODES)
            if (this.showAccessCodeDirectEntryPopup) {
                sb.append("?").append(PARAM_FOR_ACCESS_CODE_DIRECT_ENTRY_POPUP).append("=true")
            }
        } else if (this.forUpgradeToOndagoPlus) {
            sb.append(COMMAND_UPGRADE_TO_ONDAGO_PLUS)
        } else if (this.forContributeToOndago) {
            sb.append(COMMAND_CONTRIBUTE_TO_ONDAGO)
        } else if (this.forShareInformation) {
            sb.append(COMMAND_SHARE_INFORMATION)
            if (this.forShareInformationMapBundleId != null) {
                sb.append("?").append(PARAM_BUNDLE_ID).append("=").append(this.forShareInformationMapBundleId)
            }
            if (this.forShareInformationMapId != null) {
                if (this.forShareInformationMapBundleId != null) {
                    sb.append("&")
                } else {
                    sb.append("?")
                }
                sb.append(PARAM_MAP_ID).append("=").append(this.forShareInformationMapId)
            }
        } else if (this.forDataSync) {
            sb.append(COMMAND_DATA_SYNC)
        } else if (this.forGenericDetail) {
            sb.append(COMMAND_GENERIC_DETAIL)
        } else if (this.forGenericList) {
            sb.append(COMMAND_GENERIC_LIST)
        } else if (this.forPrivacyPolicy) {
            sb.append(COMMAND_PRIVACY_POLICY)
        } else if (this.forTermsOfUse) {
            sb.append(COMMAND_TERMS_OF_USE)
        } else if (this.forStartup) {
            sb.append(COMMAND_STARTUP)
        } else if (this.forWorldMap || this.mapBundleId == null && this.mapId == null) {
            sb.append(COMMAND_WORLD_MAP)
            if (this.forWorldMapMapBundleId != null) {
                sb.append("?").append(PARAM_BUNDLE_ID).append("=").append(this.forWorldMapMapBundleId)
                if (this.forWorldMapMapId != null) {
                    sb.append("&").append(PARAM_MAP_ID).append("=").append(this.forWorldMapMapId)
                }
            }
            // The world-map ids may or may not have opened the query, so the separator is chosen
            // by searching the buffer. A map object takes precedence over a route.
            if(this.mapObjectId != null){
                addParameterSeparator(sb)
                sb.append(PARAM_MAP_OBJECT_ID).append("=").append(this.mapObjectId)
            } else if (this.routeId != null) {
                addParameterSeparator(sb)
                sb.append(PARAM_ROUTE_ID).append("=").append(this.routeId)
            }
            addLocationParameters(sb)
        } else if (this.forDataSync) {
            sb.append(COMMAND_DATA_SYNC)
        }

        // The trailing helpers run for every branch in this fixed order. Each one calls
        // addParameter, so the first parameter written opens the query and later ones append with
        // &.
        addDirectAddAccessCodeParamIfNecessary(this.accessCodeToAdd, sb)

        addRouteWaypointsParameterIfNecessary(sb)

        addRedirectParameterIfNecessary(sb)

        addForEditionParameterIfNecessary(sb)

        addEvoualaParametersIfNecessary(sb)

        addFormParametersIfNecessary(sb)

        addCanParametersIfNecessary(sb)

        addAllowStartupVideoPlayback(sb)

        // When a transformer is set, its result replaces the built string.
        return if (this.transformer != null) this.transformer!!.apply(sb.toString())!! else sb.toString()
    }

    /**
     * Adds nothing when either coordinate is 0.0. For most base domains it converts the point from
     * the source to the destination projection and writes one glf parameter,
     * "longitude%2Clatitude", where %2C is the percent-encoded comma. When the base domain is
     * empty or contains the excluded host marker, it writes raw lat and long parameters instead.
     * The default projections are stored back into the fields.
     */
    private fun addLocationParameters(sb: StringBuilder) {
        if (this.latitude != 0.0 && this.longitude != 0.0) {
            if (this.baseAppDomain!!.isNotEmpty() && !this.baseAppDomain!!.contains("appvendor.example")) {
                if (this.sourceProjectionName == null) {
                    this.sourceProjectionName = CrsTransformation.EPSG_PROJECTION.WGS84
                }

                if (this.destinationProjectionName == null) {
                    this.destinationProjectionName = CrsTransformation.EPSG_PROJECTION.EPSG3857
                }

                val converted = Engine.instance().crsTransformation.convert(
                    Location(
                        this.latitude, this.longitude, this.sourceProjectionName!!),
                    this.destinationProjectionName!!)

                // If the engine's conversion returns null, no location parameter is written at
                // all.
                if (converted != null) {
                    addParameter(PARAM_PERMALINK_TOOL_GEOLOCATE,
                        converted.longitude.toString() + "%2C" + converted.latitude, sb)
                }
            } else {
                addParameter(PARAM_LATITUDE, this.latitude.toString(), sb)
                addParameter(PARAM_LONGITUDE, this.longitude.toString(), sb)
            }
        }
    }

    private fun addDirectAddAccessCodeParamIfNecessary(accessCodeToAdd: String?, sb: StringBuilder) {
        if (accessCodeToAdd != null) {
            addParameter(PARAM_FOR_DIRECT_ADD_ACCESS_CODE, accessCodeToAdd, sb)
        }
    }

    private fun addRouteWaypointsParameterIfNecessary(sb: StringBuilder) {
        // An empty string is treated like null, so no rw parameter appears.
        if (this.forRouteWaypoints != null && this.forRouteWaypoints!!.isNotEmpty()) {
            addParameter(PARAM_FOR_ROUTE_WAYPOINTS, this.forRouteWaypoints!!, sb)
        }
    }

    /**
     * Empty strings are skipped. The URL is appended as given.
     */
    private fun addRedirectParameterIfNecessary(sb: StringBuilder) {
        if (this.redirectUrl != null && this.redirectUrl!!.isNotEmpty()) {
            addParameter(PARAM_REDIRECT, this.redirectUrl!!, sb)
        }
    }

    private fun addForEditionParameterIfNecessary(sb: StringBuilder) {
        if (this.forEdition) {
            addParameter(PARAM_EDIT, "true", sb)
        }
    }

    private fun addEvoualaParametersIfNecessary(sb: StringBuilder) {
        // The parameter is emitted only when the flag is true, so its value is always "true".
        if (this.loadEvoualaApplicationsList) {
            addParameter(PARAM_LOAD_EVOUALA_APPLICATIONS_LIST, if (this.loadEvoualaApplicationsList) "true" else "false", sb)
        }
        if (this.loadFromEvoualaDatasourceId != null) {
            addParameter(PARAM_LOAD_FROM_EVOUALA_DATASOURCE_ID, this.loadFromEvoualaDatasourceId!!, sb)
        }
        if (this.saveToEvoualaDatasourceId != null) {
            addParameter(PARAM_SAVE_TO_EVOUALA_DATASOURCE_ID, this.saveToEvoualaDatasourceId!!, sb)
        }
    }

    /**
     * Serializes screenTitle as key;value; for each key, in keySet order. Example: en→Home and
     * fr→Accueil gives "en;Home;fr;Accueil;".
     */
    private fun addFormParametersIfNecessary(sb: StringBuilder) {
        if (this.screenTitle != null) {
            val screenTitleBuilder = StringBuilder()
            for (key in this.screenTitle!!.keySet()) {
                screenTitleBuilder.append(key)
                screenTitleBuilder.append(";")
                screenTitleBuilder.append(this.screenTitle!!.get(key, null))
                screenTitleBuilder.append(";")
            }
            val screenTitle = screenTitleBuilder.toString()
            this.addParameter(DeepLinkingBuilder.PARAM_SCREEN_TITLE, screenTitle, sb)
        }
        if (this.formPublisherId != null) {
            addParameter(PARAM_FORM_PUBLISHER_ID, this.formPublisherId!!, sb)
        }
        if (this.formType != null) {
            addParameter(PARAM_FORM_TYPE, this.formType!!, sb)
        }
        if (this.iconUrlFieldId != null) {
            addParameter(PARAM_ICON_URL_FIELD_ID, this.iconUrlFieldId!!, sb)
        }
        if (this.titleFieldId != null) {
            addParameter(PARAM_TITLE_FIELD_ID, this.titleFieldId!!, sb)
        }
        if (this.summaryFieldId != null) {
            addParameter(PARAM_SUMMARY_FIELD_ID, this.summaryFieldId!!, sb)
        }
        // Same key;value; format as screenTitle, except that null keys are skipped here.
        if (this.navigateToDetailButtonLabel != null) {
            val detailButtonLabelBuilder = StringBuilder()
            for (key in this.navigateToDetailButtonLabel!!.keySet()) {
                if (key != null) {
                    detailButtonLabelBuilder.append(key)
                    detailButtonLabelBuilder.append(";")
                    detailButtonLabelBuilder.append(this.navigateToDetailButtonLabel!!.get(key, null))
                    detailButtonLabelBuilder.append(";")
                }
            }
            val detailButtonLabel = detailButtonLabelBuilder.toString()
            this.addParameter(DeepLinkingBuilder.PARAM_NAVIGATE_TO_DETAIL_BUTTON_LABEL, detailButtonLabel, sb)
        }
    }

    /**
     * Each flag is written only when true. A false flag produces no parameter rather than =false.
     */
    private fun addCanParametersIfNecessary(sb: StringBuilder) {
        if (this.canAdd) {
            addParameter(PARAM_CAN_ADD, "true", sb)
        }
        if (this.canDelete) {
            addParameter(PARAM_CAN_DELETE, "true", sb)
        }
        if (this.canShowIcon) {
            addParameter(PARAM_CAN_SHOW_ICON, "true", sb)
        }
        if (this.canSignOut) {
            addParameter(PARAM_CAN_SIGN_OUT, "true", sb)
        }
    }

    /**
     * Searches the whole buffer, base domain included. Once any "?" exists, every further
     * parameter is joined with &.
     */
    private fun addParameterSeparator(sb: StringBuilder) {
        if (sb.indexOf("?") > -1) {
            sb.append("&")
        } else {
            sb.append("?")
        }
    }

    /**
     * Writes name=value after the right separator. Example: on "views/v1" it gives
     * views/v1?edit=true, and a second call then adds &ac=….
     */
    private fun addParameter(parameterName: String, parameterValue: String, sb: StringBuilder) {
        addParameterSeparator(sb)
        sb.append(parameterName).append("=").append(parameterValue)
    }

    /**
     * Appended last among the parameters, after the can* flags.
     */
    private fun addAllowStartupVideoPlayback(sb: StringBuilder) {
        if (this.allowStartupVideoPlayback) {
            addParameter(PARAM_ALLOW_STARTUP_VIDEO, "true", sb)
        }
    }
}
