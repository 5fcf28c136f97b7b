/*
 * Routes every navigation request in the app (deep links, web addresses, RSS feeds and screens
 * gated behind a subscription) to a NavigationSystem that actually shows the screens. The central
 * path is navigateTo(String, boolean). It parses the link into a DeepLinkInfo through
 * analyzeDeepLink, lets the current DeepLinkReceiver claim it first, and otherwise dispatches on
 * the link's flags and ids to one screen. Many helper methods build a deep link with
 * DeepLinkingBuilder and parse it straight back, so map screens always receive a DeepLinkInfo
 * together with its link text. Collaborators not passed to the constructor arrive through setters
 * and must be set before the methods that use them run.
 */
package com.raldelio.ondagocommon.navigation;

import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.disclaimer.DisclaimerController;
import com.raldelio.ondagocommon.application.resource.navigation.NavigationResources;
import com.raldelio.ondagocommon.application.tutorial.OpeningTutorial;
import com.raldelio.ondagocommon.application.tutorial.WhiteLabelOpeningTutorial;
import com.raldelio.ondagocommon.application.tutorial.base.BaseTutorial;
import com.raldelio.ondagocommon.application.video.VideoResources;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.DataSyncManager;
import com.raldelio.ondagocommon.datasource.converter.EvoualaApplicationContextConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gis.Proj4;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.Disclaimer;
import com.raldelio.ondagocommon.model.EvoualaApplicationContext;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.model.ui.GenericDetailConfig;
import com.raldelio.ondagocommon.model.ui.GenericListConfig;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityResources;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.FormService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.workflow.action.SingleChoiceAction;

import java.util.List;

public class NavigationManager {
    public static final String[] RSS_FEED_PREFIXES = new String[]{"rss://", "rsss://", "feed://"};
    public static final String[] RSS_FEED_REPLACEMENT_PREFIXES = new String[]{"http://", "https://", "http://"};

    /**
     * Receives the result a screen returns when the user navigates back from it. In this class the
     * access code popup hands back the entered String, and the missing-video alert passes null.
     */
    public interface NavigationManagerCallback<RESULT> {
        void handleNavigateBack(RESULT result);
    }

    private final NavigationSystem navigationSystem;
    private final SettingsManager settingsManager;
    private final AccessCodeManager accessCodeManager;
    private final FileManager fileManager;
    private final ApplicationConfiguration applicationConfig;
    private final ResourceManager resourceManager;
    private final AlertManager alertManager;
    private final ShareInformationManager shareInformationManager;
    private final Proj4 proj4;
    private AnalyticsManager analyticsManager;

    /**
     * Injected through a setter after construction. The generic detail branch of navigateTo and
     * the application context loader use these services without a null check, so they must be set
     * before such links arrive.
     */
    private EvoualaRestAPIService evoualaRestAPIService;
    private FormService formService;

    /**
     * Set through setters after construction. Every feature-gated method and the authentication
     * branch of navigateTo dereference these directly, while only dataSyncManager is null-checked
     * (in navigateToDataSync).
     */
    private FeatureAvailabilityManager featureAvailabilityManager;
    private DataSyncManager dataSyncManager;
    private AuthenticationManager authenticationManager;

    /**
     * Holds the collaborators that are fixed for the manager's lifetime. shareInformationManager
     * may be null, because navigateToCheckInOnSocialMedia checks for null before using it.
     */
    public NavigationManager(NavigationSystem navigationSystem,
                             SettingsManager settingsManager, AccessCodeManager accessCodeManager,
                             FileManager fileManager, ApplicationConfiguration applicationConfig,
                             ResourceManager resourceManager, AlertManager alertManager,
                             ShareInformationManager shareInformationManager, Proj4 proj4) {
        this.navigationSystem = navigationSystem;
        this.settingsManager = settingsManager;
        this.accessCodeManager = accessCodeManager;
        this.fileManager = fileManager;
        this.applicationConfig = applicationConfig;
        this.resourceManager = resourceManager;
        this.alertManager = alertManager;
        this.shareInformationManager = shareInformationManager;
        this.proj4 = proj4;
    }

    public void setDataSyncManager(DataSyncManager dataSyncManager) {
        this.dataSyncManager = dataSyncManager;
    }

    public void setFeatureAvailabilityManager(FeatureAvailabilityManager featureAvailabilityManager) {
        this.featureAvailabilityManager = featureAvailabilityManager;
    }

