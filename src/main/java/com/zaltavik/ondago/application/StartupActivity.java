/*
 * Runs the startup screen: it builds a StartupController from the engine's services and serves as
 * that controller's view, handing it labels, buttons, a progress bar and alerts registered in a
 * NativeControlImplManager. onCreate sets up the controls and controller, starts a background
 * sign-in check, then waits for the GPS recorder's state to choose between setup from a
 * notification payload, normal setup, or closing the activity. setupController runs
 * controller.setup once per instance, guarded by setupCompleted. onNewIntent defers a setup to
 * onResume; otherwise onResume passes Auth0 redirects to WebAuthProvider or resumes the
 * controller. onDestroy queues a task that may replace the environment's package version with the
 * version of the single installed map bundle.
 */
package com.zaltavik.ondago.application;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.auth0.android.provider.WebAuthProvider;
import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.bundle.MapBundleInstaller;
import com.raldelio.ondagocommon.application.startup.StartupController;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.Auth0AuthenticationService;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.DataSyncManager;
import com.raldelio.ondagocommon.datasource.MapBundleDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.gps.tracker.GPSTracker;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.messaging.MessagingManager;
import com.raldelio.ondagocommon.model.MapBundle;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.UrlLocator;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.service.AppConfigService;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.service.ExternalAppConfigService;
import com.raldelio.ondagocommon.service.authentication.AuthenticationServiceProvider;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.tundra.utils.ObjectUtils;
import com.zaltavik.models.Version;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;
import com.zaltavik.shared.mobile.engine.EngineMobile;
import com.zaltavik.shared.platform.Environment;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class StartupActivity extends OndagoActivity implements StartupController.StartupView {

    /**
     * Created once in onCreate and handed back unchanged by the view getters at the end, so the
     * controller always works with these same alert instances.
     */
    private AlertWithOkButtonControl errorAlert;
    private AlertWithYesNoButtonControl askForUpdateAlert;
    private AlertWithYesNoButtonControl confirmCancelDownloadAlert;
    private AlertWithButtonsControl askForDownloadAlert;

    private StartupController controller;
    private NativeControlImplManager controlManager;

    /**
     * Intent extra key for a deep link; setupController reads it only when the intent carries no
     * data URI.
     */
    public static final String PARAM_DEEP_LINK = "deepLink";
    /**
     * Boolean extra read in setupController and passed to controller.setup; it defaults to false
     * when absent.
     */
    public static final String PARAM_FORCE_INSTALLATION = "forceInstallation";
    /**
     * Boolean extra copied into tutorialCompleted in onCreate and later passed to
     * controller.resume from onResume.
     */
    public static final String BACK_FROM_TUTORIAL = "backFromTutorial";

    private boolean tutorialCompleted = false;
    /**
     * Set to true once controller.setup has run; it blocks any further setup from setupController
     * or from the new-intent branch of onResume.
     */
    private boolean setupCompleted = false;
    /**
     * Set by onNewIntent so the next onResume runs setup against the replacement intent.
     */
    private boolean mustSetupForNewIntent;
    /**
     * Ensures the new-intent setup in onResume runs at most once, even if several new intents
     * arrive.
     */
    private boolean setupedFromNewIntent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById call below, or those lookups would
        // return null.
        super.setContentView(R.layout.activity_startup);

        getSupportActionBar().hide();

        // The logo separator and partner logo only become visible when the configuration asks for
        // them; otherwise they keep the visibility set in the layout.
        if (OndagoApplication.sharedInstance().getEngine().applicationConfiguration().mustShowPartnerLogo()) {
            findViewById(R.id.logo_separation).setVisibility(View.VISIBLE);
            findViewById(R.id.partner_logo).setVisibility(View.VISIBLE);
        }

        // Each view is registered under its own resource id, and the view getters later fetch
        // typed controls by that same id.
        controlManager = new NativeControlImplManager();
        controlManager.addControl(R.id.message_label, findViewById(R.id.message_label));
        controlManager.addControl(R.id.lock_message_label, findViewById(R.id.lock_message_label));
        controlManager.addControl(R.id.extra_message_label, findViewById(R.id.extra_message_label));
        controlManager.addControl(R.id.progress_bar, findViewById(R.id.progress_bar));
        controlManager.addControl(R.id.start_download_button, findViewById(R.id.start_download_button));
        controlManager.addControl(R.id.cancel_download_button, findViewById(R.id.cancel_download_button));

        errorAlert = controlManager.newAlertWithOkButtonControl(this);
        askForUpdateAlert = controlManager.newAlertWithYesNoButtonControl(this);
        confirmCancelDownloadAlert = controlManager.newAlertWithYesNoButtonControl(this);
        askForDownloadAlert = controlManager.newAlertWithButtonsControl(this);

        final OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();

        final ApplicationConfiguration applicationConfiguration = engine.applicationConfiguration();
        final MapBundleDatasource mapBundleDatasource = engine.mapBundleDatasource();
        final MapBundleInstaller mapBundleInstaller = engine.mapBundleInstaller();
        final NavigationManager navigationManager = engine.navigationManager();
        final ResourceManager resourceManager = engine.resourceManager();
        final AsyncManager asyncManager = engine.asyncManager();
        final NetworkManager networkManager = engine.networkManager();
        final FileManager fileManager = engine.fileManager();
        final AuthenticationManager authenticationManager = engine.authenticationManager();
        final MessagingManager messagingManager = engine.messagingManager();
        final AppConfigService appConfigService = engine.appConfigService();
        final SettingsManager settingsManager = engine.settingsManager();
        final DataSyncManager dataSyncManager = engine.dataSyncManager();
        final AlertManager alertManager = engine.alertManager();
        final UrlLocator urlLocator = engine.urlLocator();
        final EvoualaRestAPIService evoualaRestAPIService = engine.evoualaRestAPIService();
        final JSONParser jsonParser = engine.jsonParser();
        final AuthenticationServiceProvider authenticationServiceProvider = engine.authenticationServiceProvider();
        final GPSTracker gpsTracker = engine.gpsTracker();
        final FeatureAvailabilityManager featureAvailabilityManager = engine.featureAvailabilityManager();
        final ExternalAppConfigService externalAppConfigService = engine.externalAppConfigService();
        final Auth0AuthenticationService auth0AuthenticationService = engine.auth0AuthenticationService();
        AnalyticsManager analyticsManager = engine.analyticsManager();

        // The controller takes this activity as its view, together with every engine service it
        // needs, so all startup logic runs in the controller and this class only supplies controls
        // and lifecycle events.
        controller = new StartupController(this, applicationConfiguration, mapBundleDatasource, mapBundleInstaller, navigationManager,
                resourceManager, asyncManager, networkManager, fileManager, authenticationManager, messagingManager, appConfigService, settingsManager, dataSyncManager, alertManager, urlLocator, evoualaRestAPIService, jsonParser, authenticationServiceProvider, gpsTracker, featureAvailabilityManager, externalAppConfigService, auth0AuthenticationService, analyticsManager, engine.environment(), engine.appStateManager());

        // Once a non-null user is signed in, network quality is tested with the typical ping
        // timeout, and location sharing is stopped only when the quality is GOOD. Sign-in or
        // network failures are ignored and do not affect setup.
        authenticationManager.ensureUserAuthenticated(true, new AuthenticationManager.AuthenticationSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser user) {
                if (user != null) {
                    networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                        @Override
                        public void handleSuccess(NetworkManager.NetworkConnectionQuality quality) {
                            if (ObjectUtils.areValuesEqual(NetworkManager.NetworkConnectionQuality.GOOD, quality))
                                engine.shareLocationManager().stopSharingCurrentLocation();
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            //intentionally left blank
                        }
                    });
                }
            }

            @Override
            public void handleSignInFailed(OndagoError error) {
                //do nothing
            }
        });


        // The recording state arrives through a callback, so the setup choice is made inside it
        // and not directly in onCreate. The first branch runs when this activity is not the task
        // root and was opened by the launcher's MAIN intent, or when recording is active; a null
        // isRecording counts as not recording.
        OndagoApplication.sharedInstance().getEngine().gpsRecorder().isRecording().inAnyCase(isRecording -> {
            if ( (!isTaskRoot()
                    && getIntent() != null
                    && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                    && getIntent().getAction() != null
                    && getIntent().getAction().equals(Intent.ACTION_MAIN)) || (isRecording != null && isRecording)) {

                // A notification payload under "jsonData" takes priority and goes to
                // setupFromUserTouchingNotification instead of setupController.
                if (getIntent() != null
                        && getIntent().getExtras() != null
                        && getIntent().getExtras().containsKey("jsonData")) {

                    Log.d(StartupActivity.class.getSimpleName(), "Setup from notification");
                    String jsonData = getIntent().getExtras().getString("jsonData");
                    Log.d(StartupActivity.class.getSimpleName(), jsonData);
                    controller.setupFromUserTouchingNotification(jsonData);

                } else if (isRecording != null && isRecording) {
                    setupController();
                } else {
                    // Without a payload and without recording, a launcher tap that produced an
                    // extra startup instance just closes it, leaving the activities below it in
                    // the task in front.
                    finish();
                }
            } else {
                boolean usingDeepLink = false;
                boolean forceInstallation = getIntent() != null && getIntent().getBooleanExtra(PARAM_FORCE_INSTALLATION, false);

                // On a normal launch, a notification payload is still handled first, and
                // usingDeepLink then stops the normal setup below from running as well.
                if(getIntent() != null
                        && getIntent().getExtras() != null
                        && getIntent().getExtras().containsKey("jsonData")) {

                    Log.d(StartupActivity.class.getSimpleName(), "Setup from notification");
                    String jsonData = getIntent().getExtras().getString("jsonData");
                    Log.d(StartupActivity.class.getSimpleName(), jsonData);
                    controller.setupFromUserTouchingNotification(jsonData);
                    usingDeepLink = true;
                }

                // The tutorial flag is captured here so that onResume can pass it to
                // controller.resume.
                if (getIntent() != null && getIntent().getExtras() != null) {
                    if (getIntent().getExtras().containsKey(BACK_FROM_TUTORIAL)) {
                        tutorialCompleted = getIntent().getExtras().getBoolean(BACK_FROM_TUTORIAL);
                    }
                }

                if (!usingDeepLink) {
                    Log.d(StartupActivity.class.getSimpleName(), "Setup normally");
                    setupController();
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent replaces the one this activity was created with, so getIntent() returns
        // it from here on.
        super.onNewIntent(intent);
        setIntent(intent);
        // Setup is not done here; it waits for onResume, which runs after onNewIntent.
        mustSetupForNewIntent = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs setup for a new intent only when no setup has happened yet in this instance. For
        // example, an activity that is already set up and receives a new intent falls through to
        // the else branch and resumes the controller with the new intent's data string.
        if (mustSetupForNewIntent && !setupedFromNewIntent && !setupCompleted) {
            setupController();
            setupedFromNewIntent = true;
        } else {
            // A missing intent gives a null data string, which makes the controller resume with no
            // link.
            String dataString = getIntent() != null?getIntent().getDataString():null;
            // When Auth0 login is enabled, a data URI containing "auth0" is treated as the login
            // redirect and handed to WebAuthProvider.resume to finish the web sign-in, and the
            // controller is not resumed.
            if (dataString != null &&
                    OndagoApplication.sharedInstance().getEngine().applicationConfiguration().isAuthenticateToAuth0() &&
                    dataString.contains("auth0")) {
                WebAuthProvider.resume(getIntent());
            } else {
                controller.resume(dataString, tutorialCompleted);
            }
            Log.d(StartupActivity.class.getSimpleName(), "onResume: " + getIntent().getDataString());
        }
    }

    @Override
    protected void onDestroy() {
        // Queued through executeOnce before super.onDestroy, so the work runs as a background
        // task. When exactly one bundle is installed and the application name is not "Ondago", the
        // environment's package details are rebuilt with the same name and code versions but with
        // a Version built from that bundle's version, for example one bundle at "2.3" gives
        // package version "2.3". A null list or any other count leaves the package details as they
        // are.
        OndagoApplication.sharedInstance().getEngine().asyncManager().executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                List<MapBundle> mapBundles = OndagoApplication.sharedInstance().getEngine().mapBundleDatasource().loadInstalledBundlesLocalFile();
                if (mapBundles != null && mapBundles.size() == 1 && !OndagoApplication.sharedInstance().getEngine().applicationConfiguration().getApplicationName().equals("Ondago")) {
                    Environment.PackageDetails packageDetails = EngineMobile.INSTANCE.getEnvironment().getPackageDetails();
                    EngineMobile.INSTANCE.getEnvironment().setPackageDetails(new Environment.PackageDetails(packageDetails.getNameVersion(),
                            packageDetails.getCodeVersion(),
                            new Version(mapBundles.get(0).getVersion())));
                }
            }
        });

        super.onDestroy();
    }

    private void setupController() {
        if (!setupCompleted) {
            // A missing extra gives false.
            boolean forceInstallation = getIntent().getBooleanExtra(PARAM_FORCE_INSTALLATION, false);
            // The deep link comes from the intent's data URI first; only when that is null does
            // the PARAM_DEEP_LINK string extra supply it, and it may stay null.
            String deepLink = getIntent() != null ? getIntent().getDataString() : null;
            if (deepLink == null) deepLink = getIntent() != null ? getIntent().getStringExtra(PARAM_DEEP_LINK) : null;

            // settings.ini is looked up in the app-specific external files directory; its content
            // stays null when the file is absent, and also when it cannot be read.
            File settingsFile = new File(getExternalFilesDir(null), "settings.ini");
            String settingsFileContent = null;
            if (settingsFile.exists()) {
                settingsFileContent = loadSettingsFile(settingsFile);
            }
            controller.setup(deepLink, forceInstallation, settingsFileContent);
            // Marked complete only after controller.setup returns, so an exception thrown from
            // setup leaves setup possible on a later call.
            setupCompleted = true;
        }
    }

    /**
     * Reads the file line by line and joins the lines with no separator, so "a=1" followed by
     * "b=2" becomes "a=1b=2". Text is decoded with the platform default charset, and any exception
     * is printed and turns into a null result instead of being thrown.
     */
    private String loadSettingsFile(File settingsFile) {
        String content = null;
        //Read text from file
        try {
            StringBuilder text = new StringBuilder();

            FileInputStream fstream = new FileInputStream(settingsFile);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
            // Closing the DataInputStream also closes the FileInputStream it wraps.
            in.close();
            content = text.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        return content;
    }

    /*
     * View
     */

    @Override
    public LabelControl messageLabel() {
        // Each control getter looks up the view registered under the same id in onCreate and
        // returns it as the control type the controller expects.
        return controlManager.labelControl(R.id.message_label);
    }

    @Override
    public LabelControl lockedMessageLabel() {
        return controlManager.labelControl(R.id.lock_message_label);
    }

    @Override
    public LabelControl extraMessageLabel() {
        return controlManager.labelControl(R.id.extra_message_label);
    }

    @Override
    public ButtonControl startDownloadButton() {
        return controlManager.buttonControl(R.id.start_download_button);
    }

    @Override
    public ButtonControl cancelDownloadButton() {
        return controlManager.buttonControl(R.id.cancel_download_button);
    }

    @Override
    public LoadingIndicatorControl loadingIndicator() {
        return controlManager.loadingIndicatorControl(R.id.progress_bar);
    }

    @Override
    public AlertWithOkButtonControl errorAlert() {
        // The alert getters return the fields created in onCreate, so repeated calls give the same
        // instance.
        return errorAlert;
    }

    @Override
    public AlertWithYesNoButtonControl askForUpdateAlert() {
        return askForUpdateAlert;
    }

    @Override
    public AlertWithYesNoButtonControl confirmCancelDownloadAlert() {
        return confirmCancelDownloadAlert;
    }

    @Override
    public AlertWithButtonsControl askForDownloadAlert() {
        return askForDownloadAlert;
    }
}
