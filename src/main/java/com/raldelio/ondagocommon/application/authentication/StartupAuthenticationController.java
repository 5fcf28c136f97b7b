/*
 * Drives the startup sign-in screen. setup stores optional prefill values and loads the app config
 * asynchronously, and only after that does it wire the view's inputs and buttons. Pressing
 * Connect, or the password field's keyboard action, runs connect. connect checks network quality,
 * resolves the server name, validates the inputs and asks the provider for an authentication
 * service. The server name comes from a prefix in the email field, or from the server field, which
 * the loaded config may map to a workspace URL. On success the entered values are saved, the login
 * is logged to analytics and navigation goes to the stored deep link.
 */
package com.raldelio.ondagocommon.application.authentication;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.model.AppConfig;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.AppConfigService;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.authentication.AuthenticationService;
import com.raldelio.ondagocommon.service.authentication.AuthenticationServiceProvider;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.ui.control.event.OnKeyboardActionButtonPressedListener;

import java.util.Map;

public class StartupAuthenticationController {

    /**
     * Screen abstraction: the controller reads and writes the form only through these accessors,
     * and calls dismiss after a successful login has navigated away.
     */
    public interface StartupAuthenticationView {
        TextInputControl serverNameTextInput();
        TextInputControl emailTextInput();
        TextInputControl passwordTextInput();
        ButtonControl backButton();
        ButtonControl connectButton();
        LoadingIndicatorControl loadingIndicator();
        AlertWithOkButtonControl errorAlert();
        void dismiss();
    }

    private final ResourceManager resourceManager;
    private final NavigationManager navigationManager;
    private final AuthenticationServiceProvider authenticationServiceProvider;
    private final SettingsManager settingsManager;
    private final AnalyticsManager analyticsManager;
    private final ApplicationConfiguration applicationConfig;
    private final AppConfigService appConfigService;
    private final NetworkManager networkManager;
    /**
     * When true the back button is shown and leads to the landing page; otherwise it is hidden.
     */
    private boolean isInstantiatedByLoadingPage;
    /**
     * Stays null until loadConfig succeeds; connect checks it before mapping a workspace name, so
     * a failed config load only disables that mapping.
     */
    private AppConfig appConfig;

    private final StartupAuthenticationView view;

    /**
     * Destination handed to navigateTo after a successful login.
     */
    private String deepLinkAfterSuccessfulAuthentication;
    /**
     * Prefill values given to setup; null means fall back to the values last saved in
     * SettingsManager after a successful login.
     */
    private String defaultServerName;
    private String defaultUserName;

    public StartupAuthenticationController(StartupAuthenticationView view, ResourceManager resourceManager, NavigationManager navigationManager, AuthenticationServiceProvider authenticationServiceProvider, SettingsManager settingsManager, AnalyticsManager analyticsManager, ApplicationConfiguration applicationConfig, AppConfigService appConfigService, NetworkManager networkManager, boolean isInstantiatedByLoadingPage) {
        this.view = view;
        this.resourceManager = resourceManager;
        this.navigationManager = navigationManager;
        this.authenticationServiceProvider = authenticationServiceProvider;
        this.settingsManager = settingsManager;
        this.analyticsManager = analyticsManager;
        this.applicationConfig = applicationConfig;
        this.appConfigService = appConfigService;
        this.networkManager = networkManager;
        this.isInstantiatedByLoadingPage = isInstantiatedByLoadingPage;
    }

    /**
     * Must be called before the screen is usable: no placeholder, text or listener is set until
     * the config callback runs setupUI.
     */
    public void setup(String deepLinkAfterSuccessfulAuthentication, String defaultServerName, String defaultUserName) {
        this.deepLinkAfterSuccessfulAuthentication = deepLinkAfterSuccessfulAuthentication;
        this.defaultServerName = defaultServerName;
        this.defaultUserName = defaultUserName;

        this.appConfigService.loadConfig(new BaseOndagoAPIService.ReadCallback<AppConfig>() {
            @Override
            public void handleSuccess(AppConfig appConfig) {
                StartupAuthenticationController.this.appConfig = appConfig;

                setupUI();
            }

            @Override
            public void handleFailure(OndagoError error) {
                // A config failure is not fatal; the form is still built and appConfig stays null.
                setupUI();
            }
        });
    }

