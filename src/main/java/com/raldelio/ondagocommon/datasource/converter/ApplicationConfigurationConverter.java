/*
 * Fills one ApplicationConfiguration instance, supplied by the caller, from a parsed JSON map and
 * returns that same instance; the reverse direction throws. convert first sets the scalar values
 * through the inherited getters with their defaults. It then builds derived objects: string maps
 * for deep linking and allowed servers, the tile server protocol enum, and lists or maps handed to
 * the bundle, type mapping, datasource, map object, landing page and features-availability
 * converters. The two private helpers turn JSON maps into ordered Java maps and drop entries of
 * the wrong type.
 */
package com.raldelio.ondagocommon.datasource.converter;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.V2.V2DatasourceConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2EvoualaTypeMappingConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2FeaturesAvailabilityConverter;
import com.raldelio.ondagocommon.datasource.converter.V2.V2LandingPageConverter;
import com.raldelio.ondagocommon.datasource.converter.v110.V110MapObjectConverter;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Datasource;
import com.raldelio.ondagocommon.model.security.FeaturesAvailability;
import com.raldelio.ondagocommon.navigation.DeepLinkingTransformer;
import com.raldelio.ondagocommon.settings.SettingsManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the application configuration file into the given {@link ApplicationConfiguration}, through
 * its setters. Each value is stored under the key of the same name as its field; a missing key gives
 * null, false or 0 (startupVideoActivated: true). Nested objects (bundles, datasources, features
 * availabilities, landing page...) go through their own converters.
 */
public class ApplicationConfigurationConverter extends BaseConverter<ApplicationConfiguration> {

    /**
     * The object every convert call writes into and returns. The converter keeps this reference
     * and never creates its own, so the caller sees each change through the reference it passed
     * in.
     */
    private final ApplicationConfiguration configuration;
    /**
     * Built once, with the file and settings managers, and reused on every call for the
     * prepackagedMapBundles list.
     */
    private final MapBundleConverter mapBundleConverter;
    /**
     * Shared by the two deprecated availability maps and by every entry of featuresAvailabilities.
     */
    private final V2FeaturesAvailabilityConverter featuresAvailabilityConverter;

    public ApplicationConfigurationConverter(FileManager fileManager, ApplicationConfiguration configuration, SettingsManager settingsManager, Environment environment) {
        this.configuration = configuration;
        this.mapBundleConverter = new MapBundleConverter(fileManager, settingsManager);
        this.featuresAvailabilityConverter = new V2FeaturesAvailabilityConverter();
    }

