/*
 * Holds the application's configuration as one mutable, serializable object whose values come from
 * a configuration file read during construction. The constructor asks the FileManager for the file
 * as a JSONMap and passes that map to an ApplicationConfigurationConverter, which also receives
 * this instance, the FileManager, the SettingsManager and the Environment. Apart from that
 * conversion, values change only through the setters or through Java deserialization. Nearly every
 * member reads or writes one field. Only a few methods compute anything: they combine the startup
 * authentication flags, copy the default layers, pick per-language text replacements or read the
 * current year. Any field that neither the conversion nor a setter touches keeps its Java default
 * (null, false or 0), except startupVideoActivated, which starts as true.
 */
package com.raldelio.ondagocommon.config;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.datasource.converter.ApplicationConfigurationConverter;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Datasource;
import com.raldelio.ondagocommon.model.EvoualaTypeMapping;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.landingpage.LandingPage;
import com.raldelio.ondagocommon.model.security.FeaturesAvailability;
import com.raldelio.ondagocommon.navigation.DeepLinkingTransformer;
import com.raldelio.ondagocommon.settings.SettingsManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Because the whole type is deprecated, each reference to it from code that is not itself
 * deprecated raises a compile-time deprecation warning. The annotation does not change runtime
 * behaviour, so the loading and accessors below work as written.
 */
@Deprecated
public class ApplicationConfiguration implements Serializable {

    /**
     * The version number is fixed, so Java serialization treats streams written before and after a
     * field is added or removed as the same class. When an older stream is read, fields absent
     * from it get Java defaults, not their initializers. Values for fields that no longer exist
     * are skipped. Writing an instance succeeds only if every non-null, non-transient field holds
     * a serializable object.
     */
    private static final long serialVersionUID = 1L;

    // General properties
    private String applicationName;
    /**
     * This field is independent of applicationName. Nothing in this class derives one from the
     * other, so setting one leaves the other unchanged.
     */
    private MultiValue<String> userFriendlyApplicationName;
    private String appID;
    private String baseAppDomain;
    /**
     * The list is stored and returned by reference. A caller that adds or removes prefixes on the
     * list from getSupportedDeepLinkPrefixes changes what every other caller sees.
     */
    private List<String> supportedDeepLinkPrefixes;
    private DeepLinkingTransformer deepLinkingTransformer;
    private String appOpeningDeepLink;
    private String appStoreLink;
    private String googlePlayLink;
    private String organizationUrl;
    private String organizationName;
    private String organizationReadableUrl;
    private String vendorId;
    private String vendorSupportEmail;
    private String vendorInfoEmail;
    private String vendorWebSiteUrl;
    private String systemMailFrom;
    private String systemMailSubjectPrefix;
    private String mailLogoUrl;
    private String mailBackgroundUrl;
    /**
     * Stays 0 if nothing sets it. The setter applies no range check, so any int, including a
     * negative one, is stored exactly as given.
     */
    private int localHttpServerPort;
    /**
     * The review-prompt thresholds in this field and appUsageDurationBeforeReview are plain longs
     * with no unit conversion or validation here. A zero or negative value is stored and returned
     * unchanged.
     */
    private long nbAppOpeningBeforeReview;
    private String defaultTraccarServer;
    private long appUsageDurationBeforeReview;
    /**
     * No unit is attached to this or the other delay fields in this class. Whatever number the
     * conversion or a setter supplies is handed back as is by its getter.
     */
    private long tilesetDownloadMessageAskAgainDelay;
    private String defaultEvoualaServerName;
    /**
     * The spelling defautl appears identically in this field, its getter and its setter. A rename
     * has to change all three together, or callers and the conversion will stop matching.
     */
    private String defautlEvoualaAuthenticationCookie;
    /**
     * Unlike defaultLayers, this list is returned by reference with no copying. Changes a caller
     * makes to the returned list are visible to everyone holding this configuration.
     */
    private List<Datasource> defaultDatasources;
    private MultiValue<String> dataCredits;
    /**
     * Declared as a long with no unit. Its setter comes before its getter further down, so
     * searching by name finds both.
     */
    private long refreshStatusInterval;
    private boolean telemetryAvailable;
    private boolean exportRecordedActivitiesToOtherUsers;

    /**
     * This list and the type mapping list below are handed out by reference through their getters.
     * Mutating a returned list changes the stored configuration.
     */
    private List<MapBundle> prepackagedMapBundles;
    private List<EvoualaTypeMapping> evoualaTypeMappings;

    /**
     * The is prefix is part of the field name itself. The accessors are therefore
     * isDriveModeActivated and setDriveModeActivated, not a getter with a doubled prefix.
     */
    private boolean isDriveModeActivated;
    /**
     * This is the only list field that the class hands out as copies. getDefaultLayers clones
     * every element into a new list, while setDefaultLayers keeps the caller's list itself.
     */
    private List<MapObject> defaultLayers;
    private boolean showTrailLabels;
    private boolean zoomControlButtonsVisible;
    private boolean hamburgerHelpActionAvailable;
    private boolean hamburgerTermsOfUseAvailable;
    private boolean hamburgerPrivacyPolicyAvailable;
    private boolean emergencyActionAvailable;
    private boolean terrainReportActionAvailable;
    private boolean addPOIActionAvailable;
    /**
     * A Boolean rather than a boolean, so it has three states: null until something sets it, then
     * true or false. Its getter returns the object as is, so a caller that unboxes it must first
     * handle null.
     */
    private Boolean evtracesCategories;
    /**
     * This flag and the prefix map below are separate fields with no link between them in this
     * class. Setting the flag to true does not require the map to be non-null, and the map is
     * returned by reference.
     */
    private boolean connectOnlyToAllowedServers;
    private Map<String, String> allowedServersToConnectWithPrefixes;
    /**
     * The four default tile server fields are independent. The tile size stays 0 and the protocol,
     * URL and image format stay null until something sets them, because no default values are
     * assigned here.
     */
    private Datasource.TileServerProtocol defaultTileServerProtocol;
    private String defaultTileServerUrl;
    private int defaultTileServerTileSize;
    private String defaultTileServerImageFormat;
    private boolean facebookLoginAllowed;
    private boolean googleLoginAllowed;
    private boolean subscribeToOndagoNewsletterAllowed;
    private String adUnitId;
    private boolean lockableApplication;
    /**
     * Stored as given. This class never combines the suffix with any other value, so how it is
     * applied is up to whoever reads it.
     */
    private String appConfigStartupLockSuffix;
    /**
     * This flag and the next two are the only inputs to isAuthenticationMandatoryAtStartup.
     * Together with landingPage, they are also the only inputs to isLandingPageActive.
     */
    private boolean authenticateToEvoualaAtStartup;
    private boolean authenticateToOndagoAtStartup;
    private boolean authenticateToCustomAuthAtStartup;
    private String authenticationServerListUrl;
    /**
     * The address NetworkManager pings to rate the connection; null keeps the built-in one.
     */
    private String networkPingUrl;
    /**
     * An int with no stated unit, 0 when unset. The setter does not check for negative values.
     */
    private int prepackagedBundleDownloadSize;

    private boolean routingActivated;
    /**
     * The two deprecated availability fields sit beside featuresAvailabilities, which is keyed by
     * String. This class copies nothing between them, so each must be set separately.
     */
    private FeaturesAvailability deprecatedFreeFeaturesAvailability;

    private FeaturesAvailability deprecatedProFeaturesAvailability;

    private Map<String, FeaturesAvailability> featuresAvailabilities;

    // Global purchasables configuration
    private JSONMap globalPurchasables;

    // Optimus specs
    private String optimusProdAPIKey;
    /**
     * Both keys are stored side by side. Nothing in this class picks one by environment, because
     * the Environment passed to the constructor goes only to the converter and is not kept.
     */
    private String optimusDevAPIKey;

