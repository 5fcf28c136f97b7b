/*
 * Coordinates sign-in, sign-out, account deletion and profile changes on top of an
 * AuthenticationSystem, adding analytics logging, navigation and listener notification around each
 * call. The constructor registers a loaded-user handler that first remaps the stored server name
 * from the app config, then checks network quality. From that it decides whether to verify a
 * stored session, re-authenticate with stored credentials, send the user to sign in, or accept the
 * user through finishHandleUserLoaded. That method sets the shared userLoaded flag, tells every
 * AuthenticationListener, saves user information and registers the device token. The notification
 * manager and service provider arrive only through setup, and the paths that use them rely on it
 * having run.
 */
package com.raldelio.ondagocommon.authentication;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.UserDatasource;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.model.AppConfig;
import com.raldelio.ondagocommon.model.user.UserInformation;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.service.AppConfigService;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.authentication.AuthenticationService;
import com.raldelio.ondagocommon.service.authentication.AuthenticationServiceProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds no user state of its own apart from userLoaded and the listener lists; the current user is
 * always read back from the AuthenticationSystem through getAuthenticatedUser.
 */
public class AuthenticationManager {

    /**
     * Receives sign-in from finishHandleUserLoaded and from the replay in
     * addAuthenticationListener, sign-out from SignOutListenerWrapper, and account deletion from
     * notifyUserDeletedAccount.
     */
    public interface AuthenticationListener {
        void handleUserSignedIn(AuthenticatedUser user);
        void handleUserSignedOut(AuthenticatedUser user);
        void handleUserDeletedAccount();
    }

    public interface AuthenticationSignInCallback {
        void handleSignInSucceeded(AuthenticatedUser user);
        void handleSignInFailed(OndagoError error);
    }

    public interface AuthenticationResetPasswordListener {
        void handleResetPasswordSucceeded();
        void handleResetPasswordFailed(OndagoError error);
    }

    public interface AuthenticationSignOutListener {
        void handleSignOutSucceeded();
        void handleSignOutFailed(OndagoError error);
    }

    public interface DeleteUserAccountListener {
        void handleSuccess();
        void handleFailure(OndagoError error);
    }

    /**
     * signOut collects one promise from each registered listener and waits for all of them before
     * the system sign-out runs.
     */
    public interface AuthenticationBeforeSignOutListener {
        Promise<Void> handleBeforeSignOut();
    }

    public interface ReAuthenticateUserListener{
        void reAuthenticateUserSucceeded();
        void reAuthenticateUserFailed(OndagoError error);
    }

    public interface UpdateEmailListener {
        void handleSuccess();

        void handleFailure(OndagoError authException);
    }

    public static final int AUTH_ERROR_USER_ALREADY_EXISTS = 1;

    public interface GetNewUserNameListener {
        void newUserNameProvided(String username);
    }

    public interface EmailExistsCallback {
        void onEmailExists(boolean exists);
    }

    public interface UpdatePasswordListener
    {
        void updateSucceeded();
        void updateFailed(OndagoError error);
        void requiresAuthException();
    }

    public interface UpdateUserProfileListener {
        void updateSucceed(String fullName,String Picture);
        void updateFailed(OndagoError error);
    }

    /**
     * Any registered provider that answers false stops navigateForUnauthenticatedUser from leaving
     * the current screen.
     */
    public interface AuthenticationStateProvider {
        boolean canNavigateToAuthenticationScreen();
    }

    private final AuthenticationSystem system;
    private final NavigationManager navigationManager;
    private final NetworkManager networkManager;
    private final UserDatasource userDatasource;
    private final AnalyticsManager analyticsManager;
    private final AppConfigService appConfigService;
    /**
     * Not final because it is filled by setup after construction; signOut and
     * finishHandleUserLoaded for a non-anonymous user call it directly.
     */
    private NewNotificationManager notificationManager;

    /**
     * Defaults to true; this class only stores and returns it through the setter and getter below.
     */
    private boolean pictureTaking = true;

    /**
     * Checked in order by canNavigateToAuthenticationScreen; an empty list allows navigation.
     */
    private List<AuthenticationStateProvider> authenticationStateProviders = new ArrayList<>();

    /**
     * Stays null until the first addAuthenticationListener call, so every reader checks for null
     * before iterating.
     */
    private List<AuthenticationListener> authenticationListeners;
    private List<AuthenticationBeforeSignOutListener> beforeSignOutListeners;

    /**
     * Set only by setup; the startup checks treat null as meaning no remote session can be
     * verified, while validateCustomAuthAccessToken and deleteUserAccountWithCustomAuth call it
     * without a null check.
     */
    private AuthenticationServiceProvider authenticationServiceProvider;

