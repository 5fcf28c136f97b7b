/*
 * Drives the side menu of the map screen. It decides which menu items are visible, reacts to taps
 * on them, and keeps the buy-pro footer in step with the user's subscriptions. Collaborators
 * arrive through the constructor, and setup then binds a view and a listener, hides items
 * according to the application configuration, starts loading a booking configuration for the
 * publisher, registers tap handlers and starts the purchase check. Requests to show or hide
 * terrain report and emergency that arrive before setup are stored in flags and replayed at the
 * end of setup. Most tap handlers navigate and log an analytics event tagged with the map bundle
 * and map ids.
 */
package com.raldelio.ondagocommon.application.map;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.accesscode.AccessCodeManager;
import com.raldelio.ondagocommon.actions.ActionsManager;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.map.action.MapActionController;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileLocator;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.iap.IAPManager;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.BookingConfiguration;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.BookingService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.List;

/**
 * Holds no view until setup runs. Only the four show/hide methods and setOfflineMapsAvailable
 * check for a missing view; refreshButtonVisibility and the booking callback expect setup to have
 * bound one.
 */
public class HamburgerMenuController {

    private ApplicationConfiguration appConfig;
    private MapActionController mapActionController;
    private NavigationManager navigationManager;
    private AnalyticsManager analyticsManager;
    private SettingsManager settingsManager;
    private FileLocator fileLocator;
    private ActionsManager actionsManager;
    private Environment environment;
    private ResourceManager resourceManager;
    private IAPManager iapManager;
    private AlertManager alertManager;
    private String mapBundleId;
    private String mapId;
    private AccessCodeManager accessCodeManager;
    private GPSTracker gpsTracker;
    /**
     * Starts true, so offline maps stay visible unless told otherwise. Setup reads this flag, so a
     * value set before setup still takes effect.
     */
    private boolean offlineMapsAvailable = true;
    private BookingService bookingService;
    private FileManager fileManager;

    /**
     * Filled by the asynchronous load in setupBooking. It stays null until a configuration with a
     * service URL arrives, and the booking tap handler checks it before use.
     */
    private BookingConfiguration bookingConfiguration;

    private String publisherId;
    private HamburgerMenuView view;
    private HamburgerMenuListener listener;

    /**
     * Pending visibility requests recorded while no view is bound. The setters keep each show/hide
     * pair from both being true, and setup consumes them at its end.
     */
    private boolean mustShowTerrainReport;
    private boolean mustHideTerrainReport;
    private boolean mustShowEmergency;
    private boolean mustHideEmergency;

    /**
     * Only stores its collaborators; no view or service is touched until setup.
     */
    public HamburgerMenuController(ApplicationConfiguration appConfig,
                                   MapActionController mapActionController,
                                   NavigationManager navigationManager,
                                   AnalyticsManager analyticsManager,
                                   SettingsManager settingsManager,
                                   AccessCodeManager accessCodeManager,
                                   FileLocator fileLocator,
                                   ActionsManager actionsManager,
                                   Environment environment,
                                   ResourceManager resourceManager,
                                   IAPManager iapManager, AlertManager alertManager, String mapBundleId, String mapId,
                                   GPSTracker gpsTracker, BookingService bookingService, FileManager fileManager) {
        this.appConfig = appConfig;
        this.mapActionController = mapActionController;
        this.navigationManager = navigationManager;
        this.analyticsManager = analyticsManager;
        this.settingsManager = settingsManager;
        this.fileLocator = fileLocator;
        this.actionsManager = actionsManager;
        this.environment = environment;
        this.resourceManager = resourceManager;
        this.iapManager = iapManager;
        this.alertManager = alertManager;
        this.mapBundleId = mapBundleId;
        this.mapId = mapId;
        this.accessCodeManager = accessCodeManager;
        this.gpsTracker = gpsTracker;
        this.bookingService = bookingService;
        this.fileManager = fileManager;
    }

    /**
     * With a bound view the item is hidden at once; otherwise setup applies the stored flag later.
     * Only the false case acts on the view.
     */
    public void setOfflineMapsAvailable(boolean offlineMapsAvailable) {
        this.offlineMapsAvailable = offlineMapsAvailable;
        if (view != null) {
            if (!offlineMapsAvailable) {
                view.hideOfflineMaps();
            }
        }
    }