    private boolean exportRecordedActivitiesToGPXAllowed;
    private boolean checkInActivated;
    private boolean gpsBeaconActivated;
    private boolean proFeaturesInAppPurchaseActivated;
    private boolean recordActivityActivated;
    private boolean shareLocationAllowed;
    private boolean shareLocationActivated;

    /** Whether Ad Mod will be activated or not */
    private boolean adMobBannersSupported;
    private boolean mapRotationActivated;

    /**
     * An int, 0 when unset. The getter returns it without validating it or converting its unit.
     */
    private int trailLabelMinimumDistanceInMeters;
    private boolean showTotalTrailKMIfAvailable;
    private boolean userSuggestionAvailable;

    /**
     * The update-service URL, delay and retry count are stored independently. The delay and retry
     * count stay 0 until set and are not checked for sign or range.
     */
    private String evoualaTrailsUpdateServiceUrl;
    private long evoualaTrailsUpdateServiceDelay;
    private int evoualaTrailsUpdateServiceNbRetries;
    /**
     * Holds one nested map per language code. No getter returns the whole map:
     * getTextResourcesStringReplacements only looks up the entry for a single language code.
     */
    private JSONMap textResourcesStringReplacements;
    private String iOSMasterSharedSecret;
    private String iOSAppSpecificSharedSecret;
    private String legacyCatalogSectionsUrl;
    /**
     * A non-null value here is one of the two conditions for isLandingPageActive. Setting it alone
     * does not make the landing page active.
     */
    private LandingPage landingPage;

    /**
     * This flag and the four localized texts below it are set and read independently. Turning the
     * flag on does not check that the texts have been set.
     */
    private boolean shareRecordedActivityPhotosByEmailActivated;

    private MultiValue<String> shareRecordedActivityPhotosByEmailActionButtonTitle;
    private MultiValue<String> shareRecordedActivityPhotosByEmailToAddress;
    private MultiValue<String> shareRecordedActivityPhotosByEmailSubject;
    private MultiValue<String> shareRecordedActivityPhotosByEmailMessage;

    /**
     * The three delays and the retry count for map object status start at 0 and have no unit
     * attached in this class. Their setters accept any value.
     */
    private long mapObjectStatusDoNotAskAgainDelay;
    private long mapObjectStatusCacheNoWarningDelay;
    private long mapObjectStatusCacheExpirationDelay;
    private int mapObjectStatusRequestNbRetries;


    private boolean equipmentManagementAvailable;
    private String nominatimServiceUrl;
    private String thirdPartyOSRMServiceUrl;
    /**
     * This service URL is a MultiValue, while the other service URLs in this class are plain
     * Strings. Callers therefore read it through the MultiValue type, not as one String.
     */
    private MultiValue<String> evoualaMapObjectStatusServiceUrl;

    private MultiValue<String> startupScreenMessage;

    private boolean skipAskQuitMap;
    private boolean skipMapDownloadDialog;

    private String ondagoAPIKey;
    private boolean clipOutsideExtentTilesAllowed;
    private boolean simplifiedCatalog;
    private String mapboxAccessToken;

    private String legacyCatalogBundlesUrl;

    private boolean catalogAvailable;

    /** Whether settings menu will show up or not in the side menu **/
    private boolean settingsAvailableFromHamburgerMenu;

    /** Whether settings advanced section will be displayed or not **/
    private boolean settingsAdvancedSettingsAvailable;

    /** Whether settings restore purchase section is available or not **/
    private boolean settingsRestorePurchaseAvailable;

    /** Whether settings purchase OndagoPlus section is available or not **/
    private boolean settingsPurchaseOndagoPlusAvailable;

    /** Whether settings app's tutorial section is available or not **/
    private boolean settingsAppTutorialAvailable;

    /** User based catalog service **/
    private boolean userBasedCatalogService;

    /** Whether partner's logo must be displayed or not **/
    private boolean showPartnerLogo;

    private boolean recordActivityDisplaySpeed;

    /** Is service authenticatable with Auth0 **/
    private Boolean isAuthenticateToAuth0;
    /**
     * The credential and client ID fields come in separate Android and iOS variants. This class
     * never picks between them by platform; the caller has to choose the matching field.
     */
    private String customAuthServiceCredentialsDomain;
    private String customAuthServiceAndroidClientID;
    private String customAuthServiceIOSClientID;
    private String customAuthServiceCredentialsAndroid;
    private String customAuthServiceCredentialsIOS;
    /** Specify the custom auth provider to use for the authentication process **/
    private String customAuthServiceId;

    /** Can download tiles over cellular network? **/
    private boolean canDownloadTilesOverCellularNetwork;


    /**
     * The video description and the activation flag below are independent. Setting the video does
     * not switch the flag, and clearing the flag does not clear the video.
     */
    private JSONMap startupVideo;
    /**
     * Field initializers run before the constructor body, so this is already true when the
     * converter receives the instance and can still override it. Deserialization skips
     * initializers, so an older stream without this field yields false.
     */
    private boolean startupVideoActivated = true;

    /**
     * The account-management flags in this group all default to false. Each one is read and
     * written by its own accessor pair, with no combined check.
     */
    private boolean messageManagementAvailable;
    private boolean changeNameManagementAvailable;
    private boolean changePasswordManagementAvailable;
    private boolean changeEmailManagementAvailable;
    private boolean deleteAccountManagementAvailable;


    // Map immediate rendering
    private boolean mapImmediateRenderActivated;

    /** Server name display visible **/
    private boolean serverNameDisplayAvailable;

    /** Evouala Manual sync */
    private boolean manualSyncAvailable;

    /** Local database exportation feature visible **/
    private boolean localDatabaseExportationAvailable;

    /** Is route sharing disabled? **/
    private boolean shareRouteDisabled;

    /** Include ref in route instructions **/
    private boolean includeRefInRouteInstructions;

    /** Data credits url **/
    private String dataCreditsUrl;

    /** Use map computed sources? **/
    private boolean useMapComputedSources;

    /** New Ondago UI **/
    private boolean useNewUI;

    /** Use suggestion search **/
    private boolean useSuggestionSearch;

    /**
     * The opening tutorial has four pages, each with a title field and a description field of the
     * same MultiValue type. The activation flag is separate and does not require any of them to be
     * set.
     */
    private boolean openingTutorialActivated;
    private MultiValue<String> openingTutorialWelcomePageTitle;
    private MultiValue<String> openingTutorialWelcomePageDescription;

    private MultiValue<String> openingTutorialMapPageTitle;
    private MultiValue<String> openingTutorialMapPageDescription;

    /**
     * This field is spelled Offile, as is its getter, while its setter spells it Offline. Searches
     * for its usages therefore need both spellings.
     */
    private MultiValue<String> openingTutorialWorksOffilePageTitle;
    private MultiValue<String> openingTutorialWorksOfflinePageDescription;

    private MultiValue<String> openingTutorialQuestionsPageTitle;
    private MultiValue<String> openingTutorialQuestionsPageDescription;

    /**
     * None of the three arguments is stored in a field. After construction, the object holds no
     * reference to them. Any exception from reading the file or from the conversion propagates out
     * of the constructor, so no instance is produced.
     */
    public ApplicationConfiguration(FileManager fileManager, SettingsManager settingsManager, Environment environment) {
        loadApplicationConfigurationFile(fileManager, settingsManager, environment);
    }

    public String getMapboxAccessToken() {
        return mapboxAccessToken;
    }

    public void setMapboxAccessToken(String mapboxAccessToken) {
        this.mapboxAccessToken = mapboxAccessToken;
    }

