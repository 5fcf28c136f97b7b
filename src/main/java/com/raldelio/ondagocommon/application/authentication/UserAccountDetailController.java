/*
 * Builds and drives the user profile screen: each time it is set up, it reads the current
 * authenticated user and either fills a sign-in panel (no user, or an anonymous one) or a
 * signed-in panel of profile actions. Buttons hand work to the navigation, alert, authentication,
 * camera, network and file-storage managers, and their callbacks write results back into the view.
 * The photo flow runs network check, then a remove-or-change dialog, then camera or gallery, an
 * optional resize, an upload, and finally a profile update that refreshes the image and labels.
 * Changing the email and deleting an account first ask for the password again through a promise.
 * Sign-in, sign-out and returning from the login or create-account screens all call setup again,
 * so the panel matches the new authentication state.
 */
package com.raldelio.ondagocommon.application.authentication;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.resource.authentication.UserAccountDetailResources;
import com.raldelio.ondagocommon.application.resource.authentication.UserLoginResources;
import com.raldelio.ondagocommon.authentication.Auth0AuthenticationService;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.camera.CameraManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.resource.TextResource;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityResources;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.utils.GenericBitmapUtils;

/**
 * Controller for one profile view; it holds no user data of its own and reads the current user
 * from the authentication manager each time it needs it, so the values it shows come from that
 * manager.
 */
public class UserAccountDetailController {
    /**
     * View contract the controller writes into; its accessors are called again at each use rather
     * than cached.
     */
    private final UserAccountDetailView view;
    /**
     * Source of the current user, the picture-taking flag and every sign-in, sign-out, profile,
     * email and delete operation used here.
     */
    private final AuthenticationManager authenticationManager;
    private final NavigationManager navigationManager;
    private final ResourceManager resourceManager;
    /**
     * Factory used to shrink uploaded photos and to build the fallback avatar when the user has no
     * photo URL.
     */
    private final GenericBitmapFactory genericBitmapFactory;
    private final AnalyticsManager analyticsManager;
    private final ApplicationConfiguration applicationConfig;
    private final CameraManager cameraManager;
    private final FirebaseManager firebaseManager;
    /**
     * Second factory, used only to load the user's photo from a URL; kept apart from
     * genericBitmapFactory although both have the same type.
     */
    private final GenericBitmapFactory bitmapFactory;
    /**
     * Built in the constructor from the resource manager rather than injected; turns sign-in
     * errors into the title and message shown in alerts.
     */
    private final AuthenticationErrorBuilder errorBuilder;
    /**
     * Gates profile editing (name and photo) and message management independently of the static
     * application configuration.
     */
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final AlertManager alertManager;
    /**
     * Used to test connection quality before a picture change is allowed.
     */
    private final NetworkManager networkManager;
    private final Auth0AuthenticationService auth0AuthenticationService;
    private final AppStateManager appStateManager;

    /**
     * Only stores the collaborators and creates the error builder; nothing is shown or wired until
     * setup is called.
     */
    public UserAccountDetailController(UserAccountDetailView view, AuthenticationManager authenticationManager, NavigationManager navigationManager, ResourceManager resourceManager, GenericBitmapFactory genericBitmapFactory, AnalyticsManager analyticsManager, ApplicationConfiguration applicationConfig, CameraManager cameraManager, FirebaseManager firebaseManager, GenericBitmapFactory bitmapFactory,
                                       FeatureAvailabilityManager featureAvailabilityManager, AlertManager alertManager, NetworkManager networkManager, Auth0AuthenticationService auth0AuthenticationService, AppStateManager appStateManager) {
        this.view = view;
        this.authenticationManager = authenticationManager;
        this.navigationManager = navigationManager;
        this.resourceManager = resourceManager;
        this.genericBitmapFactory = genericBitmapFactory;
        this.analyticsManager = analyticsManager;
        this.applicationConfig = applicationConfig;
        this.cameraManager = cameraManager;
        this.firebaseManager = firebaseManager;
        this.bitmapFactory = bitmapFactory;
        this.errorBuilder = new AuthenticationErrorBuilder(resourceManager);
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.alertManager = alertManager;
        this.networkManager = networkManager;
        this.auth0AuthenticationService = auth0AuthenticationService;
        this.appStateManager = appStateManager;
    }

    /**
     * Public entry point, and also the refresh path: sign-in success, sign-out, and returning from
     * the login or create-account screens all call it to rebuild the whole view for the current
     * user.
     */
    public void setup() {
        this.setupView();
    }

    private void setupView() {

        // The picture flag is set to false when a camera or gallery flow starts and back to true
        // when that flow ends or fails, so the spinner is hidden on rebuild only when no picture
        // flow is under way.
        if (authenticationManager.getPictureTaking()) {
            this.view.loadingImage().hide(true);
        }

        // The background image is shown for both the signed-in and the signed-out layout.
        this.view.backgroundImage().hide(false);

        this.view.setTitle(this.resourceManager.getString(UserAccountDetailResources.MY_PROFILE_TITLE));

        // update account info
        this.view.reset();

        // update user info and photo
        AuthenticatedUser authenticatedUser = this.authenticationManager.getAuthenticatedUser();

        // The view is reset first; then a missing user or an anonymous one both lead to the
        // sign-in panel, and only a real signed-in user gets the editing panel.
        if (authenticatedUser != null && !authenticatedUser.isAnonymous()) {
            this.setupForEditing(authenticatedUser);
        } else {
            this.setupForSignIn();
        }
    }