    public void setup(String publisherId, HamburgerMenuView view, HamburgerMenuListener listener) {
        this.publisherId = publisherId;
        this.view = view;
        this.listener = listener;

        // Booking starts hidden and is shown only if setupBooking's load returns a configuration
        // with a service URL.
        view.hideBooking();

        if (!appConfig.isSettingsAvailableFromHamburgerMenu()) {
            view.hideSettings();
        }

        if (!appConfig.isHamburgerHelpActionAvailable()) {
            view.hideHelp();
        }

        if (!appConfig.isShareLocationActivated()) {
            view.hideShareLocation();
        }

        if (!appConfig.isHamburgerTermsOfUseAvailable()) {
            view.hideTermsOfUse();
        }

        if (!appConfig.isHamburgerPrivacyPolicyAvailable()) {
            view.hidePrivacyPolicy();
        }

        if (!appConfig.isTerrainReportActionAvailable()) {
            view.hideTerrainReport();
        }

        if (!appConfig.isEmergencyActionAvailable()) {
            view.hideEmergency();
        }

        // Restore purchase is hidden when the feature is off or when the app authenticates at
        // startup, so both conditions must allow it for the item to remain.
        if (!appConfig.isSettingsRestorePurchaseAvailable() || appConfig.isAuthenticateToEvoualaAtStartup()) {
            view.hideRestorePurchase();
        }

        // Evtraces remains when its access code is active or the app authenticates at startup. Its
        // icon then reflects whether the GPS tracker is running at this moment, and this class
        // does not update it later.
        if (!accessCodeManager.isAccessCodeActive("evtraces") && !appConfig.isAuthenticateToEvoualaAtStartup()) {
            view.hideEvtraces();
        } else {
            if (gpsTracker.isRunning()) {
                view.updateEvtracesIcon(EVTRACES_STATE.ACTIVE);
            } else {
                view.updateEvtracesIcon(EVTRACES_STATE.INACTIVE);
            }
        }

        if (!offlineMapsAvailable) {
            view.hideOfflineMaps();
        }

        // Relies on publisherId having been stored above. With a null publisher nothing is loaded
        // and booking stays hidden.
        setupBooking();

        view.setHamburgerMenuViewListener(new HamburgerMenuViewListener() {
            @Override
            public void handleTermsOfUseSelected() {
                // Prefers the bundle's localized HTML page. A null path means no file for this
                // language or an unsupported system, and the built-in terms screen is used
                // instead.
                NetworkUrl path = getPathToTermsOfUse(mapBundleId);
                if (path != null) {
                    navigationManager.navigateToURL(path);
                } else {
                    navigationManager.navigateToTermsOfUse();
                }
                analyticsManager.logMapHamburgerMenuOptionsTouched(mapBundleId, mapId, "termsOfUseTouched");
            }

            @Override
            public void handleShareLocationSelected() {
                navigationManager.navigateToShareYourLocationWithFriends(null);
                analyticsManager.logMapHamburgerMenuOptionsTouched(mapBundleId, mapId, "shareLocationTouched");
            }

            @Override
            public void handleEvtracesSelected() {
                // Evtraces, terrain report, emergency, pro purchase and offline-maps taps delegate
                // without logging an analytics event.
                navigationManager.navigateToGPSTracker();
            }

            @Override
            public void handleShareAppSelected() {
                // The shared text is the localized invitation, a newline, then the store link
                // chosen by operating system.
                actionsManager.share(resourceManager.getString(HamburgerMenuResources.THINK_YOU_MIGH_LIKE_APP) + "\n" + getLinkToStore(), null, null);
                analyticsManager.logMapHamburgerMenuOptionsTouched(mapBundleId, mapId, "shareThisAppTouched");
            }

            @Override
            public void handleSettingsSelected() {
                navigationManager.navigateToSettings();
                analyticsManager.logMapHamburgerMenuOptionsTouched(mapBundleId, mapId, "settingsTouched");
            }

            @Override
            public void handlePrivacyPolicySelected() {
                // Same fallback as terms of use: the bundle's localized page if present, else the
                // built-in privacy screen.
                NetworkUrl path = getPathToPrivacyPolicy(mapBundleId);
                if (path != null) {
                    navigationManager.navigateToURL(path);
                } else {
                    navigationManager.navigateToPrivacyPolicy();
                }
                analyticsManager.logMapHamburgerMenuOptionsTouched(mapBundleId, mapId, "privacyPolicyTouched");
            }

            @Override
            public void handleMyProfileSelected() {
                navigationManager.navigateToUserAccountDetail();
                analyticsManager.logMapHamburgerMenuOptionsTouched(mapBundleId, mapId, "myProfileTouched");
            }

            @Override
            public void handleHelpSelected() {
                // The URL from getPathToHelp is opened only when a help page is available.
                NetworkUrl path = getPathToHelp(mapBundleId);
                if (path != null) {
                    navigationManager.navigateToURL(path);
                }
                analyticsManager.logMapHamburgerMenuOptionsTouched(mapBundleId, mapId, "helpTouched");
            }

            @Override
            public void handleAboutSelected() {
                navigationManager.navigateToAbout();
                analyticsManager.logMapHamburgerMenuOptionsTouched(mapBundleId, mapId, "aboutTouched");
            }

            @Override
            public void handleTerrainReportSelected() {
                mapActionController.executeReportAction();
            }

            @Override
            public void handleEmergencySelected() {
                mapActionController.executeEmergencyAction();
            }

            @Override
            public void handlePurchaseProSelected() {
                navigationManager.navigateToSubscribeToPro();
            }

            @Override
            public void handleOfflineMapsSelected() {
                mapActionController.executeOfflineMapsAction();
            }

            @Override
            public void handleRestorePurchase() {
                // The loading indicator covers the restore. Both outcomes hide it and rerun the
                // purchase check, so the footer matches what the store now reports, then show an
                // alert that has no title on success.
                alertManager.showLoadingIndicator();
                iapManager.restorePurchases(new IAPManager.RestorePurchaseCallback() {
                    @Override
                    public void handleSuccess() {
                        alertManager.hideLoadingIndicator();
                        verifyInAppPurchases();
                        alertManager.showAlertWithOKButton(null, resourceManager.getString(HamburgerMenuResources.RESTORE_YOUR_PURCHASES_SUCCESS), null);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        alertManager.hideLoadingIndicator();
                        verifyInAppPurchases();
                        alertManager.showAlertWithOKButton(resourceManager.getString(HamburgerMenuResources.RESTORE_YOUR_PURCHASES_FAILURE_TITLE), resourceManager.getString(HamburgerMenuResources.RESTORE_YOUR_PURCHASES_FAILURE_MESSAGE), null);
                    }
                });
            }

            @Override
            public void handleBookingSelected() {
                // Guards taps that arrive before the booking load finishes or after it found no
                // service URL; such a tap neither navigates nor logs.
                if (bookingConfiguration != null && bookingConfiguration.getServiceUrl() != null) {
                    analyticsManager.logMapHamburgerMenuOptionsTouched(mapBundleId, mapId, "buyYourTicketsButtonTouched");
                    navigationManager.navigateToURL(bookingConfiguration.getServiceUrl(), false);
                }
            }
        });

        // The footer starts hidden. verifyInAppPurchases shows it only when the check finds an
        // unpurchased subscription listed as active, or when the check fails.
        view.hideBuyProFooter();
        verifyInAppPurchases();

        // Pending requests are applied last, so they override the config-based hides above. A
        // showTerrainReport() made before setup re-shows the item even when the config disabled
        // it. If both show and hide were requested, the latest request wins.
        if (mustShowTerrainReport) {
            this.view.showTerrainReport();
        } else if (mustHideTerrainReport) {
            this.view.hideTerrainReport();
        }

        if (mustShowEmergency) {
            this.view.showEmergency();
        } else if (mustHideEmergency) {
            this.view.hideEmergency();
        }
    }

