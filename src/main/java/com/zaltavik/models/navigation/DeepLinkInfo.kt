package com.zaltavik.models.navigation

import com.zaltavik.models.MultiValue
import com.zaltavik.models.gps.Location

/**
 * Every property has a default, so a bare DeepLinkInfo() is a link with isValid false, every isFor
 * flag false and every id, text and location null; null means the value is absent. Nothing in the
 * class keeps the isFor flags exclusive, so more than one can be true at once. A caller that picks
 * one screen has to decide the order in which it checks them. As a data class, equals, hashCode,
 * toString and copy cover every constructor property. All of them are var, so changing an instance
 * that is already held in a hash set or used as a map key changes its hash and can lose it there.
 * copy makes a shallow copy, so the copy shares its location and MultiValue objects with the
 * source.
 */
data class DeepLinkInfo(
    // Is this a valid URL for Ondago?
    var isValid: Boolean = false,

    // Application id parameter in URL
    var applicationId: String? = null,

    // Publisher id parameter in URL
    var publisherId: String? = null,

    // Map bundle id parameter in URL
    var mapBundleId: String? = null,

    // Map id parameter in URL
    var mapId: String? = null,

    // Map object id parameter in URL
    var mapObjectId: String? = null,

    // Recorded activity ID
    var recordedActivityId: String? = null,

    // Shared recorded activity ID
    var sharedRecordedActivityId: String? = null,

    // Friend request ID
    var friendRequestId: String? = null,

    // Is it for map object detail
    var isForMapObjectDetail: Boolean = false,

    // Is it for catalog
    var isForCatalog: Boolean = false,

    // Is it for share location
    var isForShareLocation: Boolean = false,

    // Is it for share location with friends
    var isForShareLocationWithFriends: Boolean = false,

    // Is it for share location for event
    var isForShareLocationForEvent: Boolean = false,

    // Is it for receive share location for event
    var isForReceiveSharedLocationForEvent: Boolean = false,

    // Is it for data sync
    var isForDataSync: Boolean = false,

    // Is it for generic detail
    var isForGenericDetail: Boolean = false,

    // Is it for generic list
    var isForGenericList: Boolean = false,

    // Is it for privacy policy
    var isForPrivacyPolicy: Boolean = false,

    // Is it for terms of use
    var isForTermsOfUse: Boolean = false,

    // Is it a startup link
    var isForStartup: Boolean = false,

    // Is it for opening map admin
    var isForMapAdmin: Boolean = false,

    // Is it for opening status admin
    var isForStatusAdmin: Boolean = false,

    // Is it for managing trail status
    var isForManageTrailStatus: Boolean = false,

    // Is it for managing POI status
    var isForManagePOIStatus: Boolean = false,

    // Is it for a local page
    var isForLocalPage: Boolean = false,

    // Opening message id
    var openingMessageId: String? = null,

    // Map object status template id
    var mapObjectStatusTemplateId: String? = null,

    // Is it for opening access codes page
    var isForAccessCodes: Boolean = false,

    // Access code to add
    var accessCodeToAdd: String? = null,

    // Should the access code entry dialog pop up
    var isPopupAccessCodeEntryDialog: Boolean = false,

    // Is it for upgrading to Ondago+
    var isForUpgradeToOndagoPlus: Boolean = false,

    // Is it for contributing page
    var isForContributeToOndago: Boolean = false,

    // Is it for share information
    var isForShareInformation: Boolean = false,

    // Is it for authentication
    var isForAuthentication: Boolean = false,

    // Is it for edition
    var isForEdition: Boolean = false,

    // Is it for world map
    var isForWorldMap: Boolean = false,

    // Dynamic view id
    var dynamicViewId: String? = null,

    // Location
    var location: Location? = null,

    // Encoded waypoints
    var encodedRouteWaypoints: String? = null,

    // Route id
    var routeId: String? = null,

    // URL for the redirect
    var redirectUrl: String? = null,

    // Do we have to load the application list
    var isLoadEvoualaApplicationsList: Boolean = false,

    // Load Evouala data source id
    var loadFromEvoualaDatasourceId: String? = null,

    // Save to Evouala data source id
    var saveToEvoualaDatasourceId: String? = null,

    // Form publisher id
    var formPublisherId: String? = null,

    // Form type
    var formType: String? = null,

    // Is it for opening a custom screen
    var isForCustomScreen: Boolean = false,

    // Is it for a custom page
    var isForCustomPage: Boolean = false,

    // Provider
    var provider: String? = null,

    // Can items be added
    var isCanAdd: Boolean = false,

    // Link can be deleted
    var isCanDelete: Boolean = false,

    // Can the icon be shown
    var isCanShowIcon: Boolean = false,

    // Can the user sign out
    var isCanSignOut: Boolean = false,

    // Screen title
    var screenTitle: MultiValue<String>? = null,

    // Icon URL field id
    var iconUrlFieldId: String? = null,

    // Title field id
    var titleFieldId: String? = null,

    // Summary field id
    var summaryFieldId: String? = null,

    // Label of the button navigating to the detail
    var navigateToDetailButtonLabel: MultiValue<String>? = null,

    // Is video allowed during the startup phase
    var isAllowStartupVideoPlayback: Boolean = false,

    // Is the link path from Evouala
    var isPathFromEvouala: Boolean = false,

    // Protocol value
    var protocol: String? = null,

    // Evouala server name value
    var evoualaServerName: String? = null,

    // User name
    var userName: String? = null
    )