    public void setAnalyticsManager(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    public void setEvoualaRestAPIService(EvoualaRestAPIService evoualaRestAPIService) {
        this.evoualaRestAPIService = evoualaRestAPIService;
    }

    public void setFormService(FormService formService) {
        this.formService = formService;
    }

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    /**
     * Delegates to whichever screen currently receives deep links, and returns null when none is
     * registered.
     */
    public String getBasePathForHTMLContent() {
        DeepLinkReceiver currentDeepLinkReceiver = navigationSystem.getCurrentDeepLinkReceiver();
        if (currentDeepLinkReceiver != null) {
            return currentDeepLinkReceiver.getBasePathForHTMLContent();
        }

        return null;
    }

    /**
     * Valid means DeepLinkingParser recognised the string against the configured prefixes. Unlike
     * isDeepLink, this passes null straight to the parser.
     */
    public boolean isLinkValid(String urlToEvaluate) {
        return analyzeDeepLink(urlToEvaluate).isValid();
    }

    /**
     * Always opens inside the app: the external browser flag and the static app UI flag are both
     * false, whatever the user's setting.
     */
    public void navigateToWebSite(String websiteUrl) {
        navigationSystem.navigateToURL(websiteUrl, false, false);
    }

    /**
     * Returns false, and does nothing, only while an alert dialog is on screen. In every other
     * case it returns true, even when no branch below matched the link.
     */
    public boolean navigateTo(String url, boolean onlyShowRootSelectorIfNeeded) {
        if(alertManager.areAnyAlertDialogVisible()) {
            return false;
        }

        /**
         * First we let current deep link receiver handle the url
         */
        DeepLinkInfo deepLinkInfo = analyzeDeepLink(url);
        // The embedded access code is registered before any receiver sees the link, so it is added
        // even when the current screen handles the link itself.
        if (deepLinkInfo.getAccessCodeToAdd() != null) {
            accessCodeManager.addAccessCode(deepLinkInfo.getAccessCodeToAdd(), false);
        }

        DeepLinkReceiver currentDeepLinkReceiver = navigationSystem.getCurrentDeepLinkReceiver();

        // The current receiver gets the first chance. If it reports that the link leads to itself,
        // nothing else happens. Otherwise the stack may be popped to the root before the link is
        // dispatched.
        if (currentDeepLinkReceiver == null || !currentDeepLinkReceiver.processUrlIfLinkLeadsHere(deepLinkInfo)) {
            if (onlyShowRootSelectorIfNeeded) {
                navigationSystem.navigateBackToRoot(false);
            }

            // The branches are tested in order and the first match wins. Flag checks such as
            // catalog, custom screen and share come before the id checks, so a link carrying both
            // a share flag and a map bundle id opens the share screen.
            if (url != null && deepLinkInfo.isValid()) {
                // A catalog link is turned into the configured opening link and dispatched again
                // with no root pop. When no opening link is configured, nothing happens.
                if (deepLinkInfo.isForCatalog()) {
                    String catalogPath = applicationConfig.getAppOpeningDeepLink();
                    if (catalogPath != null) {
                        navigateTo(catalogPath, false);
                    }
                } else if (deepLinkInfo.isForCustomScreen()) {
                    navigationSystem.navigateToCustomScreen(deepLinkInfo.getProvider());
                } else if (deepLinkInfo.isDownloadedMapBundleList()) {
                    navigationSystem.navigateToOndagoCatalogDownloads();
                } else if (deepLinkInfo.isForShareInformation()) {
                    navigateToShareInformation(deepLinkInfo.getMapBundleId(), deepLinkInfo.getMapId(), null);
                } else if (deepLinkInfo.isForShareLocation()) {
                    // The event variant needs the map bundle and map. The friend variant uses only
                    // the friend request id, with no user id.
                    if(deepLinkInfo.isForShareLocationForEvent()) {
                        navigateToShareYourLocationForEvent(deepLinkInfo.getMapBundleId(), deepLinkInfo.getMapId());
                    } else {
                        navigateToShareYourLocationWithFriends(deepLinkInfo.getFriendRequestId(), null);
                    }
                } else if (deepLinkInfo.isForReceiveSharedLocationForEvent()) {
                    navigateToReceiveSharedLocations(true, deepLinkInfo.getMapBundleId(), deepLinkInfo.getMapId());
                } else if (deepLinkInfo.isForDataSync()) {
                    navigateToDataSync();
                } else if (deepLinkInfo.isForGenericDetail()) {
                    // The link names its form by publisher and type; the screen gets that form, as
                    // a list row hands its detail form over.
                    GenericDetailConfig genericDetailConfig = GenericDetailConfig.fromDeepLinkInfo(deepLinkInfo);
                    // The link names its form by publisher id and type, and the detail screen
                    // opens whether or not the form loads. On failure the config simply has no
                    // form set.
                    formService.loadForm(genericDetailConfig.getFormPublisherId(), genericDetailConfig.getFormType(), Form.UIHook.MAIN, null, new BaseOndagoAPIService.ReadCallback<Form>() {
                        @Override
                        public void handleSuccess(Form form) {
                            genericDetailConfig.setForm(form);
                            navigateToGenericDetail(genericDetailConfig, null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            navigateToGenericDetail(genericDetailConfig, null);
                        }
                    });
                } else if (deepLinkInfo.isForGenericList()) {
                    navigateToGenericList(GenericListConfig.fromDeepLinkInfo(deepLinkInfo), null);
                } else if (deepLinkInfo.getMapBundleId() != null) {
                    if (navigationSystem.isMapBundleInstalled(deepLinkInfo.getMapBundleId())) {
                        if (deepLinkInfo.getMapId() != null) {
                            if(deepLinkInfo.isForMapAdmin()) {
                                this.navigateToMapAdmin(deepLinkInfo.getMapBundleId(), deepLinkInfo.getMapId());
                            } else if(deepLinkInfo.isForMapObjectStatusTemplateAdmin()) {
                                // The status template admin screen is keyed by the link's
                                // publisher id, not by the map bundle or the map.
                                this.navigateToMapObjectStatusTemplateAdmin(deepLinkInfo.getPublisherId());
                            } else if(deepLinkInfo.isForManageTrailStatus() || deepLinkInfo.isForManagePOIStatus()) {
                                // Both flags are passed on as tab selectors. The link decides
                                // which of the trail and point-of-interest tabs apply.
                                this.navigateToMapManageStatus(deepLinkInfo.getMapBundleId(), deepLinkInfo.getMapId(), deepLinkInfo.isForManageTrailStatus(), deepLinkInfo.isForManagePOIStatus());
                            } else {
                                // An opening message id takes precedence over opening the map
                                // itself.
                                if(deepLinkInfo.getOpeningMessageId() != null) {
                                    this.navigateToMapAdminOpeningMessages(deepLinkInfo.getMapBundleId(), deepLinkInfo.getMapId(), deepLinkInfo.getOpeningMessageId());
                                } else {
                                    navigateToMap(deepLinkInfo, url, true);
                                }
                            }
                        } else {
                            navigationSystem.navigateToMapBundle(deepLinkInfo.getMapBundleId(), true);
                        }
                    } else {
                        navigationSystem.navigateToInstallMapBundle(deepLinkInfo.getMapBundleId(), deepLinkInfo.getMapId(), true);
                    }
                } else if(deepLinkInfo.getApplicationId() != null) {
                    // The application id arrives as text and is parsed in
                    // loadEvoualaApplicationContext. A MAP context opens the map from the original
                    // link. A DATA context opens its list, or shows the not-found alert when it
                    // has no list config.
                    loadEvoualaApplicationContext(deepLinkInfo.getEvoualaServerName(), deepLinkInfo.getApplicationId())
                        .then(context -> {
                            if(context != null) {
                                switch (context.getType()) {
                                    case MAP:
                                        navigateToMap(deepLinkInfo, url, true);
                                        break;
                                    case DATA:
                                        GenericListConfig config = context.getConfig();
                                        if(config != null) {
                                            navigateToGenericList(config, null);
                                        } else {
                                            alertManager.showAlertWithOKButton(NavigationResources.APPLICATION_NOT_FOUND_TITLE, NavigationResources.APPLICATION_NOT_FOUND_MESSAGE, null);
                                        }
                                    default:
                                        break;
                                }
                            } else {
                                alertManager.showAlertWithOKButton(NavigationResources.APPLICATION_NOT_FOUND_TITLE, NavigationResources.APPLICATION_NOT_FOUND_MESSAGE, null);
                            }
                        })
                        .error(exception -> alertManager.showAlertWithOKButton(NavigationResources.APPLICATION_NOT_FOUND_TITLE, NavigationResources.APPLICATION_NOT_FOUND_MESSAGE, null));
                } else if (deepLinkInfo.getPublisherId() != null) {
                    if (deepLinkInfo.getMapObjectStatusTemplateId() != null) {
                        navigateToMapAdminStatusTemplate(deepLinkInfo.getPublisherId(), deepLinkInfo.getMapObjectStatusTemplateId());
                    } else if(deepLinkInfo.isForMapObjectStatusTemplateAdmin()) {
                        navigateToMapObjectStatusTemplateAdmin(deepLinkInfo.getPublisherId());
                    }
                } else if (deepLinkInfo.getDynamicViewId() != null) {
                    navigateToDynamicView(deepLinkInfo.getDynamicViewId());
                } else if (deepLinkInfo.getFriendRequestId() != null) {
                    if (deepLinkInfo.isForShareLocation()) {
                        navigateToShareYourLocationWithFriends(deepLinkInfo.getFriendRequestId(), null);
                    }
                } else if (deepLinkInfo.isForUpgradeToSubscription()) {
                    navigationSystem.navigateToSubscribeToPro(deepLinkInfo.getMapBundleId());
                } else if (deepLinkInfo.isForSettings()) {
                    navigationSystem.navigateToSettings();
                } else if (deepLinkInfo.isForAccessCodes()) {
                    // The popup hands back whatever was typed. Null or blank input is ignored, and
                    // a non-blank code is added untrimmed.
                    if (deepLinkInfo.isPopupAccessCodeEntryDialog()) {
                        navigationSystem.navigateToAccessCodesPopup(new NavigationManagerCallback<String>() {
                            @Override
                            public void handleNavigateBack(String accessCode) {
                                if (accessCode != null && !accessCode.trim().isEmpty()) {
                                    accessCodeManager.addAccessCode(accessCode, false);
                                }
                            }
                        });
                    } else {
                        navigationSystem.navigateToAccessCodes();
                    }
                } else if (deepLinkInfo.isForPrivacyPolicy()) {
                    navigateToPrivacyPolicy();
                } else if (deepLinkInfo.isForTermsOfUse()) {
                    navigateToTermsOfUse();
                } else if (deepLinkInfo.isForStartup()) {
                    navigateToStartup(null, true, false);
                } else if(deepLinkInfo.isForAuthentication()) {
                    // An authentication link is ignored when the user is already signed in.
                    // Otherwise it opens sign-in with the link's redirect, server name and user
                    // name.
                    if(!authenticationManager.isUserAuthenticated()) {
                        navigateToAuthentication(deepLinkInfo.getRedirectUrl(), deepLinkInfo.getEvoualaServerName(), deepLinkInfo.getUserName(), true);
                    }
                }
            } else {
                String catalogPath = applicationConfig.getAppOpeningDeepLink();
                if (catalogPath != null) {
                    navigateTo(catalogPath, false);
                } else {
                    navigateTo("ondago://", false);
                }
            }
        }
        return true;
    }

    public void navigateToAccessCodes() {
        navigationSystem.navigateToAccessCodes();
    }

    public void navigateToURL(NetworkUrl networkUrl) {
        navigateToURL(networkUrl, false);
    }

    /**
     * Tries, in order: the current receiver; then, if the resolved address parses as a deep link,
     * full deep link dispatch; then the RSS reader; then a browser. Only the deep link case can
     * return false, which passes on navigateTo's result when an alert is visible.
     */
    public boolean navigateToURL(NetworkUrl networkUrl, boolean onlyShowRootSelectorIfNeeded) {
        DeepLinkInfo deepLinkInfo = analyzeDeepLink(networkUrl.getResolvedUrl());
        DeepLinkReceiver currentDeepLinkReceiver = navigationSystem.getCurrentDeepLinkReceiver();

        if (currentDeepLinkReceiver != null && currentDeepLinkReceiver.processUrlIfLinkLeadsHere(deepLinkInfo)) {
            // Intentionally empty
        } else {
            if (onlyShowRootSelectorIfNeeded) {
                navigationSystem.navigateBackToRoot(false);
            }

            if (networkUrl.getUrlString() != null) {
                String resolvedUrl = networkUrl.getResolvedUrl();
                if (isDeepLink(resolvedUrl)) {
                    // Passes false because any requested root pop was already done a few lines
                    // above.
                    return navigateTo(resolvedUrl, false);
                } else if (isRSSFeed(resolvedUrl)) {
                    navigateToRSSFeedReader(resolvedUrl);
                } else {
                    // Opens externally when either the user setting or the link's target asks for
                    // it. For example, setting false with target INTERNAL_BROWSER opens in the
                    // app, while setting true opens externally for any target.
                    boolean openLinkInExternalBrowser = settingsManager.getOpenLinkInExternalBrowser();
                    navigationSystem.navigateToURL(resolvedUrl, openLinkInExternalBrowser || (networkUrl.getTarget() == NetworkUrl.Target.EXTERNAL_BROWSER), networkUrl.getTarget() == NetworkUrl.Target.STATIC_APP_UI);
                }
            }
        }

        return true;
    }

    /**
     * Wraps a plain address in a NetworkUrl whose target reflects the flag, then routes it through
     * the full navigateToURL path. A deep link given here is therefore dispatched like any other
     * link.
     */
    public void navigateToURL(String url, boolean inExternalBrowser) {
        NetworkUrl networkUrl = new NetworkUrl(url);
        networkUrl.setTarget(inExternalBrowser ? NetworkUrl.Target.EXTERNAL_BROWSER : NetworkUrl.Target.INTERNAL_BROWSER);
        navigateToURL(networkUrl);
    }

    public void navigateToMapBundle(String mapBundleId, boolean addCurrentMapBundleToDropTarget) {
        navigationSystem.navigateToMapBundle(mapBundleId, addCurrentMapBundleToDropTarget);
    }

    public void navigateToMap(DeepLinkInfo deepLinkInfo, final String deepLinkUrl, final boolean addCurrentMapBundleToDropTarget) {
        navigationSystem.navigateToMap(deepLinkInfo, deepLinkUrl, addCurrentMapBundleToDropTarget);
    }

    /**
     * Builds the deep link and parses it back, so the map screen receives the same DeepLinkInfo it
     * would get from an incoming link. The startup video permission travels inside the link.
     */
    public void navigateToMap(final String publisherId, final String mapBundleId, final String mapId, final boolean addCurrentMapBundleToDropTarget, boolean allowStartupVideoPlayback) {
        String deepLink = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forPublisher(publisherId).forMapBundle(mapBundleId).forMap(mapId)
                .allowStartupVideoPlayback(allowStartupVideoPlayback).build();
        this.navigateToMap(analyzeDeepLink(deepLink), deepLink, addCurrentMapBundleToDropTarget);
    }

    /**
     * applicationId must be non-null because it is converted with toString before building the
     * link.
     */
    public void navigateToMap(final Integer applicationId, final boolean addCurrentMapBundleToDropTarget) {
        String deepLink = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forApplication(applicationId.toString()).build();
        this.navigateToMap(analyzeDeepLink(deepLink), deepLink, addCurrentMapBundleToDropTarget);
    }

    public void navigateToWebBrowser(String url) {
        navigationSystem.navigateToWebBrowser(url);
    }

    /**
     * Hands all four parts to the builder even when null, whereas navigateTo(String, String,
     * String, String) adds only the non-null parts.
     */
    public String buildLinkTo(String mapBundleId, String mapId, String mapObjectId, String tabIndex) {
        return DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain())
                .forMapBundle(mapBundleId).forMap(mapId).forMapObject(mapObjectId).forTab(tabIndex).build();
    }

    /**
     * Adds only the parts that are non-null, then routes the built link through navigateToURL. It
     * therefore gets the receiver check and the normal deep link dispatch.
     */
    public void navigateTo(String mapBundleId, String mapId, String mapObjectId, String tabIndex) {
        DeepLinkingBuilder deepLinkingBuilder = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain());
        if(mapBundleId != null) {
            deepLinkingBuilder.forMapBundle(mapBundleId);
        }

        if(mapId != null) {
            deepLinkingBuilder.forMap(mapId);
        }

        if(mapObjectId != null) {
            deepLinkingBuilder.forMapObject(mapObjectId);
        }

        if(tabIndex != null) {
            deepLinkingBuilder.forTab(tabIndex);
        }

        this.navigateToURL(deepLinkingBuilder.build(), false);
    }

