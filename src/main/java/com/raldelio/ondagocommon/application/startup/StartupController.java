/*
 * Runs the startup screen from its first display to the first navigation into the app. setup shows
 * the labels and buttons, then performDataSync loads the app config and feature availability when
 * the network is good, and handleDataSyncStepCompleted processes the settings file and the opening
 * tutorial. After that, startInstallationProcess checks the lock state and OS support, then
 * installs, updates or skips prepackaged map bundles. Most steps hand off through small private
 * callback interfaces, and view changes go through asyncManager.executeOnMainThread. Instance
 * flags shared by these callbacks tell resume whether to navigate, and navigateTo ends the flow
 * once the authentication manager reports a signed-in user.
 */
package com.raldelio.ondagocommon.application.startup;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.bundle.MapBundleInstaller;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerSyncTask;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.Auth0AuthenticationService;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.authentication.SettingsCompanionFileManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.DataSyncManager;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.messaging.MessagingManager;
import com.raldelio.ondagocommon.model.AppConfig;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.navigation.DeepLinkInfo;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;
import com.raldelio.ondagocommon.navigation.DeepLinkingParser;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.network.UrlLocator;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.EffectiveFeaturesAvailability;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.service.AppConfigService;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.ExternalAppConfigService;
import com.raldelio.ondagocommon.service.authentication.AuthenticationServiceProvider;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Progress flags live in instance fields and are changed by asynchronous callbacks, so the same
 * instance has to receive setup and every later resume call for one screen. Otherwise flags such
 * as downloadCompleted or waitingForTutorialCompletion mean nothing.
 */
public class StartupController {
    // Life-cycle
    private AppConfig appConfig;

    // Constructor
    public StartupController(
        StartupView view,
        ApplicationConfiguration configuration,
        MapBundleDatasource mapBundleDatasource,
        MapBundleInstaller mapBundleInstaller,
        NavigationManager navigationManager,
        ResourceManager resourceManager,
        AsyncManager asyncManager,
        NetworkManager networkManager,
        FileManager fileManager,
        AuthenticationManager authenticationManager,
        MessagingManager messagingManager,
        AppConfigService appConfigService,
        SettingsManager settingsManager,
        DataSyncManager dataSyncManager,
        AlertManager alertManager,
        UrlLocator urlLocator,
        EvoualaRestAPIService evoualaRestAPIService,
        JSONParser jsonParser,
        AuthenticationServiceProvider authenticationServiceProvider,
        GPSTracker gpsTracker,
        FeatureAvailabilityManager featureAvailabilityManager,
        ExternalAppConfigService externalAppConfigService,
        Auth0AuthenticationService auth0AuthenticationService,
        AnalyticsManager analyticsManager,
        Environment environment,
        AppStateManager appStateManager
    ) {
        // Each collaborator is stored exactly as passed and none is null-checked. A null argument
        // therefore only fails at the first step of the flow that calls it, which may be well
        // after construction.
        this.view = view;
        this.configuration = configuration;
        this.mapBundleDatasource = mapBundleDatasource;
        this.mapBundleInstaller = mapBundleInstaller;
        this.navigationManager = navigationManager;
        this.resourceManager = resourceManager;
        this.asyncManager = asyncManager;
        this.networkManager = networkManager;
        this.fileManager = fileManager;
        this.authenticationManager = authenticationManager;
        this.messagingManager = messagingManager;
        this.appConfigService = appConfigService;
        this.settingsManager = settingsManager;
        this.dataSyncManager = dataSyncManager;
        this.alertManager = alertManager;
        this.urlLocator = urlLocator;
        this.evoualaRestAPIService = evoualaRestAPIService;
        this.jsonParser = jsonParser;
        this.authenticationServiceProvider = authenticationServiceProvider;
        this.gpsTracker = gpsTracker;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.externalAppConfigService = externalAppConfigService;
        this.auth0AuthenticationService = auth0AuthenticationService;
        this.analyticsManager = analyticsManager;
        this.environment= environment;
        this.appStateManager = appStateManager;
    }