    /**
     * Leaves notificationManager and authenticationServiceProvider null, so setup must follow
     * before any user is loaded or signed out.
     */
    public AuthenticationManager(AuthenticationSystem system,
                                 NavigationManager navigationManager,
                                 UserDatasource userDatasource,
                                 AnalyticsManager analyticsManager,
                                 ApplicationConfiguration appConfig,
                                 NetworkManager networkManager,
                                 AppConfigService appConfigService) {
        this.system = system;
        this.navigationManager = navigationManager;
        this.networkManager = networkManager;
        this.userDatasource = userDatasource;
        this.analyticsManager = analyticsManager;
        this.appConfigService = appConfigService;

        beforeSignOutListeners = new ArrayList<>();

        // The handler fires when the system finishes loading the stored user, so the checks below
        // can start before setup is called unless the longer constructor was used.
        system.setAuthenticatedUserLoadedListener(new AuthenticationSystem.AuthenticatedUserLoadedListener() {
            @Override
            public void handleUserLoaded(AuthenticatedUser user) {
                // A load that finds no user counts as loaded at once; a restored user counts once
                // finishHandleUserLoaded runs. This flag is never reset, and
                // addAuthenticationListener uses it to replay sign-in to late listeners.
                if (user == null) {
                    userLoaded = true;
                }
                if (user != null) {
                    // inAnyCase runs the network check whether the config loaded or not, so a
                    // config failure only skips the server-name remapping and never blocks
                    // startup.
                    updateUserFromAppConfig(user)
                            .inAnyCase((v) -> networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                                @Override
                                public void handleSuccess(NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
                                    // Anonymous users go through the startup checks even on a poor
                                    // connection; a signed-in user on a poor connection is
                                    // accepted as it is.
                                    if (NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality) || user.isAnonymous()) {
                                        // With the flag off, every loaded user is accepted without
                                        // contacting a server.
                                        if (appConfig.isAuthenticateToEvoualaAtStartup()) {
                                            // Neither token kind is stored, or no server name is
                                            // stored, and no stored credentials can re-authenticate,
                                            // so there is no session to verify. Navigation
                                            // goes through navigateForUnauthenticatedUser, which
                                            // can still be vetoed by the state providers.
                                            if (((user.getEvoualaJWTToken() == null && user.getEvoualaAuthToken() == null) || user.getEvoualaServerName() == null)
                                                    && !(authenticationServiceProvider != null && user.getEvoualaServerName() != null && user.getEvoualaUsername() != null && user.getEvoualaPassword() != null)
                                                    && !(authenticationServiceProvider != null && appConfig.isAuthenticateToCustomAuthAtStartup() && user.getCustomAuthUserName() != null && user.getCustomAuthPassword() != null)) {
                                                navigateForUnauthenticatedUser(appConfig);
                                            } else if (authenticationServiceProvider != null && (user.getEvoualaJWTToken() != null || user.getEvoualaAuthToken() != null)) {
                                                authenticationServiceProvider.getService(user.getEvoualaServerName(), new AuthenticationServiceProvider.GetServiceCallback() {
                                                    @Override
                                                    public void handleAuthenticationService(AuthenticationService service) {
                                                        service.isAuthenticated(user, new AuthenticationService.AuthenticationVerificationCallback() {
                                                            @Override
                                                            public void handleSuccess(boolean isAuthenticated) {
                                                                if (!isAuthenticated) {
                                                                    navigationManager.navigateToAuthentication(appConfig.getAppOpeningDeepLink() != null ? appConfig.getAppOpeningDeepLink() : "ondago://", null, null, false);
                                                                } else {
                                                                    finishHandleUserLoaded(user);
                                                                }
                                                            }

                                                            // A check that cannot complete does not block
                                                            // startup; the stored user is accepted as loaded.
                                                            @Override
                                                            public void handleFailure(OndagoError error) {
                                                                finishHandleUserLoaded(user);
                                                            }
                                                        });
                                                    }
                                                });
                                            } else if (authenticationServiceProvider != null && user.getEvoualaServerName() != null && user.getEvoualaUsername() != null && user.getEvoualaPassword() != null) {
                                                authenticationServiceProvider.getService(user.getEvoualaServerName(), new AuthenticationServiceProvider.GetServiceCallback() {
                                                    @Override
                                                    public void handleAuthenticationService(AuthenticationService service) {
                                                        service.authenticate(user.getEvoualaUsername(), user.getEvoualaPassword(), new AuthenticationService.AuthenticationServiceCallback() {
                                                            @Override
                                                            public void handleSuccess(AuthenticatedUser signedInUser) {
                                                                // Passes the user returned by the service, not the
                                                                // stored one, so listeners and saved user
                                                                // information see the new session.
                                                                finishHandleUserLoaded(signedInUser);
                                                            }

                                                            @Override
                                                            public void handleFailure(OndagoError error) {
                                                                // The stored credentials no longer work, so the user
                                                                // is sent to sign in as when none were stored.
                                                                navigateForUnauthenticatedUser(appConfig);
                                                            }
                                                        });
                                                    }
                                                });
                                            } else {
                                                // Reached when neither token check nor
                                                // stored-credential sign-in applies; the custom-auth
                                                // startup setting then decides.
                                                if (appConfig.isAuthenticateToCustomAuthAtStartup()) {
                                                    if (user.getCustomAuthUserName() != null && user.getCustomAuthPassword() != null) {
                                                        // With a stored custom access token, the network is
                                                        // checked again before asking the service whether
                                                        // that session is still valid.
                                                        if (authenticationServiceProvider != null && user.getCustomAuthAccessToken() != null) {
                                                            networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                                                                @Override
                                                                public void handleSuccess(NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
                                                                    if (NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality)) {
                                                                        authenticationServiceProvider.getService(user.getEvoualaServerName(), new AuthenticationServiceProvider.GetServiceCallback() {
                                                                            @Override
                                                                            public void handleAuthenticationService(AuthenticationService service) {
                                                                                // A null service accepts the user without
                                                                                // verification, as does a connection that is not
                                                                                // GOOD.
                                                                                if (service != null) {
                                                                                    service.isAuthenticated(user, new AuthenticationService.AuthenticationVerificationCallback() {
                                                                                        @Override
                                                                                        public void handleSuccess(boolean isAuthenticated) {
                                                                                            if (isAuthenticated) {
                                                                                                finishHandleUserLoaded(user);
                                                                                            } else {
                                                                                                navigationManager.navigateToAuthentication(appConfig.getAppOpeningDeepLink() != null ? appConfig.getAppOpeningDeepLink() : "ondago://", null, null, false);
                                                                                            }
                                                                                        }

                                                                                        // Unlike the token check above, a failed
                                                                                        // verification here sends the user to sign in.
                                                                                        @Override
                                                                                        public void handleFailure(OndagoError error) {
                                                                                            navigationManager.navigateToAuthentication(appConfig.getAppOpeningDeepLink() != null ? appConfig.getAppOpeningDeepLink() : "ondago://", null, null, false);
                                                                                        }
                                                                                    });
                                                                                } else finishHandleUserLoaded(user);
                                                                            }
                                                                        });
                                                                    } else finishHandleUserLoaded(user);
                                                                }

                                                                @Override
                                                                public void handleFailure(OndagoError ondagoError) {
                                                                    finishHandleUserLoaded(user);
                                                                }
                                                            });
                                                        } else if (authenticationServiceProvider != null && user.getCustomAuthUserName() != null && user.getCustomAuthPassword() != null) {
                                                            networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                                                                @Override
                                                                public void handleSuccess(NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
                                                                    if (NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality)) {
                                                                        authenticationServiceProvider.getService(null, new AuthenticationServiceProvider.GetServiceCallback() {
                                                                            @Override
                                                                            public void handleAuthenticationService(AuthenticationService service) {
                                                                                service.authenticate(user.getCustomAuthUserName(), user.getCustomAuthPassword(), new AuthenticationService.AuthenticationServiceCallback() {
                                                                                    @Override
                                                                                    public void handleSuccess(AuthenticatedUser signedInUser) {
                                                                                        // Passes the newly signed-in user on to listeners
                                                                                        // and user-information storage.
                                                                                        finishHandleUserLoaded(signedInUser);
                                                                                    }

                                                                                    @Override
                                                                                    public void handleFailure(OndagoError error) {
                                                                                        navigationManager.navigateToAuthentication(appConfig.getAppOpeningDeepLink() != null ? appConfig.getAppOpeningDeepLink() : "ondago://", null, null, false);
                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                                    }
                                                                }

                                                                // The ping failing here sends the user to sign in
                                                                // rather than accepting the stored user.
                                                                @Override
                                                                public void handleFailure(OndagoError ondagoError) {
                                                                    navigationManager.navigateToAuthentication(appConfig.getAppOpeningDeepLink() != null ? appConfig.getAppOpeningDeepLink() : "ondago://", null, null, false);
                                                                }
                                                            });
                                                        } else {
                                                            finishHandleUserLoaded(user);
                                                        }
                                                    }
                                                    else {
                                                        navigationManager.navigateToAuthentication(appConfig.getAppOpeningDeepLink() != null ? appConfig.getAppOpeningDeepLink() : "ondago://", null, null, false);
                                                    }
                                                }
                                                else {
                                                    finishHandleUserLoaded(user);
                                                }
                                            }
                                        }
                                        else {
                                            finishHandleUserLoaded(user);
                                        }
                                    }
                                    else {
                                        finishHandleUserLoaded(user);
                                    }
                                }

                                // The quality check itself failed; the stored user is still
                                // accepted.
                                @Override
                                public void handleFailure(OndagoError error) {
                                    finishHandleUserLoaded(user);
                                }
                                }));
                }
            }
        });
    }

    /**
     * Same as the main constructor, then setup, so the notification manager and service provider
     * are ready before any loaded-user callback can use them.
     */
    public AuthenticationManager(AuthenticationSystem system,
                                 NavigationManager navigationManager,
                                 UserDatasource userDatasource,
                                 AnalyticsManager analyticsManager,
                                 NewNotificationManager notificationManager,
                                 ApplicationConfiguration appConfig,
                                 AuthenticationServiceProvider authenticationServiceProvider,
                                 NetworkManager networkManager,
                                 AppConfigService appConfigService) {
        this(system, navigationManager, userDatasource, analyticsManager, appConfig, networkManager, appConfigService);
        setup(notificationManager, authenticationServiceProvider);
    }

    /**
     * Replaces both collaborators; may be called after construction when they are created later.
     */
    public void setup(NewNotificationManager notificationManager, AuthenticationServiceProvider authenticationServiceProvider) {
        this.notificationManager = notificationManager;
        this.authenticationServiceProvider = authenticationServiceProvider;
    }

    /**
     * Chooses among three outcomes. A signed-in user is returned at once unless it is anonymous
     * and anonymity is refused; a missing user becomes an anonymous one when allowed; every other
     * case goes to the login screen. For example, an anonymous user with allowAnonymous false
     * opens login.
     */
    public void ensureUserAuthenticated(boolean allowAnonymous, final AuthenticationSignInCallback listener) {
        AuthenticatedUser user = getAuthenticatedUser();
        // listener is not null-checked on these paths, so callers must pass one.
        if (user != null) {
            if(allowAnonymous || !user.isAnonymous()) {
                listener.handleSignInSucceeded(user);
            } else {
                startAuthenticationProcess(allowAnonymous, listener);
            }
        } else if(allowAnonymous) {
            signInAsAnonymousUser(listener);
        } else {
            startAuthenticationProcess(allowAnonymous, listener);
        }
    }

    /**
     * Asks the system to reload locally stored user details; getAuthenticatedUser(true) uses it
     * when roles are missing.
     */
    public void loadUserLocalInfo() {
        system.loadUserLocalInfo();
    }

    /**
     * Returns the current user at once when it is acceptable; otherwise opens the login screen and
     * decides the outcome from whoever is signed in when that screen closes.
     */
    public void startAuthenticationProcess(boolean allowAnonymous, final AuthenticationSignInCallback listener) {
        AuthenticatedUser user = getAuthenticatedUser();
        if (user != null) {
            if(!user.isAnonymous() || allowAnonymous) {
                if (listener != null) {
                    listener.handleSignInSucceeded(user);
                }
                return;
            }
        }

        navigationManager.navigateToUserLogin(false, new NavigationManager.NavigationManagerCallback<Boolean>() {
            @Override
            public void handleNavigateBack(Boolean result) {
                if (listener != null) {
                    // Read again after navigation because the login screen may have signed a user
                    // in or out.
                    AuthenticatedUser user = getAuthenticatedUser();
                    if (user == null) {
                        // Code 0 with a fixed message marks that the login screen closed without
                        // leaving any user signed in.
                        OndagoError error = OndagoErrors.authenticationFailed(0, "user is null;");
                        analyticsManager.logInternalError("signIn", error);

                        listener.handleSignInFailed(error);
                    } else {
                        // Any user present counts as success here, even one that is still
                        // anonymous when anonymity was refused.
                        listener.handleSignInSucceeded(user);
                    }
                }
            }
        });
    }

    /**
     * Success is logged with the provider label before the caller hears of it; failures are logged
     * only when a callback is given, so a null callback silences both.
     */
    public void signInUsingFacebook(final AuthenticationSignInCallback callback) {
        system.signInUsingFacebook(new AuthenticationSystem.AuthenticationSystemSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser user) {
                analyticsManager.logAuthentication("signIn", "Facebook", null, null);

                if (callback != null) {
                    callback.handleSignInSucceeded(user);
                }
            }

            @Override
            public void handleSignInFailed(OndagoError error) {
                if (callback != null) {
                    analyticsManager.logInternalError("signIn", error);

                    callback.handleSignInFailed(error);
                }
            }
        });
    }

    /**
     * Follows the same wrapping as the Facebook sign-in, with "Apple" as the logged provider.
     */
    public void signInUsingApple(final AuthenticationSignInCallback callback) {
        system.signInUsingApple(new AuthenticationSystem.AuthenticationSystemSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser user) {
                analyticsManager.logAuthentication("signIn", "Apple", null, null);

                if (callback != null) {
                    callback.handleSignInSucceeded(user);
                }
            }

            @Override
            public void handleSignInFailed(OndagoError error) {
                if (callback != null) {
                    analyticsManager.logInternalError("signIn", error);

                    callback.handleSignInFailed(error);
                }
            }
        });
    }

    /**
     * Same wrapping as the other providers, logged as "Google".
     */
    public void signInUsingGoogle(final AuthenticationSignInCallback callback) {
        system.signInUsingGoogle(new AuthenticationSystem.AuthenticationSystemSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser user) {
                analyticsManager.logAuthentication("signIn", "Google", null, null);

                if (callback != null) {
                    callback.handleSignInSucceeded(user);
                }
            }

            @Override
            public void handleSignInFailed(OndagoError error) {
                if (callback != null) {
                    analyticsManager.logInternalError("signIn", error);

                    callback.handleSignInFailed(error);
                }
            }
        });
    }

    /**
     * Same wrapping; the system call receives the raw username and password.
     */
    public void signInUsingUsernamePassword(String username, String password, final AuthenticationSignInCallback callback) {
        system.signInUsingUsernamePassword(username, password, new AuthenticationSystem.AuthenticationSystemSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser user) {
                analyticsManager.logAuthentication("signIn", "UsernamePassword", null, null);

                if (callback != null) {
                    callback.handleSignInSucceeded(user);
                }
            }

            @Override
            public void handleSignInFailed(OndagoError error) {
                if (callback != null) {
                    analyticsManager.logInternalError("signIn", error);

                    callback.handleSignInFailed(error);
                }
            }
        });
    }

    /**
     * Success is logged with the action "login" while a failure is logged under "signIn", as in
     * the other sign-in methods.
     */
    public void loginUsingUsernamePassword(String username, String password, final AuthenticationSignInCallback callback) {
        system.loginUsingUsernamePassword(username, password, new AuthenticationSystem.AuthenticationSystemSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser user) {
                analyticsManager.logAuthentication("login", "UsernamePassword", null, null);

                if (callback != null) {
                    callback.handleSignInSucceeded(user);
                }
            }

            @Override
            public void handleSignInFailed(OndagoError error) {
                if (callback != null) {
                    analyticsManager.logInternalError("signIn", error);

                    callback.handleSignInFailed(error);
                }
            }
        });
    }

    /**
     * The listener is handed to the system as is, so its callbacks come straight from the system.
     */
    public void resetUserPassword(String email, final AuthenticationResetPasswordListener listener) {
        system.resetUserPassword(email, listener);
    }

    /**
     * Delegates the lookup; the callback is handed straight to the system.
     */
    public void checkIfEmailExists(String email, EmailExistsCallback callback) {
        system.checkIfEmailExists(email, callback);
    }

    public boolean isSignInWithAppleAvailable() {
        return system.isSignInWithAppleAvailable();
    }
    public boolean isUserLoggedWithSignInWithApple(){
        return system.isUserLoggedWithSignInWithApple();
    }

    /**
     * Sign out the current user
     *
     * @param listener the listener to call when the disconnection is completed
     */
    public void signOut(boolean navigateToStartupAfterSignOut, AuthenticationSignOutListener listener) {
        if (networkManager.isAnyNetworkConnectionAvailable()) {
            // Captured before sign-out so the wrapper can report this user to listeners
            // afterwards.
            final AuthenticatedUser signedOutUser = getAuthenticatedUser();
            if (signedOutUser != null) {
                // Unregisters the device token while the user's ID is still known, so
                // notifications stop for the account that is leaving.
                notificationManager.unregisterDeviceTokenForUserId(signedOutUser.getUID());
            }

            // One promise per before-sign-out listener, gathered in registration order; with no
            // listeners Promise.all gets an empty list.
            List<Promise<Void>> promises = new ArrayList<>();
            for (AuthenticationBeforeSignOutListener authenticationBeforeSignOutListener : beforeSignOutListeners) {
                promises.add(authenticationBeforeSignOutListener.handleBeforeSignOut());
            }
            // Sign-out runs whether the listeners' promises succeed or fail; for example, with two
            // listeners where one rejects, each sub-error is logged and the system sign-out still
            // starts.
            Promise.all(promises).then((success) -> {
                system.signOut(new SignOutListenerWrapper(listener, signedOutUser, navigateToStartupAfterSignOut));
            }).error((error) -> {
                List<OndagoError> subErrors = error.getSubErrors();
                if (subErrors != null ) {
                    for (OndagoError subError : subErrors) {
                        analyticsManager.logInternalError("signOut", subError);
                    }
                }
                system.signOut(new SignOutListenerWrapper(listener, signedOutUser, navigateToStartupAfterSignOut));
            });
        }
        else {
            listener.handleSignOutFailed(OndagoErrors.noNetworkConnection("User tries to logout while internet is down"));
        }
    }

    /**
     * Create a new anonymous user
     */
    public void signInAsAnonymousUser(final AuthenticationSignInCallback callback) {
        system.signInAsAnonymousUser(new AuthenticationSystem.AuthenticationSystemSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser user) {
                if (callback != null) {
                    callback.handleSignInSucceeded(user);
                }
            }

            @Override
            public void handleSignInFailed(OndagoError error) {
                if (callback != null) {
                    analyticsManager.logInternalError("signIn", error);

                    callback.handleSignInFailed(error);
                }
            }
        });
    }

    /**
     * The callback is used without a null check, so it must be given.
     */
    public void signInUsingCustomToken(String token, final AuthenticationSignInCallback callback) {
        system.signInUsingCustomToken(token, new AuthenticationSystem.AuthenticationSystemSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser user) {
                callback.handleSignInSucceeded(user);
            }

            @Override
            public void handleSignInFailed(OndagoError error) {
                analyticsManager.logInternalError("signIn", error);

                callback.handleSignInFailed(error);
            }
        });
    }

    /**
     * Resolves false when nobody is signed in; otherwise asks the service for the user's stored
     * server and resolves with its answer, or rejects with the service error. Needs the service
     * provider to be set.
     */
    public Promise<Boolean> validateCustomAuthAccessToken() {
        return new Promise<>(promiseCallback -> {
            AuthenticatedUser user = getAuthenticatedUser();
            if (user != null) {
                authenticationServiceProvider.getService(user.getEvoualaServerName(), (service) -> {
                    // Reads the current user again at check time instead of reusing the one
                    // captured above.
                    service.isAuthenticated(getAuthenticatedUser(), new AuthenticationService.AuthenticationVerificationCallback() {
                        @Override
                        public void handleSuccess(boolean isAuthenticated) {
                            promiseCallback.resolve(isAuthenticated);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            promiseCallback.reject(error);
                        }
                    });
                });
            } else promiseCallback.resolve(false);
        });
    }

    /**
     * Listeners are kept in registration order and a duplicate add stores the same listener twice.
     */
    public void addBeforeSignOutListener(AuthenticationBeforeSignOutListener listener) {
        beforeSignOutListeners.add(listener);
    }

    public void removeBeforeSignOutListener(AuthenticationBeforeSignOutListener listener) {
        beforeSignOutListeners.remove(listener);
    }

    /**
     * A listener added after startup already finished is sent handleUserSignedIn once at once, so
     * it does not miss a sign-in that happened earlier. A listener added twice is called twice.
     */
    public void addAuthenticationListener(AuthenticationListener listener) {
        if (authenticationListeners == null) {
            authenticationListeners = new ArrayList<>();
        }
        authenticationListeners.add(listener);

        // Both conditions are needed: userLoaded may be true from a load that found no user, and a
        // user may exist before its startup checks finish.
        if (getAuthenticatedUser() != null && userLoaded) {
            listener.handleUserSignedIn(getAuthenticatedUser());
        }
    }

    public void removeAuthenticationListener(AuthenticationListener listener) {
        if (listener != null && authenticationListeners != null) {
            authenticationListeners.remove(listener);
        }
    }

    public AuthenticatedUser getAuthenticatedUser() {
        return system.getAuthenticatedUser();
    }

    /**
     * Roles are only requested when missing or empty; the user is returned straight away, so its
     * roles may still be empty on return.
     */
    public AuthenticatedUser getAuthenticatedUser(boolean loadRolesIfMissing) {
        AuthenticatedUser user = getAuthenticatedUser();

        if (loadRolesIfMissing && user!=null && (user.getRoles()==null || user.getRoles().isEmpty())) {
            loadUserLocalInfo();
        }

        return user;
    }

    public void updateUserClaims() {
        system.updateUserClaims();
    }

    /**
     * The listener goes straight to the system, so requiresAuthException comes from the system's
     * own handling.
     */
    public void updatePassword(String password, final UpdatePasswordListener listener) {
        system.updatePassword(password, listener);

    }

    public void updateEmail(String email, UpdateEmailListener listener) {
        system.updateEmail(email, listener);
    }

    /**
     * With a user signed in, the system deletes the account and success reaches the caller before
     * the authentication listeners; a failure reaches only the caller.
     */
    public void deleteUserAccount(final DeleteUserAccountListener listener) {
        if(getAuthenticatedUser() != null) {
            system.deleteUserAccount(new DeleteUserAccountListener() {
                @Override
                public void handleSuccess() {
                    if (listener != null) {
                        listener.handleSuccess();
                    }
                    notifyUserDeletedAccount();
                }

                @Override
                public void handleFailure(OndagoError error) {
                    if (listener != null) {
                        listener.handleFailure(error);
                    }
                }
            });
            return;
        }
        else {
            // Without a signed-in user nothing is deleted, yet the caller is told it succeeded.
            if(listener != null) {
                listener.handleSuccess();
            }
        }

        // Reached only when no user was signed in; listeners are still told of the deletion.
        notifyUserDeletedAccount();
    }

    /**
     * Iterates over a copy so a listener may remove itself during the callback without disturbing
     * the loop.
     */
    private void notifyUserDeletedAccount() {
        if (authenticationListeners != null) {
            List<AuthenticationListener> authenticationListenersClone = new ArrayList<>(authenticationListeners);
            for (AuthenticationListener authenticationListener : authenticationListenersClone) {
                authenticationListener.handleUserDeletedAccount();
            }
        }
    }

    /**
     * Deletes through the service for the user's stored server, by user ID, and passes the
     * callback on directly; authentication listeners are not notified on this path.
     */
    public void deleteUserAccountWithCustomAuth(DeleteUserAccountListener callback) {
        AuthenticatedUser user = getAuthenticatedUser();
        authenticationServiceProvider.getService(user.getEvoualaServerName(), new AuthenticationServiceProvider.GetServiceCallback() {
            @Override
            public void handleAuthenticationService(AuthenticationService service) {
                service.deleteUserAccountWithUserId(user.getUID(), callback);
            }
        });
    }

    /**
     * Delegated as is; the listener reports the system's outcome.
     */
    public void reAuthenticateUser(String password, ReAuthenticateUserListener listener) {
        system.reAuthenticateUser(password, listener);
    }

    /**
     * Passes the new display name and picture URL to the system; the listener receives both back
     * on success.
     */
    public void updateUserProfile(String displayName, String pictureUrl, AuthenticationManager.UpdateUserProfileListener listener) {
        system.updateUserProfil(displayName, pictureUrl, listener);
    }

    public void setPictureTaking(boolean pictureTaking) {
        this.pictureTaking = pictureTaking;
    }

    public boolean getPictureTaking() {
        return pictureTaking;
    }

    /**
     * Registration order decides the order in which the providers are asked.
     */
    public void addAuthenticationStateProvider(AuthenticationStateProvider authenticationStateProvider) {
        authenticationStateProviders.add(authenticationStateProvider);
    }


    public void removeAuthenticationStateProvider(AuthenticationStateProvider authenticationStateProvider) {
        authenticationStateProviders.remove(authenticationStateProvider);
    }


    /**
     * False until the system first reports no user, or a loaded user reaches finishHandleUserLoaded.
     */
    private boolean userLoaded = false;

    /**
     * Adapts the system's sign-out result into listener notification, a fresh anonymous session,
     * optional navigation and the caller's outcome.
     */
    private class SignOutListenerWrapper implements AuthenticationSystem.AuthenticationSystemSignOutListener {
        private final AuthenticationSignOutListener listener;
        private final AuthenticatedUser signedOutUser;
        private final boolean navigateToStartupAfterSignOut;

        public SignOutListenerWrapper(AuthenticationSignOutListener listener, AuthenticatedUser signedOutUser, boolean navigateToStartupAfterSignOut) {
            this.listener = listener;
            // The user captured before sign-out, so listeners receive the account that left rather
            // than whatever the system reports afterwards.
            this.signedOutUser = signedOutUser;
            this.navigateToStartupAfterSignOut = navigateToStartupAfterSignOut;
        }

        @Override
        public void handleSignOutSucceeded() {
            if (authenticationListeners != null) {
                // Copied so listeners may unregister while being notified.
                List<AuthenticationListener> cloneList = new ArrayList<>(authenticationListeners);
                for (AuthenticationListener authenticationListener : cloneList) {
                    authenticationListener.handleUserSignedOut(signedOutUser);
                }
            }
            signInAsAnonymousUser(new AuthenticationSignInCallback() {
                @Override
                public void handleSignInSucceeded(AuthenticatedUser user) {
                    if (navigateToStartupAfterSignOut) {
                        // Goes to the startup screen only after the anonymous session exists.
                        navigationManager.navigateToStartup(null, false, false);
                    }

                    if (listener != null) {
                        listener.handleSignOutSucceeded();
                    }
                }

                @Override
                public void handleSignInFailed(OndagoError error) {
                    // signInAsAnonymousUser failed
                    if (listener != null) {
                        // The sign-out itself succeeded, but the caller sees a failure carrying
                        // the anonymous sign-in error.
                        listener.handleSignOutFailed(error);
                    }
                }
            });
        }

        @Override
        public void handleSignOutFailed(OndagoError error) {
            if (listener != null) {
                listener.handleSignOutFailed(error);
            }
        }
    }

    /**
     * Marks the startup load finished, tells every listener of the sign-in, then creates or
     * refreshes the stored user information. A non-anonymous user also gets its device token
     * registered, which needs setup to have run.
     */
    public void finishHandleUserLoaded(AuthenticatedUser user) {
        userLoaded = true;
        if (authenticationListeners != null) {
            List<AuthenticationListener> authenticationListenersClone = new ArrayList<>(authenticationListeners);
            for (AuthenticationListener listener : authenticationListenersClone) {
                listener.handleUserSignedIn(user);
            }
        }
        // An absent record creates a new one; an existing record is refreshed. A failed load is
        // ignored, so no record is written then.
        userDatasource.loadUserInformation(user.getUID(), new UserDatasource.LoadUserInformationCallback() {
            @Override
            public void handleSuccess(UserInformation userInformation) {
                if (userInformation == null) {
                    createAndSaveUserInformation(user, null);
                }
                else {
                    updateUserInformation(user, userInformation, null);
                }
            }

            @Override
            public void handleFailure(OndagoError error) {

            }
        });

        if (!user.isAnonymous()) {
            notificationManager.registerDeviceTokenForUserId(user.getUID());
        }
    }

    /**
     * Starts an empty record keyed by the user's ID and lets updateUserInformation fill and save
     * it.
     */
    private void createAndSaveUserInformation(AuthenticatedUser user, UserDatasource.SaveCallback callback) {
        UserInformation userInformation = new UserInformation();
        userInformation.setUid(user.getUID());
        updateUserInformation(user, userInformation, callback);
    }

    /**
     * Overwrites email, display name and photo URL from the authenticated user and stamps the
     * login time in whole seconds; for example 5432999 milliseconds becomes 5432 through integer
     * division. A null callback ignores the save result.
     */
    private void updateUserInformation(AuthenticatedUser user, UserInformation userInformation, UserDatasource.SaveCallback callback) {
        userInformation.setEmail(user.getEmail());
        userInformation.setDisplayName(user.getDisplayName());
        userInformation.setPhotoUrl(user.getPhotoUrl());
        userInformation.setLastLoginTimestampInSeconds(System.currentTimeMillis() / 1000);
        userDatasource.saveUserInformation(user, userInformation, new UserDatasource.SaveCallback() {
            @Override
            public void handleSuccess() {
                if (callback != null) {
                    callback.handleSuccess();
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (callback != null) {
                    callback.handleFailure(error);
                }
            }
        });
    }

    /**
     * Anonymous sessions count as not authenticated even though a user object exists.
     */
    public boolean isUserAuthenticated() {
        AuthenticatedUser user = getAuthenticatedUser();
        return (user != null && !user.isAnonymous());
    }

    /**
     * The config load only orders this step after a round trip; its result is not read, and
     * success and failure take the same path. A configured landing page is preferred over the
     * authentication screen.
     */
    private void navigateForUnauthenticatedUser(ApplicationConfiguration appConfig) {
        appConfigService.loadConfig(new BaseOndagoAPIService.ReadCallback<AppConfig>() {
            @Override
            public void handleSuccess(AppConfig config) {
                // When any state provider refuses, nothing happens and the user stays on the
                // current screen.
                if (canNavigateToAuthenticationScreen()) {
                    if (appConfig.getLandingPage() != null) {
                        navigationManager.navigateToLandingPage();
                    }
                    else {
                        navigationManager.navigateToAuthentication(appConfig.getAppOpeningDeepLink() != null ? appConfig.getAppOpeningDeepLink() : "ondago://", null, null, false);
                    }
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                if (canNavigateToAuthenticationScreen()) {
                    if (appConfig.getLandingPage() != null) {
                        navigationManager.navigateToLandingPage();
                    }
                    else {
                        navigationManager.navigateToAuthentication(appConfig.getAppOpeningDeepLink() != null ? appConfig.getAppOpeningDeepLink() : "ondago://", null, null, false);
                    }
                }
            }
        });
    }

    /**
     * Returns true when no providers are registered; otherwise stops at the first provider that
     * answers false.
     */
    private boolean canNavigateToAuthenticationScreen() {
        boolean canNavigate = true;
        for (AuthenticationStateProvider authenticationStateProvider : authenticationStateProviders) {
            canNavigate = authenticationStateProvider.canNavigateToAuthenticationScreen();
            if (!canNavigate) {
                break;
            }
        }
        return canNavigate;
    }

    /**
     * Resolves once the config is read, after renaming the user's server when the config maps it.
     * For example, a mapping from "a" to "b" makes a user stored with "a" move to "b" through the
     * system; unmapped or null names are left as they are. A config failure rejects, but the
     * caller continues in any case.
     */
    private Promise<Void> updateUserFromAppConfig(AuthenticatedUser user) {
        return new Promise<>(promiseCallback -> {
            appConfigService.loadConfig(new BaseOndagoAPIService.ReadCallback<AppConfig>() {
                @Override
                public void handleSuccess(AppConfig config) {
                    if (config != null) {
                        Map<String, String> evoualaServerNameMapping = config.getEvoualaServerNameMapping();
                        if (evoualaServerNameMapping != null) {
                            String evoualaServerName = user.getEvoualaServerName();
                            if (evoualaServerName != null && evoualaServerNameMapping.containsKey(evoualaServerName)) {
                                String newEvoualaServerName = evoualaServerNameMapping.get(evoualaServerName);
                                // The change is made through the system, which keeps the user
                                // record; this class does not alter the user object itself.
                                system.updateEvoualaServerNameForUser(user, newEvoualaServerName);
                            }
                        }
                    }
                    // Resolves even when the config is null or has no mapping, so startup always
                    // continues.
                    promiseCallback.resolve(null);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    promiseCallback.reject(error);
                }
            });
        });
    }
}