    public void navigateToCustomScreen(String provider) {
        navigationSystem.navigateToCustomScreen(provider);
    }

    public void navigateToOndagoCatalogSettings() {
        navigationSystem.navigateToOndagoCatalogSettings();
    }

    public void navigateToStore() {
        navigationSystem.navigateToStore();
    }

    public void navigateToStoreSubscription(String subscriptionApplicationId) {
        navigationSystem.navigateToStoreSubscription(subscriptionApplicationId);
    }

    public void navigateToRSSFeedReader(String url) {
        // Only the leading feed scheme is swapped for its web equivalent
        for(int i=0; i<RSS_FEED_PREFIXES.length; i++) {
            if(url.startsWith(RSS_FEED_PREFIXES[i])) {
                url = RSS_FEED_REPLACEMENT_PREFIXES[i] + url.substring(RSS_FEED_PREFIXES[i].length());
                break;
            }
        }
        navigationSystem.navigateToRSSFeedReader(url);
    }

    /**
     * This is the common gating pattern: when the feature is available the screen opens, otherwise
     * a subscribe prompt with a feature-specific message appears.
     */
    public void navigateToUserAccountDetail() {
        if(featureAvailabilityManager.isUserAccountEditionAvailable()) {
            navigationSystem.navigateToUserAccountDetail();
        } else {
            showSubscribeToProMessage(FeatureAvailabilityResources.BUY_PRO_TO_CREATE_PROFILE);
        }
    }