    // Public methods
    public void setup(String startupLink, boolean forceInstallIfAlreadyAvailable, String settingsCompanionFileContent) {
        // Stored so that resume can tell whether a later link is new, and so that navigateTo can
        // use it when the flow finally leaves the screen.
        this.startupLink = startupLink;

        // This first status text only lasts until performDataSync replaces it a moment later with
        // the synchronizing message.
        setMessage(resourceManager.getString(StartupResources.CHECKING_DATA));

        // The locked label starts hidden. Only handleAppLockInfo shows it, and only when the app
        // is locked.
        view.lockedMessageLabel().hide(false);

        // The configured extra message is optional: a null value hides the extra label instead of
        // leaving it empty.
        MultiValue<String> startupMessage = configuration.getStartupScreenMessage();

        if (startupMessage != null) {
            view.extraMessageLabel().setText(resourceManager.getString(startupMessage));
            view.extraMessageLabel().show(false);
        } else {
            view.extraMessageLabel().hide(false);
        }

        // Both download buttons start hidden. A click on the start button shows the loading
        // indicator and reruns the installation with force set to false, so a retry reinstalls
        // only bundles that checkMapBundlesInstallationStatus still finds missing or incomplete.
        view.startDownloadButton().hide(false);
        view.startDownloadButton().setTitle(resourceManager.getString(StartupResources.START_DOWNLOAD_BUTTON));
        view.startDownloadButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                view.loadingIndicator().show(true);

                startInstallationProcess(false);
            }
        });

        view.cancelDownloadButton().hide(false);
        view.cancelDownloadButton().setTitle(resourceManager.getString(StartupResources.CANCEL_DOWNLOAD_BUTTON));
        view.cancelDownloadButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                // currentlyUpdatingBundles is passed as the isFirstLaunch argument. It is true
                // when an update task ran last, in which case a confirmed cancel navigates on. It
                // is false when an install task ran last, in which case the start button comes
                // back instead.
                cancelCurrentDownload(currentlyUpdatingBundles);
            }
        });

        // Set before any asynchronous work, so a resume arriving during sync or the tutorial does
        // not navigate away early. It is cleared when the tutorial callback fires or when resume
        // reports that the tutorial just finished.
        waitingForTutorialCompletion = true;

        performDataSync(forceInstallIfAlreadyAvailable, settingsCompanionFileContent);
    }

    /**
     * Signals only that a step ended, with no result. loadAppConfig calls it after both success
     * and failure, so the sync chain always continues.
     */
    private interface DoneCallback {
        void handleDone();
    }

    /**
     * Only a GOOD network quality loads the remote app config and feature availability. Any other
     * quality, or a failed quality check, goes straight to handleDataSyncStepCompleted, so an
     * offline startup still reaches installation.
     */
    private void performDataSync(boolean forceInstallIfAlreadyAvailable, String settingsCompanionFileContent) {
        setMessage(resourceManager.getString(StartupResources.SYNCHRONIZING_DATA));

        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
            @Override
            public void handleSuccess(NetworkManager.NetworkConnectionQuality quality) {
                if (NetworkManager.NetworkConnectionQuality.GOOD.equals(quality)) {
                    loadAppConfig(new DoneCallback() {
                        @Override
                        public void handleDone() {
                            // Load features availability first.
                            // Then data sync.
                            featureAvailabilityManager.addListener(new FeatureAvailabilityManager.FeaturesAvailabilityListener() {
                                @Override
                                public void handleFeaturesAvailabilityChanged(EffectiveFeaturesAvailability availability) {
                                    // The listener removes itself before starting the sync, so a
                                    // later availability change cannot trigger a second data sync
                                    // from this controller.
                                    featureAvailabilityManager.removeListener(this);

                                    dataSyncManager.syncData(null);
                                }
                            }, new FeatureAvailabilityManager.DoneCallback() {
                                @Override
                                public void handleDone() {
                                    handleDataSyncStepCompleted(forceInstallIfAlreadyAvailable, settingsCompanionFileContent);
                                }
                            });
                        }
                    });
                } else {
                    handleDataSyncStepCompleted(forceInstallIfAlreadyAvailable, settingsCompanionFileContent);
                }
            }

            @Override
            public void handleFailure(OndagoError e) {
                handleDataSyncStepCompleted(forceInstallIfAlreadyAvailable, settingsCompanionFileContent);
            }
        });
    }

    public void setupFromUserTouchingNotification(String message) {
        // Tells the next resume not to navigate unless it brings a new link, because the
        // notification flow may already have navigated.
        setupFromNotificationInteraction = true;
        // If the messaging manager reports that it navigated, the startup screen is never set up.
        // Otherwise the full setup runs with no startup link, no forced install and no settings
        // file content.
        messagingManager.receiveMessage(null, null, null, message, true, new MessagingManager.ReceiveMessageCallback() {
            @Override
            public void handleComplete(boolean navigated) {
                if (!navigated) {
                    setup(null, false, null);
                }
            }
        });
    }

    /**
     * Decides whether coming back to the screen should navigate. The branches are checked in
     * priority order. Pending authentication always navigates. A pending notification,
     * installation or tutorial navigates only for a new link. A finished download navigates only
     * when there are no prepackaged bundles. In every other case it navigates, unless the tutorial
     * has just finished.
     */
    public void resume(String startupLink, boolean tutorialJustFinished) {
        if (tutorialJustFinished) {
            waitingForTutorialCompletion = false;
        }

        boolean navigateAfterResume = false;

        // A link counts as new only when it is non-null and differs from the stored one. For
        // example, stored "x" with incoming "x" does not navigate, and an incoming null never
        // counts as new.
        if (startupLink != null && !ObjectUtils.areValuesEqual(this.startupLink, startupLink)) {
            navigateAfterResume = true;
        }

        // Update start up link
        if (navigateAfterResume) {
            this.startupLink = startupLink;
        }

        if (appStateManager.isAuthenticationNeeded()) {
            // This branch passes the incoming link even when it is null. navigateTo then falls
            // back to the configured opening link.
            navigateTo(configuration, startupLink);
        } else if (setupFromNotificationInteraction || setupStartedInstallation || waitingForTutorialCompletion) {
            if (navigateAfterResume) {
                navigateTo(configuration, startupLink);
            } else if (setupStartedInstallation) {
                // When the same link comes back while installation is under way, resume only shows
                // the cancel button and indicator again, restoring the view the user left.
                showCancelDownloadButton();
            }

            // Cleared here, so one notification interaction suppresses navigation for only one
            // resume.
            setupFromNotificationInteraction = false;
        } else if (downloadCompleted) {
            // downloadCompleted is set when an install or update task starts installing. When
            // prepackaged bundles exist, the install or update completion path performs the
            // navigation instead of resume.
            List<MapBundle> prepackagedBundles = configuration.getPrepackagedMapBundles();
            if (prepackagedBundles == null || prepackagedBundles.isEmpty()) {
                navigateTo(configuration, startupLink);
            }
        } else if (tutorialJustFinished) {
            // Nothing to do
        } else {
            navigateTo(configuration, startupLink);
        }
    }

    /**
     * Builds a new SettingsCompanionFileManager on each call. Its result is kept in
     * defaultEvoualaApplicationId, which navigateTo later uses to rewrite the opening link. Errors
     * are swallowed and inAnyCase always continues, so a bad settings file does not block startup.
     */
    private void handleDataSyncStepCompleted(boolean forceInstallIfAlreadyAvailable, String settingsCompanionFileContent) {
        SettingsCompanionFileManager manager = new SettingsCompanionFileManager(
            jsonParser,
            authenticationManager,
            authenticationServiceProvider,
            gpsTracker,
            configuration
        );

        manager
            .processSettingsFileIfNecessary(settingsCompanionFileContent)
            .then(evoualaDefaultApplicationId -> this.defaultEvoualaApplicationId = evoualaDefaultApplicationId)
            .error(e -> {
            })
            .inAnyCase(metadataContent -> {
                // Installation starts only once the tutorial callback fires, which happens right
                // away when no tutorial is shown. The two flags are set after
                // startInstallationProcess returns, while its lock and OS checks are still
                // asynchronous.
                navigateToOpeningTutorialIfNecessary(new NavigationManager.NavigationManagerCallback<Void>() {
                    @Override
                    public void handleNavigateBack(Void optionalResult) {
                        startInstallationProcess(forceInstallIfAlreadyAvailable);

                        setupStartedInstallation = true;

                        waitingForTutorialCompletion = false;
                    }
                });
            });
    }

    /**
     * The tutorial is marked as seen as soon as navigation to it is requested, not when it calls
     * back. The callback is what eventually starts installation.
     */
    private void navigateToOpeningTutorialIfNecessary(NavigationManager.NavigationManagerCallback<Void> onCompleteCallback) {
        if (configuration.isOpeningTutorialActivated()) {
            if (!appStateManager.isUserSawOpeningTutorial()) {
                navigationManager.navigateToOpeningTutorial(onCompleteCallback);

                appStateManager.setUserSawOpeningTutorial();
            } else {
                // Only this branch guards against a null callback. The branch for a deactivated
                // tutorial calls it directly.
                if (onCompleteCallback != null) {
                    onCompleteCallback.handleNavigateBack(null);
                }
            }
        } else {
            onCompleteCallback.handleNavigateBack(null);
        }
    }

    /**
     * Runs the gates in order: lock state first, then OS support, then
     * continueInstallationProcess. When the app is locked, handleAppLockInfo has already switched
     * the view to the locked message and the chain stops here.
     */
    private void startInstallationProcess(boolean forceInstallIfAlreadyAvailable) {
        verifyIfAppIsLocked(new LockedStateCallback() {
            @Override
            public void handleAppIsNotLocked() {
                willSoonBeUnsupported(new OSVersionSupportCallback() {
                    @Override
                    public void handleWillNotBeSupported(boolean willNotBeSupported, String message) {
                        if (willNotBeSupported) {
                            // Installation continues only after the alert is dismissed. Recording
                            // that the alert was shown makes willSoonBeUnsupported report false on
                            // later runs, so this alert appears once.
                            alertManager.showAlertWithOKButton(
                                resourceManager.getString(StartupResources.THE_OS_WILL_BE_UNSUPPORTED_SOON_TITLE),
                                message,
                                new AlertWithOkButtonControl.OnCloseListener() {
                                    @Override
                                    public void handleClose() {
                                        appStateManager.setUnsupportedOSVersionAlertShown(true);
                                        continueInstallationProcess(forceInstallIfAlreadyAvailable);

                                    }
                                }
                            );
                        } else {
                            continueInstallationProcess(forceInstallIfAlreadyAvailable);
                        }
                    }
                });
            }

            @Override
            public void handleAppIsLocked() {
                // Do nothing here...
            }
        });
    }

    private void continueInstallationProcess(boolean forceInstallIfAlreadyAvailable) {
        // Reset so that resume does not act on the result of an earlier run while this
        // installation is still in progress.
        downloadCompleted = false; // Reset in case installation has already been run before.

        // Without prepackaged bundles there is nothing to install, so navigation happens at once.
        // Otherwise the whole install chain runs inside a one-off task through
        // asyncManager.executeOnce.
        final List<MapBundle> prepackagedBundles = configuration.getPrepackagedMapBundles();
        if (prepackagedBundles != null && prepackagedBundles.size() > 0) {
            asyncManager.executeOnce(new AsyncManagerTask() {
                @Override
                protected void doExecute() {
                    installPrepackagedBundlesIfNecessary(prepackagedBundles, forceInstallIfAlreadyAvailable, new MapBundleInstallationCallback() {
                        @Override
                        public void handleInstallationCompleted() {
                            // Check for updates. Otherwise navigate
                            setMessage(resourceManager.getString(StartupResources.CHECKING_FOR_UPDATES));

                            // The cancel button stays visible during the update check.
                            // cancelCurrentDownload sees checkingForUpdates and skips straight to
                            // navigation without asking.
                            showCancelDownloadButton();

                            checkMapBundlesUpdateStatus(prepackagedBundles, new MapBundleUpdateCheckCallback() {
                                @Override
                                public void handleMapBundlesToUpdate(List<MapBundle> bundlesToUpdate) {
                                    hideCancelDownloadButton();

                                    // When the user cancelled the check, cancelCurrentDownload has
                                    // already called handleDataPreparationCompleted, so neither
                                    // branch repeats it. An empty update list with no cancel
                                    // navigates on with the installed data.
                                    if (bundlesToUpdate.size() > 0 && !updateCheckCancelled) {
                                        askForUpdatePermission(bundlesToUpdate);
                                    } else if (!updateCheckCancelled) {
                                        handleDataPreparationCompleted(true);
                                    }
                                }

                                @Override
                                public void handleFailure(OndagoError e) {
                                    hideCancelDownloadButton();

                                    // Do nothing for now, just avoid failure at startup
                                    handleDataPreparationCompleted(false);
                                }
                            });
                        }

                        @Override
                        public void handleInstallactionStarted() {
                            setMessage(resourceManager.getString(StartupResources.PREPARING_DATA));

                            // Passes -1 instead of a 0 to 1 fraction. The download callbacks
                            // replace it later with the downloaded-bytes ratio.
                            setProgress(-1);

                            showCancelDownloadButton();
                        }

                        @Override
                        public void handleFailure(OndagoError e) {
                            // A cancelled download fails with the code network_download_cancelled.
                            // That case shows no alert, because cancelCurrentDownload has already
                            // moved the screen on. A null error still shows the alert.
                            if (e == null || !"network_download_cancelled".equals(e.getCode())) {
                                showAlert(
                                    resourceManager.getString(StartupResources.ERROR_WHILE_OPENING_APP_TITLE),
                                    resourceManager.getString(StartupResources.ERROR_UNABLE_TO_LOAD_PREPACKAGED_MAP),
                                    new AlertWithOkButtonControl.OnCloseListener() {
                                        @Override
                                        public void handleClose() {
                                            // Do nothing for now, just avoid failure at startup
                                            handleDataPreparationCompleted(false);
                                        }
                                    }
                                );
                            }
                        }
                    });
                }
            });
        } else {
            navigateTo(configuration, startupLink);
        }
    }

    // Private interface
    private interface MapBundleInstallationCheckCallback {
        /**
         * Used twice in the install chain: checkMapBundlesInstallationStatus reports which bundles
         * need installing, then askForInstallPermissionIfNecessary reports the list the user
         * accepted.
         */
        void handleMapBundlesToInstall(List<MapBundle> bundlesToInstall);

        void handleFailure(OndagoError e);
    }

    private interface OSVersionSupportCallback {
        /**
         * willNotBeSupported is true only when the alert should be shown. message is the text
         * built from the version map, and null in the calls that pass false.
         */
        void handleWillNotBeSupported(boolean willNotBeSupported, String message);
    }

    private interface CheckAvailableSpaceCallback {
        /**
         * Only one of the two methods is called, once per check.
         */
        void handleEnoughSpaceAvailable();

        void handleNotEnoughSpaceAvailable();
    }

    private interface MapBundleUpdateCheckCallback {
        /**
         * An empty list means there is nothing to update, and also covers a skipped or failed
         * remote fetch. handleFailure is used only when the network quality check itself fails.
         */
        void handleMapBundlesToUpdate(List<MapBundle> bundlesToUpdate);

        void handleFailure(OndagoError e);
    }

    private interface MapBundleInstallationCallback {
        /**
         * Method names are used as spelled. handleInstallactionStarted fires only when there is
         * enough space and tasks are about to run, before any bundle task executes.
         */
        void handleInstallationCompleted();

        void handleInstallactionStarted();

        void handleFailure(OndagoError e);
    }

    private interface UpdateWithPrepackagedBundleCallback {
        /**
         * Reports only whether the optional in-place upgrade from an embedded bundle finished.
         * Every skip path also reports success.
         */
        void handleSuccess();

        void handleFailure(OndagoError e);
    }

    private interface MapBundleUpdateCallback {
        /**
         * handleUpdateStarted fires once before the parallel tasks. Exactly one of the other two
         * methods ends the batch.
         */
        void handleUpdateStarted();

        void handleUpdateCompleted();

        void handleFailure(OndagoError e);
    }

    // Private methods
    private void checkForAvailableSpaceOnDevice(MapBundle bundle, CheckAvailableSpaceCallback callback) {
        // Only the first bundle's download size is measured. With a positive size, long division
        // gives megabytes: 2,500,000 bytes / 1000 / 1000 = 2, so 4 MB is required and more than 4
        // MB must be free. A size of zero or less uses the configured prepackaged size instead.
        mapBundleInstaller.getInstallDownloadSize(bundle, new MapBundleInstaller.MapBundleInstallerDownloadSizeCallback() {
            @Override
            public void handleDownloadSize(long size) {
                int spaceRequired;
                if (size > 0) {
                    spaceRequired = Math.round(size / 1000 / 1000);
                } else {
                    spaceRequired = configuration.getPrepackagedBundleDownloadSize();
                }

                // Require twice the download size in free space
                int availableSpaceRequiredForUpdate = 2 * spaceRequired;

                if (fileManager.getLocalStorageAvailableSpaceInMegs() > availableSpaceRequiredForUpdate) {
                    callback.handleEnoughSpaceAvailable();
                } else {
                    callback.handleNotEnoughSpaceAvailable();
                }
            }
        });
    }

    /**
     * The cancel button is always hidden first. true navigates to the startup link, while false
     * leaves the user on the screen with the start download button and its explanatory message.
     */
    private void handleDataPreparationCompleted(boolean isFirstLaunch) {
        hideCancelDownloadButton();

        if (isFirstLaunch) {
            // Navigate to the startup link
            navigateTo(configuration, startupLink);
        } else {
            showStartDownloadButton();
        }
    }

    private void showStartDownloadButton() {
        asyncManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Uses forceHide for the indicator, unlike the plain show and hide calls
                // elsewhere, so the spinner is gone when the user is asked to start the download.
                view.loadingIndicator().forceHide(true);
                view.cancelDownloadButton().hide(true);
                view.startDownloadButton().show(true);

                setMessage(resourceManager.getString(StartupResources.MAP_MUST_FIRST_BE_DOWNLOADED));
            }
        });
    }

    private void showCancelDownloadButton() {
        asyncManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.loadingIndicator().show(true);
                view.startDownloadButton().hide(true);
                view.cancelDownloadButton().show(true);
            }
        });
    }

    private void hideCancelDownloadButton() {
        asyncManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.cancelDownloadButton().hide(true);
            }
        });
    }

    /**
     * Returns true only if every bundle can be installed without downloading, stopping at the
     * first one that cannot. An empty list returns true.
     */
    private boolean canInstallWithoutDownloading(List<MapBundle> bundlesToInstall, boolean isUpdate) {
        boolean allBundlesCanBeInstalledWithoutDownloading = true;

        for (MapBundle mapBundle : bundlesToInstall) {
            allBundlesCanBeInstalledWithoutDownloading = mapBundleInstaller.canInstallWithoutDownloadingOMB(mapBundle, isUpdate);
            if (!allBundlesCanBeInstalledWithoutDownloading) {
                break;
            }
        }

        return allBundlesCanBeInstalledWithoutDownloading;
    }

    /**
     * Skips the prompt when every bundle's file is already present locally, or when forced. A
     * bundle with a null id is never counted as missing. A null or empty list passes straight
     * through to the callback unchanged.
     */
    private void askForInstallPermissionIfNecessary(final List<MapBundle> bundlesToInstall, final boolean forceInstallIfAlreadyAvailable, final MapBundleInstallationCheckCallback callback) {
        // Check if file is already available
        if (bundlesToInstall != null && bundlesToInstall.size() > 0) {
            boolean fileIsAvailable = true;
            for (MapBundle bundle : bundlesToInstall) {
                String bundleId = bundle.getId();
                // Check if the file already exists
                if (bundleId != null && !fileManager.isPrepackagedMapBundleAvailable(bundleId)) {
                    fileIsAvailable = false;
                    break;
                }
            }

            if (fileIsAvailable || forceInstallIfAlreadyAvailable) {
                // Install directly without asking
                callback.handleMapBundlesToInstall(bundlesToInstall);
            } else {
                // The prompt is built on the main thread, and it is shown only when at least one
                // bundle needs a download. Otherwise installation proceeds without asking.
                asyncManager.executeOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!canInstallWithoutDownloading(bundlesToInstall, false)) {
                            // The listener is attached before the alert is shown. Cancel brings
                            // back the start button, the positive button installs, and the neutral
                            // button does nothing.
                            view.askForDownloadAlert().setOnCloseListener(new AlertWithButtonsControl.OnCloseListener() {
                                @Override
                                public void onCloseWithCancelButton() {
                                    showStartDownloadButton();
                                }

                                @Override
                                public void onCloseWithPositiveActionButton() {
                                    callback.handleMapBundlesToInstall(bundlesToInstall);
                                }

                                @Override
                                public void onCloseWithNeutralActionButton() {
                                    // Nothing to do
                                }
                            });

                            // The size shown comes from the first bundle only. For example,
                            // 7,400,000 bytes gives 7 MB through the same long division used in
                            // checkForAvailableSpaceOnDevice.
                            mapBundleInstaller.getInstallDownloadSize(bundlesToInstall.get(0), new MapBundleInstaller.MapBundleInstallerDownloadSizeCallback() {
                                @Override
                                public void handleDownloadSize(long size) {
                                    int spaceRequired;
                                    if (size > 0) {
                                        spaceRequired = Math.round(size / 1000 / 1000);
                                    } else {
                                        spaceRequired = configuration.getPrepackagedBundleDownloadSize();
                                    }

                                    // The formatted text is passed through getString once more
                                    // before being shown.
                                    String message = resourceManager.getFormattedString(StartupResources.ASK_FOR_DOWNLOAD_MESSAGE, spaceRequired);
                                    view.askForDownloadAlert().show(
                                        resourceManager.getString(StartupResources.ASK_FOR_DOWNLOAD_TITLE),
                                        resourceManager.getString(message),
                                        resourceManager.getString(StartupResources.DOWNLOAD_BUTTON),
                                        resourceManager.getString(StartupResources.CANCEL_BUTTON)
                                    );
                                }
                            });

                        } else {
                            callback.handleMapBundlesToInstall(bundlesToInstall);
                        }
                    }
                });
            }
        } else {
            callback.handleMapBundlesToInstall(bundlesToInstall);
        }
    }

    /**
     * Updates that need no download proceed without a prompt. Answering No keeps the installed
     * data and navigates on.
     */
    private void askForUpdatePermission(final List<MapBundle> bundlesToUpdate) {
        asyncManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!canInstallWithoutDownloading(bundlesToUpdate, true)) {
                    view.askForUpdateAlert().setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
                        @Override
                        public void onYes() {
                            updatePrepackagedBundles(bundlesToUpdate);
                        }

                        @Override
                        public void onNo() {
                            handleDataPreparationCompleted(true);
                        }
                    });

                    view.askForUpdateAlert().show(
                        resourceManager.getString(StartupResources.UPDATE_IS_AVAILABLE_TITLE),
                        resourceManager.getString(StartupResources.UPDATE_IS_AVAILABLE_MESSAGE)
                    );
                } else {
                    updatePrepackagedBundles(bundlesToUpdate);
                }
            }
        });
    }

    /**
     * Posted to the main thread because it is called from installer and network callbacks as well
     * as from setup.
     */
    private void setMessage(final String message) {
        asyncManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.messageLabel().setText(message);
            }
        });
    }

    private void setProgress(final float progress) {
        asyncManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.loadingIndicator().setProgress(progress);
            }
        });
    }

    private void showAlert(final String title, final String message, final AlertWithOkButtonControl.OnCloseListener onCloseListener) {
        asyncManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.errorAlert().setOnCloseListener(onCloseListener);
                view.errorAlert().show(title, message);
            }
        });
    }

    /**
     * The parameters shadow the configuration and startupLink fields. The link is chosen in this
     * order: the argument, then the configured opening link, then a literal fallback.
     * navigationDone is never reset here, so once the token branch has navigated, later calls
     * register listeners that do nothing.
     */
    private void navigateTo(final ApplicationConfiguration configuration, final String startupLink) {
        asyncManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                String linkToUse = startupLink;

                String defaultAuthenticationServerName = null;
                String defaultAuthenticationUserName = null;

                if (linkToUse == null) {
                    linkToUse = configuration.getAppOpeningDeepLink();
                    if (linkToUse == null) {
                        linkToUse = "ondago://";
                    }
                }

                // Check if startup link is an authentication link
                final DeepLinkInfo linkToUseInfo = DeepLinkingParser.parse(linkToUse, configuration.getSupportedDeepLinkPrefixes());
                // An authentication link is not opened itself. It is replaced by the configured
                // opening link, and its server name and user name become defaults for the
                // authentication screen.
                if (linkToUseInfo.isValid() && linkToUseInfo.isForAuthentication()) {
                    linkToUse = configuration.getAppOpeningDeepLink();

                    defaultAuthenticationServerName = linkToUseInfo.getEvoualaServerName();
                    defaultAuthenticationUserName = linkToUseInfo.getUserName();
                }

                // When the settings file gave a default application id and the configured opening
                // link loads the applications list, the link is rebuilt to point at that
                // application. This overrides even a link passed in by the caller.
                if (defaultEvoualaApplicationId != null) {
                    DeepLinkInfo startingDeepLinkInfo = DeepLinkingParser.parse(configuration.getAppOpeningDeepLink(), configuration.getSupportedDeepLinkPrefixes());
                    if (startingDeepLinkInfo.isForGenericList() && startingDeepLinkInfo.isLoadEvoualaApplicationsList()) {
                        linkToUse = DeepLinkingBuilder.create(configuration.getBaseAppDomain())
                            .fromDeepLinkInfo(startingDeepLinkInfo)
                            .forApplication(defaultEvoualaApplicationId)
                            .build();
                    }
                }

                final String finalLinkToUse = linkToUse;

                final String finalDefaultAuthenticationServerName = defaultAuthenticationServerName;
                final String finalDefaultAuthenticationUserName = defaultAuthenticationUserName;
                // The field keeps the latest listener, which removes itself after the first
                // handled sign-in. Each call to navigateTo replaces it.
                authenticationListener = new AuthenticationManager.AuthenticationListener() {
                    @Override
                    public void handleUserSignedIn(AuthenticatedUser user) {
                        // Only the token-verified branch sets navigationDone to true. The other
                        // branches navigate without setting it.
                        if (!navigationDone) {
                            // A null user counts as anonymous, just like a user whose isAnonymous
                            // is true.
                            boolean userIsNotAnonymous = user != null && !user.isAnonymous();

                            if (userIsNotAnonymous) {
                                // Claims are refreshed for every signed-in user before any branch
                                // is chosen.
                                authenticationManager.updateUserClaims();
                            }

                            // Anonymous users with Ondago startup authentication have the splash
                            // screen finished first. They then see the landing page when one is
                            // configured, or the authentication screen otherwise.
                            if (!userIsNotAnonymous && configuration.isAuthenticateToOndagoAtStartup()) {
                                view.finish();

                                if (configuration.getLandingPage() != null) {
                                    navigationManager.navigateToLandingPage();
                                } else {
                                    navigationManager.navigateToAuthentication(finalLinkToUse, finalDefaultAuthenticationServerName, finalDefaultAuthenticationUserName,true);
                                }
                            } else if (!userIsNotAnonymous && configuration.isAuthenticateToEvoualaAtStartup()) {
                                // For anonymous users under this mode, a configured landing page
                                // means no navigation at all from this listener.
                                if (configuration.getLandingPage() != null) {
                                    // Skip default ondago authentication
                                } else {
                                    navigationManager.navigateToAuthentication(finalLinkToUse, finalDefaultAuthenticationServerName, finalDefaultAuthenticationUserName,true);
                                }
                            } else if (userIsNotAnonymous && configuration.isAuthenticateToEvoualaAtStartup()) {
                                // Signed-in users under this mode have their token verified. A
                                // valid token navigates once: an authentication link sends the
                                // user to the configured opening link, and any other link is
                                // opened as a URL. An invalid token goes to the authentication
                                // screen without finishing the splash screen, while a failed check
                                // goes there and does finish it.
                                evoualaRestAPIService.verifyAuthenticationToken(new EvoualaRestAPIService.VerifyAuthenticationTokenCallback() {
                                    @Override
                                    public void handleSuccess(boolean tokenValid) {
                                        if (tokenValid) {
                                            if (!navigationDone) {
                                                if (linkToUseInfo.isForAuthentication()) {
                                                    navigationManager.navigateTo(configuration.getAppOpeningDeepLink(), false);
                                                } else {
                                                    NetworkUrl networkUrl = new NetworkUrl(finalLinkToUse);
                                                    navigationManager.navigateToURL(networkUrl, false);
                                                }

                                                navigationDone = true;
                                            }
                                        } else {
                                            navigationManager.navigateToAuthentication(finalLinkToUse, finalDefaultAuthenticationServerName, finalDefaultAuthenticationUserName,true);
                                        }
                                    }

                                    @Override
                                    public void handleFailure(OndagoError e) {
                                        navigationManager.navigateToAuthentication(finalLinkToUse, finalDefaultAuthenticationServerName, finalDefaultAuthenticationUserName,true);

                                        view.finish();
                                    }
                                });
                            } else if (!userIsNotAnonymous && configuration.isAuthenticateToCustomAuthAtStartup()) {
                                if (configuration.isAuthenticateToAuth0()) {
                                    // Launching the Auth0 flow is skipped when the raw startup
                                    // link contains the substring auth0. The test uses the
                                    // startupLink parameter, not the rewritten link.
                                    if (startupLink == null || !startupLink.contains("auth0")) {
                                        auth0ServiceLaunchAuthenticationProcess(finalLinkToUse);
                                    }
                                } else {
                                    navigationManager.navigateToAuthentication(finalLinkToUse, finalDefaultAuthenticationServerName, finalDefaultAuthenticationUserName,true);
                                }
                            } else if (userIsNotAnonymous && configuration.isAuthenticateToCustomAuthAtStartup()) {
                                if (configuration.isAuthenticateToAuth0()) {
                                    // A valid token opens the link and finishes the splash screen,
                                    // unless the link contains auth0. An invalid token, or an
                                    // error during validation, starts the Auth0 flow again.
                                    authenticationManager.validateCustomAuthAccessToken()
                                        .then(result -> {
                                            if (result) {
                                                if (!finalLinkToUse.contains("auth0")) {
                                                    NetworkUrl networkUrl = new NetworkUrl(finalLinkToUse);
                                                    navigationManager.navigateToURL(networkUrl, true);
                                                    view.finish();
                                                }
                                            } else {
                                                auth0ServiceLaunchAuthenticationProcess(finalLinkToUse);
                                            }
                                        })
                                        .error(e -> {
                                            if (configuration.isAuthenticateToAuth0()) {
                                                auth0ServiceLaunchAuthenticationProcess(finalLinkToUse);
                                            } else {
                                                navigationManager.navigateToAuthentication(finalLinkToUse, finalDefaultAuthenticationServerName, finalDefaultAuthenticationUserName, true);
                                            }
                                        });
                                }
                            } else {
                                // Signed-in users with no special startup mode are sent straight
                                // to the link. The splash screen finishes only if navigateToURL
                                // returns true.
                                NetworkUrl networkUrl = new NetworkUrl(finalLinkToUse);
                                if (navigationManager.navigateToURL(networkUrl, true)) {
                                    view.finish();
                                }
                            }

                            // Reached after any branch, so each listener handles at most one
                            // sign-in while navigationDone is still false.
                            authenticationManager.removeAuthenticationListener(this);
                        }
                    }

                    @Override
                    public void handleUserDeletedAccount() {
                        // Do nothing for now
                    }

                    @Override
                    public void handleUserSignedOut(AuthenticatedUser user) {
                        // Do nothing for now
                    }
                };

                // Registered before the sign-in request, so a sign-in event fired during
                // ensureUserAuthenticated reaches the listener.
                authenticationManager.addAuthenticationListener(authenticationListener);

                // This callback only logs. Navigation is driven entirely by the listener, and a
                // failed sign-in leaves the splash screen showing.
                authenticationManager.ensureUserAuthenticated(true, new AuthenticationManager.AuthenticationSignInCallback() {
                    @Override
                    public void handleSignInSucceeded(AuthenticatedUser user) {
                        System.out.println("StartupController: User properly signed in");
                    }

                    @Override
                    public void handleSignInFailed(OndagoError e) {
                        System.out.println("StartupController: User sign in failed.");
                        // Do nothing, just stay on splash screen...
                    }
                });
            }
        });
    }

    /**
     * Clears the authentication-needed flag before launching, so resume does not start another
     * navigation for it. A non-null user logs an analytics login, opens the link and finishes the
     * splash screen. A null user leaves the screen as it is.
     */
    private void auth0ServiceLaunchAuthenticationProcess(String finalLinkToUse) {
        appStateManager.setAuthenticationIsNeeded(false);

        auth0AuthenticationService.launchAuthenticationProcess()
            .then(user -> {
                if (user != null) {
                    NetworkUrl networkUrl = new NetworkUrl(finalLinkToUse);
                    String authenticationMethod = "auth0";
                    analyticsManager.logAuthentication("login", authenticationMethod, null, null);
                    navigationManager.navigateToURL(networkUrl, true);
                    view.finish();
                }
            })
            .error(e -> {
                String title = e.getCode();
                String message = e.getEvent();
                // A detail starting with http turns the alert's close action into opening that
                // URL. After a 400 ms sleep inside a one-off async task, the app exits.
                if (e.getDetail().startsWith("http")) {
                    view.errorAlert().setOnCloseListener(() -> {
                        navigationManager.navigateToURL(e.getDetail(), true);
                        asyncManager.executeOnce(new AsyncManagerTask() {
                            @Override
                            protected void doExecute() {
                                try {
                                    Thread.sleep(400);
                                    navigationManager.exitApp();
                                } catch (InterruptedException ex) {
                                    throw new RuntimeException(ex);
                                }
                            }
                        });
                    });
                } else {
                    // Any other error shows its detail, and closing the alert retries the whole
                    // Auth0 launch. That can repeat for as long as the error keeps occurring.
                    message = e.getDetail();
                    view.errorAlert().setOnCloseListener(() -> auth0ServiceLaunchAuthenticationProcess(finalLinkToUse));
                }
                view.errorAlert().show(title, message);
            });
    }

    /**
     * Linear scan that returns the first candidate whose id equals bundleId, or null when none
     * matches.
     */
    private MapBundle findMapBundleById(String bundleId, List<MapBundle> candidates) {
        for (MapBundle candidate : candidates) {
            if (candidate.getId().equals(bundleId)) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Chains three steps: decide which bundles to install, ask permission when a download is
     * needed, then check free space and run one install task per bundle in parallel. A failure at
     * any step goes to callback.handleFailure.
     */
    private void installPrepackagedBundlesIfNecessary(final List<MapBundle> prepackagedBundles, final boolean forceInstallIfAlreadyAvailable, final MapBundleInstallationCallback callback) {
        checkMapBundlesInstallationStatus(prepackagedBundles, forceInstallIfAlreadyAvailable, new MapBundleInstallationCheckCallback() {
            @Override
            public void handleMapBundlesToInstall(List<MapBundle> bundlesToInstall) {
                askForInstallPermissionIfNecessary(bundlesToInstall, forceInstallIfAlreadyAvailable, new MapBundleInstallationCheckCallback() {
                    @Override
                    public void handleMapBundlesToInstall(List<MapBundle> bundlesToInstall) {
                        // An empty list skips installing and reports completion at once, so the
                        // update check still runs.
                        if (bundlesToInstall.size() > 0) {
                            checkForAvailableSpaceOnDevice(bundlesToInstall.get(0), new CheckAvailableSpaceCallback() {
                                @Override
                                public void handleEnoughSpaceAvailable() {
                                    callback.handleInstallactionStarted();

                                    // Records the bundles being installed, so
                                    // cancelCurrentDownload knows which installs to cancel.
                                    bundles = bundlesToInstall;

                                    // Install all content here
                                    final List<AsyncManagerTask> allTasks = new ArrayList<>();
                                    for (MapBundle bundle : bundlesToInstall) {
                                        AsyncManagerTask task = installPrepackagedBundle(bundle);

                                        allTasks.add(task);
                                    }

                                    asyncManager.executeInParallel(new AsyncManager.BatchCallback() {
                                        @Override
                                        public void onPreExecute() {
                                            // Do nothing
                                        }

                                        @Override
                                        public void onPostExecute() {
                                            // After all tasks end, the first error in task order
                                            // is reported, and any later errors are dropped. With
                                            // no error, installation counts as completed.
                                            OndagoError error = null;
                                            for (AsyncManagerTask task : allTasks) {
                                                if (task.getError() != null) {
                                                    error = task.getError();
                                                    break;
                                                }
                                            }

                                            if (error == null) {
                                                callback.handleInstallationCompleted();
                                            } else {
                                                callback.handleFailure(error);
                                            }
                                        }
                                    }, allTasks);
                                }

                                @Override
                                public void handleNotEnoughSpaceAvailable() {
                                    showAlert(
                                        resourceManager.getString(StartupResources.ERROR_NOT_ENOUGH_SPACE_TITLE),
                                        resourceManager.getString(StartupResources.ERROR_NOT_ENOUGH_SPACE_MESSAGE),
                                        new AlertWithOkButtonControl.OnCloseListener() {
                                            @Override
                                            public void handleClose() {
                                                // With too little space, nothing is installed. The
                                                // start button lets the user retry after freeing
                                                // storage.
                                                showStartDownloadButton();
                                            }
                                        });
                                }
                            });
                        } else {
                            callback.handleInstallationCompleted();
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError e) {
                        callback.handleFailure(e);
                    }
                });
            }

            @Override
            public void handleFailure(OndagoError e) {
                callback.handleFailure(e);
            }
        });
    }

    /**
     * Loads the installed list, applies any embedded upgrade, and fetches remote versions. It then
     * decides per prepackaged bundle what to install, using the remote version when one exists and
     * the prepackaged one otherwise.
     */
    private void checkMapBundlesInstallationStatus(final List<MapBundle> prepackagedMapBundles, final boolean forceInstallIfAlreadyAvailable, final MapBundleInstallationCheckCallback callback) {
        mapBundleDatasource.loadInstalledBundlesList(false, new MapBundleDatasource.ListMapBundlesDatasourceCallback() {
            @Override
            public void handleSuccess(final List<MapBundle> installedMapBundles) {
                updateInstalledBundlesWithPrepackagedBundleIfNecessary(installedMapBundles, prepackagedMapBundles, new UpdateWithPrepackagedBundleCallback() {
                    @Override
                    public void handleSuccess() {
                        loadRemoteVersionOfPrepackagedBundlesIfAvailable(prepackagedMapBundles, new MapBundleDatasource.ListMapBundlesDatasourceCallback() {
                            @Override
                            public void handleSuccess(List<MapBundle> remoteMapBundles) {
                                List<MapBundle> bundlesToInstall = new ArrayList<>();
                                for (MapBundle prepackagedBundle : prepackagedMapBundles) {
                                    MapBundle latestBundle = findMapBundleById(prepackagedBundle.getId(), remoteMapBundles);
                                    if (latestBundle == null) {
                                        latestBundle = prepackagedBundle;
                                    }

                                    // A bundle that is not installed uses the embedded copy when
                                    // its file is present, and the remote version otherwise. An
                                    // installed bundle is reinstalled only when forced or when its
                                    // installation is incomplete. For example, bundle A is
                                    // installed but incomplete and bundle B is missing with no
                                    // embedded file, so both A's remote version and B's remote
                                    // version are added.
                                    if (findMapBundleById(prepackagedBundle.getId(), installedMapBundles) == null) {
                                        // The prepackaged bundle is not installed yet.
                                        // Check if we can install it from the embedded packaged bundle in the app bundle.
                                        if (fileManager.isPrepackagedMapBundleAvailable(prepackagedBundle.getId())) {
                                            bundlesToInstall.add(prepackagedBundle);
                                        } else {
                                            bundlesToInstall.add(latestBundle);
                                        }
                                    } else {
                                        if (forceInstallIfAlreadyAvailable || !mapBundleInstaller.isInstallationComplete(latestBundle)) {
                                            bundlesToInstall.add(latestBundle);
                                        }
                                    }
                                }

                                callback.handleMapBundlesToInstall(bundlesToInstall);
                            }

                            @Override
                            public void handleFailure(OndagoError e) {
                                callback.handleFailure(e);
                            }
                        });

                    }

                    @Override
                    public void handleFailure(OndagoError e) {
                        callback.handleFailure(e);
                    }
                });
            }

            @Override
            public void handleFailure(OndagoError e) {
                callback.handleFailure(e);
            }
        });
    }

    /**
     * Acts only when exactly one installed bundle has a newer prepackaged version and that
     * bundle's embedded file is present. It then updates the installed bundle from the prepackaged
     * one. Zero matches, or two or more, report success without changing anything.
     */
    private void updateInstalledBundlesWithPrepackagedBundleIfNecessary(List<MapBundle> installedMapBundles, List<MapBundle> prepackagedMapBundles, UpdateWithPrepackagedBundleCallback callback) {
        List<MapBundle> bundlesToInstall = getNewerPrepackagedBundles(prepackagedMapBundles, installedMapBundles);
        if (bundlesToInstall != null && bundlesToInstall.size() == 1) {
            MapBundle prepackagedBundle = bundlesToInstall.get(0);
            if (prepackagedBundle != null) {
                MapBundle installedMapBundle = findMapBundleById(prepackagedBundle.getId(), installedMapBundles);
                if (installedMapBundle != null) {
                    if (fileManager.isPrepackagedMapBundleAvailable(installedMapBundle.getId())) {
                        mapBundleInstaller.update(installedMapBundle, prepackagedBundle, new MapBundleInstaller.MapBundleInstallerCallback() {
                            @Override
                            public void handleSuccess(MapBundle mapBundle, boolean fileMissing) {
                                callback.handleSuccess();
                            }

                            @Override
                            public void handleFailure(OndagoError e) {
                                callback.handleFailure(e);
                            }

                            @Override
                            public void handleDownloadProgress(long bytesDownloaded, long bytesToDownload, boolean connectionIsSlow) {
                                // Do nothing
                            }

                            @Override
                            public void handleInstallationProgress(float progress) {
                                // Do nothing
                            }

                            @Override
                            public void handleStartingInstallation() {
                                // Do nothing
                            }
                        });
                    } else {
                        // Nothing to do
                        callback.handleSuccess();
                    }
                } else {
                    // Nothing to do
                    callback.handleSuccess();
                }
            } else {
                // Nothing to do
                callback.handleSuccess();
            }
        } else {
            // Nothing to do
            callback.handleSuccess();
        }
    }

    /**
     * Returns the remote version of each prepackaged bundle where one exists, and the prepackaged
     * bundle otherwise. A poor or disallowed connection, or a failed remote fetch, returns the
     * prepackaged list unchanged. Only a failed quality check is reported as a failure.
     */
    private void loadRemoteVersionOfPrepackagedBundlesIfAvailable(final List<MapBundle> prepackagedMapBundles, final MapBundleDatasource.ListMapBundlesDatasourceCallback callback) {
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
            @Override
            public void handleSuccess(NetworkManager.NetworkConnectionQuality quality) {
                if (NetworkManager.NetworkConnectionQuality.GOOD.equals(quality) && canCheckForUpdates(quality)) {
                    mapBundleDatasource.loadRemoteBundlesList(false, false, new MapBundleDatasource.ListMapBundlesDatasourceCallback() {
                        @Override
                        public void handleSuccess(List<MapBundle> remoteMapBundles) {
                            List<MapBundle> bundles = new ArrayList<>();
                            for (MapBundle prepackagedBundle : prepackagedMapBundles) {
                                MapBundle latestBundle = findMapBundleById(prepackagedBundle.getId(), remoteMapBundles);
                                if (latestBundle != null) {
                                    bundles.add(latestBundle);
                                } else {
                                    bundles.add(prepackagedBundle);
                                }
                            }

                            callback.handleSuccess(bundles);
                        }

                        @Override
                        public void handleFailure(OndagoError e) {
                            // Do nothing for now
                            callback.handleSuccess(prepackagedMapBundles);
                        }
                    });
                } else {
                    callback.handleSuccess(prepackagedMapBundles);
                }
            }

            @Override
            public void handleFailure(OndagoError e) {
                callback.handleFailure(e);
            }
        });
    }

    /**
     * Keeps prepackaged bundles whose version is strictly greater than the installed one with the
     * same id. For example, installed 3 and prepackaged 4 is kept, while 4 and 4 is not. A null
     * list on either side returns an empty list.
     */
    private List<MapBundle> getNewerPrepackagedBundles(List<MapBundle> newPrepackagedBundles, List<MapBundle> installedMapBundles) {
        List<MapBundle> newerBundles = new ArrayList<>();
        if (newPrepackagedBundles != null && installedMapBundles != null) {
            for (MapBundle installedBundle : installedMapBundles) {
                MapBundle prepackagedBundle = findMapBundleById(installedBundle.getId(), newPrepackagedBundles);
                if (prepackagedBundle != null) {
                    if (prepackagedBundle.getVersion() > installedBundle.getVersion()) {
                        newerBundles.add(prepackagedBundle);
                    }
                }
            }
        }

        return newerBundles;
    }

    private AsyncManagerTask installPrepackagedBundle(final MapBundle prepackagedBundle) {
        AsyncManagerSyncTask task = new AsyncManagerSyncTask() {
            @Override
            protected void doExecute() {
                // false marks this as a first install rather than an update, so a confirmed cancel
                // shows the start button instead of navigating.
                currentlyUpdatingBundles = false;

                mapBundleInstaller.installPrepackagedBundle(prepackagedBundle, new MapBundleInstaller.MapBundleInstallerCallback() {
                    @Override
                    public void handleStartingInstallation() {
                        // Set when installing begins, meaning the download part has ended. resume
                        // reads it to decide whether it may navigate.
                        downloadCompleted = true;

                        setMessage(resourceManager.getString(StartupResources.PREPARING_DATA));

                        setProgress(-1);

                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The cancel button is hidden once installation starts, so the
                                // user can no longer cancel from this point.
                                view.cancelDownloadButton().hide(true);
                            }
                        });
                    }

                    @Override
                    public void handleInstallationProgress(float progress) {
                        // Math.round yields a whole number kept as a double. For example, 0.456
                        // gives 46.0%, and a rounded value of 0 shows no percentage at all.
                        double roundedProgressValue = Math.round(progress * 100.0);
                        String formattedProgress = roundedProgressValue > 0 ? roundedProgressValue + "%" : "";
                        String message = resourceManager.getString(StartupResources.PREPARING_DATA);
                        message += "   " + formattedProgress;

                        setMessage(message);
                    }

                    @Override
                    public void handleFailure(OndagoError e) {
                        // setCompleted with an error lets the batch's onPostExecute find the
                        // failure through getError.
                        setCompleted(true, e);
                    }

                    @Override
                    public void handleSuccess(MapBundle mapBundle, boolean fileMissing) {
                        setCompleted(true);
                    }

                    @Override
                    public void handleDownloadProgress(long bytesDownloaded, long bytesToDownload, boolean connectionIsSlow) {
                        // Bytes are converted to MiB and rounded. For example, 5,242,880 bytes
                        // gives 5.0 MB, and 2,621,440 of those bytes downloaded shows 50.0%.
                        double downloadFileSize = Math.round(bytesToDownload / 1024d / 1024d);
                        String downloadFileSizeParenthesis = "...";
                        if (downloadFileSize >= 0) {
                            downloadFileSizeParenthesis = " (" + downloadFileSize + " MB)...";
                        }

                        Double d1 = Double.valueOf(bytesDownloaded);
                        Double d2 = Double.valueOf(bytesToDownload);

                        Double percentageProgressDouble = d1 / d2;
                        double percentageProgress = Math.round(percentageProgressDouble * 100d);
                        String percentageProgressString = percentageProgress + "%";

                        // A slow connection switches the status text to the refreshing message.
                        // The size and percentage suffix stays the same.
                        if (connectionIsSlow) {
                            setMessage(resourceManager.getString(StartupResources.REFRESHING_DATA) + downloadFileSizeParenthesis + "   " + percentageProgressString);
                        } else {
                            setMessage(resourceManager.getString(StartupResources.DOWNLOADING_DATA) + downloadFileSizeParenthesis + "   " + percentageProgressString);
                        }

                        // Sends the indicator the raw 0 to 1 fraction, in place of the -1 set when
                        // installation started.
                        setProgress(bytesDownloaded / (float) bytesToDownload);
                    }
                });
            }
        };

        return task;
    }

    /**
     * Every outcome ends with handleDataPreparationCompleted(true): finished updates, a failure
     * after its alert, and too little space after its alert. A cancelled download ends the batch
     * silently, because cancelCurrentDownload has already moved on.
     */
    private void updatePrepackagedBundles(final List<MapBundle> bundlesToUpdate) {
        final MapBundleUpdateCallback callback = new MapBundleUpdateCallback() {
            @Override
            public void handleUpdateStarted() {
                setMessage(resourceManager.getString(StartupResources.UPDATE_IN_PROGRESS));

                setProgress(-1);

                showCancelDownloadButton();
            }

            @Override
            public void handleUpdateCompleted() {
                handleDataPreparationCompleted(true);
            }

            @Override
            public void handleFailure(OndagoError e) {
                if (e == null || !"network_download_cancelled".equals(e.getCode())) {
                    view.errorAlert().setOnCloseListener(new AlertWithOkButtonControl.OnCloseListener() {
                        @Override
                        public void handleClose() {
                            // The listener is cleared before navigating, so later uses of the
                            // shared error alert do not run this navigation again.
                            view.errorAlert().setOnCloseListener(null);
                            handleDataPreparationCompleted(true);
                        }
                    });

                    view.errorAlert().show(
                        resourceManager.getString(StartupResources.ERROR_WHILE_UPDATING_TITLE),
                        resourceManager.getString(StartupResources.ERROR_UNABLE_TO_UPDATE_PREPACKAGED_MAP)
                    );
                }
            }
        };

        // Install all content here
        if (bundlesToUpdate.size() > 0) {
            checkForAvailableSpaceOnDevice(bundlesToUpdate.get(0), new CheckAvailableSpaceCallback() {
                @Override
                public void handleNotEnoughSpaceAvailable() {
                    // Inform the user that we are good with the current version, but we will not update yet.
                    showAlert(
                        resourceManager.getString(StartupResources.ERROR_NOT_ENOUGH_SPACE_TITLE),
                        resourceManager.getString(StartupResources.ERROR_NOT_ENOUGH_SPACE_MESSAGE),
                        new AlertWithOkButtonControl.OnCloseListener() {
                            @Override
                            public void handleClose() {
                                handleDataPreparationCompleted(true);
                            }
                        });
                }

                @Override
                public void handleEnoughSpaceAvailable() {
                    callback.handleUpdateStarted();

                    // Records the bundles being updated, so cancelCurrentDownload can cancel them.
                    bundles = bundlesToUpdate;

                    // Install all content here
                    final List<AsyncManagerTask> allTasks = new ArrayList<>();
                    for (MapBundle bundleToUpdate : bundlesToUpdate) {
                        AsyncManagerTask task = updateInstalledBundle(bundleToUpdate);

                        allTasks.add(task);
                    }

                    asyncManager.executeInParallel(new AsyncManager.BatchCallback() {
                        @Override
                        public void onPreExecute() {
                            // Do nothing
                        }

                        @Override
                        public void onPostExecute() {
                            // The first error in task order decides the outcome. A single failed
                            // bundle reports failure for the whole batch.
                            OndagoError error = null;
                            for (AsyncManagerTask task : allTasks) {
                                if (task.getError() != null) {
                                    error = task.getError();
                                    break;
                                }
                            }

                            if (error == null) {
                                callback.handleUpdateCompleted();
                            } else {
                                callback.handleFailure(error);
                            }
                        }
                    }, allTasks);
                }
            });
        } else {
            callback.handleUpdateCompleted();
        }
    }

    /**
     * Only installed bundles that are also prepackaged are candidates. Versions are compared after
     * Math.ceil, so for example 2.3 and 2.9 both become 3 and count as equal, while 3.1 against
     * 2.9 gives 4 > 3 and needs an update.
     */
    private void checkMapBundlesUpdateStatus(final List<MapBundle> prepackagedMapBundles, final MapBundleUpdateCheckCallback callback) {
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
            @Override
            public void handleSuccess(NetworkManager.NetworkConnectionQuality quality) {
                if (NetworkManager.NetworkConnectionQuality.GOOD.equals(quality) && canCheckForUpdates(quality)) {
                    // checkingForUpdates is true only while the remote list loads. A cancel during
                    // that window skips confirmation and navigates on.
                    checkingForUpdates = true;

                    mapBundleDatasource.loadRemoteBundlesList(true, false, new MapBundleDatasource.ListMapBundlesDatasourceCallback() {
                        @Override
                        public void handleSuccess(List<MapBundle> remoteMapBundles) {
                            // The installed list is read synchronously from the local file here,
                            // unlike the asynchronous load used during installation.
                            List<MapBundle> installedMapBundles = mapBundleDatasource.loadInstalledBundlesLocalFile();

                            List<MapBundle> bundlesToUpdate = new ArrayList<>();
                            for (MapBundle installedBundle : installedMapBundles) {
                                if (findMapBundleById(installedBundle.getId(), prepackagedMapBundles) != null) {
                                    MapBundle remoteBundle = findMapBundleById(installedBundle.getId(), remoteMapBundles);
                                    if (remoteBundle != null && Math.ceil(remoteBundle.getVersion()) > Math.ceil(installedBundle.getVersion())) {
                                        bundlesToUpdate.add(installedBundle);
                                    }
                                }
                            }

                            checkingForUpdates = false;
                            callback.handleMapBundlesToUpdate(bundlesToUpdate);
                        }

                        @Override
                        public void handleFailure(OndagoError e) {
                            checkingForUpdates = false;
                            // A failed remote fetch counts as no updates, so startup continues
                            // with the installed data.
                            callback.handleMapBundlesToUpdate(new ArrayList<MapBundle>());
                        }
                    });
                } else {
                    checkingForUpdates = false;
                    callback.handleMapBundlesToUpdate(new ArrayList<MapBundle>());
                }
            }

            @Override
            public void handleFailure(OndagoError e) {
                callback.handleFailure(e);
            }
        });
    }

    private AsyncManagerTask updateInstalledBundle(final MapBundle installedBundle) {
        AsyncManagerSyncTask task = new AsyncManagerSyncTask() {
            @Override
            protected void doExecute() {
                // true marks this as an update, so a confirmed cancel navigates on with the
                // existing installed data.
                currentlyUpdatingBundles = true;

                mapBundleInstaller.update(installedBundle, new MapBundleInstaller.MapBundleInstallerCallback() {
                    @Override
                    public void handleStartingInstallation() {
                        // As with installs, this flag tells resume that the download phase has
                        // ended.
                        downloadCompleted = true;

                        setMessage(resourceManager.getString(StartupResources.PREPARING_DATA));

                        setProgress(-1);

                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                view.cancelDownloadButton().hide(true);
                            }
                        });
                    }

                    @Override
                    public void handleInstallationProgress(float progress) {
                        // Same rounding as the install task: a progress of 0.8 gives 80.0%, and 0
                        // shows no percentage.
                        double roundedProgressValue = Math.round(progress * 100.0);
                        String formattedProgress = roundedProgressValue > 0 ? roundedProgressValue + "%" : "";
                        String message = resourceManager.getString(StartupResources.PREPARING_DATA);
                        message += "   " + formattedProgress;

                        setMessage(message);
                    }

                    @Override
                    public void handleFailure(OndagoError e) {
                        setCompleted(true, e);
                    }

                    @Override
                    public void handleSuccess(MapBundle mapBundle, boolean fileMissing) {
                        setCompleted(true);
                    }

                    @Override
                    public void handleDownloadProgress(long bytesDownloaded, long bytesToDownload, boolean connectionIsSlow) {
                        // Same conversion as the install task: 10,485,760 bytes gives 10.0 MB, and
                        // a quarter of them downloaded shows 25.0%.
                        double downloadFileSize = Math.round(bytesToDownload / 1024d / 1024d);
                        String downloadFileSizeParenthesis = "...";
                        if (downloadFileSize >= 0) {
                            downloadFileSizeParenthesis = " (" + downloadFileSize + " MB)...";
                        }

                        Double d1 = Double.valueOf(bytesDownloaded);
                        Double d2 = Double.valueOf(bytesToDownload);

                        Double percentageProgressDouble = d1 / d2;
                        double percentageProgress = Math.round(percentageProgressDouble * 100d);
                        String percentageProgressString = percentageProgress + "%";

                        if (connectionIsSlow) {
                            setMessage(resourceManager.getString(StartupResources.REFRESHING_DATA) + downloadFileSizeParenthesis + "   " + percentageProgressString);
                        } else {
                            setMessage(resourceManager.getString(StartupResources.DOWNLOADING_DATA) + downloadFileSizeParenthesis + "   " + percentageProgressString);
                        }

                        // Passes the downloaded fraction straight to the indicator.
                        setProgress(bytesDownloaded / (float) bytesToDownload);
                    }
                });
            }
        };

        return task;
    }

    /**
     * During an update check, no confirmation is asked: the cancel is recorded in
     * updateCheckCancelled and navigation follows at once. Otherwise, confirming cancels every
     * bundle listed in the bundles field and ends preparation according to isFirstLaunch. A No
     * answer lets the work continue.
     */
    private void cancelCurrentDownload(final boolean isFirstLaunch) {
        if (checkingForUpdates) {
            updateCheckCancelled = true;
            handleDataPreparationCompleted(true);
        } else {
            view.confirmCancelDownloadAlert().setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
                @Override
                public void onYes() {
                    if (bundles != null) {
                        for (MapBundle bundle : bundles) {
                            mapBundleInstaller.cancelInstallOrUpdate(bundle);
                        }
                    }

                    handleDataPreparationCompleted(isFirstLaunch);
                }

                @Override
                public void onNo() {
                    // We do nothing here. Let's just continue and ignore the cancellation request
                }
            });

            view.confirmCancelDownloadAlert().show(
                resourceManager.getString(StartupResources.ARE_YOU_SURE_CANCEL_DOWNLOAD_TITLE),
                resourceManager.getString(StartupResources.ARE_YOU_SURE_CANCEL_DOWNLOAD_MESSAGE)
            );
        }
    }

    // Controls
    public interface StartupView {
        LoadingIndicatorControl loadingIndicator();

        LabelControl messageLabel();

        ButtonControl startDownloadButton();

        ButtonControl cancelDownloadButton();

        AlertWithButtonsControl askForDownloadAlert();

        AlertWithOkButtonControl errorAlert();

        AlertWithYesNoButtonControl askForUpdateAlert();

        AlertWithYesNoButtonControl confirmCancelDownloadAlert();

        LabelControl extraMessageLabel();

        LabelControl lockedMessageLabel();

        /**
         * Closes the startup screen. navigateTo calls it once it has handed navigation to another
         * screen, and in some branches before that navigation.
         */
        void finish();
    }

    /**
     * The callback fires on both success and failure, so the sync chain never stalls. A null
     * config, or a failed load, leaves the URL locator and the startup video setting untouched.
     */
    private void loadAppConfig(DoneCallback callback) {
        appConfigService.loadConfig(new BaseOndagoAPIService.ReadCallback<AppConfig>() {
            @Override
            public void handleSuccess(AppConfig config) {
                appConfig = config;

                if (appConfig != null) {
                    // Update URL Locator
                    urlLocator.setup(appConfig.getCatalogBundlesJSONUrl(), appConfig.getCatalogSectionsJSONUrl());

                    // Update configuration
                    configuration.setStartupVideoActivated(appConfig.isStartupVideoActivated());
                }

                callback.handleDone();
            }

            @Override
            public void handleFailure(OndagoError e) {
                appConfig = null;

                callback.handleDone();
            }
        });
    }

    // External app config link verification
    public interface LockedStateCallback {
        void handleAppIsLocked();

        void handleAppIsNotLocked();
    }

    /**
     * Only locally available lock info is consulted. A missing local entry counts as unlocked, so
     * installation continues.
     */
    private void verifyIfAppIsLocked(LockedStateCallback callback) {
        externalAppConfigService
            .loadAppLockInfo()
            .onLocal(info -> {
                handleAppLockInfo(callback, info);
            })
            .onLocalNotFound(e -> {
                callback.handleAppIsNotLocked();
            });
    }

    /**
     * Null info, or info that is not locked, continues installation. When the app is locked, the
     * lock message is shown in the content display language, or a generic string when no message
     * is set, and every other control is hidden.
     */
    private void handleAppLockInfo(LockedStateCallback callback, ExternalAppConfigService.AppLockInfo appLockInfo) {
        if (appLockInfo == null || !appLockInfo.isLocked()) {
            callback.handleAppIsNotLocked();
        } else {
            MultiValue<String> lockedMessage = appLockInfo.getLockMessage();
            if (lockedMessage != null) {
                String message = lockedMessage.get(settingsManager.getContentDisplayLanguage());
                view.lockedMessageLabel().setText(message);
            } else {
                view.lockedMessageLabel().setText(resourceManager.getString(StartupResources.PLEASE_THIS_APP_IS_LOCKED));
            }

            view.loadingIndicator().hide(false);
            view.startDownloadButton().hide(true);
            view.cancelDownloadButton().hide(true);
            view.messageLabel().hide(true);
            view.lockedMessageLabel().show(true);

            callback.handleAppIsLocked();
        }
    }

    // Reports whether the current OS version will soon be unsupported.
    // The message to show is also returned.

    private void willSoonBeUnsupported(OSVersionSupportCallback callback) {
        // Version keys are parsed as integers and the largest is compared with the current OS
        // version. The alert is due only when that maximum is at least the OS version and the
        // alert has not been shown yet. Any other case, or missing local info, reports false with
        // a null message.
        externalAppConfigService.loadAppSoonUnsupportedOSVersions()
            .onLocal(info -> {
                if (callback != null) {
                    if (info.getAndroidVersionToNotify() != null && !info.getAndroidVersionToNotify().isEmpty()
                            && environment.operatingSystem() == Environment.OperatingSystem.ANDROID) {
                        Set<String> orderedVersion = info.getAndroidVersionToNotify().keySet();
                        // The maximum is taken numerically, not by string order. For example, keys
                        // {"8", "9", "10"} give 10, whereas string comparison would give "9".
                        String maxVersionString = Collections.max(orderedVersion.stream().map(Integer::parseInt).collect(Collectors.toSet()))+"";
                        // The ternary applies to the whole condition. With a maximum of 11 and OS
                        // version 10, and the alert not yet shown, 11 < 10 is false, so the result
                        // is true. With a maximum of 9 on OS version 10, the result is false.
                        callback.handleWillNotBeSupported(
                                Integer.parseInt(maxVersionString) < Integer.parseInt(environment.getOperatingSystemVersion())
                                        ||  appStateManager.isUnsupportedOSVersionAlertShown() ? false:true,
                                generateVersionWillNotBeSupportedMessage(info.getAndroidVersionToNotify()));
                    } else if (info.getIOSVersionsToNotify() != null && !info.getIOSVersionsToNotify().isEmpty()
                            && environment.operatingSystem() == Environment.OperatingSystem.IOS) {
                        String maxVersionString = Collections.max(info.getIOSVersionsToNotify().keySet().stream().map(Integer::parseInt).collect(Collectors.toSet()))+"";
                        callback.handleWillNotBeSupported(
                                Integer.parseInt(maxVersionString) < Integer.parseInt(environment.getOperatingSystemVersion())  ||  appStateManager.isUnsupportedOSVersionAlertShown() ? false:true,
                                generateVersionWillNotBeSupportedMessage(info.getIOSVersionsToNotify()));
                    } else
                        callback.handleWillNotBeSupported(false, null);
                }
            })
            .onLocalNotFound(e->{
                callback.handleWillNotBeSupported(false, null);
            });
    }

    /**
     * Keys are sorted as strings, so "10" comes before "9". Each entry becomes one line made of
     * the OS full name, " : ", the map value and ".\n", after the disclaimer text.
     */
    private String generateVersionWillNotBeSupportedMessage(Map<String, String> unsupportedVersionsMap) {
        List<String> keys = new ArrayList<String>(unsupportedVersionsMap.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        sb.append(resourceManager.getString(StartupResources.THE_OS_WILL_BE_UNSUPPORTED_SOON_MESSAGE_PART_DISCLAIMER));
        for (String key : keys) {
            sb.append(environment.getOperatingSystemFullName(key));
            sb.append(" : ");
            sb.append(unsupportedVersionsMap.get(key));
            sb.append(".\n");
        }
        return sb.toString();
    }

    // Updates are checked only on a good connection, and only on Wi-Fi if the settings require it
    private boolean canCheckForUpdates(NetworkManager.NetworkConnectionQuality quality) {
        // Any quality other than GOOD returns false. GOOD on Wi-Fi always returns true, and GOOD
        // on any other connection type returns true only when the Wi-Fi-only setting is off.
        boolean connectionGood = NetworkManager.NetworkConnectionQuality.GOOD.equals(quality);
        boolean connectionSatisfyCriteria = false;
        if (connectionGood) {
            NetworkManager.NetworkConnectionType connectionType = networkManager.getConnectionType();
            if (ObjectUtils.areValuesEqual(NetworkManager.NetworkConnectionType.WIFI, connectionType) || !settingsManager.isCheckForUpdateOnlyOnWifi()) {
                connectionSatisfyCriteria = true;
            }
        }

        return connectionSatisfyCriteria;
    }

    // Members
    private final StartupView view;
    private final ApplicationConfiguration configuration;
    private final MapBundleDatasource mapBundleDatasource;
    private final MapBundleInstaller mapBundleInstaller;
    private final NavigationManager navigationManager;
    private final ResourceManager resourceManager;
    private final AsyncManager asyncManager;
    private final NetworkManager networkManager;
    private final FileManager fileManager;
    private final AuthenticationManager authenticationManager;
    private final MessagingManager messagingManager;
    private final AppConfigService appConfigService;
    private final SettingsManager settingsManager;
    private final DataSyncManager dataSyncManager;
    private final AlertManager alertManager;
    private final UrlLocator urlLocator;
    private final EvoualaRestAPIService evoualaRestAPIService;
    private final JSONParser jsonParser;
    private final AuthenticationServiceProvider authenticationServiceProvider;
    private final GPSTracker gpsTracker;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final ExternalAppConfigService externalAppConfigService;
    private final Auth0AuthenticationService auth0AuthenticationService;
    private final Environment environment;
    private final AnalyticsManager analyticsManager;
    private final AppStateManager appStateManager;
    /**
     * The bundles of the latest install or update batch. It stays null until one starts, and only
     * cancelCurrentDownload reads it.
     */
    private List<MapBundle> bundles;
    /**
     * true once a task reports that installing has started. continueInstallationProcess resets it
     * to false.
     */
    private boolean downloadCompleted;
    /**
     * Set once installation has been started after the tutorial. It makes resume restore the
     * cancel button instead of navigating.
     */
    private boolean setupStartedInstallation;
    /**
     * Updated by setup, and by resume when a new link arrives.
     */
    private String startupLink;
    private boolean setupFromNotificationInteraction;
    private boolean waitingForTutorialCompletion;
    private boolean currentlyUpdatingBundles;
    private boolean checkingForUpdates;
    /**
     * Set by a cancel during the update check, and never reset in this class.
     */
    private boolean updateCheckCancelled;
    private AuthenticationManager.AuthenticationListener authenticationListener;
    /**
     * Set only after the token-verified navigation. It stops later sign-in events from navigating
     * again.
     */
    private boolean navigationDone;
    /**
     * Filled from the settings companion file. When it is non-null, navigateTo may rewrite the
     * opening link to point at this application.
     */
    private String defaultEvoualaApplicationId;
}
