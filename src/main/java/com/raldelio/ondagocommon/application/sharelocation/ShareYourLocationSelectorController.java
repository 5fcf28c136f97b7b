/*
 * Drives a location-sharing settings screen. setup resets the view, sets titles, and connects the
 * button and switch listeners. It then either shows a network message or starts a subscription
 * check, and fills the friends list asynchronously. The controller only shows, hides, enables,
 * labels and fills the controls that the view interface exposes. The purchase callback decides
 * which of the message label, sign-in button, upgrade button and friends list stay visible. The
 * list loader turns the two friend lists into rows and maps taps back to visibleFriends. The
 * stored mapBundleId, mapId and visibleFriends let a row tap build a deep link to that friend's
 * map object.
 */
package com.raldelio.ondagocommon.application.sharelocation;

import com.raldelio.ondagocommon.application.resource.sharelocation.BaseShareYourLocationResources;
import com.raldelio.ondagocommon.application.resource.sharelocation.ShareYourLocationSelectorResource;
import com.raldelio.ondagocommon.application.resource.sharelocation.ShareYourLocationWithFriendsResources;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.model.livedata.SharedLocation;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareLocationManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.SimpleListControl;
import com.raldelio.ondagocommon.ui.control.SwitchControl;
import com.raldelio.ondagocommon.utils.GPSUtils;
import com.raldelio.ondagocommon.utils.GenericBitmapUtils;

import java.util.List;

public class ShareYourLocationSelectorController {
    /**
     * Accessors for the screen's controls. setup calls reset before touching any of them, and the
     * controller calls an accessor each time it needs a control rather than keeping the control in
     * a field.
     */
    public interface ShareYourLocationSelectorView {
        void reset();

        LabelControl shareLocationTitleLabel();

        SwitchControl shareLocationMasterSwitch();

        ButtonControl signInButton();

        LabelControl networkRequiredLabel();

        LoadingIndicatorControl loadingIndicator();

        LabelControl friendsListTitleLabel();

        SimpleListControl friendsList();

        ButtonControl addFriendsButton();

        ImageControl ondagoPlusLogoImage();

        ButtonControl upgradeToPremiumButton();

        AlertWithOkButtonControl simpleAlert();
    }

    private final ShareYourLocationSelectorView view;

    private final NavigationManager navigationManager;
    private final ResourceManager resourceManager;
    private final GenericBitmapFactory genericBitmapFactory;
    private final NetworkManager networkManager;
    private final AuthenticationManager authenticationManager;
    private final IAPManager iapManager;
    private final SettingsManager settingsManager;
    private final GPSManager gpsManager;
    private final ShareLocationManager shareLocationManager;
    private final AsyncManager asyncManager;
    private final AppStateManager appStateManager;
    private final ApplicationConfiguration applicationConfig;
    /**
     * Assigned by setup. The row-tap listener reads this field rather than the list handed to
     * loadListContent, so a tap resolves against the list from the latest setup call.
     */
    private List<SharedLocation> visibleFriends;
    /**
     * Stored by setup together with mapId so that a tapped visible friend's row can produce a deep
     * link into this map.
     */
    private String mapBundleId;
    private String mapId;

    public ShareYourLocationSelectorController(ShareYourLocationSelectorView view, NavigationManager navigationManager,
                                               ResourceManager resourceManager, GenericBitmapFactory genericBitmapFactory,
                                               NetworkManager networkManager, AuthenticationManager authenticationManager, IAPManager iapManager,
                                               SettingsManager settingsManager, GPSManager gpsManager,
                                               ShareLocationManager shareLocationManager, AsyncManager asyncManager,
                                               AppStateManager appStateManager, ApplicationConfiguration applicationConfig) {
        this.view = view;
        this.navigationManager = navigationManager;
        this.resourceManager = resourceManager;
        this.genericBitmapFactory = genericBitmapFactory;
        this.networkManager = networkManager;
        this.authenticationManager = authenticationManager;
        this.iapManager = iapManager;
        this.settingsManager = settingsManager;
        this.gpsManager = gpsManager;
        this.shareLocationManager = shareLocationManager;
        this.asyncManager = asyncManager;
        this.appStateManager = appStateManager;
        this.applicationConfig = applicationConfig;
    }