    public void navigateToUserLogin(boolean addToStack, NavigationManagerCallback<Boolean> callback) {
        navigationSystem.navigateToUserLogin(addToStack, callback);
    }

    public void navigateToResetPassword() {
        navigationSystem.navigateToResetPassword();
    }

    public void navigateToChangePassword() {
        navigationSystem.navigateToChangePassword();
    }

    public void navigateToCreateUserAccount(NavigationManagerCallback<Boolean> callback) {
        navigationSystem.navigateToCreateUserAccount(callback);
    }

    public void navigateBack(Object result) {
        navigationSystem.navigateBack(result);
    }

    public void cleanActivity() {
        navigationSystem.cleanActivity();
    }

    public void navigateToPrivacyPolicy() {
        navigationSystem.navigateToPrivacyPolicy();
    }

    public void navigateToTermsOfUse() {
        navigationSystem.navigateToTermsOfUse();
    }

    public void navigateToShareOrReceiveLocationsDialog(String mapBundleId, String mapId, boolean addToStack) {
        navigationSystem.navigateToShareOrReceiveLocationsDialog(mapBundleId, mapId, addToStack);
    }

    public void navigateToShareYourLocationForEvent(String mapBundleId, String mapId) {
        navigationSystem.navigateToShareYourLocationForEvent(mapBundleId, mapId);
    }