    /**
     * Fills the signed-out panel: plain sign-in, account creation and up to three provider
     * buttons, then shows this panel and hides the signed-in one.
     */
    private void setupForSignIn() {
        this.view.youMustFirstSignInLabel().setText(this.resourceManager.getString(UserAccountDetailResources.YOU_MUST_FIRST_SIGN_IN));
        this.view.signInButton().setTitle(this.resourceManager.getString(UserAccountDetailResources.SIGN_IN_BUTTON));
        this.view.signInButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                // The login screen is opened with false as its first argument, and the Boolean
                // result passed back is ignored: the screen is rebuilt whether or not the user
                // actually signed in.
                UserAccountDetailController.this.navigationManager.navigateToUserLogin(false, new NavigationManager.NavigationManagerCallback<Boolean>() {
                    @Override
                    public void handleNavigateBack(Boolean result) {
                        UserAccountDetailController.this.setup();
                    }
                });
            }
        });
        this.view.createAccountButton().setTitle(this.resourceManager.getString(UserAccountDetailResources.CREATE_ONDAGO_ACCOUNT_BUTTON));
        this.view.createAccountButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                // As with login, returning from account creation always rebuilds this screen, so a
                // new account shows up as the signed-in panel.
                UserAccountDetailController.this.navigationManager.navigateToCreateUserAccount(new NavigationManager.NavigationManagerCallback<Boolean>() {
                    @Override
                    public void handleNavigateBack(Boolean result) {
                        UserAccountDetailController.this.setup();
                    }
                });
            }
        });

        // Facebook and Google buttons depend on application configuration, while the Apple button
        // depends on the authentication manager reporting that Apple sign-in is available.
        if (applicationConfig.isFacebookLoginAllowed()) {
            this.view.signInWithFacebookButton().setTitle(this.resourceManager.getString(UserLoginResources.RESOURCE_FACEBOOK_SIGN_IN_BUTTON));
            this.view.signInWithFacebookButton().addClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl control) {
                    UserAccountDetailController.this.authenticateUserUsingFacebook();
                }
            });
            // Each provider button is either given a title and listener and shown, or just hidden,
            // so a disabled provider never gets a listener here.
            this.view.signInWithFacebookButton().show(false);
        } else {
            this.view.signInWithFacebookButton().hide(false);
        }

        if (authenticationManager.isSignInWithAppleAvailable()) {
            this.view.signInWithAppleButton().setTitle(this.resourceManager.getString(UserLoginResources.RESOURCE_APPLE_SIGN_IN_BUTTON));
            this.view.signInWithAppleButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl control) {
                    UserAccountDetailController.this.authenticateUserUsingApple();
                }
            });
            this.view.signInWithAppleButton().show(false);
        } else {
            this.view.signInWithAppleButton().hide(false);
        }

        if (applicationConfig.isGoogleLoginAllowed()) {
            this.view.signInWithGoogleButton().setTitle(this.resourceManager.getString(UserLoginResources.RESOURCE_GOOGLE_SIGN_IN_BUTTON));
            this.view.signInWithGoogleButton().addClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl control) {
                    UserAccountDetailController.this.authenticateUserUsingGoogle();
                }
            });
            this.view.signInWithGoogleButton().show(false);
        } else {
            this.view.signInWithGoogleButton().hide(false);
        }

        // Switch to the signed-out layout last, after every control in it has its text and
        // listener.
        this.view.notSignedInGroup().show(false);
        this.view.signedInGroup().hide(false);
    }

    /**
     * Fills the signed-in panel for the given user: server label, name and email, photo, then each
     * action button with its listener, hiding buttons whose features are turned off, and finally
     * swaps the two groups.
     */
    private void setupForEditing(AuthenticatedUser authenticatedUser) {
        // display server (if used)
        if (applicationConfig.isServerNameDisplayAvailable() && authenticatedUser.getEvoualaUsername() != null && !authenticatedUser.getEvoualaUsername().isEmpty()) {
            // Shown only when server display is allowed and the user has a non-empty Evouala
            // username; the label is the CONNECTED_TO string directly followed by the server name,
            // with no separator added here.
            this.view.serverNameLabel().setText(this.resourceManager.getString(UserAccountDetailResources.CONNECTED_TO) + authenticatedUser.getEvoualaServerName());
            this.view.serverNameLabel().show(false);
        } else {
            this.view.serverNameLabel().hide(false);
        }

        // display user name and email
        this.updateDisplayNameAndEmailLabels(authenticatedUser);

        // display user photo
        final GenericBitmap bitmap = this.createUserPhotoBitmap(authenticatedUser.getPhotoUrl());

        // When the photo bitmap cannot be built nothing is loaded and the image control keeps
        // whatever it showed before.
        if (bitmap != null) {
            bitmap.asyncLoad(new GenericBitmap.LoadedCallback() {
                @Override
                public void handleSuccess() {
                    UserAccountDetailController.this.view.userImage().setSource(bitmap);
                }

                // A failed photo load is ignored, leaving the previous image in place without an
                // alert.
                @Override
                public void handleFailure(OndagoError error) {
                }
            });
        }

        // change username
        this.view.changeUserNameButton().setTitle(this.resourceManager.getString(UserAccountDetailResources.CHANGE_USERNAME_BUTTON));
        // Logs the touch to analytics before opening the rename dialog, which is itself gated on
        // account-edition availability.
        this.view.changeUserNameButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                UserAccountDetailController.this.analyticsManager.logProfile("changeUsernameButtonTouched");
                UserAccountDetailController.this.handleChangeUserName();
            }
        });
        // When renaming is not offered the button still gets its listener and is only hidden.
        if (!applicationConfig.isChangeNameManagementAvailable()) {
            this.view.changeUserNameButton().hide(false); // TODO: desactiver ca ?
        }

        // change user photo
        this.view.changeUserPictureButton().setTitle(this.resourceManager.getString(UserAccountDetailResources.CHANGE_PICTURE_BUTTON));
        this.view.changeUserPictureButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                UserAccountDetailController.this.analyticsManager.logProfile("changePictureButtonTouched");
                // Every picture action first checks connection quality with the typical
                // good-quality timeout; only a result of GOOD continues, and any other quality or
                // a check failure shows the same no-internet alert.
                UserAccountDetailController.this.networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                    @Override
                    public void handleSuccess(NetworkManager.NetworkConnectionQuality connectionQuality) {
                        if (NetworkManager.NetworkConnectionQuality.GOOD.equals(connectionQuality)) {
                            if (UserAccountDetailController.this.authenticationManager.getAuthenticatedUser() != null) {
                                // A user who already has a photo URL gets the remove-or-change
                                // dialog, which can still lead to changing it; a user without one
                                // goes straight to the change dialog.
                                if (UserAccountDetailController.this.authenticationManager.getAuthenticatedUser().getPhotoUrl() != null) {
                                    UserAccountDetailController.this.handleRemovingPicture();
                                } else {
                                    UserAccountDetailController.this.handleChangingPicture();
                                }
                            } else {
                                // Reached when the user signed out between building the screen and
                                // the network check completing.
                                UserAccountDetailController.this.alertManager.showAlertWithOKButton(null, UserAccountDetailResources.USER_NOT_AUTHENTICATED_MESSAGE, null);
                            }
                        } else {
                            UserAccountDetailController.this.alertManager.showAlertWithOKButton(null, UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.ERROR_NO_INTERNET_TO_CHANCE_PICTURE), null);
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        UserAccountDetailController.this.alertManager.showAlertWithOKButton(null, UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.ERROR_NO_INTERNET_TO_CHANCE_PICTURE), null);
                    }
                });
            }
        });

        // share your location
        this.view.shareLocationButton().setTitle(this.resourceManager.getString(UserAccountDetailResources.MY_FRIENDS_BUTTON));
        this.view.shareLocationButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                // Opened with a null callback, so nothing on this screen changes when the user
                // comes back.
                UserAccountDetailController.this.navigationManager.navigateToShareYourLocationWithFriends(null);
                UserAccountDetailController.this.analyticsManager.logProfile("shareLocationButtonTouched");
            }
        });
        if (!applicationConfig.isShareLocationActivated()) {
            this.view.shareLocationButton().hide(false);
        }

        // equipment list
        this.view.equipmentListButton().setTitle(this.resourceManager.getString(UserAccountDetailResources.EQUIPMENT_LIST_BUTTON));
        this.view.equipmentListButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                UserAccountDetailController.this.analyticsManager.logProfile("equipmentListButtonTouched");
                UserAccountDetailController.this.navigationManager.navigateToEquipmentList(null);
            }
        });
        // The equipment list needs both activity recording and equipment management enabled;
        // either one off hides it.
        if (!applicationConfig.isRecordActivityActivated() || !applicationConfig.isEquipmentManagementAvailable()) {
            this.view.equipmentListButton().hide(false);
        }

        // my activities
        this.view.myActivitiesButton().setTitle(this.resourceManager.getString(UserAccountDetailResources.MY_ACTIVITIES_BUTTON));
        this.view.myActivitiesButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                UserAccountDetailController.this.analyticsManager.logProfile("recordListButtonTouched");
                UserAccountDetailController.this.navigationManager.navigateToMyActivities();
            }
        });
        // My activities depends only on activity recording being enabled.
        if (!applicationConfig.isRecordActivityActivated()) {
            this.view.myActivitiesButton().hide(false);
        }

        // message list
        this.view.messageListButton().setTitle(this.resourceManager.getString(UserAccountDetailResources.MESSAGE_LIST_BUTTON));
        this.view.messageListButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                UserAccountDetailController.this.analyticsManager.logProfile("messageListButtonTouched");
                UserAccountDetailController.this.navigationManager.navigateToMessageList(null);
            }
        });
        // Messages need both the configuration switch and the feature availability manager to
        // allow them.
        if (!applicationConfig.isMessageManagementAvailable() || !this.featureAvailabilityManager.isMessageManagementAvailable()) {
            this.view.messageListButton().hide(false);
        }

        // subscribe to newsletter
        this.view.subscribeToNewsletterButton().setTitle(this.resourceManager.getString(UserAccountDetailResources.SUBSCRIBE_TO_OUR_NEWSLETTER));
        this.view.subscribeToNewsletterButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                UserAccountDetailController.this.navigationManager.navigateToSubscribeToOurNewsletter();
                // Uses the user captured when this panel was built, not the current one, so the
                // username logged is the one from setup time.
                UserAccountDetailController.this.analyticsManager.logButtonTouched(null, null, null, authenticatedUser.getEvoualaUsername(), "subscribeToNewsletterButtonTouched");
            }
        });
        if (!applicationConfig.isSubscribeToOndagoNewsletterAllowed()) {
            this.view.subscribeToNewsletterButton().hide(false);
        }

        // change password
        this.view.changePasswordButton().setTitle(this.resourceManager.getString(UserAccountDetailResources.CHANGE_PASSWORD_BUTTON));
        // With a custom authentication service the password button only explains that the change
        // is not available there, and no analytics event is logged in this branch.
        if (this.applicationConfig.isAuthenticateToCustomAuthAtStartup()) {
            this.view.changePasswordButton().addClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl button) {
                    UserAccountDetailController.this.alertManager.showAlertWithOKButton(UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.NOT_AVAILABLE_WITH_CUSTOM_AUTH_SERVICE_TITLE), UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.CHANGE_PASSWORD_WITH_CUSTOM_AUTH_SERVICE_MESSAGE), null);
                }
            });
        } else {
            this.view.changePasswordButton().addClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl button) {
                    UserAccountDetailController.this.analyticsManager.logProfile("changePasswordButtonTouched");
                    // When the app authenticates to Evouala at startup the password must be
                    // changed there, so an alert is shown instead of the change-password screen.
                    if (UserAccountDetailController.this.applicationConfig.isAuthenticateToEvoualaAtStartup()) {
                        UserAccountDetailController.this.alertManager.showAlertWithOKButton(UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.NOT_AVAILABLE), UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.CHANGE_ON_EVOUALA), null);
                    } else {
                        UserAccountDetailController.this.navigationManager.navigateToChangePassword();
                    }
                }
            });
        }
        // Hiding is decided after the listener is attached, so the configuration switch overrides
        // both branches above.
        if (!applicationConfig.isChangePasswordManagementAvailable()) {
            this.view.changePasswordButton().hide(false);
        }

        // logout
        if (this.view.logoutButton() != null) {
            // Some views have no logout button; setupLogoutButton repeats this null check so it
            // can be called on its own too.
            this.setupLogoutButton();
        }

        // change email
        this.view.changeEmailButton().setTitle(this.resourceManager.getString(UserAccountDetailResources.CHANGE_EMAIL));
        // Same split as the password button: custom authentication gets an explanatory alert,
        // otherwise the email change flow with password re-entry runs.
        if (this.applicationConfig.isAuthenticateToCustomAuthAtStartup()) {
            this.view.changeEmailButton().addClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl control) {
                    UserAccountDetailController.this.alertManager.showAlertWithOKButton(UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.NOT_AVAILABLE_WITH_CUSTOM_AUTH_SERVICE_TITLE), UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.CHANGE_EMAIL_WITH_CUSTOM_AUTH_SERVICE_MESSAGE), null);
                }
            });
        } else {
            this.view.changeEmailButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl control) {
                    UserAccountDetailController.this.analyticsManager.logProfile("changeEmailButtonTouched");
                    UserAccountDetailController.this.changeEmail();
                }
            });
        }
        if (!applicationConfig.isChangeEmailManagementAvailable()) {
            this.view.changeEmailButton().hide(false);
        }

        this.view.deleteAccountButton().setTitle(this.resourceManager.getString(UserAccountDetailResources.DELETE_ACCOUNT));
        this.view.deleteAccountButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                UserAccountDetailController.this.analyticsManager.logProfile("deleteAccountButtonTouched");
                // Accounts signed in with Apple must sign in with Apple again before deletion: an
                // explanatory dialog, then a fresh Apple sign-in, then the usual yes/no
                // confirmation; any other account goes through deleteAccount.
                if (UserAccountDetailController.this.authenticationManager.isUserLoggedWithSignInWithApple()) {
                    UserAccountDetailController.this.alertManager.showAlertWithButtons(UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.DELETE_ACCOUNT_SIGN_IN_WITH_APPLE_TITLE), UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.DELETE_ACCOUNT_SIGN_IN_WITH_APPLE_MESSAGE), UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.ACCEPT_BUTTON), null, UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.CANCEL), new AlertWithButtonsControl.OnCloseListener() {
                        @Override
                        public void onCloseWithPositiveActionButton() {
                            // A failed or cancelled Apple sign-in here ends the flow silently,
                            // with no alert and no deletion.
                            UserAccountDetailController.this.authenticationManager.signInUsingApple(new AuthenticationManager.AuthenticationSignInCallback() {
                                @Override
                                public void handleSignInSucceeded(AuthenticatedUser authenticatedUser) {
                                    UserAccountDetailController.this.showDeleteAccountConfirmation();
                                }

                                @Override
                                public void handleSignInFailed(OndagoError error) {
                                }
                            });                        }

                        @Override
                        public void onCloseWithCancelButton() {

                        }

                        @Override
                        public void onCloseWithNeutralActionButton() {

                        }
                    });
                }
                else {
                    UserAccountDetailController.this.deleteAccount();
                }
            }
        });
        if (!applicationConfig.isDeleteAccountManagementAvailable()) {
            this.view.deleteAccountButton().hide(false);
        }

        // Switch to the signed-in layout only after every button has been configured.
        this.view.notSignedInGroup().hide(false);
        this.view.signedInGroup().show(false);
    }

    /**
     * Sets the logout title and listener; sign-out shows a loading indicator that both outcomes
     * hide before doing anything else.
     */
    public void setupLogoutButton() {
        if (this.view.logoutButton() != null) {
            this.view.logoutButton().setTitle(this.resourceManager.getString(UserAccountDetailResources.LOGOUT_BUTTON));
            this.view.logoutButton().addClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl button) {
                    UserAccountDetailController.this.alertManager.showLoadingIndicator();

                    AuthenticatedUser authenticatedUser = UserAccountDetailController.this.authenticationManager.getAuthenticatedUser();
                    // The sign-out is logged with the server name and username of the current user
                    // before the request is sent, so the event is recorded even if sign-out fails.
                    UserAccountDetailController.this.analyticsManager.logAuthentication("signOut", null, authenticatedUser.getEvoualaServerName(), authenticatedUser.getEvoualaUsername());

                    // Sign-out is requested with false as its first argument; deleteAccount passes
                    // true after removing an account.
                    UserAccountDetailController.this.authenticationManager.signOut(false, new AuthenticationManager.AuthenticationSignOutListener() {
                        @Override
                        public void handleSignOutSucceeded() {
                            UserAccountDetailController.this.alertManager.hideLoadingIndicator();
                            // When the app cannot be used without signing in, the app state is
                            // marked as needing authentication and navigation restarts at the
                            // startup screen; otherwise this screen is rebuilt as the sign-in
                            // panel.
                            if (UserAccountDetailController.this.applicationConfig.isAuthenticationMandatoryAtStartup()) {
                                UserAccountDetailController.this.appStateManager.setAuthenticationIsNeeded(true);
                                UserAccountDetailController.this.navigationManager.navigateToStartup(null, false, false);
                            } else {
                                UserAccountDetailController.this.setup();
                            }
                        }

                        @Override
                        public void handleSignOutFailed(OndagoError error) {
                            UserAccountDetailController.this.alertManager.hideLoadingIndicator(); // TODO: verifier que c'est desactiver, et si il y a une erreur reesayer ...
                            // Only the error code network_no_network_connection gets the
                            // no-internet message; every other code gets the generic
                            // unable-to-logout message.
                            if ("network_no_network_connection".equals(error.getCode())) {
                                UserAccountDetailController.this.alertManager.showAlertWithOKButton(null, UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.ERROR_NO_INTERNET_TO_LOGOUT), null);
                            } else {
                                UserAccountDetailController.this.alertManager.showAlertWithOKButton(null, UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.ERROR_UNABLE_TO_LOGOUT), null);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Picks the name label text by falling back in order: display name, Evouala username, email,
     * then the no-name resource; null and empty strings are both skipped.
     */
    private void updateDisplayNameAndEmailLabels(AuthenticatedUser authenticatedUser) {
        if (authenticatedUser.getDisplayName() != null && !authenticatedUser.getDisplayName().isEmpty()) {
            this.view.displayNameLabel().setText(authenticatedUser.getDisplayName());
        } else if (authenticatedUser.getEvoualaUsername() != null && !authenticatedUser.getEvoualaUsername().isEmpty()) {
            this.view.displayNameLabel().setText(authenticatedUser.getEvoualaUsername());
        } else if (authenticatedUser.getEmail() != null && !authenticatedUser.getEmail().isEmpty()) {
            this.view.displayNameLabel().setText(authenticatedUser.getEmail());
        } else {
            this.view.displayNameLabel().setText(this.resourceManager.getString(UserAccountDetailResources.NO_NAME_SPECIFIED));
        }
        if (authenticatedUser.getEmail() != null && !authenticatedUser.getEmail().equals(authenticatedUser.getDisplayName())) {
            this.view.emailLabel().setText(authenticatedUser.getEmail());
            this.view.emailLabel().show(false);
        } else {
            this.view.emailLabel().hide(false);
        }
    }

    /**
     * Opens the camera; a taken photo goes straight to upload, while a cancelled or failed capture
     * hides the spinner, sets the picture flag back to true and shows an alert.
     */
    public void handleChangePicture() {
        this.cameraManager.takePhoto(new CameraManager.CameraManagerCallback() {
            @Override
            public void handlePhotoTaken(final GenericBitmap bitmap) {
                UserAccountDetailController.this.handleUploadPicture(bitmap);
            }

            @Override
            public void handlePhotoNotTaken() {
                UserAccountDetailController.this.view.loadingImage().hide(true);
                UserAccountDetailController.this.authenticationManager.setPictureTaking(true);
                UserAccountDetailController.this.alertManager.showAlertWithOKButton(null, UserAccountDetailResources.PHOTO_NOT_TAKEN, null);
            }

            @Override
            public void handleErrorWhileTakingPhoto(OndagoError error) {
                UserAccountDetailController.this.view.loadingImage().hide(true);
                UserAccountDetailController.this.authenticationManager.setPictureTaking(true);
                UserAccountDetailController.this.alertManager.showAlertWithOKButton(null, UserAccountDetailResources.ERROR_WHILE_TAKING_PHOTO, null);
            }
        });
    }

    /**
     * Shows the spinner, shrinks the bitmap if needed, converts it to bytes and uploads it under
     * the user's UID; success hands the download URL to updateProfile, failure hides the spinner,
     * resets the flag and alerts.
     */
    private void handleUploadPicture(GenericBitmap bitmap) {
        this.view.loadingImage().show(true);
        // upload photo
        AuthenticatedUser authenticatedUser = this.authenticationManager.getAuthenticatedUser();
        // resize so we dont't upload too big files
        GenericBitmap bitmapToUpload = bitmap;
        // Only images wider than 600 are resized: a 1200-wide photo is passed to resizeImage with
        // 600, while one exactly 600 wide is uploaded as it is.
        if (bitmap.getSize().width > 600f) {
            bitmapToUpload = this.genericBitmapFactory.resizeImage(bitmap, 600);
        }
        byte[] fileData = bitmapToUpload.toByteArray();
        String userUID = authenticatedUser.getUID();
        // Same fixed path that deletePicture removes, so the uploaded object and the deleted one
        // are always the same file for a given UID.
        String fileName = "users/" + userUID + "/profilePicture.png";
        this.firebaseManager.uploadFile(fileName, fileData, new FirebaseManager.UploadCallback() {
            @Override
            public void handleSuccess(String downloadURL) {
                // Null is passed for the name so only the photo URL is sent in this update.
                UserAccountDetailController.this.updateProfile(downloadURL, null);
            }

            @Override
            public void handleFailure(OndagoError error) {
                UserAccountDetailController.this.view.loadingImage().hide(true);
                UserAccountDetailController.this.authenticationManager.setPictureTaking(true);
                UserAccountDetailController.this.alertManager.showAlertWithOKButton(null, UserAccountDetailResources.PHOTO_DID_NOT_UPLOAD, null);
            }
        });
    }

    /**
     * Deletes the stored picture file for the current user, then sets the profile photo URL to an
     * empty string; the spinner is hidden on both outcomes.
     */
    private void deletePicture() {
        String path = "users/" + this.authenticationManager.getAuthenticatedUser().getUID() + "/profilePicture.png";
        this.view.loadingImage().show(true);
        this.firebaseManager.deleteFile(path, new FirebaseManager.FirebaseManagerWriteCallback() {
            @Override
            public void handleQuerySucceeded() {
                // An empty URL, not null, is sent; createUserPhotoBitmap treats both the same and
                // falls back to the generated avatar.
                UserAccountDetailController.this.updateProfile("", null);
                UserAccountDetailController.this.view.loadingImage().hide(true);
            }

            @Override
            public void handleQueryFailed(OndagoError error) {
                UserAccountDetailController.this.view.loadingImage().hide(true);
            }
        });
    }

    /**
     * Sends a photo URL and/or display name to the authentication manager; on success reloads the
     * image from the returned photo, passes the current user to finishHandleUserLoaded and
     * refreshes the name and email labels.
     */
    private void updateProfile(final String downloadPhotoURL, final String displayName) {
        this.authenticationManager.updateUserProfile(downloadPhotoURL, displayName, new AuthenticationManager.UpdateUserProfileListener() {
            @Override
            public void updateSucceed(String name, String photo) {
                AuthenticatedUser authenticatedUser = UserAccountDetailController.this.authenticationManager.getAuthenticatedUser();

                // Uses the photo URL returned by the update, so an empty string here leads to the
                // generated avatar.
                GenericBitmap bitmap = UserAccountDetailController.this.createUserPhotoBitmap(photo);
                if (bitmap != null) {
                    bitmap.asyncLoad(new GenericBitmap.LoadedCallback() {
                        @Override
                        public void handleSuccess() {
                            UserAccountDetailController.this.view.userImage().setSource(bitmap);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                        }
                    });
                }

                // Called with the user read above, after the photo load has been started.
                UserAccountDetailController.this.authenticationManager.finishHandleUserLoaded(authenticatedUser);

                String defaultDisplayName = UserAccountDetailController.this.resourceManager.getString(UserAccountDetailResources.NO_NAME_SPECIFIED);
                // A missing or empty returned name falls back to the user's display name, then
                // email, then the no-name resource, so the label never gets an empty string from
                // this path.
                if (name == null || name.isEmpty()) {
                    if (authenticatedUser.getDisplayName() != null && !authenticatedUser.getDisplayName().isEmpty()) {
                        name = authenticatedUser.getDisplayName();
                    } else if (authenticatedUser.getEmail() != null && !authenticatedUser.getEmail().isEmpty()) {
                        name = authenticatedUser.getEmail();
                    } else {
                        name = defaultDisplayName;
                    }
                }

                UserAccountDetailController.this.view.displayNameLabel().setText(name);
                // The email label is only shown here when the name differs from the email; unlike
                // updateDisplayNameAndEmailLabels, this path never hides it.
                if (!name.equals(authenticatedUser.getEmail())) {
                    UserAccountDetailController.this.view.emailLabel().setText(authenticatedUser.getEmail());
                    UserAccountDetailController.this.view.emailLabel().show(false);
                }

                UserAccountDetailController.this.view.loadingImage().hide(true);
            }

            @Override
            public void updateFailed(OndagoError error) {
                UserAccountDetailController.this.alertManager.showAlertWithOKButton(null, UserAccountDetailResources.ERROR_WHILE_UPDATING_PHOTO, null);
                UserAccountDetailController.this.view.loadingImage().hide(true);
            }
        });

        // These two steps run as soon as the update is requested, before either callback; the
        // callbacks hide the spinner again when the request finishes.
        this.view.loadingImage().hide(true);
        this.authenticationManager.setPictureTaking(true);
    }

    /**
     * Opens the gallery; a chosen photo goes to upload with the spinner shown, an error alerts,
     * and a cancelled choice only hides the spinner and resets the flag without an alert.
     */
    private void handleSelectPicture() {
        this.cameraManager.choosePhoto(new CameraManager.PictureGalleryManagerCallback() {
            @Override
            public void handlePhotoSelected(GenericBitmap bitmap) {
                UserAccountDetailController.this.view.loadingImage().show(true);
                UserAccountDetailController.this.handleUploadPicture(bitmap);
            }

            @Override
            public void handleErrorWhileSelectingPhoto(OndagoError error) {
                UserAccountDetailController.this.view.loadingImage().hide(true);
                UserAccountDetailController.this.alertManager.showAlertWithOKButton(null, UserAccountDetailResources.ERROR_WHILE_SELECTING_PHOTO, null);
                UserAccountDetailController.this.authenticationManager.setPictureTaking(true);
            }

            @Override
            public void handlePhotoNotSelected() {
                UserAccountDetailController.this.view.loadingImage().hide(true);
                UserAccountDetailController.this.authenticationManager.setPictureTaking(true);
            }
        });
    }

    /**
     * Offers camera or gallery only when account edition is available, otherwise shows the
     * subscription offer; the picture flag is set to false before either flow starts.
     */
    private void handleChangingPicture() {

        if (this.featureAvailabilityManager.isUserAccountEditionAvailable()) {

            // Resource constants are passed directly here rather than resolved through
            // resourceManager, as several other alerts in this class also do.
            this.alertManager.showAlertWithButtons(UserAccountDetailResources.CHANGE_PICTURE_BUTTON, UserAccountDetailResources.CHANGE_PICTURE_MESSAGE, UserAccountDetailResources.TAKE_PHOTO, UserAccountDetailResources.USE_GALLERY_PICTURE, UserAccountDetailResources.CANCEL, new AlertWithButtonsControl.OnCloseListener() {
                @Override
                public void onCloseWithPositiveActionButton() {
                    UserAccountDetailController.this.authenticationManager.setPictureTaking(false);
                    UserAccountDetailController.this.handleChangePicture();
                }

                @Override
                public void onCloseWithNeutralActionButton() {
                    UserAccountDetailController.this.authenticationManager.setPictureTaking(false);
                    UserAccountDetailController.this.handleSelectPicture();
                }

                @Override
                public void onCloseWithCancelButton() {

                }
            });
        }
        else {
            this.showSubscribeToProAlert(FeatureAvailabilityResources.BUY_PRO_TO_EDIT_USER_ACCOUNT);
        }
    }

    /**
     * Offers changing or removing the existing photo, again gated on account edition; choosing
     * change runs handleChangingPicture, which checks availability again.
     */
    private void handleRemovingPicture() {
        if (this.featureAvailabilityManager.isUserAccountEditionAvailable()) {
            this.alertManager.showAlertWithButtons(UserAccountDetailResources.CHANGE_PICTURE_BUTTON, UserAccountDetailResources.REMOVE_PICTURE_MESSAGE, UserAccountDetailResources.CHANGE_PICTURE, UserAccountDetailResources.REMOVE_PICTURE, UserAccountDetailResources.CANCEL, new AlertWithButtonsControl.OnCloseListener() {
                @Override
                public void onCloseWithPositiveActionButton() {
                    UserAccountDetailController.this.handleChangingPicture();
                }

                @Override
                public void onCloseWithNeutralActionButton() {
                    UserAccountDetailController.this.deletePicture();
                }

                @Override
                public void onCloseWithCancelButton() {

                }
            });
        }
        else {
            this.showSubscribeToProAlert(FeatureAvailabilityResources.BUY_PRO_TO_EDIT_USER_ACCOUNT);
        }
    }

    /**
     * Asks for a new name of at most 25 characters and sends it with a null photo URL; any input,
     * including an empty one, is forwarded to updateProfile.
     */
    private void handleChangeUserName() {
        if (this.featureAvailabilityManager.isUserAccountEditionAvailable()) {
            this.alertManager.showAlertWithInputMaxLength(UserAccountDetailResources.CHANGE_USERNAME_BUTTON, null, null, null, UserAccountDetailResources.CONFIRM, UserAccountDetailResources.CANCEL, 25, new AlertWithInputControl.OnCloseListener() {
                @Override
                public void onClose(String input) {
                    UserAccountDetailController.this.updateProfile(null, input);
                }

                @Override
                public void onCancel() {
                }
            });
        }
        else {
            this.showSubscribeToProAlert(FeatureAvailabilityResources.BUY_PRO_TO_EDIT_USER_ACCOUNT);
        }
    }

    /**
     * Loads a 100 by 100 bitmap from a non-empty URL with the URL factory; a null or empty URL
     * instead yields the generated avatar for the current user at size 100 from the other factory.
     */
    private GenericBitmap createUserPhotoBitmap(String url) {
        if (url != null && !url.equals("")) {
            return this.bitmapFactory.createFromUrl(url, 100, 100, true, true, null);
        }
        return GenericBitmapUtils.getUserAvatar(this.genericBitmapFactory, this.authenticationManager.getAuthenticatedUser(), 100, true);
    }

    /**
     * Facebook sign-in; success rebuilds the screen as the signed-in panel and failure shows the
     * error builder's title and message.
     */
    private void authenticateUserUsingFacebook() {
        this.authenticationManager.signInUsingFacebook(new AuthenticationManager.AuthenticationSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser authenticatedUser) {
                UserAccountDetailController.this.setup();
            }

            @Override
            public void handleSignInFailed(OndagoError error) {
                UserAccountDetailController.this.alertManager.showAlertWithOKButton(UserAccountDetailController.this.errorBuilder.getErrorTitle(error), UserAccountDetailController.this.errorBuilder.getErrorMessage(error), null);
            }
        });
    }

    /**
     * Apple sign-in with the same success and failure handling as Facebook.
     */
    private void authenticateUserUsingApple() {
        this.authenticationManager.signInUsingApple(new AuthenticationManager.AuthenticationSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser authenticatedUser) {
                UserAccountDetailController.this.setup();
            }

            @Override
            public void handleSignInFailed(OndagoError error) {
                UserAccountDetailController.this.alertManager.showAlertWithOKButton(UserAccountDetailController.this.errorBuilder.getErrorTitle(error), UserAccountDetailController.this.errorBuilder.getErrorMessage(error), null);
            }
        });
    }

    /**
     * Google sign-in; a failure equal to the Google cancellation error is silent, so closing the
     * Google prompt produces no alert.
     */
    private void authenticateUserUsingGoogle() {
        this.authenticationManager.signInUsingGoogle(new AuthenticationManager.AuthenticationSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser authenticatedUser) {
                UserAccountDetailController.this.setup();
            }

            @Override
            public void handleSignInFailed(OndagoError error) {
                if (!OndagoErrors.googleSignInCancelled().equals(error)) {
                    UserAccountDetailController.this.alertManager.showAlertWithOKButton(UserAccountDetailController.this.errorBuilder.getErrorTitle(error), UserAccountDetailController.this.errorBuilder.getErrorMessage(error), null);
                }
            }
        });
    }

    /**
     * Offers a subscription with the given message; only the positive button navigates, to the
     * subscribe-to-pro screen, and the later button closes it with no action.
     */
    private void showSubscribeToProAlert(TextResource resource) {
        this.alertManager.showAlertWithButtons(null, this.resourceManager.getString(resource), this.resourceManager.getString(FeatureAvailabilityResources.SUBSCRIBE_BUTTON), null, this.resourceManager.getString(FeatureAvailabilityResources.LATER_BUTTON), new AlertWithButtonsControl.OnCloseListener() {
            @Override
            public void onCloseWithPositiveActionButton() {
                UserAccountDetailController.this.navigationManager.navigateToSubscribeToPro();
            }

            @Override
            public void onCloseWithNeutralActionButton() {
                // Nothing
            }

            @Override
            public void onCloseWithCancelButton() {
                // Nothing
            }
        });
    }

    /**
     * Asks for the password first; once re-authentication resolves, asks for the new email and
     * updates it, refreshing the labels from the current user on success.
     */
    private void changeEmail() {
        this.verifyUserIdentity(UserAccountDetailResources.CHANGE_EMAIL_ENTER_PASSWORD_TITLE, UserAccountDetailResources.CHANGE_EMAIL_ENTER_PASSWORD_MESSAGE)
                .then(x -> this.alertManager.showAlertWithInput(UserAccountDetailResources.CHANGE_EMAIL_TITLE, UserAccountDetailResources.CHANGE_EMAIL_MESSAGE, UserAccountDetailResources.CHANGE_EMAIL_PLACE_HOLDER, null, UserAccountDetailResources.APPLY, UserAccountDetailResources.CANCEL, new AlertWithInputControl.OnCloseListener() {
                    @Override
                    public void onClose(String email) {
                        // A null or empty email is rejected here with the same error alert as a
                        // failed update, without calling the authentication manager.
                        if (email != null && email.length() > 0) {
                            UserAccountDetailController.this.authenticationManager.updateEmail(email, new AuthenticationManager.UpdateEmailListener() {
                                @Override
                                public void handleSuccess() {
                                    AuthenticatedUser authenticatedUser = UserAccountDetailController.this.authenticationManager.getAuthenticatedUser();
                                    UserAccountDetailController.this.updateDisplayNameAndEmailLabels(authenticatedUser);
                                }

                                @Override
                                public void handleFailure(OndagoError error) {
                                    UserAccountDetailController.this.alertManager.showAlertWithOKButton(UserAccountDetailResources.ERROR_OCCURED_WHILE_CHANGING_EMAIL_TITLE, UserAccountDetailResources.ERROR_OCCURED_WHILE_CHANGING_EMAIL_MESSAGE, null);
                                }
                            });
                        } else {
                            UserAccountDetailController.this.alertManager.showAlertWithOKButton(UserAccountDetailResources.ERROR_OCCURED_WHILE_CHANGING_EMAIL_TITLE, UserAccountDetailResources.ERROR_OCCURED_WHILE_CHANGING_EMAIL_MESSAGE, null);
                        }
                    }

                    @Override
                    public void onCancel() {
                        // nothing
                    }
                })).error(error -> this.alertManager.showAlertWithOKButton(UserAccountDetailResources.ERROR_OCCURED_WHILE_VERIFYING_IDENTITY_TITLE, UserAccountDetailResources.ERROR_OCCURED_WHILE_VERIFYING_IDENTITY_MESSAGE, null));
    }

    private void deleteAccount() {
        if (this.applicationConfig.isAuthenticateToAuth0()) {
            // With Auth0 the account is deleted through the custom auth call after an accept
            // dialog, and no password is asked; otherwise the password is verified and then the
            // yes/no confirmation is shown.
            this.alertManager.showAlertWithButtons(
                    this.resourceManager.getString(UserAccountDetailResources.DELETE_ACCOUNT_AUTH0_TITLE),
                    this.resourceManager.getString(UserAccountDetailResources.DELETE_ACCOUNT_AUTH0_MESSAGE),
                    this.resourceManager.getString(UserAccountDetailResources.ACCEPT_BUTTON),
                    null,
                    this.resourceManager.getString(UserAccountDetailResources.CANCEL),
                    new AlertWithButtonsControl.OnCloseListener() {
                        @Override
                        public void onCloseWithPositiveActionButton() {
                            UserAccountDetailController.this.alertManager.showLoadingIndicator();
                            UserAccountDetailController.this.authenticationManager.deleteUserAccountWithCustomAuth(new AuthenticationManager.DeleteUserAccountListener() {
                                @Override
                                public void handleSuccess() {
                                    UserAccountDetailController.this.alertManager.hideLoadingIndicator();
                                    // After a successful delete the user is signed out with true
                                    // as the first argument and no listener, so nothing here
                                    // reacts to the sign-out result.
                                    UserAccountDetailController.this.authenticationManager.signOut(true, null);
                                }

                                @Override
                                public void handleFailure(OndagoError error){
                                    UserAccountDetailController.this.alertManager.hideLoadingIndicator();
                                    UserAccountDetailController.this.alertManager.showAlertWithOKButton(
                                            UserAccountDetailResources.ERROR_OCCURED_WHILE_DELETING_ACCOUNT_TITLE,
                                            UserAccountDetailResources.ERROR_OCCURED_WHILE_DELETING_ACCOUNT_MESSAGE,
                                            null);
                                }
                            });
                        }

                        @Override
                        public void onCloseWithCancelButton() {

                        }

                        @Override
                        public void onCloseWithNeutralActionButton() {

                        }
                    });
        }
        else {

            // A wrong or blank password rejects the promise and shows the identity-verification
            // error; cancelling the password dialog shows nothing at all.
            this.verifyUserIdentity(UserAccountDetailResources.DELETE_ACCOUNT_ENTER_PASSWORD_TITLE, UserAccountDetailResources.DELETE_ACCOUNT_ENTER_PASSWORD_MESSAGE)
                    .then(x -> this.showDeleteAccountConfirmation())
                    .error(error -> this.alertManager.showAlertWithOKButton(UserAccountDetailResources.ERROR_OCCURED_WHILE_VERIFYING_IDENTITY_TITLE, UserAccountDetailResources.ERROR_OCCURED_WHILE_VERIFYING_IDENTITY_MESSAGE, null));
        }

    }

    /**
     * Same Apple flow as the delete button uses inline: explain, sign in with Apple again, then
     * ask for confirmation; a failed sign-in does nothing.
     */
    private void deleteAccountFromApple()
    {
        this.alertManager.showAlertWithButtons(
                this.resourceManager.getString(UserAccountDetailResources.DELETE_ACCOUNT_SIGN_IN_WITH_APPLE_TITLE),
                this.resourceManager.getString(UserAccountDetailResources.DELETE_ACCOUNT_SIGN_IN_WITH_APPLE_MESSAGE),
                this.resourceManager.getString(UserAccountDetailResources.ACCEPT_BUTTON),
                null,
                this.resourceManager.getString(UserAccountDetailResources.CANCEL),
                new AlertWithButtonsControl.OnCloseListener() {
                    @Override
                    public void onCloseWithPositiveActionButton() {
                        UserAccountDetailController.this.authenticationManager.signInUsingApple(new AuthenticationManager.AuthenticationSignInCallback() {
                            @Override
                            public void handleSignInSucceeded(AuthenticatedUser authenticatedUser) {
                                UserAccountDetailController.this.showDeleteAccountConfirmation();
                            }

                            @Override
                            public void handleSignInFailed(OndagoError error) {

                            }
                        });
                    }

                    @Override
                    public void onCloseWithCancelButton() {

                    }

                    @Override
                    public void onCloseWithNeutralActionButton() {

                    }
                });
    }

    /**
     * Final yes/no step before deletion; on success the user must close the success alert before
     * navigating back, and on failure an error alert is shown; answering no does nothing.
     */
    private void showDeleteAccountConfirmation()
    {
        this.alertManager.showAlertWithYesNoButton(UserAccountDetailResources.DELETE_ACCOUNT_TITLE, UserAccountDetailResources.DELETE_ACCOUNT_MESSAGE, new AlertWithYesNoButtonControl.OnCloseListener() {
            @Override
            public void onYes() {
                UserAccountDetailController.this.authenticationManager.deleteUserAccount(new AuthenticationManager.DeleteUserAccountListener() {
                    @Override
                    public void handleSuccess() {
                        UserAccountDetailController.this.alertManager.showAlertWithOKButton(UserAccountDetailResources.DELETE_ACCOUNT_SUCCEEDED_TITLE, null, new AlertWithOkButtonControl.OnCloseListener() {
                            @Override
                            public void handleClose() {
                                UserAccountDetailController.this.navigationManager.navigateBack(null);
                            }
                        });
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        UserAccountDetailController.this.alertManager.showAlertWithOKButton(UserAccountDetailResources.ERROR_OCCURED_WHILE_DELETING_ACCOUNT_TITLE, UserAccountDetailResources.ERROR_OCCURED_WHILE_DELETING_ACCOUNT_MESSAGE, null);
                    }
                });
            }

            @Override
            public void onNo() {
                // nothing
            }
        });
    }

    /**
     * Wraps the password dialog in a promise: it resolves when re-authentication succeeds, rejects
     * with that error when it fails, and rejects with code no_password_entered when the input is
     * blank.
     */
    private Promise<Void> verifyUserIdentity(TextResource title, TextResource message) {
        return new Promise<Void>((callback) -> {
            this.alertManager.showAlertWithPasswordInput(title, message, UserAccountDetailResources.ENTER_PASSWORD_PLACE_HOLDER, UserAccountDetailResources.APPLY, UserAccountDetailResources.CANCEL, new AlertWithInputControl.OnCloseListener() {
                @Override
                public void onClose(String password) {
                    // Trimming means input of only spaces, such as three spaces, counts as no
                    // password and is never sent for re-authentication.
                    if (password != null && password.trim().length() > 0) {
                        UserAccountDetailController.this.authenticationManager.reAuthenticateUser(password, new AuthenticationManager.ReAuthenticateUserListener() {
                            @Override
                            public void reAuthenticateUserSucceeded() {
                                callback.resolve(null);
                            }

                            @Override
                            public void reAuthenticateUserFailed(OndagoError error) {
                                callback.reject(error);
                            }
                        });
                    } else {
                        callback.reject(new OndagoError("no_password_entered", null));
                    }
                }

                // Cancelling settles the promise neither way, so neither the then nor the error
                // handler of the caller runs.
                @Override
                public void onCancel() {
                    // nothing
                }
            });
        });
    }

    /**
     * View contract implemented by the platform screen; the controller reaches each control
     * through these accessors and calls them again whenever it needs a control.
     */
    public interface UserAccountDetailView {
        void setTitle(String title);

        ImageControl userImage();

        ImageControl backgroundImage();

        ImageControl ondagoLogoBadgeImage();
        /**
         * Spinner around the photo, shown during upload, delete and profile update, and hidden
         * when each ends.
         */
        LoadingIndicatorControl loadingImage();

        LabelControl displayNameLabel();
        LabelControl emailLabel();
        /**
         * Holds the signed-in controls; toggled against notSignedInGroup at the end of each setup
         * branch.
         */
        GroupControl signedInGroup();

        ButtonControl signInButton();
        ButtonControl signInWithFacebookButton();
        ButtonControl signInWithAppleButton();
        ButtonControl signInWithGoogleButton();
        ButtonControl createAccountButton();
        /**
         * Holds the sign-in controls; shown only when there is no user or an anonymous one.
         */
        GroupControl notSignedInGroup();
        LabelControl youMustFirstSignInLabel();
        LabelControl serverNameLabel();

        ButtonControl changeUserNameButton();
        ButtonControl changeUserPictureButton();
        ButtonControl shareLocationButton();
        ButtonControl equipmentListButton();
        ButtonControl myActivitiesButton();
        ButtonControl messageListButton();
        ButtonControl subscribeToNewsletterButton();


        ButtonControl changePasswordButton();
        /**
         * May return null, in which case no logout handling is set up.
         */
        ButtonControl logoutButton();

        ButtonControl changeEmailButton();
        ButtonControl deleteAccountButton();

        /**
         * Called at the start of every setup, before either panel is filled.
         */
        void reset();
    }
}