    /**
     * Can run more than once: returning from the sign-in screen calls it again with the same
     * arguments. It first hides most controls and disables the switch, then reveals only what the
     * network state and the later purchase callback allow.
     */
    public void setup(final String mapBundleId, final String mapId, final String fromDeepLink, final List<SharedLocation> visibleFriends, final List<SharedLocation> notVisibleFriends) {
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;

        view.reset();
        // The switch starts off and disabled. Only a valid subscription in the purchase callback
        // enables it, and the sharing-state query later changes only its on state.
        view.shareLocationMasterSwitch().setOn(false);
        view.shareLocationMasterSwitch().disable();

        view.upgradeToPremiumButton().hide(false);

        view.signInButton().setTitle(resourceManager.getString(ShareYourLocationSelectorResource.SIGN_IN));
        view.signInButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                navigationManager.navigateToAuthenticationSelector(new NavigationManager.NavigationManagerCallback<Boolean>() {
                    @Override
                    public void handleNavigateBack(Boolean args) {
                        // Rebuilds the whole screen after authentication returns, so the sign-in
                        // prompt, subscription check and list reflect the user now signed in or
                        // still anonymous.
                        setup(mapBundleId, mapId, fromDeepLink, visibleFriends, notVisibleFriends);
                    }
                });
            }
        });
        view.signInButton().hide(false);
        view.shareLocationTitleLabel().setText(resourceManager.getString(ShareYourLocationSelectorResource.SHARE_LOCATION_TITLE));
        view.networkRequiredLabel().hide(false);
        view.friendsList().hide(false);
        view.addFriendsButton().hide(false);
        view.friendsListTitleLabel().hide(false);
        view.ondagoPlusLogoImage().hide(false);

        // With no connection at all the subscription check is skipped. The loading indicator is
        // never shown, the network message stays visible, and the switch and add-friends button
        // remain disabled.
        if (!networkManager.isAnyNetworkConnectionAvailable()) {
            String networkRequiredText = resourceManager.getString(ShareYourLocationSelectorResource.SHARE_LOCATION_REQUIRES_NETWORK_CONNECTION);

            view.networkRequiredLabel().setText(networkRequiredText);
            view.networkRequiredLabel().show(false);
            view.friendsList().hide(false);
            view.shareLocationMasterSwitch().disable();
            view.addFriendsButton().disable();
        } else {
            // Shown until the purchase check answers; both its success and failure paths hide it
            // again.
            view.loadingIndicator().show(true);

            // The check reads visibleFriends from the field and notVisibleFriends from this
            // argument to decide which message, if any, replaces the friends list.
            verifyIfProductIsPurchased(IAPManager.Product.PRO_FEATURES_SUBSCRIPTION, notVisibleFriends);
        }

        view.addFriendsButton().setTitle(resourceManager.getString(ShareYourLocationSelectorResource.CONFIGURE_BUTTON_LABEL));
        view.addFriendsButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                navigationManager.navigateToShareYourLocationWithFriends(fromDeepLink);
            }
        });

        // Both branches open the same subscription screen. The configuration only chooses whether
        // the button is titled as an upgrade or as a learn-more link.
        if (applicationConfig.isSettingsPurchaseOndagoPlusAvailable()) {
            view.upgradeToPremiumButton().setTitle(resourceManager.getString(ShareYourLocationSelectorResource.UPGRADE_TO_PREMIUM));
            view.upgradeToPremiumButton().addClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl control) {
                    navigationManager.navigateToSubscribeToPro();
                }
            });
        } else {
            view.upgradeToPremiumButton().setTitle(resourceManager.getString(ShareYourLocationSelectorResource.LEARN_MORE));
            view.upgradeToPremiumButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl control) {
                    navigationManager.navigateToSubscribeToPro();
                }

            });
        }

        view.friendsListTitleLabel().setText(resourceManager.getString(ShareYourLocationSelectorResource.FRIENDS_LIST_TITLE_LABEL));

        view.shareLocationMasterSwitch().setOnToggleListener(new SwitchControl.OnToggleListener() {
            @Override
            public void onToggle(SwitchControl control) {
                // Turning the switch on starts sharing. The battery warning appears only the first
                // time, because the app state flag is set right after the alert. Turning it off
                // stops sharing.
                if (control.isOn()) {
                    shareLocationManager.startSharingCurrentLocation(false, fromDeepLink, null);
                    // Show alert showing information about battery usage
                    if (!appStateManager.isUserInformedShareLocationUsingBattery()) {
                        view.simpleAlert().show(
                                resourceManager.getString(ShareYourLocationWithFriendsResources.WARNING),
                                resourceManager.getString(BaseShareYourLocationResources.RESOURCE_SHARE_LOCATION_BATTERY_WARNING));
                        appStateManager.setUserInformedShareLocationUsingBattery();
                    }
                } else {
                    shareLocationManager.stopSharingCurrentLocation();
                }
            }
        });
        // The listener is attached while the switch is disabled. The purchase callback is the only
        // place that enables it.
        view.shareLocationMasterSwitch().disable();
        // Sets the switch to match the sharing state the manager reports, so reopening the screen
        // while sharing shows the switch on. It does not enable the switch.
        shareLocationManager.isSharingCurrentLocationStarted(new ShareLocationManager.IsCurrentlySharingLocationCallback() {
            @Override
            public void handleIsSharingCurrentLocation(boolean currentlySharingLocation) {
                view.shareLocationMasterSwitch().setOn(currentlySharingLocation);
            }

        });

        // Stored before the list loads so that the row-tap listener resolves taps against this
        // call's visible friends.
        this.visibleFriends = visibleFriends;

        loadListContent(visibleFriends, notVisibleFriends);
    }

    /**
     * A success with a null or invalid purchase counts as not subscribed. A failure shows the
     * network-required text and hides the list and add-friends button, whatever the cause.
     */
    private void verifyIfProductIsPurchased(IAPManager.Product product, final List<SharedLocation> notVisibleFriends) {
        iapManager.verifyIfProductIsPurchased(product, new IAPManager.VerifyIfProductPurchasedCallback() {
            @Override
            public void handleSuccess(String productId, IAPManager.PurchasedProduct purchasedProduct) {
                if (purchasedProduct != null && purchasedProduct.isValid()) {
                    view.shareLocationMasterSwitch().enable();
                    view.upgradeToPremiumButton().hide(false);
                    view.addFriendsButton().show(false);
                    view.friendsListTitleLabel().show(false);

                    // Holds whichever message, if any, should replace the friends list; despite
                    // its name it is not limited to network problems.
                    String noNetworkConnectionText = null;

                    // An absent or anonymous user gets the identify-yourself text and the sign-in
                    // button. A signed-in user with both friend lists null or empty gets the
                    // no-friend text. Otherwise the message stays null. For example, 0 visible and
                    // 2 not-visible friends still leave it null, so the list is shown.
                    if (authenticationManager.getAuthenticatedUser() == null || authenticationManager.getAuthenticatedUser().isAnonymous()) {
                        noNetworkConnectionText = resourceManager.getString(ShareYourLocationSelectorResource.YOU_MUST_FIRST_IDENTIFY_YOURSELF);
                        view.signInButton().show(false);
                    } else if (visibleFriends == null || visibleFriends.size() == 0) {
                        if (notVisibleFriends == null || notVisibleFriends.size() == 0) {
                            noNetworkConnectionText = resourceManager.getString(ShareYourLocationSelectorResource.NO_FRIEND_SHARING_ITS_LOCATION_WITH_YOU);
                        }
                    }

                    // A message hides the list and its title. With no message the label is hidden
                    // and the list and title are shown.
                    if (noNetworkConnectionText != null) {
                        view.networkRequiredLabel().setText(noNetworkConnectionText);
                        view.networkRequiredLabel().show(false);
                        view.friendsList().hide(false);
                        view.friendsListTitleLabel().hide(false);
                    } else {
                        view.networkRequiredLabel().hide(false);
                        view.friendsList().show(false);
                        view.friendsListTitleLabel().show(false);
                    }
                } else {
                    // Not subscribed: shows the in-app purchase text and the upgrade button, while
                    // the switch stays disabled and the list stays hidden from the earlier reset.
                    view.networkRequiredLabel().setText(resourceManager.getString(ShareYourLocationSelectorResource.SHARE_LOCATION_AVAILABLE_VIA_IN_APP_PURCHASE));
                    view.networkRequiredLabel().show(false);
                    view.upgradeToPremiumButton().show(false);
                }

                view.loadingIndicator().hide(false);
            }

            @Override
            public void handleFailure(OndagoError error) {
                // Same text and hiding as the no-network branch of setup, but the switch is not
                // touched here; it is already disabled.
                String networkRequiredText = resourceManager.getString(ShareYourLocationSelectorResource.SHARE_LOCATION_REQUIRES_NETWORK_CONNECTION);

                view.networkRequiredLabel().setText(networkRequiredText);
                view.networkRequiredLabel().show(false);
                view.friendsList().hide(false);
                view.addFriendsButton().hide(false);

                view.loadingIndicator().hide(false);
            }
        });
    }

    /**
     * Runs one task through the async manager. preExecute shows the loading indicator, doExecute
     * adds the section rows, friend rows and row-tap listener, and postExecute hides the
     * indicator. Visible friends get true as the last row argument and not-visible friends get
     * false.
     */
    private void loadListContent(final List<SharedLocation> visibleFriends, final List<SharedLocation> notVisibleFriends) {
        asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            public void preExecute() {
                super.preExecute();

                view.loadingIndicator().show(true);
            }

            @Override
            protected void doExecute() {
                // Read once for all rows. If the GPS manager has no last known location, this
                // stays null and every row gets a null summary.
                final com.raldelio.ondagocommon.model.Location currentLocation = gpsManager.getLastKnownLocation() != null ? gpsManager.getLastKnownLocation().getLocation() : null;

                // Width limit passed to every avatar request, 40 for both sections.
                int maxDisplayAvatarWidth = 40;

                if (visibleFriends != null && visibleFriends.size() > 0) {
                    // Each section header is added only when its list has entries. With 2 visible
                    // and 1 not-visible friend the rows are: header, friend, friend, header,
                    // friend.
                    view.friendsList().addSectionRow(resourceManager.getString(ShareYourLocationSelectorResource.AVAILABLE_ON_MAP_SECTION));
                    for (SharedLocation sharedLocation : visibleFriends) {
                        GenericBitmap avatarBitmap = GenericBitmapUtils.getSharedLocationAvatar(genericBitmapFactory, sharedLocation, settingsManager.getContentDisplayLanguage(), maxDisplayAvatarWidth, true);
                        String summary = buildSummaryString(sharedLocation.getLocation(), currentLocation);
                        // The display name is looked up in the content display language, the same
                        // language used for the avatar.
                        view.friendsList().addSelectableRow(avatarBitmap, sharedLocation.getUserDisplayName().get(settingsManager.getContentDisplayLanguage()), summary, true);
                    }
                }

                if (notVisibleFriends != null && notVisibleFriends.size() > 0) {
                    view.friendsList().addSectionRow(resourceManager.getString(ShareYourLocationSelectorResource.UNAVAILABLE_ON_MAP_SECTION));
                    for (SharedLocation sharedLocation : notVisibleFriends) {
                        GenericBitmap avatarBitmap = GenericBitmapUtils.getSharedLocationAvatar(genericBitmapFactory, sharedLocation, settingsManager.getContentDisplayLanguage(), maxDisplayAvatarWidth, true);
                        String summary = buildSummaryString(sharedLocation.getLocation(), currentLocation);
                        view.friendsList().addSelectableRow(avatarBitmap, sharedLocation.getUserDisplayName().get(settingsManager.getContentDisplayLanguage()), summary, false);
                    }
                }

                // Maps rowIndex to visibleFriends.get(rowIndex - 1), treating row 0 as the first
                // section header. With 3 visible friends, rows 1 to 3 pick friends 0 to 2, and row
                // 4 or later fails the size check, so not-visible friends never navigate.
                view.friendsList().addOnRowSelectedListener(new SimpleListControl.OnRowSelectedListener() {
                    @Override
                    public void onRowSelected(int rowIndex) {
                        if (ShareYourLocationSelectorController.this.visibleFriends != null && rowIndex <= ShareYourLocationSelectorController.this.visibleFriends.size()) {
                            String id = ShareYourLocationSelectorController.this.visibleFriends.get(rowIndex - 1).getId();
                            // A visible friend without an id produces no navigation.
                            if (id != null) {
                                // Builds a link on the app's base domain naming the map bundle and
                                // map stored by setup, with the friend's id as the map object, and
                                // navigates to it.
                                String deepsLink = DeepLinkingBuilder.create(applicationConfig.getBaseAppDomain()).
                                        forMapBundle(mapBundleId).
                                        forMap(mapId).
                                        forMapObject(id).
                                        build();
                                navigationManager.navigateTo(deepsLink, false);
                            }
                        }
                    }

                });
            }

            @Override
            public void postExecute() {
                super.postExecute();

                view.loadingIndicator().hide(true);
            }
        });
    }

    /**
     * Returns null when either location is missing, so the row shows no summary. Otherwise it
     * measures the distance in meters with GPSUtils, formats it with the resource manager, and
     * inserts it into the distance summary template.
     */
    private String buildSummaryString(com.raldelio.ondagocommon.model.Location friendLocation, com.raldelio.ondagocommon.model.Location currentLocation) {
        String summaryString = null;
        if (currentLocation != null && friendLocation != null) {
            float distance = GPSUtils.getDistanceInMeters(currentLocation, friendLocation);
            summaryString = resourceManager.getFormattedString(ShareYourLocationSelectorResource.DISTANCE_SUMMARY, resourceManager.formatDistance(distance));
        }

        return summaryString;
    }

}