    /**
     * Sharing with friends is gated. When it is unavailable the prompt appears and neither the
     * request id nor the user id is used.
     */
    public void navigateToShareYourLocationWithFriends(String friendRequestId, String userId) {
        if(featureAvailabilityManager.isShareLocationAvailable()) {
            navigationSystem.navigateToShareYourLocationWithFriends(friendRequestId, userId);
        } else {
            showSubscribeToProMessage(FeatureAvailabilityResources.BUY_PRO_TO_SHARE_LOCATION);
        }
    }

    public void navigateToShareYourLocationWithFriends(String userId) {
        navigateToShareYourLocationWithFriends(null, userId);
    }

    public void navigateToReceiveSharedLocations(boolean forEvent, String mapBundleId, String mapId) {
        navigationSystem.navigateToReceiveSharedLocations(forEvent, mapBundleId, mapId);
    }

    public void navigateToGPSTracker() {
        navigationSystem.navigateToGPSTracker();
    }

    public void navigateToShareYourLocationSelector(final String mapBundleId, final String mapId, String title, List<SharedLocation> availableSharedLocationConfiguration, List<SharedLocation> selectedLocations) {
        navigationSystem.navigateToShareYourLocationSelector(mapBundleId, mapId, title, availableSharedLocationConfiguration, selectedLocations);
    }

    public void navigateToSubscribeToOurNewsletter() {
        // Routed with the in-app target, so it still opens externally when the user's external
        // browser setting is on.
        navigateToURL("http://eepurl.com/example", false);
    }

    public void navigateToContactSelector(String title, String message, String disclaimer, NavigationManagerCallback<?> callback) {
        navigationSystem.navigateToContactSelector(title, message, disclaimer, callback);
    }

    public void navigateToDynamicView(String dynamicView) {
        navigationSystem.navigateToDynamicView(dynamicView);
    }

    public void navigateToShareInformation(final String mapBundleId, final String mapObjectId, Object photoToAttach) {
        navigationSystem.navigateToShareInformation(mapBundleId, mapObjectId, photoToAttach);
    }

    /**
     * The white-label tutorial, built from the app configuration, replaces the default tutorial
     * when the configuration activates it.
     */
    public void navigateToOpeningTutorial(NavigationManagerCallback<Void> callback) {
        BaseTutorial tutorial;
        if(applicationConfig.isOpeningTutorialActivated()) {
            tutorial = new WhiteLabelOpeningTutorial(applicationConfig);
        } else {
            tutorial = new OpeningTutorial();
        }
        navigationSystem.navigateToTutorial(tutorial, callback);
    }

    public void navigateToOndagoFacebookPage() {
        // If the Facebook app scheme can be opened, the page opens in that app. Otherwise the web
        // page opens in the in-app browser, unless the user setting sends it outside.
        if(navigationSystem.canNavigateToUrl("fb://profile/100000000000000")) {
            navigationSystem.navigateToOndagoPageInFacebookApp();
        } else {
            navigateToURL("https://www.facebook.com/exampleapp", false);
        }
    }

    public void navigateToOndagoTwitterPage() {
        // Both branches use the same web address and differ only in the external flag. It is true
        // when the Twitter app scheme can be opened and false otherwise.
        if(navigationSystem.canNavigateToUrl("twitter://")) {
            navigateToURL("https://twitter.com/exampleapp", true);
        } else {
            navigateToURL("https://twitter.com/exampleapp", false);
        }
    }