    /**
     * Fills the configuration given to the constructor.
     * @return that configuration; null if the JSON is null
     */
    @Override
    public ApplicationConfiguration convert(JSONMap json) {
        // A null map leaves the configuration untouched and returns null rather than the
        // configuration, so callers have to check the result before using it.
        if (json == null) {
            return null;
        }
        // Each setter below runs whether or not its key is present. Converting a second JSON that
        // lacks a key therefore resets that value to the default given here: converting {} sets
        // applicationName to null and localHttpServerPort to 0.
        configuration.setApplicationName(getString(json, "applicationName", null));
        // Texts shown to users, such as this name, the data credits and the tutorial pages, go
        // through getStringMultiValue instead of getString.
        configuration.setUserFriendlyApplicationName(getStringMultiValue(json, "userFriendlyApplicationName", null));
        configuration.setAppID(getString(json, "appID", null));
        configuration.setBaseAppDomain(getString(json, "baseAppDomain", null));
        configuration.setSupportedDeepLinkPrefixes(getStringList(json, "supportedDeepLinkPrefixes", null));
        configuration.setAppOpeningDeepLink(getString(json, "appOpeningDeepLink", null));
        configuration.setAppStoreLink(getString(json, "appStoreLink", null));
        configuration.setGooglePlayLink(getString(json, "googlePlayLink", null));
        configuration.setOrganizationUrl(getString(json, "organizationUrl", null));
        configuration.setOrganizationName(getString(json, "organizationName", null));
        configuration.setOrganizationReadableUrl(getString(json, "organizationReadableUrl", null));
        configuration.setVendorId(getString(json, "vendorId", null));
        configuration.setVendorSupportEmail(getString(json, "vendorSupportEmail", null));
        configuration.setVendorInfoEmail(getString(json, "vendorInfoEmail", null));
        configuration.setVendorWebSiteUrl(getString(json, "vendorWebSiteUrl", null));
        configuration.setSystemMailFrom(getString(json, "systemMailFrom", null));
        configuration.setSystemMailSubjectPrefix(getString(json, "systemMailSubjectPrefix", null));
        configuration.setMailLogoUrl(getString(json, "mailLogoUrl", null));
        configuration.setMailBackgroundUrl(getString(json, "mailBackgroundUrl", null));
        // Integer settings default to 0 when the key is missing, so a port of 0 means the file
        // gave none.
        configuration.setLocalHttpServerPort(getInt(json, "localHttpServerPort", 0));
        // Counts and delays are read as long with a default of 0L. A file without
        // nbAppOpeningBeforeReview leaves the count at 0.
        configuration.setNbAppOpeningBeforeReview(getLong(json, "nbAppOpeningBeforeReview", 0L));
        configuration.setDefaultTraccarServer(getString(json, "defaultTraccarServer", null));
        configuration.setAppUsageDurationBeforeReview(getLong(json, "appUsageDurationBeforeReview", 0L));
        configuration.setTilesetDownloadMessageAskAgainDelay(getLong(json, "tilesetDownloadMessageAskAgainDelay", 0L));
        configuration.setDefaultEvoualaServerName(getString(json, "defaultEvoualaServerName", null));
        configuration.setDefautlEvoualaAuthenticationCookie(getString(json, "defautlEvoualaAuthenticationCookie", null));
        configuration.setDataCredits(getStringMultiValue(json, "dataCredits", null));
        configuration.setRefreshStatusInterval(getLong(json, "refreshStatusInterval", 0L));
        // Feature flags default to false, so a feature stays off unless the file sets it to true.
        configuration.setTelemetryAvailable(getBoolean(json, "telemetryAvailable", false));
        configuration.setExportRecordedActivitiesToOtherUsers(getBoolean(json, "exportRecordedActivitiesToOtherUsers", false));
        configuration.setDriveModeActivated(getBoolean(json, "driveModeActivated", false));
        configuration.setShowTrailLabels(getBoolean(json, "showTrailLabels", false));
        configuration.setZoomControlButtonsVisible(getBoolean(json, "zoomControlButtonsVisible", false));
        configuration.setHamburgerHelpActionAvailable(getBoolean(json, "hamburgerHelpActionAvailable", false));
        configuration.setHamburgerTermsOfUseAvailable(getBoolean(json, "hamburgerTermsOfUseAvailable", false));
        configuration.setHamburgerPrivacyPolicyAvailable(getBoolean(json, "hamburgerPrivacyPolicyAvailable", false));
        configuration.setEmergencyActionAvailable(getBoolean(json, "emergencyActionAvailable", false));
        configuration.setTerrainReportActionAvailable(getBoolean(json, "terrainReportActionAvailable", false));
        configuration.setAddPOIActionAvailable(getBoolean(json, "addPOIActionAvailable", false));
        // Unlike the other flags, the default passed here is null, so a missing evtracesCategories
        // key hands null to the setter instead of false.
        configuration.setEvtracesCategories(getBoolean(json, "evtracesCategories", null));
        configuration.setConnectOnlyToAllowedServers(getBoolean(json, "connectOnlyToAllowedServers", false));
        configuration.setDefaultTileServerUrl(getString(json, "defaultTileServerUrl", null));
        configuration.setDefaultTileServerTileSize(getInt(json, "defaultTileServerTileSize", 0));
        configuration.setDefaultTileServerImageFormat(getString(json, "defaultTileServerImageFormat", null));
        configuration.setFacebookLoginAllowed(getBoolean(json, "facebookLoginAllowed", false));
        configuration.setGoogleLoginAllowed(getBoolean(json, "googleLoginAllowed", false));
        configuration.setSubscribeToOndagoNewsletterAllowed(getBoolean(json, "subscribeToOndagoNewsletterAllowed", false));
        configuration.setAdUnitId(getString(json, "adUnitId", null));
        configuration.setLockableApplication(getBoolean(json, "lockableApplication", false));
        configuration.setAuthenticateToEvoualaAtStartup(getBoolean(json, "authenticateToEvoualaAtStartup", false));
        configuration.setAuthenticateToOndagoAtStartup(getBoolean(json, "authenticateToOndagoAtStartup", false));
        configuration.setAuthenticateToCustomAuthAtStartup(getBoolean(json, "authenticateToCustomAuthAtStartup", false));
        configuration.setAuthenticationServerListUrl(getString(json, "authenticationServerListUrl", null));
        configuration.setNetworkPingUrl(getString(json, "networkPingUrl", null));
        configuration.setPrepackagedBundleDownloadSize(getInt(json, "prepackagedBundleDownloadSize", 0));
        configuration.setRoutingActivated(getBoolean(json, "routingActivated", false));
        // Stored as the JSON map itself, with no conversion or filtering of its entries.
        configuration.setGlobalPurchasables(json.getMap("globalPurchasables"));
        configuration.setOptimusProdAPIKey(getString(json, "optimusProdAPIKey", null));
        configuration.setOptimusDevAPIKey(getString(json, "optimusDevAPIKey", null));
        configuration.setExportRecordedActivitiesToGPXAllowed(getBoolean(json, "exportRecordedActivitiesToGPXAllowed", false));
        configuration.setCheckInActivated(getBoolean(json, "checkInActivated", false));
        configuration.setGpsBeaconActivated(getBoolean(json, "gpsBeaconActivated", false));
        configuration.setProFeaturesInAppPurchaseActivated(getBoolean(json, "proFeaturesInAppPurchaseActivated", false));
        configuration.setRecordActivityActivated(getBoolean(json, "recordActivityActivated", false));
        configuration.setShareLocationAllowed(getBoolean(json, "shareLocationAllowed", false));
        configuration.setShareLocationActivated(getBoolean(json, "shareLocationActivated", false));
        configuration.setAdMobBannersSupported(getBoolean(json, "adMobBannersSupported", false));
        configuration.setMapRotationActivated(getBoolean(json, "mapRotationActivated", false));
        configuration.setTrailLabelMinimumDistanceInMeters(getInt(json, "trailLabelMinimumDistanceInMeters", 0));
        configuration.setShowTotalTrailKMIfAvailable(getBoolean(json, "showTotalTrailKMIfAvailable", false));
        configuration.setUserSuggestionAvailable(getBoolean(json, "userSuggestionAvailable", false));
        configuration.setEvoualaTrailsUpdateServiceUrl(getString(json, "evoualaTrailsUpdateServiceUrl", null));
        configuration.setEvoualaTrailsUpdateServiceDelay(getLong(json, "evoualaTrailsUpdateServiceDelay", 0L));
        configuration.setEvoualaTrailsUpdateServiceNbRetries(getInt(json, "evoualaTrailsUpdateServiceNbRetries", 0));
        // Also kept as a JSONMap. Unlike deepLinkingTransformer below, its values are not filtered
        // down to strings.
        configuration.setTextResourcesStringReplacements(json.getMap("textResourcesStringReplacements"));
        configuration.setiOSMasterSharedSecret(getString(json, "iOSMasterSharedSecret", null));
        configuration.setiOSAppSpecificSharedSecret(getString(json, "iOSAppSpecificSharedSecret", null));
        configuration.setLegacyCatalogSectionsUrl(getString(json, "legacyCatalogSectionsUrl", null));
        configuration.setShareRecordedActivityPhotosByEmailActivated(getBoolean(json, "shareRecordedActivityPhotosByEmailActivated", false));
        configuration.setShareRecordedActivityPhotosByEmailActionButtonTitle(getStringMultiValue(json, "shareRecordedActivityPhotosByEmailActionButtonTitle", null));
        configuration.setShareRecordedActivityPhotosByEmailToAddress(getStringMultiValue(json, "shareRecordedActivityPhotosByEmailToAddress", null));
        configuration.setShareRecordedActivityPhotosByEmailSubject(getStringMultiValue(json, "shareRecordedActivityPhotosByEmailSubject", null));
        configuration.setShareRecordedActivityPhotosByEmailMessage(getStringMultiValue(json, "shareRecordedActivityPhotosByEmailMessage", null));
        configuration.setMapObjectStatusDoNotAskAgainDelay(getLong(json, "mapObjectStatusDoNotAskAgainDelay", 0L));
        configuration.setMapObjectStatusCacheNoWarningDelay(getLong(json, "mapObjectStatusCacheNoWarningDelay", 0L));
        configuration.setMapObjectStatusCacheExpirationDelay(getLong(json, "mapObjectStatusCacheExpirationDelay", 0L));
        configuration.setMapObjectStatusRequestNbRetries(getInt(json, "mapObjectStatusRequestNbRetries", 0));
        configuration.setEquipmentManagementAvailable(getBoolean(json, "equipmentManagementAvailable", false));
        configuration.setNominatimServiceUrl(getString(json, "nominatimServiceUrl", null));
        configuration.setThirdPartyOSRMServiceUrl(getString(json, "thirdPartyOSRMServiceUrl", null));
        configuration.setEvoualaMapObjectStatusServiceUrl(getStringMultiValue(json, "evoualaMapObjectStatusServiceUrl", null));
        configuration.setStartupScreenMessage(getStringMultiValue(json, "startupScreenMessage", null));
        configuration.setSkipAskQuitMap(getBoolean(json, "skipAskQuitMap", false));
        configuration.setSkipMapDownloadDialog(getBoolean(json, "skipMapDownloadDialog", false));
        configuration.setOndagoAPIKey(getString(json, "ondagoAPIKey", null));
        configuration.setClipOutsideExtentTilesAllowed(getBoolean(json, "clipOutsideExtentTilesAllowed", false));
        configuration.setSimplifiedCatalog(getBoolean(json, "simplifiedCatalog", false));
        configuration.setMapboxAccessToken(getString(json, "mapboxAccessToken", null));
        configuration.setLegacyCatalogBundlesUrl(getString(json, "legacyCatalogBundlesUrl", null));
        configuration.setCatalogAvailable(getBoolean(json, "catalogAvailable", false));
        configuration.setSettingsAvailableFromHamburgerMenu(getBoolean(json, "settingsAvailableFromHamburgerMenu", false));
        configuration.setSettingsAdvancedSettingsAvailable(getBoolean(json, "settingsAdvancedSettingsAvailable", false));
        configuration.setSettingsRestorePurchaseAvailable(getBoolean(json, "settingsRestorePurchaseAvailable", false));
        configuration.setSettingsPurchaseOndagoPlusAvailable(getBoolean(json, "settingsPurchaseOndagoPlusAvailable", false));
        configuration.setSettingsAppTutorialAvailable(getBoolean(json, "settingsAppTutorialAvailable", false));
        configuration.setUserBasedCatalogService(getBoolean(json, "userBasedCatalogService", false));
        configuration.setShowPartnerLogo(getBoolean(json, "showPartnerLogo", false));
        configuration.setRecordActivityDisplaySpeed(getBoolean(json, "recordActivityDisplaySpeed", false));
        // The key read is isAuthenticateToAuth0, not the setter's property name, so the file must
        // use that exact key.
        configuration.setAuthenticatedToAuth0(getBoolean(json, "isAuthenticateToAuth0", false));
        configuration.setCustomAuthServiceCredentialsDomain(getString(json, "customAuthServiceCredentialsDomain", null));
        configuration.setCustomAuthServiceAndroidClientID(getString(json, "customAuthServiceAndroidClientID", null));
        configuration.setCustomAuthServiceIOSClientID(getString(json, "customAuthServiceIOSClientID", null));
        configuration.setCustomAuthServiceId(getString(json, "customAuthServiceId", null));
        configuration.setCanDownloadTilesOverCellularNetwork(getBoolean(json, "canDownloadTilesOverCellularNetwork", false));
        // startupVideo is kept as the map itself. Its switch on the next line is the one flag that
        // defaults to true when the key is absent.
        configuration.setStartupVideo(json.getMap("startupVideo"));
        configuration.setStartupVideoActivated(getBoolean(json, "startupVideoActivated", true));
        configuration.setMessageManagementAvailable(getBoolean(json, "messageManagementAvailable", false));
        configuration.setChangeNameManagementAvailable(getBoolean(json, "changeNameManagementAvailable", false));
        configuration.setChangePasswordManagementAvailable(getBoolean(json, "changePasswordManagementAvailable", false));
        configuration.setChangeEmailManagementAvailable(getBoolean(json, "changeEmailManagementAvailable", false));
        configuration.setDeleteAccountManagementAvailable(getBoolean(json, "deleteAccountManagementAvailable", false));
        configuration.setMapImmediateRenderActivated(getBoolean(json, "mapImmediateRenderActivated", false));
        configuration.setServerNameDisplayAvailable(getBoolean(json, "serverNameDisplayAvailable", false));
        configuration.setManualSyncAvailable(getBoolean(json, "manualSyncAvailable", false));
        configuration.setLocalDatabaseExportationAvailable(getBoolean(json, "localDatabaseExportationAvailable", false));
        configuration.setShareRouteDisabled(getBoolean(json, "shareRouteDisabled", false));
        configuration.setIncludeRefInRouteInstructions(getBoolean(json, "includeRefInRouteInstructions", false));
        configuration.setDataCreditsUrl(getString(json, "dataCreditsUrl", null));
        configuration.setUseMapComputedSources(getBoolean(json, "useMapComputedSources", false));
        configuration.setUseNewUI(getBoolean(json, "useNewUI", false));
        configuration.setUseSuggestionSearch(getBoolean(json, "useSuggestionSearch", false));
        configuration.setOpeningTutorialActivated(getBoolean(json, "openingTutorialActivated", false));
        configuration.setOpeningTutorialWelcomePageTitle(getStringMultiValue(json, "openingTutorialWelcomePageTitle", null));
        configuration.setOpeningTutorialWelcomePageDescription(getStringMultiValue(json, "openingTutorialWelcomePageDescription", null));
        configuration.setOpeningTutorialMapPageTitle(getStringMultiValue(json, "openingTutorialMapPageTitle", null));
        configuration.setOpeningTutorialMapPageDescription(getStringMultiValue(json, "openingTutorialMapPageDescription", null));
        // The key is openingTutorialWorksOffilePageTitle, spelled as it stands here, which differs
        // from the setter name. A file must use this spelling for the title to be read.
        configuration.setOpeningTutorialWorksOfflinePageTitle(getStringMultiValue(json, "openingTutorialWorksOffilePageTitle", null));
        configuration.setOpeningTutorialWorksOfflinePageDescription(getStringMultiValue(json, "openingTutorialWorksOfflinePageDescription", null));
        configuration.setOpeningTutorialQuestionsPageTitle(getStringMultiValue(json, "openingTutorialQuestionsPageTitle", null));
        configuration.setOpeningTutorialQuestionsPageDescription(getStringMultiValue(json, "openingTutorialQuestionsPageDescription", null));

        // The default passed here is an empty string instead of null.
        configuration.setAppConfigStartupLockSuffix(getString(json, "appConfigStartupLockSuffix", ""));
        // The map is fetched twice, once to test that it is present and once to build. The
        // transformer is built only from the string-valued entries that toStringMap keeps.
        configuration.setDeepLinkingTransformer(json.getMap("deepLinkingTransformer") != null ? new DeepLinkingTransformer(toStringMap(json.getMap("deepLinkingTransformer"))) : null);
        // Filtered the same way but kept as a plain map. An absent key gives null, while a present
        // map with no string values gives an empty map.
        configuration.setAllowedServersToConnectWithPrefixes(json.getMap("allowedServersToConnectWithPrefixes") != null ? toStringMap(json.getMap("allowedServersToConnectWithPrefixes")) : null);

        // The protocol is read as text first, so a missing key yields null without calling
        // fromString.
        String defaultTileServerProtocol = getString(json, "defaultTileServerProtocol", null);
        configuration.setDefaultTileServerProtocol(defaultTileServerProtocol != null ? Datasource.TileServerProtocol.fromString(defaultTileServerProtocol) : null);

        // Each nested list or map below is converted only when present; otherwise its setter gets
        // null. An absent list and an empty list therefore stay distinguishable.
        JSONList prepackagedMapBundles = getList(json, "prepackagedMapBundles", null);
        // Uses the bundle converter created in the constructor with the file and settings
        // managers.
        configuration.setPrepackagedMapBundles(prepackagedMapBundles != null ? mapBundleConverter.convert(prepackagedMapBundles) : null);
        JSONList evoualaTypeMappings = getList(json, "evoualaTypeMappings", null);
        // Type mappings, datasources and the landing page use fresh converters created on each
        // call.
        configuration.setEvoualaTypeMappings(evoualaTypeMappings != null ? new V2EvoualaTypeMappingConverter().convert(evoualaTypeMappings) : null);
        JSONList defaultDatasources = getList(json, "defaultDatasources", null);
        configuration.setDefaultDatasources(defaultDatasources != null ? new V2DatasourceConverter().convert(defaultDatasources) : null);
        JSONList defaultLayers = getList(json, "defaultLayers", null);
        // The map object converter receives the configuration being filled. Any value it reads
        // from that configuration is the one set earlier in this method, so moving this call above
        // those setters would change what it sees.
        configuration.setDefaultLayers(defaultLayers != null ? new V110MapObjectConverter(null, null, null, configuration, null, null, null).convert(defaultLayers) : null);
        JSONMap landingPage = json.getMap("landingPage");
        configuration.setLandingPage(landingPage != null ? new V2LandingPageConverter().convert(landingPage) : null);

        // Both deprecated availability maps go through the shared converter, one call each.
        JSONMap deprecatedFreeFeaturesAvailability = json.getMap("deprecatedFreeFeaturesAvailability");
        configuration.setDeprecatedFreeFeaturesAvailability(deprecatedFreeFeaturesAvailability != null ? featuresAvailabilityConverter.convert(deprecatedFreeFeaturesAvailability) : null);
        JSONMap deprecatedProFeaturesAvailability = json.getMap("deprecatedProFeaturesAvailability");
        configuration.setDeprecatedProFeaturesAvailability(deprecatedProFeaturesAvailability != null ? featuresAvailabilityConverter.convert(deprecatedProFeaturesAvailability) : null);
        JSONMap featuresAvailabilities = json.getMap("featuresAvailabilities");
        // Converted key by key in convertFeaturesAvailabilities, keeping the key order of the
        // file.
        configuration.setFeaturesAvailabilities(featuresAvailabilities != null ? convertFeaturesAvailabilities(featuresAvailabilities) : null);

        // Returns the instance given to the constructor, never a new one.
        return configuration;
    }