    private void setupUI() {
        view.serverNameTextInput().setPlaceHolder(resourceManager.getString(StartupAuthenticationResources.SERVER_NAME_PLACE_HOLDER));

        // A caller-supplied server name takes precedence over the remembered one; the same rule
        // applies to the user name below.
        if (defaultServerName != null) {
            view.serverNameTextInput().setText(defaultServerName);
        } else {
            view.serverNameTextInput().setText(settingsManager.getLastAuthenticationEnteredServerName());
        }

        // The server field is hidden when the server comes from the email prefix (allowed-servers
        // mode) or may be left blank (custom authentication at startup).
        if (this.applicationConfig.isAuthenticateToCustomAuthAtStartup() || this.applicationConfig.isConnectOnlyToAllowedServers()) {
            view.serverNameTextInput().hide(false);
        } else {
            view.serverNameTextInput().show(false);
        }

        view.emailTextInput().setPlaceHolder(resourceManager.getString(StartupAuthenticationResources.EMAIL_PLACE_HOLDER));

        if (defaultUserName != null) {
            view.emailTextInput().setText(defaultUserName);
        } else {
            view.emailTextInput().setText(settingsManager.getLastAuthenticationEnteredUserName());
        }

        view.passwordTextInput().setPlaceHolder(resourceManager.getString(StartupAuthenticationResources.PASSWORD_PLACE_HOLDER));
        // The password field's keyboard action triggers the same connect flow as the button, so
        // both paths share the network check and validation.
        view.passwordTextInput().setOnKeyboardActionButtonPressedListener(new OnKeyboardActionButtonPressedListener() {
            @Override
            public void handleActionButtonPressed() {
                connect();
            }
        });

        view.connectButton().setTitle(resourceManager.getString(StartupAuthenticationResources.CONNECT_BUTTON).toUpperCase());

        view.connectButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl view) {
                connect();
            }
        });

        view.backButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl view) {
                navigationManager.navigateToLandingPage();
            }
        });

        if (isInstantiatedByLoadingPage) {
            view.backButton().show(true);
        } else {
            view.backButton().hide(true);
        }
    }

    private void connect() {
        // Shown before the network check; every outcome below hides it again before showing an
        // alert or navigating.
        view.loadingIndicator().show(true);

        // Only a GOOD result within the typical-good ping timeout lets the login proceed; any
        // other quality or a check failure shows the server-unreachable alert.
        this.networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
            @Override
            public void handleSuccess(NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
                if (NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality)) {
                    String serverName;
                    ExtractionResult extractionResult = null;

                    if (applicationConfig.isConnectOnlyToAllowedServers()) {
                        extractionResult = extractServerNameFromEmailField();
                        serverName = extractionResult.serverUrl;
                    } else {
                        serverName = view.serverNameTextInput().getText();

                        // With a loaded config, a workspace name typed by the user is replaced by
                        // its full authentication server name; a name the config does not know
                        // (null lookup) is used as typed.
                        if ((serverName != null) && (appConfig != null)){
                            String fullWorkspaceUrl = appConfig.getAuthenticationServerNameForWorkspace(serverName);
                            if (fullWorkspaceUrl != null) {
                                serverName = fullWorkspaceUrl;
                            }
                        }
                    }

                    // A null or blank server is rejected unless custom authentication at startup
                    // is enabled, in which case getService receives it as is. In allowed-servers
                    // mode this also catches a prefix missing from the map.
                    if (((serverName == null) || (serverName.trim().isEmpty())) && (!(applicationConfig.isAuthenticateToCustomAuthAtStartup()))) {
                        view.loadingIndicator().hide(true);
                        view.errorAlert().show(
                                resourceManager.getString(StartupAuthenticationResources.ERROR_MISSING_INFO_TITLE),
                                resourceManager.getString(StartupAuthenticationResources.ERROR_SERVER_NAME_MANDATORY));
                        return;
                    }

                    final String email;
                    // Uses the email with its prefix stripped when it was extracted, otherwise the
                    // raw field text.
                    if (extractionResult != null) {
                        email = extractionResult.email;
                    } else {
                        email = view.emailTextInput().getText();
                    }

                    // Whitespace-only values count as missing, but the untrimmed text is what gets
                    // sent to authenticate.
                    if ((email == null) || (email.trim().isEmpty())) {
                        view.loadingIndicator().hide(true);
                        view.errorAlert().show(
                                resourceManager.getString(StartupAuthenticationResources.ERROR_MISSING_INFO_TITLE),
                                resourceManager.getString(StartupAuthenticationResources.ERROR_EMAIL_MANDATORY));
                        return;
                    }

                    final String password = view.passwordTextInput().getText();

                    if ((password == null) || (password.trim().isEmpty())) {
                        view.loadingIndicator().hide(true);
                        view.errorAlert().show(
                                resourceManager.getString(StartupAuthenticationResources.ERROR_MISSING_INFO_TITLE),
                                resourceManager.getString(StartupAuthenticationResources.ERROR_PASSWORD_MANDATORY));
                        return;
                    }

                    // Effectively final copy so the nested callbacks can capture the resolved
                    // server name.
                    final String finalServerName = serverName;

                    // The provider picks the service for the resolved server; a null service gets
                    // the same wrong-credentials alert as a rejected login.
                    authenticationServiceProvider.getService(serverName, new AuthenticationServiceProvider.GetServiceCallback() {
                        @Override
                        public void handleAuthenticationService(AuthenticationService service) {
                            if (service != null) {
                                service.authenticate(email, password, new AuthenticationService.AuthenticationServiceCallback() {
                                    @Override
                                    public void handleSuccess(AuthenticatedUser user) {
                                        // What is remembered depends on the mode. Allowed-servers
                                        // mode saves the resolved URL and the stripped email.
                                        // Normal mode saves the raw field texts, so a workspace
                                        // typed as "acme" is saved as "acme", not as its mapped
                                        // URL.
                                        if (applicationConfig.isConnectOnlyToAllowedServers()) {
                                            settingsManager.setLastAuthenticationEnteredServerName(finalServerName);
                                            settingsManager.setLastAuthenticationEnteredUserName(email);
                                        } else {
                                            settingsManager.setLastAuthenticationEnteredServerName(view.serverNameTextInput().getText());
                                            settingsManager.setLastAuthenticationEnteredUserName(view.emailTextInput().getText());
                                        }
                                        // Both values are set before a single saveValues call.
                                        settingsManager.saveValues();

                                        // Logs the resolved server name, not the typed one.
                                        analyticsManager.logAuthentication("login", "UsernamePasswordEvouala", finalServerName, user.getEvoualaUsername());

                                        view.loadingIndicator().hide(true);
                                        // Navigates to the deep link stored by setup before
                                        // dismissing this screen.
                                        navigationManager.navigateTo(deepLinkAfterSuccessfulAuthentication, true);
                                        view.dismiss();
                                    }

                                    @Override
                                    public void handleFailure(OndagoError error) {
                                        view.loadingIndicator().hide(true);
                                        view.errorAlert().show(
                                                resourceManager.getString(StartupAuthenticationResources.ERROR_CANNOT_CONNECT_TITLE),
                                                resourceManager.getString(StartupAuthenticationResources.ERROR_CANNOT_LOGIN_WITH_USERNAME_PASSWORD));
                                    }
                                });
                            } else {
                                view.loadingIndicator().hide(true);
                                view.errorAlert().show(
                                        resourceManager.getString(StartupAuthenticationResources.ERROR_CANNOT_CONNECT_TITLE),
                                        resourceManager.getString(StartupAuthenticationResources.ERROR_CANNOT_LOGIN_WITH_USERNAME_PASSWORD));
                            }
                        }
                    });
                } else {
                    view.loadingIndicator().hide(true);
                    view.errorAlert().show(
                            resourceManager.getString(StartupAuthenticationResources.ERROR_CANNOT_CONNECT_TITLE),
                            resourceManager.getString(StartupAuthenticationResources.ERROR_SERVER_UNREACHABLE));
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                view.loadingIndicator().hide(true);
                view.errorAlert().show(
                        resourceManager.getString(StartupAuthenticationResources.ERROR_CANNOT_CONNECT_TITLE),
                        resourceManager.getString(StartupAuthenticationResources.ERROR_SERVER_UNREACHABLE));
            }
        });
    }

    // The email field may hold "prefix:email"; the prefix selects an allowed server, otherwise "default" is used.
    private ExtractionResult extractServerNameFromEmailField() {
        String email = this.view.emailTextInput().getText();
        String prefix = null;

        if (email != null) {
            // Only an exact two-part split is treated as prefix:email. "a:b:c" stays whole and
            // uses the "default" entry. "acme:" splits to one element, because Java drops trailing
            // empty strings, so it also stays whole. ":jane" gives prefix "" and email "jane".
            String[] split = email.split(":");
            if (split.length == 2) {
                prefix = split[0];
                email = split[1];
            }
        }

        // A null map, or a prefix absent from it, leaves serverName null, which connect rejects as
        // a missing server unless custom authentication at startup is on.
        Map<String, String> allowedServersToConnectWithPrefixes = this.applicationConfig.getAllowedServersToConnectWithPrefixes();
        String serverName = null;
        if (allowedServersToConnectWithPrefixes != null) {
            if (prefix != null) {
                serverName = allowedServersToConnectWithPrefixes.get(prefix);
            } else {
                serverName = allowedServersToConnectWithPrefixes.get("default");
            }
        }

        return new ExtractionResult(serverName, email);
    }

    /**
     * Pairs the server URL with the prefix-stripped email, so connect gets both from one read of
     * the email field.
     */
    private static class ExtractionResult {
        private final String serverUrl;
        private final String email;

        public ExtractionResult(String serverUrl, String email) {
            this.serverUrl = serverUrl;
            this.email = email;
        }
    }
}