    public void navigateToStartup(String startupUrl, boolean preventNew, boolean newAppLaunch) {
        navigationSystem.navigateToStartup(startupUrl, preventNew, newAppLaunch);
    }

    public void navigateAwayFromStartup() {
        navigationSystem.navigateAwayFromStartup();
    }

    public void navigateToAbout() {
        navigationSystem.navigateToAbout();
    }

    /**
     * Returns true only when DisclaimerController, using the file manager, decides the disclaimer
     * must be shown and the screen was opened. A false result tells the caller to continue
     * directly.
     */
    public boolean navigateToDisclaimerIfNecessary(String disclaimerId, Disclaimer disclaimer) {
        if(DisclaimerController.mustShow(disclaimerId, disclaimer, fileManager)) {
            navigationSystem.navigateToDisclaimer(disclaimerId, disclaimer);
            return true;
        }

        return false;
    }

    public void navigateToMapAdmin(String publisherId, String mapId) {
        navigationSystem.navigateToMapAdmin(publisherId, mapId);
    }

    /**
     * navigateTo passes the link's publisher id into this parameter.
     */
    public void navigateToMapObjectStatusTemplateAdmin(String mapId) {
        navigationSystem.navigateToMapObjectStatusTemplateAdmin(mapId);
    }

    public void navigateToMapAdminStatusTemplate(String mapId, String mapObjectStatusTemplateId) {
        navigationSystem.navigateToMapObjectStatusTemplateEdit(mapId, mapObjectStatusTemplateId);
    }

    public void navigateToMapManageStatus(String publisherId, String mapId, boolean trailTab, boolean poiTab) {
        navigationSystem.navigateToMapManageStatus(publisherId, mapId, trailTab, poiTab);
    }

    public void navigateToMapAdminOpeningMessages(String publisherId, String mapId, String openingMessageId) {
        navigationSystem.navigateToMapAdminOpeningMessage(publisherId, mapId, openingMessageId);
    }

    public void navigateToAuthentication(String redirectUrl, String evoualaInstanceIdentifier, String email, boolean prevent_new) {
        navigationSystem.navigateToAuthentication(redirectUrl, evoualaInstanceIdentifier, email, prevent_new);
    }

    public void navigateToImageSelector(GenericBitmapFactory.ImageSet imageSet, NavigationManagerCallback<Object> callback) {
        navigationSystem.navigateToImageSelector(imageSet, callback);
    }

    public void navigateToSingleChoiceActionDialog(SingleChoiceAction singleChoiceAction, NavigationManagerCallback<SingleChoiceAction.Option> callback) {
        navigationSystem.navigateToSingleChoiceAction(singleChoiceAction.getTitle(),
                singleChoiceAction.getMessage(),
                singleChoiceAction.getOptions(),
                callback);
    }

    public void navigateToSettings() {
        navigationSystem.navigateToSettings();
    }

    public void navigateToOSAppReview() {
        navigationSystem.navigateToOSAppReview();
    }

    public void navigateToMailComposer(String receiver, String subject, String mailBody) {
        navigationSystem.navigateToMailComposer(receiver, subject, mailBody);
    }

    public void navigateToEquipmentList(NavigationManagerCallback<Void> callback) {
        if(featureAvailabilityManager.isEquipmentManagementAvailable()) {
            navigationSystem.navigateToEquipmentList(callback);
        } else {
            showSubscribeToProMessage(FeatureAvailabilityResources.BUY_PRO_TO_MANAGE_EQUIPMENT);
        }
    }

    /**
     * When the feature is available but no share manager was supplied, nothing happens and no
     * prompt appears.
     */
    public void navigateToCheckInOnSocialMedia(String message, String link, Location location) {
        if(featureAvailabilityManager.isCheckInOnSocialMediaAvailable()) {
            if(shareInformationManager != null) {
                shareInformationManager.shareLocationWithOtherApps(message, link, location);
            }
        } else {
            showSubscribeToProMessage(FeatureAvailabilityResources.BUY_PRO_FOR_CHECKIN_ON_SOCIAL_MEDIA);
        }
    }

    public void navigateToEquipmentDetail(String equipmentId, NavigationManagerCallback<Void> callback) {
        if(featureAvailabilityManager.isEquipmentManagementAvailable()) {
            navigationSystem.navigateToEquipmentDetail(equipmentId, callback);
        } else {
            showSubscribeToProMessage(FeatureAvailabilityResources.BUY_PRO_TO_MANAGE_EQUIPMENT);
        }
    }

    public void navigateToMessageList(NavigationManagerCallback<Void> callback) {
        if(featureAvailabilityManager.isMessageManagementAvailable()) {
            navigationSystem.navigateToMessageList(callback);
        } else {
            showSubscribeToProMessage(FeatureAvailabilityResources.BUY_PRO_TO_MANAGE_MESSAGE);
        }
    }

    public void navigateToMessageDetail(String messageId, NavigationManagerCallback<Void> callback) {
        if(featureAvailabilityManager.isMessageManagementAvailable()) {
            navigationSystem.navigateToMessageDetail(messageId, callback);
        } else {
            showSubscribeToProMessage(FeatureAvailabilityResources.BUY_PRO_TO_MANAGE_MESSAGE);
        }
    }

    public void navigateToRecordActivitySettings() {
        if(featureAvailabilityManager.isRecordActivityAvailable()) {
            navigationSystem.navigateToRecordActivitySettings();
        } else {
            showSubscribeToProMessage(FeatureAvailabilityResources.BUY_PRO_TO_RECORD_ACTIVITY);
        }
    }

