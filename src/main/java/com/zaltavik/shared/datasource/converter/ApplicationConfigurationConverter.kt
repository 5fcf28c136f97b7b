/*
 * Turns a parsed configuration object into an ApplicationConfiguration in a single pass and
 * refuses the opposite direction. convert reads every field with the helper getters and hands
 * nested lists and objects to dedicated converters. Two of these converters are held as fields and
 * reused on each call; the others are built afresh inside the call. The startup lock suffix is
 * read before the constructor call, because it is needed both as a field and as input to the
 * converter of the external fallback configuration.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.map.datasource.Datasource
import com.zaltavik.models.security.FeaturesAvailability
import com.zaltavik.shared.config.ApplicationConfiguration
import com.zaltavik.shared.navigation.DeepLinkingTransformer
import com.zaltavik.shared.platform.Environment
import com.zaltavik.shared.system.FileManager

/**
 * Reads the application configuration file. Each value is stored under the key of the same name
 * as its property; a missing key gives null, false, 0 or an empty string. Nested objects (bundles,
 * datasources, features availabilities, landing page...) go through their own converters.
 */
class ApplicationConfigurationConverter(
    fileManager: FileManager,
    private val environment: Environment
) : BaseConverter<ApplicationConfiguration>() {

    /**
     * Built once per converter instance. fileManager is a plain constructor parameter, not a
     * property, so handing it to this converter for the prepackaged map bundles is its only use.
     */
    private val mapBundleConverter = MapBundleConverter(fileManager)
    /**
     * Shared by three fields: the features availabilities map and the two deprecated
     * availabilities, free and pro.
     */
    private val featuresAvailabilityConverter = FeaturesAvailabilityConverter()

    /**
     * Booleans, ints and longs are read with an explicit default, mostly false, 0 or 0L. Strings,
     * string lists and maps are passed through as nullable values, and nested lists and maps go to
     * their converters only when non-null, through ?.let.
     */
    override fun convert(json: JSONMap): ApplicationConfiguration {
        // Read once up front, so the same value feeds both the appConfigStartupLockSuffix field
        // and the ExternalAppConfigConverter built for externalAppConfigFallback, and the two
        // always agree. A null result becomes an empty string rather than null.
        val appConfigStartupLockSuffix = getString(json, "appConfigStartupLockSuffix") ?: ""

        // Some fields need care. defaultTileServerProtocol is upper-cased before enum valueOf, so
        // a lower-case name matches its constant, but a name with no matching constant throws
        // IllegalArgumentException and the whole conversion fails. evtracesCategories passes a
        // null default, so unlike the other booleans it can stay null. Two API key strings fall
        // back to an empty string through ?:. textResourcesStringReplacements, globalPurchasables
        // and startupVideo are stored as raw maps without conversion. defaultLayers uses a
        // MapObjectConverter built with six null arguments.
        return ApplicationConfiguration(
            applicationName = getString(json, "applicationName"),
            userFriendlyApplicationName = getStringMultiValue(json, "userFriendlyApplicationName"),
            appID = getString(json, "appID"),
            appOpeningDeepLink = getString(json, "appOpeningDeepLink"),
            prepackagedMapBundles = getList(json, "prepackagedMapBundles", null)?.let { mapBundleConverter.convert(it) },
            shareLocationAllowed = getBoolean(json, "shareLocationAllowed", false),
            routingActivated = getBoolean(json, "routingActivated", false),
            checkInActivated = getBoolean(json, "checkInActivated", false),
            appStoreLink = getString(json, "appStoreLink"),
            googlePlayLink = getString(json, "googlePlayLink"),
            mailBackgroundUrl = getString(json, "mailBackgroundUrl"),
            mailLogoUrl = getString(json, "mailLogoUrl"),
            organizationReadableUrl = getString(json, "organizationReadableUrl"),
            organizationUrl = getString(json, "organizationUrl"),
            organizationName = getString(json, "organizationName"),
            vendorId = getString(json, "vendorId"),
            vendorSupportEmail = getString(json, "vendorSupportEmail"),
            vendorInfoEmail = getString(json, "vendorInfoEmail"),
            vendorWebSiteUrl = getString(json, "vendorWebSiteUrl"),
            thirdPartyOSRMServiceUrl = getString(json, "thirdPartyOSRMServiceUrl"),
            evoualaMapObjectStatusServiceUrl = getStringMultiValue(json, "evoualaMapObjectStatusServiceUrl"),
            googleAnalyticsActivated = getBoolean(json, "googleAnalyticsActivated", false),
            facebookLoginAllowed = getBoolean(json, "facebookLoginAllowed", false),
            googleLoginAllowed = getBoolean(json, "googleLoginAllowed", false),
            subscribeToOndagoNewsletterAllowed = getBoolean(json, "subscribeToOndagoNewsletterAllowed", false),
            dataCredits = getStringMultiValue(json, "dataCredits"),
            nominatimServiceUrl = getString(json, "nominatimServiceUrl"),
            useNewUI = getBoolean(json, "useNewUI", false),
            useSuggestionSearch = getBoolean(json, "useSuggestionSearch", false),
            systemMailFrom = getString(json, "systemMailFrom"),
            systemMailSubjectPrefix = getString(json, "systemMailSubjectPrefix"),
            catalogAvailable = getBoolean(json, "catalogAvailable", false),
            prepackagedBundleDownloadSize = getInt(json, "prepackagedBundleDownloadSize", 0),
            userBasedCatalogService = getBoolean(json, "userBasedCatalogService", false),
            simplifiedCatalog = getBoolean(json, "simplifiedCatalog", false),
            legacyCatalogSectionsUrl = getString(json, "legacyCatalogSectionsUrl"),
            legacyCatalogBundlesUrl = getString(json, "legacyCatalogBundlesUrl"),
            ondagoAPIKey = getString(json, "ondagoAPIKey"),
            settingsRestorePurchaseAvailable = getBoolean(json, "settingsRestorePurchaseAvailable", false),
            settingsPurchaseOndagoPlusAvailable = getBoolean(json, "settingsPurchaseOndagoPlusAvailable", false),
            settingsAdvancedSettingsAvailable = getBoolean(json, "settingsAdvancedSettingsAvailable", false),
            lockableApplication = getBoolean(json, "lockableApplication", false),
            appConfigStartupLockSuffix = appConfigStartupLockSuffix,
            showTrailLabels = getBoolean(json, "showTrailLabels", false),
            trailLabelMinimumDistanceInMeters = getInt(json, "trailLabelMinimumDistanceInMeters", 0),
            localHttpServerPort = getInt(json, "localHttpServerPort", 0),
            openingTutorialActivated = getBoolean(json, "openingTutorialActivated", false),
            openingTutorialWelcomePageTitle = getStringMultiValue(json, "openingTutorialWelcomePageTitle"),
            openingTutorialWelcomePageDescription = getStringMultiValue(json, "openingTutorialWelcomePageDescription"),
            openingTutorialMapPageTitle = getStringMultiValue(json, "openingTutorialMapPageTitle"),
            openingTutorialMapPageDescription = getStringMultiValue(json, "openingTutorialMapPageDescription"),
            openingTutorialWorksOffilePageTitle = getStringMultiValue(json, "openingTutorialWorksOffilePageTitle"),
            openingTutorialWorksOfflinePageDescription = getStringMultiValue(json, "openingTutorialWorksOfflinePageDescription"),
            openingTutorialQuestionsPageTitle = getStringMultiValue(json, "openingTutorialQuestionsPageTitle"),
            openingTutorialQuestionsPageDescription = getStringMultiValue(json, "openingTutorialQuestionsPageDescription"),
            baseAppDomain = getString(json, "baseAppDomain"),
            baseAppDeepLinkPrefixe = getString(json, "baseAppDeepLinkPrefixe"),
            supportedDeepLinkPrefixes = getStringList(json, "supportedDeepLinkPrefixes", null),
            deepLinkingTransformer = getStringHashMap(json, "deepLinkingTransformer", null)?.let { DeepLinkingTransformer(it) },
            authenticateToEvoualaAtStartup = getBoolean(json, "authenticateToEvoualaAtStartup", false),
            authenticateToOndagoAtStartup = getBoolean(json, "authenticateToOndagoAtStartup", false),
            authenticateToCustomAuthAtStartup = getBoolean(json, "authenticateToCustomAuthAtStartup", false),
            customAuthServiceId = getString(json, "customAuthServiceId"),
            isAuthenticateToAuth0 = getBoolean(json, "isAuthenticateToAuth0", false),
            customAuthServiceCredentialsDomain = getString(json, "customAuthServiceCredentialsDomain"),
            customAuthServiceAndroidClientID = getString(json, "customAuthServiceAndroidClientID"),
            customAuthServiceIOSClientID = getString(json, "customAuthServiceIOSClientID"),
            hamburgerHelpActionAvailable = getBoolean(json, "hamburgerHelpActionAvailable", false),
            hamburgerTermsOfUseAvailable = getBoolean(json, "hamburgerTermsOfUseAvailable", false),
            hamburgerPrivacyPolicyAvailable = getBoolean(json, "hamburgerPrivacyPolicyAvailable", false),
            emergencyActionAvailable = getBoolean(json, "emergencyActionAvailable", false),
            terrainReportActionAvailable = getBoolean(json, "terrainReportActionAvailable", false),
            addPOIActionAvailable = getBoolean(json, "addPOIActionAvailable", false),
            canDownloadTilesOverCellularNetwork = getBoolean(json, "canDownloadTilesOverCellularNetwork", false),
            mapImmediateRenderActivated = getBoolean(json, "mapImmediateRenderActivated", false),
            showTotalTrailKMIfAvailable = getBoolean(json, "showTotalTrailKMIfAvailable", false),
            zoomControlButtonsVisible = getBoolean(json, "zoomControlButtonsVisible", false),
            evoualaTypeMappings = getList(json, "evoualaTypeMappings", null)?.let { EvoualaTypeMappingConverter().convert(it) },
            evoualaTrailsUpdateServiceUrl = getString(json, "evoualaTrailsUpdateServiceUrl"),
            evoualaTrailsUpdateServiceDelay = getLong(json, "evoualaTrailsUpdateServiceDelay", 0L),
            evoualaTrailsUpdateServiceNbRetries = getInt(json, "evoualaTrailsUpdateServiceNbRetries", 0),
            mapObjectStatusRequestNbRetries = getInt(json, "mapObjectStatusRequestNbRetries", 0),
            mapObjectStatusCacheExpirationDelay = getLong(json, "mapObjectStatusCacheExpirationDelay", 0L),
            mapObjectStatusCacheNoWarningDelay = getLong(json, "mapObjectStatusCacheNoWarningDelay", 0L),
            mapObjectStatusDoNotAskAgainDelay = getLong(json, "mapObjectStatusDoNotAskAgainDelay", 0L),
            nbAppOpeningBeforeReview = getLong(json, "nbAppOpeningBeforeReview", 0L),
            appUsageDurationBeforeReview = getLong(json, "appUsageDurationBeforeReview", 0L),
            tilesetDownloadMessageAskAgainDelay = getLong(json, "tilesetDownloadMessageAskAgainDelay", 0L),
            defaultEvoualaServerName = getString(json, "defaultEvoualaServerName"),
            defautlEvoualaAuthenticationCookie = getString(json, "defautlEvoualaAuthenticationCookie"),
            defaultTileServerUrl = getString(json, "defaultTileServerUrl"),
            defaultTileServerProtocol = getString(json, "defaultTileServerProtocol")?.let { Datasource.TileServerProtocol.valueOf(it.uppercase()) },
            defaultTileServerTileSize = getInt(json, "defaultTileServerTileSize", 0),
            defaultTileServerImageFormat = getString(json, "defaultTileServerImageFormat"),
            gpsBeaconActivated = getBoolean(json, "gpsBeaconActivated", false),
            recordActivityActivated = getBoolean(json, "recordActivityActivated", false),
            driveModeActivated = getBoolean(json, "driveModeActivated", false),
            shareLocationActivated = getBoolean(json, "shareLocationActivated", false),
            proFeaturesInAppPurchaseActivated = getBoolean(json, "proFeaturesInAppPurchaseActivated", false),
            featuresAvailabilities = json.getMap("featuresAvailabilities")?.let { convertFeaturesAvailabilities(it) },
            deprecatedFreeFeaturesAvailability = json.getMap("deprecatedFreeFeaturesAvailability")?.let { featuresAvailabilityConverter.convert(it) },
            deprecatedProFeaturesAvailability = json.getMap("deprecatedProFeaturesAvailability")?.let { featuresAvailabilityConverter.convert(it) },
            recordActivityDisplaySpeed = getBoolean(json, "recordActivityDisplaySpeed", false),
            exportRecordedActivitiesToGPXAllowed = getBoolean(json, "exportRecordedActivitiesToGPXAllowed", false),
            exportRecordedActivitiesToOtherUsers = getBoolean(json, "exportRecordedActivitiesToOtherUsers", false),
            startupScreenMessage = getStringMultiValue(json, "startupScreenMessage"),
            textResourcesStringReplacements = json.getMap("textResourcesStringReplacements"),
            shareRecordedActivityPhotosByEmailActivated = getBoolean(json, "shareRecordedActivityPhotosByEmailActivated", false),
            shareRecordedActivityPhotosByEmailActionButtonTitle = getStringMultiValue(json, "shareRecordedActivityPhotosByEmailActionButtonTitle"),
            shareRecordedActivityPhotosByEmailToAddress = getStringMultiValue(json, "shareRecordedActivityPhotosByEmailToAddress"),
            shareRecordedActivityPhotosByEmailSubject = getStringMultiValue(json, "shareRecordedActivityPhotosByEmailSubject"),
            shareRecordedActivityPhotosByEmailMessage = getStringMultiValue(json, "shareRecordedActivityPhotosByEmailMessage"),
            defaultTraccarServer = getString(json, "defaultTraccarServer"),
            authenticationServerListUrl = getString(json, "authenticationServerListUrl"),
            networkPingUrl = getString(json, "networkPingUrl"),
            evtracesCategories = getBoolean(json, "evtracesCategories", null as Boolean?),
            globalPurchasables = json.getMap("globalPurchasables"),
            iOSMasterSharedSecret = getString(json, "iOSMasterSharedSecret"),
            iOSAppSpecificSharedSecret = getString(json, "iOSAppSpecificSharedSecret"),
            defaultDatasources = getList(json, "defaultDatasources", null)?.let { DatasourceConverter().convert(it) },
            defaultLayers = getList(json, "defaultLayers", null)?.let { MapObjectConverter(null, null, null, null, null, null).convert(it) },
            landingPage = json.getMap("landingPage")?.let { LandingPageConverter().convert(it) },
            adMobBannersSupported = getBoolean(json, "adMobBannersSupported", false),
            mapRotationActivated = getBoolean(json, "mapRotationActivated", false),
            startupVideo = json.getMap("startupVideo"),
            userSuggestionAvailable = getBoolean(json, "userSuggestionAvailable", false),
            refreshStatusInterval = getLong(json, "refreshStatusInterval", 0L),
            showPartnerLogo = getBoolean(json, "showPartnerLogo", false),
            telemetryAvailable = getBoolean(json, "telemetryAvailable", false),
            optimusDevAPIKey = getString(json, "optimusDevAPIKey") ?: "",
            optimusProdAPIKey = getString(json, "optimusProdAPIKey") ?: "",
            shareRouteDisabled = getBoolean(json, "shareRouteDisabled", false),
            includeRefInRouteInstructions = getBoolean(json, "includeRefInRouteInstructions", false),
            useMapComputedSources = getBoolean(json, "useMapComputedSources", false),
            externalAppConfigFallback = json.getMap("externalAppConfigFallback")?.let { ExternalAppConfigConverter(appConfigStartupLockSuffix).convert(it) },
            messageManagementAvailable = getBoolean(json, "messageManagementAvailable", false),
            changeNameManagementAvailable = getBoolean(json, "changeNameManagementAvailable", false),
            changePasswordManagementAvailable = getBoolean(json, "changePasswordManagementAvailable", false),
            changeEmailManagementAvailable = getBoolean(json, "changeEmailManagementAvailable", false),
            deleteAccountManagementAvailable = getBoolean(json, "deleteAccountManagementAvailable", false),
            equipmentManagementAvailable = getBoolean(json, "equipmentManagementAvailable", false),
            serverNameDisplayAvailable = getBoolean(json, "serverNameDisplayAvailable", false),
            adUnitId = getString(json, "adUnitId")
        )
    }

    /**
     * The application configuration is only read, never written back.
     */
    override fun convert(obj: ApplicationConfiguration): JSONMap {
        // Any attempt to turn a configuration back into JSON fails at once, so callers must treat
        // this converter as one-way.
        throw UnsupportedOperationException()
    }

    /**
     * One FeaturesAvailability per key; keys whose value is not an object are left out.
     */
    private fun convertFeaturesAvailabilities(json: JSONMap): Map<String, FeaturesAvailability> {
        // A LinkedHashMap keeps the entries in the order keySet yields the keys.
        val result = LinkedHashMap<String, FeaturesAvailability>()
        // A key is dropped when getMap returns null for it, or when the converter returns null for
        // its map. A dropped key leaves no entry at all, rather than an entry holding null.
        json.keySet().forEach { key ->
            json.getMap(key)?.let { map ->
                featuresAvailabilityConverter.convert(map)?.let { result[key] = it }
            }
        }
        // An input with no keys gives an empty map, not null. A missing featuresAvailabilities
        // object is handled earlier, by getMap(...)?.let in convert.
        return result
    }
}
