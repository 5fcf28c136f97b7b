/*
 * Declares the navigation operations a platform layer provides to move between screens, open
 * external targets and return results to the caller. It holds no state of its own. Screens that
 * produce a result take a NavigationManager.NavigationManagerCallback whose type argument names
 * the type of that result. getCurrentDeepLinkReceiver connects it to deep links by returning a
 * DeepLinkReceiver, whose processUrlIfLinkLeadsHere accepts a parsed DeepLinkInfo.
 */
package com.raldelio.ondagocommon.navigation;

import com.raldelio.ondagocommon.application.tutorial.base.BaseTutorial;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.Disclaimer;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.model.ui.GenericDetailConfig;
import com.raldelio.ondagocommon.model.ui.GenericListConfig;
import com.raldelio.ondagocommon.workflow.action.SingleChoiceAction;

import java.util.List;

public interface NavigationSystem {
    boolean isMapBundleInstalled(String bundleId);
    void navigateAwayFromStartup();
    /**
     * The three arguments are independent: a mode string, permission to play a startup video, and
     * whether the screen is pushed onto the navigation history.
     */
    void navigateToStartup(String startupMode, boolean allowStartupVideoPlayback, boolean addToNavigation);
    /**
     * The result is typed as Object, so the receiving screen must know which type to expect.
     */
    void navigateBack(Object result);
    boolean canNavigateToUrl(String url);
    void navigateToLandingPage();
    void navigateToMapBundle(String mapBundleId, boolean force);
    void navigateToInstallMapBundle(String mapBundleId, String mapId, boolean autoOpenIfInstalled);
    /**
     * Unlike the other map methods, this one takes the whole DeepLinkInfo, so object, route and
     * location fields parsed from a link can travel with the bundle id.
     */
    void navigateToMap(DeepLinkInfo deepLinkInfo, String bundleId, boolean force);
    void navigateToGPSTracker();
    void navigateToStore();
    void navigateToStoreSubscription(String provider);
    void navigateToSubscribeToPro(String productId);
    /**
     * The Boolean callback reports the outcome of the authentication screen.
     */
    void navigateToAuthenticationSelector(NavigationManager.NavigationManagerCallback<Boolean> onSave);
    void navigateToAccessCodes();
    /**
     * The callback is typed String, the value entered in the access-code popup.
     */
    void navigateToAccessCodesPopup(NavigationManager.NavigationManagerCallback<String> onSave);
    void navigateToPDF(String resourceName);
    void navigateToAuthentication(String serverName, String userName, String password, boolean lockServerName);
    void navigateToPrivacyPolicy();
    void navigateToOndagoCatalogSettings();
    void navigateToTermsOfUse();
    void navigateToAbout();
    void navigateToUserAccountDetail();
    void navigateToCreateUserAccount(NavigationManager.NavigationManagerCallback<Boolean> onSave);
    void navigateToUserLogin(boolean linkToEvoualaPlatform, NavigationManager.NavigationManagerCallback<Boolean> onSave);
    void navigateToResetPassword();
    void navigateToChangePassword();
    void navigateToRecordActivitySettings();
    void navigateToMyActivities();
    void navigateToSettings();
    void navigateToOSAppReview();
    void navigateToOndagoPageInFacebookApp();
    void navigateToOndagoCatalogDownloads();

    /**
     * The wildcard callback type lets each config decide what, if anything, is passed back when
     * the screen disappears.
     */
    void navigateToGenericDetail(GenericDetailConfig config,
                                 NavigationManager.NavigationManagerCallback<?> onDisappear);
    void navigateToGenericList(GenericListConfig config,
                               NavigationManager.NavigationManagerCallback<?> onDisappear);
    void navigateToMailComposer(String recipient, String subject, String body);
    void navigateToRSSFeedReader(String feedUrl);
    void navigateToReceiveSharedLocations(boolean deeplink, String mapBundleId, String mapId);
    void navigateToTutorial(BaseTutorial tutorial,
            NavigationManager.NavigationManagerCallback<Void> onDisappear);
    void navigateToMapAdmin(String mapBundleId, String mapId);
    void navigateToMapObjectStatusTemplateAdmin(String publisherId);
    void navigateToMapObjectStatusTemplateEdit(String publisherId, String statusTemplateId);
    void navigateToShareYourLocationWithFriends(String bundleId, String mapId);
    void navigateToShareYourLocationForEvent(String bundleId, String mapId);
    void navigateToShareInformation(String bundleId, String mapId, Object mapObject);
    void navigateToMapAdminOpeningMessage(String bundleId, String mapId, String messageId);
    /**
     * The two booleans mirror the separate forManageTrailStatus and forManagePOIStatus flags that
     * DeepLinkingParser sets.
     */
    void navigateToMapManageStatus(String bundleId, String mapId, boolean trail, boolean poi);
    void navigateToVideo(String filePath, String title, boolean finishOnClose,
                         NavigationManager.NavigationManagerCallback<Void> onDisappear);
    void navigateToEquipmentList(NavigationManager.NavigationManagerCallback<Void> onDisappear);
    void navigateToEquipmentDetail(String equipmentId, NavigationManager.NavigationManagerCallback<Void> onDisappear);
    void navigateToMessageDetail(String messageId, NavigationManager.NavigationManagerCallback<Void> onDisappear);
    void navigateToMessageList(NavigationManager.NavigationManagerCallback<Void> onDisappear);
    /**
     * A single method covers both directions; receive chooses between receiving and sharing
     * locations.
     */
    void navigateToShareOrReceiveLocationsDialog(String bundleId, String mapId, boolean receive);
    void navigateToCameraScanner(NavigationManager.NavigationManagerCallback<String> onDisappear);
    /**
     * Takes two lists of SharedLocation, the subscribed shareable ones and all shareable ones, so
     * the selector can tell them apart.
     */
    void navigateToShareYourLocationSelector(String bundleId, String mapId, String title,
                                             List<SharedLocation> subscribedShareable, List<SharedLocation> allShareable);
    void navigateToImageSelector(GenericBitmapFactory.ImageSet imageSet,
                                 NavigationManager.NavigationManagerCallback<Object> onDisappear);
    /**
     * The callback is typed by SingleChoiceAction.Option, the option picked from the list passed
     * in.
     */
    void navigateToSingleChoiceAction(MultiValue<String> topLevel, MultiValue<String> bottomLevel,
                                      List<SingleChoiceAction.Option> options,
                                      NavigationManager.NavigationManagerCallback<SingleChoiceAction.Option> onDisappear);
    void navigateToContactSelector(String bundleId, String mapId, String forFriendMessage,
                                   NavigationManager.NavigationManagerCallback<?> onDisappear);
    @Deprecated
    void navigateToApplicationPermissions();
    void navigateToWebBrowser(String url);
    void navigateToURL(String url, boolean removePreviousInStack, boolean forEVOualaPlatform);

    void navigateToDynamicView(String viewId);

    void navigateToCustomScreen(String provider);

    void navigateBackToRoot(boolean animate);
    void navigateToDisclaimer(String disclaimerContent, Disclaimer disclaimer);

    void cleanActivity();

    /**
     * Returns the object that processUrlIfLinkLeadsHere is called on and that supplies the base
     * path for HTML content.
     */
    DeepLinkReceiver getCurrentDeepLinkReceiver();
}