    public void navigateToMyActivities() {
        if(featureAvailabilityManager.isRecordActivityAvailable()) {
            navigationSystem.navigateToMyActivities();
        } else {
            showSubscribeToProMessage(FeatureAvailabilityResources.BUY_PRO_TO_RECORD_ACTIVITY);
        }
    }

    /**
     * The publisherId goes into the builder as the map bundle part of the link, so the map opens
     * through the normal deep link parse.
     */
    public void navigateToRecordedActivity(String publisherId, String mapId, String recordedActivityId) {
        if(featureAvailabilityManager.isRecordActivityAvailable()) {
            String deepLink = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forMapBundle(publisherId).forMap(mapId)
                    .forRecordedActivity(recordedActivityId).build();
            this.navigateToMap(analyzeDeepLink(deepLink), deepLink, true);
        } else {
            showSubscribeToProMessage(FeatureAvailabilityResources.BUY_PRO_TO_RECORD_ACTIVITY);
        }
    }

    /**
     * applicationId must be non-null, since it is turned into text for the link.
     */
    public void navigateToRecordedActivityForEvoualaApplication(Integer applicationId, String recordedActivityId) {
        if(featureAvailabilityManager.isRecordActivityAvailable()) {
            String deepLink = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forApplication(applicationId.toString())
                    .forRecordedActivity(recordedActivityId).build();
            this.navigateToMap(analyzeDeepLink(deepLink), deepLink, true);
        } else {
            showSubscribeToProMessage(FeatureAvailabilityResources.BUY_PRO_TO_RECORD_ACTIVITY);
        }
    }

    public void navigateToSharedRecordedActivity(String publisherId, String mapId, String sharedRecordedActivityId) {
        if(featureAvailabilityManager.isRecordActivityAvailable()) {
            String deepLink = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forMapBundle(publisherId).forMap(mapId)
                    .forSharedRecordedActivity(sharedRecordedActivityId).build();
            this.navigateToMap(analyzeDeepLink(deepLink), deepLink, true);
        } else {
            showSubscribeToProMessage(FeatureAvailabilityResources.BUY_PRO_TO_SEE_SHARED_RECORDED_ACTIVITIES);
        }
    }

    public void navigateToRoute(String publisherId, String mapId, String routeId) {
        if(featureAvailabilityManager.isRouteSubscriptionAvailable()) {
            String deepLink = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forMapBundle(publisherId).forMap(mapId)
                    .forRoute(routeId).build();
            this.navigateToMap(analyzeDeepLink(deepLink), deepLink, true);
        } else {
            showSubscribeToProMessage(FeatureAvailabilityResources.BUY_PRO_TO_USE_ROUTING_TOOL);
        }
    }

