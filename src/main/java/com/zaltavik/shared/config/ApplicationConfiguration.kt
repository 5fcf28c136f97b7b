package com.zaltavik.shared.config

import com.zaltavik.models.EvoualaTypeMapping
import com.zaltavik.models.MultiValue
import com.zaltavik.models.config.ExternalAppConfig
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.landingpage.LandingPage
import com.zaltavik.models.map.MapBundle
import com.zaltavik.models.map.MapObject
import com.zaltavik.models.map.datasource.Datasource
import com.zaltavik.models.security.FeaturesAvailability
import com.zaltavik.models.utils.currentYear
import com.zaltavik.shared.navigation.DeepLinkingTransformer

/**
 * Every parameter must be passed except networkPingUrl, which defaults to null. A nullable type
 * marks a setting that may be absent, and the code below treats a null landingPage as "no landing
 * page". As a data class, its equals, hashCode, toString and copy cover only these constructor
 * parameters, not the getters declared in the body. Because serverNameDisplayAvailable is a var,
 * changing it alters equals and hashCode for the same instance. To change any other setting, use
 * copy to build a new instance.
 */
data class ApplicationConfiguration(
    val applicationName: String?,
    val userFriendlyApplicationName: MultiValue<String>?,
    val appID: String?,
    val appOpeningDeepLink: String?,
    val prepackagedMapBundles: List<MapBundle>?,
    val shareLocationAllowed: Boolean,
    val routingActivated: Boolean,
    val checkInActivated: Boolean,
    val appStoreLink: String?,
    val googlePlayLink: String?,
    val mailBackgroundUrl: String?,
    val mailLogoUrl: String?,
    val organizationReadableUrl: String?,
    val organizationUrl: String?,
    val organizationName: String?,
    val vendorId: String?,
    val vendorSupportEmail: String?,
    val vendorInfoEmail: String?,
    val vendorWebSiteUrl: String?,
    val thirdPartyOSRMServiceUrl: String?,
    val evoualaMapObjectStatusServiceUrl: MultiValue<String>?,
    val googleAnalyticsActivated: Boolean,
    val facebookLoginAllowed: Boolean,
    val googleLoginAllowed: Boolean,
    val subscribeToOndagoNewsletterAllowed: Boolean,
    val dataCredits: MultiValue<String>?,
    val nominatimServiceUrl: String?,
    val useNewUI: Boolean,
    val useSuggestionSearch: Boolean,
    val systemMailFrom: String?,
    val systemMailSubjectPrefix: String?,
    val catalogAvailable: Boolean,
    val prepackagedBundleDownloadSize: Int,
    val userBasedCatalogService: Boolean,
    val simplifiedCatalog: Boolean,
    val legacyCatalogSectionsUrl: String?,
    val legacyCatalogBundlesUrl: String?,
    val ondagoAPIKey: String?,
    val settingsRestorePurchaseAvailable: Boolean,
    val settingsPurchaseOndagoPlusAvailable: Boolean,
    val settingsAdvancedSettingsAvailable: Boolean,
    val lockableApplication: Boolean,
    val appConfigStartupLockSuffix: String,
    val showTrailLabels: Boolean,
    val trailLabelMinimumDistanceInMeters: Int,
    val localHttpServerPort: Int,
    val openingTutorialActivated: Boolean,
    val openingTutorialWelcomePageTitle: MultiValue<String>?,
    val openingTutorialWelcomePageDescription: MultiValue<String>?,
    val openingTutorialMapPageTitle: MultiValue<String>?,
    val openingTutorialMapPageDescription: MultiValue<String>?,
    val openingTutorialWorksOffilePageTitle: MultiValue<String>?,
    val openingTutorialWorksOfflinePageDescription: MultiValue<String>?,
    val openingTutorialQuestionsPageTitle: MultiValue<String>?,
    val openingTutorialQuestionsPageDescription: MultiValue<String>?,
    val baseAppDomain: String?,
    val baseAppDeepLinkPrefixe: String?,
    val supportedDeepLinkPrefixes: List<String>?,
    val deepLinkingTransformer: DeepLinkingTransformer?,
    val authenticateToEvoualaAtStartup: Boolean,
    val authenticateToOndagoAtStartup: Boolean,
    val authenticateToCustomAuthAtStartup: Boolean,
    val customAuthServiceId: String?,
    val isAuthenticateToAuth0: Boolean,
    val customAuthServiceCredentialsDomain: String?,
    val customAuthServiceAndroidClientID: String?,
    val customAuthServiceIOSClientID: String?,
    val hamburgerHelpActionAvailable: Boolean,
    val hamburgerTermsOfUseAvailable: Boolean,
    val hamburgerPrivacyPolicyAvailable: Boolean,
    val emergencyActionAvailable: Boolean,
    val terrainReportActionAvailable: Boolean,
    val addPOIActionAvailable: Boolean,
    val canDownloadTilesOverCellularNetwork: Boolean,
    val mapImmediateRenderActivated: Boolean,
    val showTotalTrailKMIfAvailable: Boolean,
    val zoomControlButtonsVisible: Boolean,
    val evoualaTypeMappings: List<EvoualaTypeMapping>?,
    val evoualaTrailsUpdateServiceUrl: String?,
    val evoualaTrailsUpdateServiceDelay: Long,
    val evoualaTrailsUpdateServiceNbRetries: Int,
    val mapObjectStatusRequestNbRetries: Int,
    val mapObjectStatusCacheExpirationDelay: Long,
    val mapObjectStatusCacheNoWarningDelay: Long,
    val mapObjectStatusDoNotAskAgainDelay: Long,
    val nbAppOpeningBeforeReview: Long,
    val appUsageDurationBeforeReview: Long,
    val tilesetDownloadMessageAskAgainDelay: Long,
    val defaultEvoualaServerName: String?,
    val defautlEvoualaAuthenticationCookie: String?,
    val defaultTileServerUrl: String?,
    val defaultTileServerProtocol: Datasource.TileServerProtocol?,
    val defaultTileServerTileSize: Int,
    val defaultTileServerImageFormat: String?,
    val gpsBeaconActivated: Boolean,
    val recordActivityActivated: Boolean,
    val driveModeActivated: Boolean,
    val shareLocationActivated: Boolean,
    val proFeaturesInAppPurchaseActivated: Boolean,
    val featuresAvailabilities: Map<String, FeaturesAvailability>?,
    val deprecatedFreeFeaturesAvailability: FeaturesAvailability?,
    val deprecatedProFeaturesAvailability: FeaturesAvailability?,
    val recordActivityDisplaySpeed: Boolean,
    val exportRecordedActivitiesToGPXAllowed: Boolean,
    val exportRecordedActivitiesToOtherUsers: Boolean,
    val startupScreenMessage: MultiValue<String>?,
    val textResourcesStringReplacements: JSONMap?,
    val shareRecordedActivityPhotosByEmailActivated: Boolean,
    val shareRecordedActivityPhotosByEmailActionButtonTitle: MultiValue<String>?,
    val shareRecordedActivityPhotosByEmailToAddress: MultiValue<String>?,
    val shareRecordedActivityPhotosByEmailSubject: MultiValue<String>?,
    val shareRecordedActivityPhotosByEmailMessage: MultiValue<String>?,
    val defaultTraccarServer: String?,
    val authenticationServerListUrl: String?,
    val evtracesCategories: Boolean?,
    val globalPurchasables: JSONMap?,
    val iOSMasterSharedSecret: String?,
    val iOSAppSpecificSharedSecret: String?,
    val defaultDatasources: List<Datasource>?,
    val defaultLayers: List<MapObject>?,
    val landingPage: LandingPage?,
    val adMobBannersSupported: Boolean,
    val mapRotationActivated: Boolean,
    val startupVideo: JSONMap?,
    val userSuggestionAvailable: Boolean,
    val refreshStatusInterval: Long,
    val showPartnerLogo: Boolean,
    val telemetryAvailable: Boolean,
    val optimusDevAPIKey: String,
    val optimusProdAPIKey: String,
    val shareRouteDisabled: Boolean,
    val includeRefInRouteInstructions: Boolean,
    val useMapComputedSources: Boolean,
    val externalAppConfigFallback: ExternalAppConfig?,
    /**
     * Enabling authenticated API options (advanced settings and account related)
     */
    val messageManagementAvailable: Boolean,
    val changeNameManagementAvailable: Boolean,
    val changePasswordManagementAvailable: Boolean,
    val changeEmailManagementAvailable: Boolean,
    val deleteAccountManagementAvailable: Boolean,
    val equipmentManagementAvailable: Boolean,
    var serverNameDisplayAvailable: Boolean,
    /**
     * AdMobUnitId
     */
    val adUnitId: String?,
    /**
     * The address NetworkManager pings to rate the connection; null keeps the built-in one.
     */
    val networkPingUrl: String? = null,
) {
    // True when at least one of the three startup authentication flags is set. For example, if
    // only authenticateToOndagoAtStartup is true, the result is true; if all three are false, the
    // result is false. The getter has no backing field, so it is recomputed from the flags on
    // every read.
    val authenticationMandatoryAtStartup: Boolean
        get() = this.authenticateToCustomAuthAtStartup ||
            this.authenticateToEvoualaAtStartup ||
            this.authenticateToOndagoAtStartup

    // Needs both a non-null landingPage and at least one of the same three startup authentication
    // flags used by authenticationMandatoryAtStartup. The flag condition is written out again here
    // instead of reading that property, so if one changes and the two are meant to agree, the
    // other must change with it. For example, a landing page with all flags false gives false, and
    // a null landingPage gives false whatever the flags are, because && stops before checking
    // them.
    val landingPageActive: Boolean get() = this.landingPage != null && (
            this.authenticateToEvoualaAtStartup ||
                this.authenticateToOndagoAtStartup ||
                this.authenticateToCustomAuthAtStartup
            )

    // Calls currentYear() on every access, so the year is not fixed when the configuration is
    // built. An instance kept across a year boundary reports the new year. Because it is declared
    // in the body rather than the constructor, it does not appear in equals, toString or copy.
    val copyrightYear: String get() = currentYear()
}