    /**
     * Acts on the view immediately once one is bound. Before setup it records the request for
     * setup to replay and clears the opposite flag.
     */
    public void showTerrainReport() {
        if (this.view != null) {
            this.view.showTerrainReport();
        } else {
            this.mustShowTerrainReport = true;
            this.mustHideTerrainReport = false;
        }
    }

    /**
     * Mirror of showTerrainReport for hiding.
     */
    public void hideTerrainReport() {
        if (this.view != null) {
            this.view.hideTerrainReport();
        } else {
            this.mustHideTerrainReport = true;
            this.mustShowTerrainReport = false;
        }
    }

    /**
     * Same deferral scheme as showTerrainReport, for the emergency item.
     */
    public void showEmergency() {
        if (this.view != null) {
            this.view.showEmergency();
        } else {
            this.mustShowEmergency = true;
            this.mustHideEmergency = false;
        }
    }

    /**
     * Mirror of showEmergency for hiding.
     */
    public void hideEmergency() {
        if (this.view != null) {
            this.view.hideEmergency();
        } else {
            this.mustHideEmergency = true;
            this.mustShowEmergency = false;
        }
    }

    /**
     * This method must be called if there is a change in the active products
     */
    public void refreshButtonVisibility() {
        // When pro purchases are activated this touches the view, so it needs setup to have run
        // first.
        verifyInAppPurchases();
    }