    public void navigateToRouteForEvoualaApplication(Integer applicationId, String routeId) {
        if(featureAvailabilityManager.isRouteSubscriptionAvailable()) {
            String deepLink = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).forApplication(applicationId.toString())
                    .forRoute(routeId).build();
            this.navigateToMap(analyzeDeepLink(deepLink), deepLink, true);
        } else {
            showSubscribeToProMessage(FeatureAvailabilityResources.BUY_PRO_TO_USE_ROUTING_TOOL);
        }
    }

    public void navigateToGenericList(GenericListConfig genericListConfig, NavigationManagerCallback<Void> callback) {
        navigationSystem.navigateToGenericList(genericListConfig, callback);
    }

    public void navigateToGenericDetail(GenericDetailConfig genericDetailConfig, NavigationManagerCallback<Void> callback) {
        navigationSystem.navigateToGenericDetail(genericDetailConfig, callback);
    }

    public void navigateToPDF(String pdfContents) {
        navigationSystem.navigateToPDF(pdfContents);
    }

    /**
     * This opens no screen: it starts a sync with a null argument when a DataSyncManager was set,
     * and otherwise does nothing.
     */
    public void navigateToDataSync() {
        if(dataSyncManager != null) {
            dataSyncManager.syncData(null);
        }
    }

    /**
     * Offers the subscription for the first prepackaged map bundle. When the list is null or
     * empty, the id passed on is null.
     */
    public void navigateToSubscribeToPro() {
        String mapBundleId = null;
        List<MapBundle> bundles = applicationConfig.getPrepackagedMapBundles();
        if(bundles != null && bundles.size() > 0) {
            mapBundleId = bundles.get(0).getId();
        }
        navigationSystem.navigateToSubscribeToPro(mapBundleId);
    }

    public void navigateToAuthenticationSelector(NavigationManagerCallback<Boolean> callback) {
        navigationSystem.navigateToAuthenticationSelector(callback);
    }

    /**
     * Uses no server name and no route, so the link carries only the application, map object and
     * activity parts.
     */
    public void navigateToMapApplication(String applicationId, String mapObjectId, String recordedActivityId, boolean shared) {
        this.navigateToMapApplication(null, applicationId, mapObjectId, recordedActivityId, shared, null);
    }

    /**
     * applicationId must be non-null. The shared flag decides whether the activity id goes into
     * the link as a shared recorded activity or as one of the user's own.
     */
    public void navigateToMapApplication(String evoualaInstanceIdentifier, String applicationId, String mapObjectId, String recordedActivityId, boolean shared, String routeId) {
        DeepLinkingBuilder deepLinkingBuilder = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain())
                .forServerName(evoualaInstanceIdentifier)
                .forApplication(applicationId.toString())
                .forMapObject(mapObjectId)
                .forRoute(routeId);
        if(shared) {
            deepLinkingBuilder.forSharedRecordedActivity(recordedActivityId);
        } else {
            deepLinkingBuilder.forRecordedActivity(recordedActivityId);
        }
        String deepLink = deepLinkingBuilder.build();
        this.navigateToMap(analyzeDeepLink(deepLink), deepLink, true);
    }

    @Deprecated
    public void navigateToApplicationPermissions() {
        navigationSystem.navigateToApplicationPermissions();
    }

    public void navigateToLandingPage() {
        navigationSystem.navigateToLandingPage();
    }

    public void navigateToCameraScanner(NavigationManagerCallback<String> callback) {
        navigationSystem.navigateToCameraScanner(callback);
    }

    /**
     * A remote video always plays. A local one plays only when an mp4 of that name is part of the
     * build. Otherwise a title-only alert is shown, and closing it calls the callback with null so
     * the caller can move on.
     */
    public void navigateToVideo(String fileName, String siteName, boolean remote, final NavigationManagerCallback<Void> callback) {
        if(remote || fileManager.isFileIncludedInBuild(fileName, "mp4")) {
            navigationSystem.navigateToVideo(fileName, siteName, remote, callback);
        } else {
            alertManager.showAlertWithOKButton(resourceManager.getString(VideoResources.FILE_DOESNT_EXIST_TITLE), null, new AlertWithOkButtonControl.OnCloseListener() {
                @Override
                public void handleClose() {
                    if(callback != null) {
                        callback.handleNavigateBack(null);
                    }
                }
            });
        }
    }

    /**
     * Terminates the whole process with status 0 immediately, without going back through the
     * navigation stack.
     */
    public void exitApp() {
        System.exit(0);
    }

    /**
     * Null returns false without parsing. Any other string is a deep link when the parser marks it
     * valid.
     */
    public boolean isDeepLink(String stringToEvaluate) {
        if(stringToEvaluate == null) {
            return false;
        }

        DeepLinkInfo deepLinkInfo = analyzeDeepLink(stringToEvaluate);
        return deepLinkInfo.isValid();
    }

    /**
     * Matches the same prefixes navigateToRSSFeedReader replaces, case-sensitively. The argument
     * must be non-null.
     */
    private boolean isRSSFeed(String stringToEvaluate) {
        for(String prefix : RSS_FEED_PREFIXES) {
            if(stringToEvaluate.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every link check in this class goes through this single parse, using the configured
     * prefixes, link transformer, base domain and the projection helper.
     */
    public DeepLinkInfo analyzeDeepLink(String stringToEvaluate) {
        return DeepLinkingParser.parse(stringToEvaluate, applicationConfig.getSupportedDeepLinkPrefixes(),
                applicationConfig.getDeepLinkingTransformer(), applicationConfig.getBaseAppDomain(), proj4);
    }

    /**
     * Shows the shared prompt for gated features. The subscribe button opens the subscription
     * screen for the first prepackaged bundle, and the later button just closes the prompt.
     */
    private void showSubscribeToProMessage(TextResource messageTextResource) {
        alertManager.showAlertWithButtons(null,
                resourceManager.getString(messageTextResource),
                resourceManager.getString(FeatureAvailabilityResources.SUBSCRIBE_BUTTON),
                null,
                resourceManager.getString(FeatureAvailabilityResources.LATER_BUTTON), new AlertWithButtonsControl.OnCloseListener() {
                    @Override
                    public void onCloseWithPositiveActionButton() {
                        navigateToSubscribeToPro();
                    }

                    @Override
                    public void onCloseWithNeutralActionButton() {
                        //Intentionally empty
                    }

                    @Override
                    public void onCloseWithCancelButton() {
                        //Intentionally empty
                    }
                });
    }

    /**
     * Wraps the asynchronous description query in a Promise. It resolves with the decoded context,
     * or rejects with an error for a bad id, an undecodable description or a failed query.
     */
    private Promise<EvoualaApplicationContext> loadEvoualaApplicationContext(String evoualaInstanceIdentifier, String applicationIdStr) {
        return new Promise<>(callback -> {
            try {
                // The id is parsed before the loading indicator appears, so a bad id rejects
                // without any indicator. For example, "42" gives 42, while "42a" or null throws
                // and is rejected as invalid_application_id.
                Integer applicationId = Integer.valueOf(applicationIdStr);
                alertManager.showLoadingIndicator();
                evoualaRestAPIService.queryApplicationDescription(evoualaInstanceIdentifier, applicationId, new EvoualaRestAPIService.QueryCallback() {
                    @Override
                    public void handleSuccess(JSONMap jsonObject, boolean fromCache) {
                        // The indicator is hidden on both success and failure, so every shown
                        // indicator is paired with a hide.
                        alertManager.hideLoadingIndicator();
                        EvoualaApplicationContextConverter converter = new EvoualaApplicationContextConverter(formService);
                        EvoualaApplicationContext context = converter.convert(jsonObject);
                        if(context != null) {
                            GenericListConfig genericListConfig = context.getConfig();
                            if(genericListConfig != null) {
                                // The list remembers which server the description came from, so
                                // its data is loaded from that same server. A null server name is
                                // stored as given.
                                genericListConfig.setLoadFromEvoualaServerName(evoualaInstanceIdentifier);
                            }

                            callback.resolve(context);
                        } else {
                            // A description the converter cannot turn into a context rejects the
                            // promise, and navigateTo reports that as the not-found alert.
                            callback.reject(new OndagoError("unable_to_decode_application_description", null));
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        alertManager.hideLoadingIndicator();
                        callback.reject(error);
                    }
                });
            } catch (NumberFormatException e) {
                callback.reject(new OndagoError("invalid_application_id", null));
            }
        });
    }
}