    /**
     * The order of steps is fixed: the map is read first, then the converter is built around this
     * instance, then the map is converted. This runs inside the constructor, so the converter
     * receives an object whose constructor has not yet returned, although its field initializers
     * have already run.
     */
    private void loadApplicationConfigurationFile(FileManager fileManager, SettingsManager settingsManager,
                                                  Environment environment) {
        // The loaded map goes straight to convert with no null or emptiness check here. How a
        // missing or empty configuration is handled therefore depends on the FileManager and the
        // converter.
        JSONMap applicationConfigurationJSONMap = fileManager.loadApplicationConfigurationFile();
        ApplicationConfigurationConverter converter =
                new ApplicationConfigurationConverter(fileManager, this, settingsManager, environment);
        converter.convert(applicationConfigurationJSONMap);
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public MultiValue<String> getUserFriendlyApplicationName() {
        return userFriendlyApplicationName;
    }

    public void setUserFriendlyApplicationName(MultiValue<String> userFriendlyApplicationName) {
        this.userFriendlyApplicationName = userFriendlyApplicationName;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getAppOpeningDeepLink() {
        return appOpeningDeepLink;
    }

    public void setAppOpeningDeepLink(String appOpeningDeepLink) {
        this.appOpeningDeepLink = appOpeningDeepLink;
    }

    /**
     * Returns the stored list itself, not a copy. Changes made by one caller are seen by every
     * other reader of this configuration.
     */
    public List<MapBundle> getPrepackagedMapBundles() {
        return prepackagedMapBundles;
    }

    public void setPrepackagedMapBundles(List<MapBundle> prepackagedMapBundles) {
        this.prepackagedMapBundles = prepackagedMapBundles;
    }

    public boolean isShareLocationAllowed() {
        return shareLocationAllowed;
    }

    public boolean isRoutingActivated() {
        return routingActivated;
    }

    public void setRoutingActivated(boolean routingActivated) {
        this.routingActivated = routingActivated;
    }

    public boolean isCheckInActivated() {
        return checkInActivated;
    }

    public void setCheckInActivated(boolean checkInActivated) {
        this.checkInActivated = checkInActivated;
    }

    /**
     * This setter is placed apart from isShareLocationAllowed further up. shareLocationAllowed and
     * shareLocationActivated are separate fields with separate accessors.
     */
    public void setShareLocationAllowed(boolean shareLocationAllowed) {
        this.shareLocationAllowed = shareLocationAllowed;
    }

    public String getAppStoreLink() {
        return appStoreLink;
    }

    public void setAppStoreLink(String appStoreLink) {
        this.appStoreLink = appStoreLink;
    }

    public String getGooglePlayLink() {
        return googlePlayLink;
    }

    public void setGooglePlayLink(String googlePlayLink) {
        this.googlePlayLink = googlePlayLink;
    }

    public String getMailBackgroundUrl() {
        return mailBackgroundUrl;
    }

    public void setMailBackgroundUrl(String mailBackgroundUrl) {
        this.mailBackgroundUrl = mailBackgroundUrl;
    }

    public String getMailLogoUrl() {
        return mailLogoUrl;
    }

    public void setMailLogoUrl(String mailLogoUrl) {
        this.mailLogoUrl = mailLogoUrl;
    }

    public String getOrganizationReadableUrl() {
        return organizationReadableUrl;
    }

    public void setOrganizationReadableUrl(String organizationReadableUrl) {
        this.organizationReadableUrl = organizationReadableUrl;
    }

    public String getOrganizationUrl() {
        return organizationUrl;
    }

    public void setOrganizationUrl(String organizationUrl) {
        this.organizationUrl = organizationUrl;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getVendorSupportEmail() {
        return vendorSupportEmail;
    }

    public void setVendorSupportEmail(String vendorSupportEmail) {
        this.vendorSupportEmail = vendorSupportEmail;
    }

    public String getVendorInfoEmail() {
        return vendorInfoEmail;
    }

    public void setVendorInfoEmail(String vendorInfoEmail) {
        this.vendorInfoEmail = vendorInfoEmail;
    }

    public String getVendorWebSiteUrl() {
        return vendorWebSiteUrl;
    }

    public void setVendorWebSiteUrl(String vendorWebSiteUrl) {
        this.vendorWebSiteUrl = vendorWebSiteUrl;
    }

    public String getThirdPartyOSRMServiceUrl() {
        return thirdPartyOSRMServiceUrl;
    }

    /**
     * The parameter is named routeServiceUrl but is stored in thirdPartyOSRMServiceUrl. Both
     * getThirdPartyOSRMServiceUrl and this setter act on that one field.
     */
    public void setThirdPartyOSRMServiceUrl(String routeServiceUrl) {
        this.thirdPartyOSRMServiceUrl = routeServiceUrl;
    }

    public MultiValue<String> getEvoualaMapObjectStatusServiceUrl() {
        return evoualaMapObjectStatusServiceUrl;
    }

    public void setEvoualaMapObjectStatusServiceUrl(MultiValue<String> evoualaMapObjectStatusServiceUrl) {
        this.evoualaMapObjectStatusServiceUrl = evoualaMapObjectStatusServiceUrl;
    }

    public String getBaseAppDomain() {
        return this.baseAppDomain;
    }

    public void setBaseAppDomain(String baseAppDomain) {
        this.baseAppDomain = baseAppDomain;
    }

    /**
     * Returns the live list, so callers that only read prefixes should not modify it. A change
     * here affects every later caller.
     */
    public List<String> getSupportedDeepLinkPrefixes() {
        return supportedDeepLinkPrefixes;
    }

    public void setSupportedDeepLinkPrefixes(List<String> supportedDeepLinkPrefixes) {
        this.supportedDeepLinkPrefixes = supportedDeepLinkPrefixes;
    }

    public DeepLinkingTransformer getDeepLinkingTransformer() {
        return deepLinkingTransformer;
    }

    public void setDeepLinkingTransformer(DeepLinkingTransformer deepLinkingTransformer) {
        this.deepLinkingTransformer = deepLinkingTransformer;
    }

    public boolean isFacebookLoginAllowed() {
        return facebookLoginAllowed;
    }

    public void setFacebookLoginAllowed(boolean facebookLoginAllowed) {
        this.facebookLoginAllowed = facebookLoginAllowed;
    }

    public boolean isGoogleLoginAllowed() {
        return googleLoginAllowed;
    }

    public void setGoogleLoginAllowed(boolean googleLoginAllowed) {
        this.googleLoginAllowed = googleLoginAllowed;
    }

    public boolean isSubscribeToOndagoNewsletterAllowed() {
        return subscribeToOndagoNewsletterAllowed;
    }

    public void setSubscribeToOndagoNewsletterAllowed(boolean subscribeToOndagoNewsletterAllowed) {
        this.subscribeToOndagoNewsletterAllowed = subscribeToOndagoNewsletterAllowed;
    }

    public MultiValue<String> getDataCredits() {
        return dataCredits;
    }

    public void setDataCredits(MultiValue<String> dataCredits) {
        this.dataCredits = dataCredits;
    }

    public String getNominatimServiceUrl() {
        return nominatimServiceUrl;
    }

    public void setNominatimServiceUrl(String nominatimServiceUrl) {
        this.nominatimServiceUrl = nominatimServiceUrl;
    }

    public boolean isUseNewUI() {
        return useNewUI;
    }

    public void setUseNewUI(boolean useNewUI) {
        this.useNewUI = useNewUI;
    }

    public boolean isUseSuggestionSearch() {
        return useSuggestionSearch;
    }

    public void setUseSuggestionSearch(boolean useSuggestionSearch) {
        this.useSuggestionSearch = useSuggestionSearch;
    }

    public String getSystemMailFrom() {
        return systemMailFrom;
    }

    public void setSystemMailFrom(String systemMailFrom) {
        this.systemMailFrom = systemMailFrom;
    }

    public String getSystemMailSubjectPrefix() {
        return systemMailSubjectPrefix;
    }

    public void setSystemMailSubjectPrefix(String systemMailSubjectPrefix) {
        this.systemMailSubjectPrefix = systemMailSubjectPrefix;
    }

    public boolean isCatalogAvailable() {
        return catalogAvailable;
    }

    public void setCatalogAvailable(boolean catalogAvailable) {
        this.catalogAvailable = catalogAvailable;
    }

    public int getPrepackagedBundleDownloadSize() {
        return prepackagedBundleDownloadSize;
    }

    public void setPrepackagedBundleDownloadSize(int prepackagedBundleDownloadSize) {
        this.prepackagedBundleDownloadSize = prepackagedBundleDownloadSize;
    }

    public boolean isOpeningTutorialActivated() {
        return openingTutorialActivated;
    }

    public void setOpeningTutorialActivated(boolean openingTutorialActivated) {
        this.openingTutorialActivated = openingTutorialActivated;
    }

    public MultiValue<String> getOpeningTutorialWelcomePageTitle() {
        return openingTutorialWelcomePageTitle;
    }

    public void setOpeningTutorialWelcomePageTitle(MultiValue<String> openingTutorialWelcomePageTitle) {
        this.openingTutorialWelcomePageTitle = openingTutorialWelcomePageTitle;
    }

    public MultiValue<String> getOpeningTutorialWelcomePageDescription() {
        return openingTutorialWelcomePageDescription;
    }

    public void setOpeningTutorialWelcomePageDescription(MultiValue<String> openingTutorialWelcomePageDescription) {
        this.openingTutorialWelcomePageDescription = openingTutorialWelcomePageDescription;
    }

    public MultiValue<String> getOpeningTutorialMapPageTitle() {
        return openingTutorialMapPageTitle;
    }

    public void setOpeningTutorialMapPageTitle(MultiValue<String> openingTutorialMapPageTitle) {
        this.openingTutorialMapPageTitle = openingTutorialMapPageTitle;
    }

    public MultiValue<String> getOpeningTutorialMapPageDescription() {
        return openingTutorialMapPageDescription;
    }

    public void setOpeningTutorialMapPageDescription(MultiValue<String> openingTutorialMapPageDescription) {
        this.openingTutorialMapPageDescription = openingTutorialMapPageDescription;
    }

    public MultiValue<String> getOpeningTutorialWorksOffilePageTitle() {
        return openingTutorialWorksOffilePageTitle;
    }

    /**
     * This setter spells the page name Offline, while the field and getter spell it Offile. All
     * three act on the same field.
     */
    public void setOpeningTutorialWorksOfflinePageTitle(MultiValue<String> openingTutorialWorksOffilePageTitle) {
        this.openingTutorialWorksOffilePageTitle = openingTutorialWorksOffilePageTitle;
    }

    public MultiValue<String> getOpeningTutorialWorksOfflinePageDescription() {
        return openingTutorialWorksOfflinePageDescription;
    }

    public void setOpeningTutorialWorksOfflinePageDescription(
            MultiValue<String> openingTutorialWorksOfflinePageDescription) {
        this.openingTutorialWorksOfflinePageDescription = openingTutorialWorksOfflinePageDescription;
    }

    public MultiValue<String> getOpeningTutorialQuestionsPageTitle() {
        return openingTutorialQuestionsPageTitle;
    }

    public void setOpeningTutorialQuestionsPageTitle(MultiValue<String> openingTutorialQuestionsPageTitle) {
        this.openingTutorialQuestionsPageTitle = openingTutorialQuestionsPageTitle;
    }

    public MultiValue<String> getOpeningTutorialQuestionsPageDescription() {
        return openingTutorialQuestionsPageDescription;
    }

    public void setOpeningTutorialQuestionsPageDescription(
            MultiValue<String> openingTutorialQuestionsPageDescription) {
        this.openingTutorialQuestionsPageDescription = openingTutorialQuestionsPageDescription;
    }

    public boolean isUserBasedCatalogService() {
        return userBasedCatalogService;
    }

    public void setUserBasedCatalogService(boolean userBasedCatalogService) {
        this.userBasedCatalogService = userBasedCatalogService;
    }

    public boolean isSimplifiedCatalog() {
        return simplifiedCatalog;
    }

    public void setSimplifiedCatalog(boolean simplifiedCatalog) {
        this.simplifiedCatalog = simplifiedCatalog;
    }

    /**
     * True when at least one of the three startup authentication flags is set, tested in the order
     * custom, then the first server flag, then the last. For example, false, false, true gives
     * true, and three false flags give false. Because the getters are called, a subclass that
     * overrides any of them changes this result.
     */
    public boolean isAuthenticationMandatoryAtStartup() {
        return isAuthenticateToCustomAuthAtStartup() || isAuthenticateToEvoualaAtStartup()
                || isAuthenticateToOndagoAtStartup();
    }

    public boolean isAuthenticateToEvoualaAtStartup() {
        return authenticateToEvoualaAtStartup;
    }

    public void setAuthenticateToEvoualaAtStartup(boolean authenticateToEvoualaAtStartup) {
        this.authenticateToEvoualaAtStartup = authenticateToEvoualaAtStartup;
    }

    public boolean isAuthenticateToOndagoAtStartup() {
        return authenticateToOndagoAtStartup;
    }

    public void setAuthenticateToOndagoAtStartup(boolean authenticateToOndagoAtStartup) {
        this.authenticateToOndagoAtStartup = authenticateToOndagoAtStartup;
    }

    public boolean isAuthenticateToCustomAuthAtStartup() {
        return authenticateToCustomAuthAtStartup;
    }

    public void setAuthenticateToCustomAuthAtStartup(boolean authenticateToCustomAuthAtStartup) {
        this.authenticateToCustomAuthAtStartup = authenticateToCustomAuthAtStartup;
    }

    public String getCustomAuthServiceId() {
        return customAuthServiceId;
    }

    public void setCustomAuthServiceId(String customAuthServiceId) {
        this.customAuthServiceId = customAuthServiceId;
    }

    /**
     * The Boolean field is unboxed on return. This may be called only after
     * setAuthenticatedToAuth0 has stored a non-null value; while the field is still null, the
     * unboxing throws a NullPointerException.
     */
    public boolean isAuthenticateToAuth0() {
        return isAuthenticateToAuth0;
    }

    /**
     * This name uses Authenticated while its getter uses Authenticate, so usage searches need both
     * forms. A null argument is accepted and stored, which puts the getter back into its null
     * state.
     */
    public void setAuthenticatedToAuth0(Boolean authenticateToAuth0) {
        this.isAuthenticateToAuth0 = authenticateToAuth0;
    }

    public String getCustomAuthServiceCredentialsDomain() {
        return customAuthServiceCredentialsDomain;
    }

    public void setCustomAuthServiceCredentialsDomain(String customAuthServiceCredentialsDomain) {
        this.customAuthServiceCredentialsDomain = customAuthServiceCredentialsDomain;
    }

    public String getCustomAuthServiceAndroidClientID() {
        return customAuthServiceAndroidClientID;
    }

    public void setCustomAuthServiceAndroidClientID(String customAuthServiceAndroidClientID) {
        this.customAuthServiceAndroidClientID = customAuthServiceAndroidClientID;
    }

    public String getCustomAuthServiceIOSClientID() {
        return customAuthServiceIOSClientID;
    }

    public void setCustomAuthServiceIOSClientID(String customAuthServiceIOSClientID) {
        this.customAuthServiceIOSClientID = customAuthServiceIOSClientID;
    }

    public boolean isHamburgerHelpActionAvailable() {
        return hamburgerHelpActionAvailable;
    }

    public void setHamburgerHelpActionAvailable(boolean hamburgerHelpActionAvailable) {
        this.hamburgerHelpActionAvailable = hamburgerHelpActionAvailable;
    }

    public boolean isHamburgerTermsOfUseAvailable() {
        return hamburgerTermsOfUseAvailable;
    }

    public void setHamburgerTermsOfUseAvailable(boolean hamburgerTermsOfUseAvailable) {
        this.hamburgerTermsOfUseAvailable = hamburgerTermsOfUseAvailable;
    }

    public boolean isHamburgerPrivacyPolicyAvailable() {
        return hamburgerPrivacyPolicyAvailable;
    }

    public void setHamburgerPrivacyPolicyAvailable(boolean hamburgerPrivacyPolicyAvailable) {
        this.hamburgerPrivacyPolicyAvailable = hamburgerPrivacyPolicyAvailable;
    }

    public boolean isEmergencyActionAvailable() {
        return emergencyActionAvailable;
    }

    public void setEmergencyActionAvailable(boolean emergencyActionAvailable) {
        this.emergencyActionAvailable = emergencyActionAvailable;
    }

    public boolean isTerrainReportActionAvailable() {
        return terrainReportActionAvailable;
    }

    public void setTerrainReportActionAvailable(boolean terrainReportActionAvailable) {
        this.terrainReportActionAvailable = terrainReportActionAvailable;
    }

    public boolean isAddPOIActionAvailable() {
        return addPOIActionAvailable;
    }

    public void setAddPOIActionAvailable(boolean addPOIActionAvailable) {
        this.addPOIActionAvailable = addPOIActionAvailable;
    }

    public boolean isCanDownloadTilesOverCellularNetwork() {
        return canDownloadTilesOverCellularNetwork;
    }

    public void setCanDownloadTilesOverCellularNetwork(boolean canDownloadTilesOverCellularNetwork) {
        this.canDownloadTilesOverCellularNetwork = canDownloadTilesOverCellularNetwork;
    }

    public boolean isMapImmediateRenderActivated() {
        return mapImmediateRenderActivated;
    }

    public void setMapImmediateRenderActivated(boolean mapImmediateRenderActivated) {
        this.mapImmediateRenderActivated = mapImmediateRenderActivated;
    }

    public String getLegacyCatalogSectionsUrl() {
        return legacyCatalogSectionsUrl;
    }

    public void setLegacyCatalogSectionsUrl(String legacyCatalogSectionsUrl) {
        this.legacyCatalogSectionsUrl = legacyCatalogSectionsUrl;
    }

    public String getLegacyCatalogBundlesUrl() {
        return legacyCatalogBundlesUrl;
    }

    public void setLegacyCatalogBundlesUrl(String legacyCatalogBundlesUrl) {
        this.legacyCatalogBundlesUrl = legacyCatalogBundlesUrl;
    }

    /**
     * Returns whatever the conversion or a later setter stored, or null if neither did. No other
     * member of this class reads this key.
     */
    public String getOndagoAPIKey() {
        return ondagoAPIKey;
    }

    public void setOndagoAPIKey(String ondagoAPIKey) {
        this.ondagoAPIKey = ondagoAPIKey;
    }

    public boolean isSettingsRestorePurchaseAvailable() {
        return settingsRestorePurchaseAvailable;
    }

    public void setSettingsRestorePurchaseAvailable(boolean settingsRestorePurchaseAvailable) {
        this.settingsRestorePurchaseAvailable = settingsRestorePurchaseAvailable;
    }

    public boolean isSettingsPurchaseOndagoPlusAvailable() {
        return settingsPurchaseOndagoPlusAvailable;
    }

    public void setSettingsPurchaseOndagoPlusAvailable(boolean settingsPurchaseOndagoPlusAvailable) {
        this.settingsPurchaseOndagoPlusAvailable = settingsPurchaseOndagoPlusAvailable;
    }

    public boolean isSettingsAdvancedSettingsAvailable() {
        return settingsAdvancedSettingsAvailable;
    }

    public void setSettingsAdvancedSettingsAvailable(boolean settingsAdvancedSettingsAvailable) {
        this.settingsAdvancedSettingsAvailable = settingsAdvancedSettingsAvailable;
    }

    public boolean isSettingsAppTutorialAvailable() {
        return this.settingsAppTutorialAvailable;
    }

    public void setSettingsAppTutorialAvailable(boolean settingsAppTutorialAvailable) {
        this.settingsAppTutorialAvailable = settingsAppTutorialAvailable;
    }

    public boolean isLockableApplication() {
        return lockableApplication;
    }

    public void setLockableApplication(boolean lockableApplication) {
        this.lockableApplication = lockableApplication;
    }

    /**
     * Returned exactly as stored, with no trimming or combining, so a null or empty suffix reaches
     * the caller unchanged.
     */
    public String getAppConfigStartupLockSuffix() {
        return appConfigStartupLockSuffix;
    }

    public void setAppConfigStartupLockSuffix(String appConfigStartupLockSuffix) {
        this.appConfigStartupLockSuffix = appConfigStartupLockSuffix;
    }

    public boolean isShowTrailLabels() {
        return showTrailLabels;
    }

    public void setShowTrailLabels(boolean showTrailLabels) {
        this.showTrailLabels = showTrailLabels;
    }

    /**
     * Returns the stored int as is. A value of 0 is what callers get when the configuration never
     * set a distance.
     */
    public int getTrailLabelMinimumDistanceInMeters() {
        return trailLabelMinimumDistanceInMeters;
    }

    public void setTrailLabelMinimumDistanceInMeters(int trailLabelMinimumDistanceInMeters) {
        this.trailLabelMinimumDistanceInMeters = trailLabelMinimumDistanceInMeters;
    }

    public boolean isShowTotalTrailKMIfAvailable() {
        return showTotalTrailKMIfAvailable;
    }

    public void setShowTotalTrailKMIfAvailable(boolean showTotalTrailKMIfAvailable) {
        this.showTotalTrailKMIfAvailable = showTotalTrailKMIfAvailable;
    }

    public boolean isZoomControlButtonsVisible() {
        return zoomControlButtonsVisible;
    }

    public void setZoomControlButtonsVisible(boolean zoomControlButtonsVisible) {
        this.zoomControlButtonsVisible = zoomControlButtonsVisible;
    }

    public List<EvoualaTypeMapping> getEvoualaTypeMappings() {
        return evoualaTypeMappings;
    }

    public void setEvoualaTypeMappings(List<EvoualaTypeMapping> evoualaTypeMappings) {
        this.evoualaTypeMappings = evoualaTypeMappings;
    }

    public String getEvoualaTrailsUpdateServiceUrl() {
        return evoualaTrailsUpdateServiceUrl;
    }

    public void setEvoualaTrailsUpdateServiceUrl(String evoualaTrailsUpdateServiceUrl) {
        this.evoualaTrailsUpdateServiceUrl = evoualaTrailsUpdateServiceUrl;
    }

    public long getEvoualaTrailsUpdateServiceDelay() {
        return evoualaTrailsUpdateServiceDelay;
    }

    public void setEvoualaTrailsUpdateServiceDelay(long evoualaTrailsUpdateServiceDelay) {
        this.evoualaTrailsUpdateServiceDelay = evoualaTrailsUpdateServiceDelay;
    }

    /**
     * The retry count is an int with no lower bound enforced. A negative value set here is
     * returned unchanged.
     */
    public int getEvoualaTrailsUpdateServiceNbRetries() {
        return evoualaTrailsUpdateServiceNbRetries;
    }

    public void setEvoualaTrailsUpdateServiceNbRetries(int evoualaTrailsUpdateServiceNbRetries) {
        this.evoualaTrailsUpdateServiceNbRetries = evoualaTrailsUpdateServiceNbRetries;
    }

    public int getMapObjectStatusRequestNbRetries() {
        return mapObjectStatusRequestNbRetries;
    }

    public void setMapObjectStatusRequestNbRetries(int mapObjectStatusRequestNbRetries) {
        this.mapObjectStatusRequestNbRetries = mapObjectStatusRequestNbRetries;
    }

    public long getMapObjectStatusCacheExpirationDelay() {
        return mapObjectStatusCacheExpirationDelay;
    }

    public void setMapObjectStatusCacheExpirationDelay(long mapObjectStatusCacheExpirationDelay) {
        this.mapObjectStatusCacheExpirationDelay = mapObjectStatusCacheExpirationDelay;
    }

    public long getMapObjectStatusCacheNoWarningDelay() {
        return mapObjectStatusCacheNoWarningDelay;
    }

    public void setMapObjectStatusCacheNoWarningDelay(long mapObjectStatusCacheNoWarningDelay) {
        this.mapObjectStatusCacheNoWarningDelay = mapObjectStatusCacheNoWarningDelay;
    }

    public long getMapObjectStatusDoNotAskAgainDelay() {
        return mapObjectStatusDoNotAskAgainDelay;
    }

    public void setMapObjectStatusDoNotAskAgainDelay(long mapObjectStatusDoNotAskAgainDelay) {
        this.mapObjectStatusDoNotAskAgainDelay = mapObjectStatusDoNotAskAgainDelay;
    }

    /**
     * Not backed by a field, so it is neither configured nor serialized. Each call reads the
     * current year from a new Calendar in the default time zone and returns it as a decimal string
     * with no padding. Around the turn of the year, devices in different time zones can therefore
     * get different results at the same instant.
     */
    public String getCopyrightYear() {
        return Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
    }

    public int getLocalHttpServerPort() {
        return localHttpServerPort;
    }

    public void setLocalHttpServerPort(int localHttpServerPort) {
        this.localHttpServerPort = localHttpServerPort;
    }

    public long getNbAppOpeningBeforeReview() {
        return nbAppOpeningBeforeReview;
    }

    public void setNbAppOpeningBeforeReview(long nbAppOpeningBeforeReview) {
        this.nbAppOpeningBeforeReview = nbAppOpeningBeforeReview;
    }

    public long getAppUsageDurationBeforeReview() {
        return appUsageDurationBeforeReview;
    }

    public void setAppUsageDurationBeforeReview(long appUsageDurationBeforeReview) {
        this.appUsageDurationBeforeReview = appUsageDurationBeforeReview;
    }

    public long getTilesetDownloadMessageAskAgainDelay() {
        return tilesetDownloadMessageAskAgainDelay;
    }

    public void setTilesetDownloadMessageAskAgainDelay(long tilesetDownloadMessageAskAgainDelay) {
        this.tilesetDownloadMessageAskAgainDelay = tilesetDownloadMessageAskAgainDelay;
    }

    public String getDefaultEvoualaServerName() {
        return defaultEvoualaServerName;
    }

    public void setDefaultEvoualaServerName(String defaultEvoualaServerName) {
        this.defaultEvoualaServerName = defaultEvoualaServerName;
    }

    /**
     * Spelled defautl like its field, so callers must use that exact name.
     */
    public String getDefautlEvoualaAuthenticationCookie() {
        return defautlEvoualaAuthenticationCookie;
    }

    public void setDefautlEvoualaAuthenticationCookie(String defautlEvoualaAuthenticationCookie) {
        this.defautlEvoualaAuthenticationCookie = defautlEvoualaAuthenticationCookie;
    }

    public String getDefaultTileServerUrl() {
        return defaultTileServerUrl;
    }

    public void setDefaultTileServerUrl(String defaultTileServerUrl) {
        this.defaultTileServerUrl = defaultTileServerUrl;
    }

    public Datasource.TileServerProtocol getDefaultTileServerProtocol() {
        return defaultTileServerProtocol;
    }

    public void setDefaultTileServerProtocol(Datasource.TileServerProtocol defaultTileServerProtocol) {
        this.defaultTileServerProtocol = defaultTileServerProtocol;
    }

    public int getDefaultTileServerTileSize() {
        return defaultTileServerTileSize;
    }

    public void setDefaultTileServerTileSize(int defaultTileServerTileSize) {
        this.defaultTileServerTileSize = defaultTileServerTileSize;
    }

    public String getDefaultTileServerImageFormat() {
        return defaultTileServerImageFormat;
    }

    public void setDefaultTileServerImageFormat(String defaultTileServerImageFormat) {
        this.defaultTileServerImageFormat = defaultTileServerImageFormat;
    }

    public boolean isGpsBeaconActivated() {
        return gpsBeaconActivated;
    }

    public void setGpsBeaconActivated(boolean gpsBeaconActivated) {
        this.gpsBeaconActivated = gpsBeaconActivated;
    }

    public boolean isProFeaturesInAppPurchaseActivated() {
        return proFeaturesInAppPurchaseActivated;
    }

    public void setProFeaturesInAppPurchaseActivated(boolean proFeaturesInAppPurchaseActivated) {
        this.proFeaturesInAppPurchaseActivated = proFeaturesInAppPurchaseActivated;
    }

    public boolean isRecordActivityActivated() {
        return recordActivityActivated;
    }

    public void setRecordActivityActivated(boolean recordActivityActivated) {
        this.recordActivityActivated = recordActivityActivated;
    }

    public boolean isDriveModeActivated() {
        return isDriveModeActivated;
    }

    public void setDriveModeActivated(boolean isDriveModeActivated) {
        this.isDriveModeActivated = isDriveModeActivated;
    }

    public boolean isShareLocationActivated() {
        return shareLocationActivated;
    }

    public void setShareLocationActivated(boolean shareLocationActivated) {
        this.shareLocationActivated = shareLocationActivated;
    }

    /**
     * Deprecated like its field. It returns the same instance that was stored, with no copying.
     */
    @Deprecated
    public FeaturesAvailability getDeprecatedFreeFeaturesAvailability() {
        return deprecatedFreeFeaturesAvailability;
    }

    @Deprecated
    public void setDeprecatedFreeFeaturesAvailability(FeaturesAvailability deprecatedFreeFeaturesAvailability) {
        this.deprecatedFreeFeaturesAvailability = deprecatedFreeFeaturesAvailability;
    }

    @Deprecated
    public FeaturesAvailability getDeprecatedProFeaturesAvailability() {
        return deprecatedProFeaturesAvailability;
    }

    @Deprecated
    public void setDeprecatedProFeaturesAvailability(FeaturesAvailability deprecatedProFeaturesAvailability) {
        this.deprecatedProFeaturesAvailability = deprecatedProFeaturesAvailability;
    }

    /**
     * Returns the map by reference. Entries added or removed by a caller change the availability
     * seen by all other callers, and the result is null until something sets it.
     */
    public Map<String, FeaturesAvailability> getFeaturesAvailabilities() {
        return featuresAvailabilities;
    }

    public void setFeaturesAvailabilities(Map<String, FeaturesAvailability> featuresAvailabilities) {
        this.featuresAvailabilities = featuresAvailabilities;
    }

    public boolean isRecordActivityDisplaySpeed() {
        return recordActivityDisplaySpeed;
    }

    public void setRecordActivityDisplaySpeed(boolean recordActivityDisplaySpeed) {
        this.recordActivityDisplaySpeed = recordActivityDisplaySpeed;
    }

    public MultiValue<String> getStartupScreenMessage() {
        return startupScreenMessage;
    }

    public void setStartupScreenMessage(MultiValue<String> startupScreenMessage) {
        this.startupScreenMessage = startupScreenMessage;
    }

    public boolean isExportRecordedActivitiesToGPXAllowed() {
        return exportRecordedActivitiesToGPXAllowed;
    }

    public void setExportRecordedActivitiesToGPXAllowed(boolean exportRecordedActivitiesToGPXAllowed) {
        this.exportRecordedActivitiesToGPXAllowed = exportRecordedActivitiesToGPXAllowed;
    }

    /**
     * This flag is separate from exportRecordedActivitiesToGPXAllowed. Each one is set and read on
     * its own.
     */
    public boolean isExportRecordedActivitiesToOtherUsers() {
        return exportRecordedActivitiesToOtherUsers;
    }

    public void setExportRecordedActivitiesToOtherUsers(boolean exportRecordedActivitiesToOtherUsers) {
        this.exportRecordedActivitiesToOtherUsers = exportRecordedActivitiesToOtherUsers;
    }

    /**
     * Returns null when no replacement map was ever set. Otherwise it asks the stored map for the
     * nested map under the given language code, so each language gets its own set of replacements,
     * and the result for an unknown code is whatever getMap returns.
     */
    public JSONMap getTextResourcesStringReplacements(String currentLanguageCode) {
        if (textResourcesStringReplacements != null) {
            return textResourcesStringReplacements.getMap(currentLanguageCode);
        } else {
            return null;
        }
    }

    /**
     * Stores the whole multi-language map. Only per-language lookups through the method above can
     * read it back.
     */
    public void setTextResourcesStringReplacements(JSONMap textResourcesStringReplacements) {
        this.textResourcesStringReplacements = textResourcesStringReplacements;
    }

    public boolean isShareRecordedActivityPhotosByEmailActivated() {
        return shareRecordedActivityPhotosByEmailActivated;
    }

    public void setShareRecordedActivityPhotosByEmailActivated(
            boolean shareRecordedActivityPhotosByEmailActivated) {
        this.shareRecordedActivityPhotosByEmailActivated = shareRecordedActivityPhotosByEmailActivated;
    }

    public MultiValue<String> getShareRecordedActivityPhotosByEmailActionButtonTitle() {
        return shareRecordedActivityPhotosByEmailActionButtonTitle;
    }

    public void setShareRecordedActivityPhotosByEmailActionButtonTitle(
            MultiValue<String> shareRecordedActivityPhotosByEmailActionButtonTitle) {
        this.shareRecordedActivityPhotosByEmailActionButtonTitle = shareRecordedActivityPhotosByEmailActionButtonTitle;
    }

    public MultiValue<String> getShareRecordedActivityPhotosByEmailToAddress() {
        return shareRecordedActivityPhotosByEmailToAddress;
    }

    /**
     * Like the other three localized texts for photo sharing, this is stored as given. Nothing
     * checks that the sharing flag is on.
     */
    public void setShareRecordedActivityPhotosByEmailToAddress(MultiValue<String> shareRecordedActivityPhotosByEmailToAddress) {
        this.shareRecordedActivityPhotosByEmailToAddress = shareRecordedActivityPhotosByEmailToAddress;
    }

    public MultiValue<String> getShareRecordedActivityPhotosByEmailSubject() {
        return shareRecordedActivityPhotosByEmailSubject;
    }

    public void setShareRecordedActivityPhotosByEmailSubject(
            MultiValue<String> shareRecordedActivityPhotosByEmailSubject) {
        this.shareRecordedActivityPhotosByEmailSubject = shareRecordedActivityPhotosByEmailSubject;
    }

    public MultiValue<String> getShareRecordedActivityPhotosByEmailMessage() {
        return shareRecordedActivityPhotosByEmailMessage;
    }

    public void setShareRecordedActivityPhotosByEmailMessage(
            MultiValue<String> shareRecordedActivityPhotosByEmailMessage) {
        this.shareRecordedActivityPhotosByEmailMessage = shareRecordedActivityPhotosByEmailMessage;
    }

    public String getDefaultTraccarServer() {
        return defaultTraccarServer;
    }

    public void setDefaultTraccarServer(String defaultTraccarServer) {
        this.defaultTraccarServer = defaultTraccarServer;
    }

    public String getAuthenticationServerListUrl() {
        return authenticationServerListUrl;
    }

    public void setAuthenticationServerListUrl(String authenticationServerListUrl) {
        this.authenticationServerListUrl = authenticationServerListUrl;
    }

    /**
     * Returns null until a URL is set. Null is the value the field's own comment describes as
     * keeping the built-in address.
     */
    public String getNetworkPingUrl() {
        return networkPingUrl;
    }

    public void setNetworkPingUrl(String networkPingUrl) {
        this.networkPingUrl = networkPingUrl;
    }

    /**
     * The setter comes before its getter here and accepts null, which restores the unset third
     * state.
     */
    public void setEvtracesCategories(Boolean evtracesCategories) {
        this.evtracesCategories = evtracesCategories;
    }

    /**
     * Returns the Boolean object itself, null included, so this getter never throws. Unboxing is
     * left to the caller.
     */
    public Boolean getEvtracesCategories() {
        return evtracesCategories;
    }

    public JSONMap getGlobalPurchasables() {
        return globalPurchasables;
    }

    public void setGlobalPurchasables(JSONMap globalPurchasables) {
        this.globalPurchasables = globalPurchasables;
    }

    /**
     * Stored and returned as plain Strings. This class does nothing else with either shared secret
     * value.
     */
    public String getiOSMasterSharedSecret() {
        return iOSMasterSharedSecret;
    }

    public void setiOSMasterSharedSecret(String iOSMasterSharedSecret) {
        this.iOSMasterSharedSecret = iOSMasterSharedSecret;
    }

    public String getiOSAppSpecificSharedSecret() {
        return iOSAppSpecificSharedSecret;
    }

    public void setiOSAppSpecificSharedSecret(String iOSAppSpecificSharedSecret) {
        this.iOSAppSpecificSharedSecret = iOSAppSpecificSharedSecret;
    }

    /**
     * Returns the stored list without copying, unlike getDefaultLayers below.
     */
    public List<Datasource> getDefaultDatasources() {
        return defaultDatasources;
    }

    public void setDefaultDatasources(List<Datasource> defaultDatasources) {
        this.defaultDatasources = defaultDatasources;
    }

    /**
     * Builds a new ArrayList on every call and fills it with clones of the stored layers. A caller
     * can therefore reorder, add or edit the result without touching the configuration, and how
     * deep each copy goes depends on MapObject.clone. When no layers were set, it returns an empty
     * list, never null. For example, two stored layers give a new two-element list of copies.
     */
    public List<MapObject> getDefaultLayers() {
        List<MapObject> ml = new ArrayList<>();
        if (defaultLayers != null) {
            for (MapObject src : defaultLayers) {
                ml.add(src.clone());
            }
        }
        return ml;
    }

    /**
     * Keeps the caller's list itself. Later changes to that list by the caller show up in what
     * getDefaultLayers copies next time.
     */
    public void setDefaultLayers(List<MapObject> defaultLayers) {
        this.defaultLayers = defaultLayers;
    }

    public boolean isConnectOnlyToAllowedServers() {
        return connectOnlyToAllowedServers;
    }

    public void setConnectOnlyToAllowedServers(boolean connectOnlyToAllowedServers) {
        this.connectOnlyToAllowedServers = connectOnlyToAllowedServers;
    }

    /**
     * Returned by reference and null until set. A true connectOnlyToAllowedServers flag does not
     * guarantee that this map exists.
     */
    public Map<String, String> getAllowedServersToConnectWithPrefixes() {
        return allowedServersToConnectWithPrefixes;
    }

    public void setAllowedServersToConnectWithPrefixes(Map<String, String> allowedServersToConnectWithPrefixes) {
        this.allowedServersToConnectWithPrefixes = allowedServersToConnectWithPrefixes;
    }

    public LandingPage getLandingPage() {
        return landingPage;
    }

    public void setLandingPage(LandingPage landingPage) {
        this.landingPage = landingPage;
    }

    public boolean isAdMobBannersSupported() {
        return adMobBannersSupported;
    }

    public void setAdMobBannersSupported(boolean adMobBannersSupported) {
        this.adMobBannersSupported = adMobBannersSupported;
    }

    public boolean isMapRotationActivated() {
        return mapRotationActivated;
    }

    public void setMapRotationActivated(boolean mapRotationActivated) {
        this.mapRotationActivated = mapRotationActivated;
    }

    /**
     * Returns the stored JSONMap by reference. It is independent of isStartupVideoActivated, which
     * is true unless something cleared it.
     */
    public JSONMap getStartupVideo() {
        return startupVideo;
    }

    public void setStartupVideo(JSONMap startupVideo) {
        this.startupVideo = startupVideo;
    }

    public boolean isStartupVideoActivated() {
        return startupVideoActivated;
    }

    public void setStartupVideoActivated(boolean startupVideoActivated) {
        this.startupVideoActivated = startupVideoActivated;
    }

    public boolean isUserSuggestionAvailable() {
        return userSuggestionAvailable;
    }

    public void setUserSuggestionAvailable(boolean userSuggestionAvailable) {
        this.userSuggestionAvailable = userSuggestionAvailable;
    }

    /**
     * The setter is listed before its getter. The value is a long with no unit or range check
     * applied here.
     */
    public void setRefreshStatusInterval(long refreshStatusInterval) {
        this.refreshStatusInterval = refreshStatusInterval;
    }

    public long getRefreshStatusInterval() {
        return this.refreshStatusInterval;
    }

    /**
     * True only when a landing page is set and at least one startup authentication flag is on. For
     * example, a landing page with the first server flag on gives true, a landing page with all
     * three flags off gives false, and a null landing page gives false whatever the flags are.
     * Unlike isAuthenticationMandatoryAtStartup, this reads the fields directly, so overriding
     * those getters does not affect it.
     */
    public boolean isLandingPageActive() {
        return landingPage != null && (authenticateToEvoualaAtStartup || authenticateToOndagoAtStartup
                || authenticateToCustomAuthAtStartup);
    }

    public boolean isClipOutsideExtentTilesAllowed() {
        return clipOutsideExtentTilesAllowed;
    }

    public void setClipOutsideExtentTilesAllowed(boolean clipOutsideExtentTilesAllowed) {
        this.clipOutsideExtentTilesAllowed = clipOutsideExtentTilesAllowed;
    }

    public boolean isSettingsAvailableFromHamburgerMenu() {
        return settingsAvailableFromHamburgerMenu;
    }

    public void setSettingsAvailableFromHamburgerMenu(boolean settingsAvailableFromHamburgerMenu) {
        this.settingsAvailableFromHamburgerMenu = settingsAvailableFromHamburgerMenu;
    }

    /**
     * The reader is named mustShowPartnerLogo rather than following the is pattern of its setter
     * setShowPartnerLogo. Both act on showPartnerLogo.
     */
    public boolean mustShowPartnerLogo() {
        return showPartnerLogo;
    }

    public void setShowPartnerLogo(boolean showPartnerLogo) {
        this.showPartnerLogo = showPartnerLogo;
    }

    public boolean isTelemetryAvailable() {
        return telemetryAvailable;
    }

    public void setTelemetryAvailable(boolean telemetryAvailable) {
        this.telemetryAvailable = telemetryAvailable;
    }

    /**
     * Returns only the production key. The development key has its own getter, and this class
     * never chooses between them.
     */
    public String getOptimusProdAPIKey() {
        return optimusProdAPIKey;
    }

    public void setOptimusProdAPIKey(String optimusProdAPIKey) {
        this.optimusProdAPIKey = optimusProdAPIKey;
    }

    public String getOptimusDevAPIKey() {
        return optimusDevAPIKey;
    }

    public void setOptimusDevAPIKey(String optimusDevAPIKey) {
        this.optimusDevAPIKey = optimusDevAPIKey;
    }

    public boolean isLocalDatabaseExportationAvailable() {
        return localDatabaseExportationAvailable;
    }

    public void setLocalDatabaseExportationAvailable(boolean localDatabaseExportationAvailable) {
        this.localDatabaseExportationAvailable = localDatabaseExportationAvailable;
    }

    public boolean isManualSyncAvailable() {
        return manualSyncAvailable;
    }

    public void setManualSyncAvailable(boolean manualSyncAvailable) {
        this.manualSyncAvailable = manualSyncAvailable;
    }

    /**
     * True means route sharing is turned off, the opposite sense of the Available and Activated
     * flags elsewhere in this class. It defaults to false.
     */
    public boolean isShareRouteDisabled() {
        return shareRouteDisabled;
    }

    public void setShareRouteDisabled(boolean shareRouteDisabled) {
        this.shareRouteDisabled = shareRouteDisabled;
    }

    public boolean isIncludeRefInRouteInstructions() {
        return includeRefInRouteInstructions;
    }

    public void setIncludeRefInRouteInstructions(boolean includeRefInRouteInstructions) {
        this.includeRefInRouteInstructions = includeRefInRouteInstructions;
    }

    public String getDataCreditsUrl() {
        return dataCreditsUrl;
    }

    public void setDataCreditsUrl(String dataCreditsUrl) {
        this.dataCreditsUrl = dataCreditsUrl;
    }

    public boolean isUseMapComputedSources() {
        return useMapComputedSources;
    }

    public void setUseMapComputedSources(boolean useMapComputedSources) {
        this.useMapComputedSources = useMapComputedSources;
    }

    public boolean isMessageManagementAvailable() {
        return messageManagementAvailable;
    }

    public void setMessageManagementAvailable(boolean messageManagementAvailable) {
        this.messageManagementAvailable = messageManagementAvailable;
    }

    public boolean isChangeNameManagementAvailable() {
        return changeNameManagementAvailable;
    }

    public void setChangeNameManagementAvailable(boolean changeNameManagementAvailable) {
        this.changeNameManagementAvailable = changeNameManagementAvailable;
    }

    public boolean isChangePasswordManagementAvailable() {
        return changePasswordManagementAvailable;
    }

    public void setChangePasswordManagementAvailable(boolean changePasswordManagementAvailable) {
        this.changePasswordManagementAvailable = changePasswordManagementAvailable;
    }

    public boolean isChangeEmailManagementAvailable() {
        return changeEmailManagementAvailable;
    }

    public void setChangeEmailManagementAvailable(boolean changeEmailManagementAvailable) {
        this.changeEmailManagementAvailable = changeEmailManagementAvailable;
    }

    public boolean isDeleteAccountManagementAvailable() {
        return deleteAccountManagementAvailable;
    }

    public void setDeleteAccountManagementAvailable(boolean deleteAccountManagementAvailable) {
        this.deleteAccountManagementAvailable = deleteAccountManagementAvailable;
    }

    public boolean isEquipmentManagementAvailable() {
        return equipmentManagementAvailable;
    }

    public void setEquipmentManagementAvailable(boolean equipmentManagementAvailable) {
        this.equipmentManagementAvailable = equipmentManagementAvailable;
    }
    /**
     * Starts false unless the conversion or this accessor's setter turns it on.
     */
    public boolean isServerNameDisplayAvailable() {
        return serverNameDisplayAvailable;
    }

    public void setServerNameDisplayAvailable(boolean serverNameDisplayAvailable) {
        this.serverNameDisplayAvailable = serverNameDisplayAvailable;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Both skip flags default to false, so the prompts they refer to are shown unless the
     * configuration sets them to true.
     */
    public boolean isSkipAskQuitMap() {
        return skipAskQuitMap;
    }

    public void setSkipAskQuitMap(boolean skipAskQuitMap) {
        this.skipAskQuitMap = skipAskQuitMap;
    }

    public boolean isSkipMapDownloadDialog() {
        return skipMapDownloadDialog;
    }

    public void setSkipMapDownloadDialog(boolean skipMapDownloadDialog) {
        this.skipMapDownloadDialog = skipMapDownloadDialog;
    }
}