    /**
     * Requests the booking configuration for the publisher. The callback may arrive after setup
     * returns, so it updates the view itself. A result with a service URL sets the item's label
     * from the resources, using the configuration's label key, shows the item and stores the
     * configuration. Any other result hides the item and clears the field. A failure hides the
     * item and leaves the field unchanged.
     */
    private void setupBooking() {
        if (publisherId != null) {
            bookingService.loadReservotronBookingConfigurationForPublisher(publisherId, new BaseOndagoAPIService.ReadCallback<BookingConfiguration>() {
                @Override
                public void handleSuccess(BookingConfiguration configuration) {
                    if (configuration != null && configuration.getServiceUrl() != null) {
                        view.setBookingLabel(resourceManager.getString(configuration.getInAppButtonLabel()));
                        view.showBooking();
                        bookingConfiguration = configuration;
                    } else {
                        view.hideBooking();
                        bookingConfiguration = null;
                    }
                }

                @Override
                public void handleFailure(OndagoError error) {
                    view.hideBooking();
                }
            });
        }
    }

    /**
     * Builds <bundles path>/<bundle id>/assets/static/termsofuse_<lang>.html, with lang taken from
     * the content display language. For example, bundle b1 and language fr give
     * .../b1/assets/static/termsofuse_fr.html. Returns null when that file is absent or on any
     * other system.
     */
    private NetworkUrl getPathToTermsOfUse(String mapBundleId) {
        String lang = settingsManager.getContentDisplayLanguage();
        switch (environment.operatingSystem()) {
            case IOS: {
                if (fileManager.isFileExists(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/termsofuse_" + lang + ".html")) {
                    return new NetworkUrl(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/termsofuse_" + lang + ".html", NetworkUrl.Target.STATIC_APP_UI);
                } else {
                    return null;
                }
            }
            case ANDROID: {
                if (fileManager.isFileExists(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/termsofuse_" + lang + ".html")) {
                    return new NetworkUrl("file:///" + fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/termsofuse_" + lang + ".html", NetworkUrl.Target.STATIC_APP_UI);
                } else {
                    return null;
                }
            }
            default: {
                return null;
            }
        }
    }

    private NetworkUrl getPathToPrivacyPolicy(String mapBundleId) {
        String lang = settingsManager.getContentDisplayLanguage();
        switch (environment.operatingSystem()) {
            case IOS: {
                if(fileManager.isFileExists(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/privacypolicy_" + lang + ".html")) {
                    return new NetworkUrl(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/privacypolicy_" + lang + ".html", NetworkUrl.Target.STATIC_APP_UI);
                } else {
                    return null;
                }
            }
            case ANDROID: {
                if(fileManager.isFileExists(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/privacypolicy_" + lang + ".html")) {
                    return new NetworkUrl("file:///" + fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/privacypolicy_" + lang + ".html", NetworkUrl.Target.STATIC_APP_UI);
                } else {
                    return null;
                }
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Same layout with help_<lang>.html. Unlike terms and privacy, there is no built-in fallback.
     * A missing file or other systems get null.
     */
    private NetworkUrl getPathToHelp(String mapBundleId) {
        String lang = settingsManager.getContentDisplayLanguage();
        switch (environment.operatingSystem()) {
            case IOS: {
                if (!fileManager.isFileExists(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/help_" + lang + ".html")) {
                    return null;
                }
                return new NetworkUrl(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/help_" + lang + ".html", NetworkUrl.Target.STATIC_APP_UI);
            }
            case ANDROID: {
                if (!fileManager.isFileExists(fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/help_" + lang + ".html")) {
                    return null;
                }
                return new NetworkUrl("file:///" + fileLocator.bundlesInstallationPath() + "/" + mapBundleId + "/assets/static/help_" + lang + ".html", NetworkUrl.Target.STATIC_APP_UI);
            }
            default: {
                return null;
            }
        }
    }

    /**
     * Unknown systems fall back to the App Store link, the same as iOS.
     */
    private String getLinkToStore() {
        switch (environment.operatingSystem()) {
            case IOS: {
                return appConfig.getAppStoreLink();
            }
            case ANDROID: {
                return appConfig.getGooglePlayLink();
            }
            default: {
                return appConfig.getAppStoreLink();
            }
        }
    }

    /**
     * Does nothing unless pro purchases are activated. It prepares the buy button, then asks the
     * store about both subscriptions in parallel and decides the footer's visibility from the
     * combined answer. It runs from setup, after a restore and from refreshButtonVisibility.
     */
    private void verifyInAppPurchases() {
        if (appConfig.isProFeaturesInAppPurchaseActivated()) {
            // Button title and click handler are applied again on every call; a tap closes the
            // menu before navigating.
            view.loadingIndicator().hide(true);
            view.buyProButton().setTitle(resourceManager.getString(HamburgerMenuResources.UNLOCK_PRO_FEATURES));
            view.buyProButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl control) {
                    handleBuyProTouched();
                }
            });

            // If the global purchasables have no activeProducts map, no store check runs and the
            // footer keeps its current state.
            JSONMap globalPurchaseable = appConfig.getGlobalPurchasables();
            JSONMap activeProducts = null;
            if (globalPurchaseable != null) {
                activeProducts = globalPurchaseable.getMap("activeProducts");
            }
            if (activeProducts != null) {
                // Whether each subscription is listed as active for sale. These flags decide the
                // footer only when the user owns neither subscription.
                final boolean proProductAvailable = activeProducts.hasField(IAPManager.Product.PRO_FEATURES_SUBSCRIPTION.toString());
                final boolean prosProductAvailable = activeProducts.hasField(IAPManager.Product.PRO_S_FEATURES_SUBSCRIPTION.toString());
                // Each promise resolves with its product when the store reports a valid purchase,
                // resolves with null when it does not, and rejects on a store error.
                Promise[] promises = {
                        new Promise<IAPManager.Product>(new Promise.PromiseRunnable<IAPManager.Product>() {
                            @Override
                            public void run(final Promise.PromiseCallback<IAPManager.Product> promiseCallback) {
                                iapManager.verifyIfProductIsPurchased(IAPManager.Product.PRO_S_FEATURES_SUBSCRIPTION, new IAPManager.VerifyIfProductPurchasedCallback() {
                                    @Override
                                    public void handleSuccess(String productId, IAPManager.PurchasedProduct purchasedProduct) {
                                        if (purchasedProduct != null && purchasedProduct.isValid()) {
                                            promiseCallback.resolve(IAPManager.Product.PRO_S_FEATURES_SUBSCRIPTION);
                                        } else {
                                            promiseCallback.resolve(null);
                                        }
                                    }

                                    @Override
                                    public void handleFailure(OndagoError error) {
                                        promiseCallback.reject(error);
                                    }
                                });
                            }
                        }),
                        new Promise<IAPManager.Product>(new Promise.PromiseRunnable<IAPManager.Product>() {
                            @Override
                            public void run(final Promise.PromiseCallback<IAPManager.Product> promiseCallback) {
                                iapManager.verifyIfProductIsPurchased(IAPManager.Product.PRO_FEATURES_SUBSCRIPTION, new IAPManager.VerifyIfProductPurchasedCallback() {
                                    @Override
                                    public void handleSuccess(String productId, IAPManager.PurchasedProduct purchasedProduct) {
                                        if (purchasedProduct != null && purchasedProduct.isValid()) {
                                            promiseCallback.resolve(IAPManager.Product.PRO_FEATURES_SUBSCRIPTION);
                                        } else {
                                            promiseCallback.resolve(null);
                                        }
                                    }

                                    @Override
                                    public void handleFailure(OndagoError error) {
                                        promiseCallback.reject(error);
                                    }
                                });
                            }
                        })
                };

                // The indicator stays visible until the combined result or an error arrives; both
                // paths hide it.
                view.loadingIndicator().show(true);
                Promise
                        .all(ArrayUtils.newList(promises))
                        .then(new Promise.PromiseThenBlock<List<IAPManager.Product>>() {
                            @Override
                            public void run(List<IAPManager.Product> products) {
                                view.loadingIndicator().hide(false);
                                // Owning either subscription hides the footer. Otherwise the
                                // footer is shown if either subscription is listed as active. For
                                // example, products [null, null] with only PRO_S listed takes the
                                // second branch and shows it. If neither is listed, no branch
                                // matches and the footer stays as it was.
                                if (products.contains(IAPManager.Product.PRO_S_FEATURES_SUBSCRIPTION) || products.contains(IAPManager.Product.PRO_FEATURES_SUBSCRIPTION)) {
                                    view.hideBuyProFooter();
                                } else if (!products.contains(IAPManager.Product.PRO_S_FEATURES_SUBSCRIPTION) && prosProductAvailable) {
                                    view.showBuyProFooter();
                                } else if (!products.contains(IAPManager.Product.PRO_FEATURES_SUBSCRIPTION) && proProductAvailable) {
                                    view.showBuyProFooter();
                                } else if (products.contains(IAPManager.Product.PRO_FEATURES_SUBSCRIPTION) && !prosProductAvailable) {
                                    view.hideBuyProFooter();
                                }
                            }
                        })
                        .error(new Promise.PromiseErrorBlock() {
                            @Override
                            public void run(OndagoError error) {
                                // A failed check shows the footer, so the buy option stays
                                // reachable when the store cannot be queried.
                                view.loadingIndicator().hide(false);
                                view.showBuyProFooter();
                            }
                        });
            }
        }
    }

    /**
     * Navigation waits until the view reports the menu closed. The optional listener is told
     * afterwards, and only this footer path notifies it.
     */
    private void handleBuyProTouched() {
        view.closeHamburgerMenu(new DoneCallback() {
            @Override
            public void handleDone() {
                navigationManager.navigateToSubscribeToPro();
                if (listener != null) {
                    listener.handlePurchaseProSelected();
                }
            }
        });
    }

    /**
     * view interface conforming to hamburger menu controller implementation
     */
    public interface HamburgerMenuView {

        /**
         * Receives the tap handlers; each call to setup registers a new set.
         */
        void setHamburgerMenuViewListener(HamburgerMenuViewListener listener);

        void hideTermsOfUse();

        void hideShareLocation();

        void hideEvtraces();

        /**
         * Called only during setup, with ACTIVE or INACTIVE.
         */
        void updateEvtracesIcon(EVTRACES_STATE state);

        void hidePrivacyPolicy();

        void hideHelp();

        void hideSettings();

        void hideOfflineMaps();

        void hideRestorePurchase();

        /**
         * Called either directly by the controller's show/hide methods or when setup replays
         * pending requests.
         */
        void showTerrainReport();

        void showEmergency();

        void hideTerrainReport();

        void hideEmergency();

        /**
         * Must invoke the callback once closed, since the buy-pro navigation and listener
         * notification run only inside it.
         */
        void closeHamburgerMenu(DoneCallback callback);

        void showBuyProFooter();

        void hideBuyProFooter();

        void showBooking();

        void hideBooking();

        void setBookingLabel(String label);

        /**
         * Used by the purchase check, which shows it while querying the store.
         */
        LoadingIndicatorControl loadingIndicator();

        /**
         * Gets its title and click handler from verifyInAppPurchases.
         */
        ButtonControl buyProButton();
    }

    /**
     * One callback per menu item, implemented by the anonymous class built in setup.
     */
    public interface HamburgerMenuViewListener {

        void handleTermsOfUseSelected();

        void handleShareLocationSelected();

        void handleEvtracesSelected();

        void handleShareAppSelected();

        void handleSettingsSelected();

        void handlePrivacyPolicySelected();

        void handleMyProfileSelected();

        void handleHelpSelected();

        void handleAboutSelected();

        void handleTerrainReportSelected();

        void handleEmergencySelected();

        void handlePurchaseProSelected();

        void handleOfflineMapsSelected();

        /**
         * Starts a store restore that ends in an alert and a fresh purchase check.
         */
        void handleRestorePurchase();

        void handleBookingSelected();
    }

    /**
     * Listener for hamburger menu controller specific implementation
     */
    public interface HamburgerMenuListener {

        /**
         * Called after the menu has closed and navigation to the pro subscription screen has
         * begun, only from the footer button.
         */
        void handlePurchaseProSelected();
    }

    /**
     * Completion hook passed to closeHamburgerMenu.
     */
    public interface DoneCallback {
        void handleDone();
    }

    /**
     * This class sets only ACTIVE or INACTIVE; ERROR is not set anywhere in it.
     */
    public enum EVTRACES_STATE {
        ACTIVE,
        INACTIVE,
        ERROR
    }
}