    /**
     * The application configuration is only read, never written back.
     */
    @Override
    public JSONMap convert(ApplicationConfiguration sourceObject) {
        throw new UnsupportedOperationException();
    }

    /**
     * One FeaturesAvailability per key; keys whose value is not an object are left out.
     */
    private Map<String, FeaturesAvailability> convertFeaturesAvailabilities(JSONMap json) {
        // A LinkedHashMap keeps the iteration order of json.keySet(), so the result lists keys in
        // that order.
        Map<String, FeaturesAvailability> result = new LinkedHashMap<>();
        for (String key : json.keySet()) {
            // For example, {"free": {...}, "pro": 3} keeps only free, because 3 is not an object.
            JSONMap map = json.getMap(key);
            if (map != null) {
                FeaturesAvailability featuresAvailability = featuresAvailabilityConverter.convert(map);
                // A null from the converter also drops the key instead of storing a null entry, so
                // the map never holds null values.
                if (featuresAvailability != null) {
                    result.put(key, featuresAvailability);
                }
            }
        }
        // When no entry is usable, the result is an empty map, never null.
        return result;
    }

    /**
     * The string values of the map, by key; keys whose value is not a string are left out.
     */
    private Map<String, String> toStringMap(JSONMap json) {
        // Ordered like the helper above, so the maps built from deepLinkingTransformer and
        // allowedServersToConnectWithPrefixes follow keySet order.
        Map<String, String> result = new LinkedHashMap<>();
        for (String key : json.keySet()) {
            // Numbers and nested maps are skipped here, so {"x":"y","n":2} gives {x=y}.
            String value = json.getString(key);
            if (value != null) {
                result.put(key, value);
            }
        }
        return result;
    }
}
