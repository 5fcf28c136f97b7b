/*
 * Runs the in-app login form. setup resets the view, hides the social login button, sets localized
 * texts and attaches click listeners. The sign-in button passes the two fields to
 * AuthenticationManager. Success navigates back with the current authenticated state. A failure
 * with code "auth_user_not_found" opens an alert offering profile creation or a retry. Any other
 * failure shows a plain alert, and both alerts get their text from AuthenticationErrorBuilder.
 */
package com.raldelio.ondagocommon.application.authentication;

import com.raldelio.ondagocommon.application.resource.authentication.UserLoginResources;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;

public class UserLoginController {

    /**
     * These keys are resolved by name through ResourceManager.getString, while the other texts
     * come from UserLoginResources constants.
     */
    private static final String RESOURCE_ERROR_USERNAME_PASSWORD_MUST_BE_PROVIDED = "error_username_password_must_be_provided";
    private static final String RESOURCE_CANCEL_BUTTON = "cancel_button";
    private static final String RESOURCE_PRIVACY_POLICY_BUTTON = "privacy_policy_button";
    private static final String RESOURCE_TERMS_OF_USE_BUTTON = "terms_of_use_button";

    public interface UserLoginView {
        ImageControl backgroundImage();

        TextInputControl userNameTextInput();

        TextInputControl passwordTextInput();

        ButtonControl facebookLoginButton();
        ButtonControl usernamePasswordLoginButton();
        ButtonControl forgotPasswordButton();

        ButtonControl cancelButton();
        ButtonControl privacyPolicyButton();
        ButtonControl termsOfUseButton();

        LoadingIndicatorControl loadingIndicator();
        AlertWithOkButtonControl errorAlert();
        AlertWithButtonsControl errorUserNotFoundAlert();

        void reset();
    }

    private final UserLoginView view;
    private final AuthenticationManager authenticationManager;
    private final ResourceManager resourceManager;
    private final NavigationManager navigationManager;
    /**
     * Built once from the same ResourceManager; turns an OndagoError into the title and message
     * used by both alerts.
     */
    private final AuthenticationErrorBuilder errorBuilder;

    public UserLoginController(UserLoginView view, AuthenticationManager authenticationManager, ResourceManager resourceManager, NavigationManager navigationManager) {
        this.view = view;
        this.authenticationManager = authenticationManager;
        this.resourceManager = resourceManager;
        this.navigationManager = navigationManager;

        this.errorBuilder = new AuthenticationErrorBuilder(this.resourceManager);
    }

    public void setup(boolean skipThisStep) {
        setupView(skipThisStep);
    }

    /**
     * skipThisStep only changes the cancel button's label; with either label the button navigates
     * back with null.
     */
    private void setupView(boolean skipThisStep) {
        // reset is applied before any text or listener is set.
        view.reset();
        view.facebookLoginButton().hide(false);
        view.userNameTextInput().setPlaceHolder(this.resourceManager.getString(UserLoginResources.YOUR_EMAIL_PLACE_HOLDER));

        view.passwordTextInput().setPlaceHolder(this.resourceManager.getString(UserLoginResources.YOUR_PASSWORD_PLACE_HOLDER));

        view.usernamePasswordLoginButton().setTitle(this.resourceManager.getString(UserLoginResources.RESOURCE_SIGN_IN_BUTTON));
        view.usernamePasswordLoginButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl view) {
                String userNameText = UserLoginController.this.view.userNameTextInput().getText();
                String passwordText = UserLoginController.this.view.passwordTextInput().getText();

                // Only null or zero-length values are rejected; whitespace such as "  " passes and
                // is sent to authentication.
                if ((userNameText != null) && !userNameText.isEmpty() && (passwordText != null) && !passwordText.isEmpty()) {
                    authenticateUserUsingUsernamePassword(userNameText, passwordText);
                } else {
                    String errorMessage = UserLoginController.this.resourceManager.getString(RESOURCE_ERROR_USERNAME_PASSWORD_MUST_BE_PROVIDED);
                    // The alert gets an empty title and only the message.
                    UserLoginController.this.view.errorAlert().show("", errorMessage);
                }
            }
        });

        view.forgotPasswordButton().setTitle(this.resourceManager.getString(UserLoginResources.RESOURCE_FORGOT_PASSWORD_BUTTON));
        view.forgotPasswordButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl view) {
                UserLoginController.this.navigationManager.navigateToResetPassword();
            }
        });

        if (skipThisStep) {
            view.cancelButton().setTitle(this.resourceManager.getString(UserLoginResources.SKIP_THIS_STEP_BUTTON));
        } else {
            view.cancelButton().setTitle(this.resourceManager.getString(RESOURCE_CANCEL_BUTTON));
        }
        view.cancelButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl view) {
                UserLoginController.this.navigationManager.navigateBack(null);
            }
        });

        view.privacyPolicyButton().setTitle(this.resourceManager.getString(RESOURCE_PRIVACY_POLICY_BUTTON));
        view.privacyPolicyButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl view) {
                UserLoginController.this.navigationManager.navigateToPrivacyPolicy();
            }
        });
        view.termsOfUseButton().setTitle(this.resourceManager.getString(RESOURCE_TERMS_OF_USE_BUTTON));
        view.termsOfUseButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl view) {
                UserLoginController.this.navigationManager.navigateToTermsOfUse();
            }
        });
    }

    /**
     * Shows the loading indicator; both callbacks hide it before navigating or alerting.
     */
    private void authenticateUserUsingUsernamePassword(String username, String password) {
        view.loadingIndicator().show(true);

        authenticationManager.loginUsingUsernamePassword(username, password, new AuthenticationManager.AuthenticationSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser authenticatedUser) {
                view.loadingIndicator().hide(true);
                // Passes AuthenticationManager's current state rather than a fixed true, so the
                // previous screen learns whether a user is now signed in.
                navigationManager.navigateBack(authenticationManager.isUserAuthenticated());
            }

            @Override
            public void handleSignInFailed(OndagoError e) {
                view.loadingIndicator().hide(true);

                // Exact match on the error code; any other code falls through to the generic
                // alert.
                if (e.getCode().equals("auth_user_not_found")) {
                    AlertWithButtonsControl.OnCloseListener closeListener = new AlertWithButtonsControl.OnCloseListener() {
                        @Override
                        public void onCloseWithCancelButton() { }

                        @Override
                        public void onCloseWithPositiveActionButton() {
                            // Opens account creation and relays the Boolean that flow returns
                            // straight to navigateBack, so the screen that opened this login
                            // receives the account-creation result.
                            navigationManager.navigateToCreateUserAccount(new NavigationManager.NavigationManagerCallback<Boolean>() {
                                @Override
                                public void handleNavigateBack(Boolean value) {
                                    navigationManager.navigateBack(value);
                                }
                            });
                        }

                        @Override
                        public void onCloseWithNeutralActionButton() {

                        }
                    };

                    // The close listener is set before show so the chosen button reaches it.
                    view.errorUserNotFoundAlert().setOnCloseListener(closeListener);

                    view.errorUserNotFoundAlert().show(errorBuilder.getErrorTitle(e),
                            errorBuilder.getErrorMessage(e),
                            resourceManager.getString(AuthenticationErrorResources.USER_NOT_FOUND_CREATE_PROFILE_BUTTON),
                            null, resourceManager.getString(AuthenticationErrorResources.USER_NOT_FOUND_TRY_AGAIN_BUTTON));
                } else {
                    view.errorAlert().show(errorBuilder.getErrorTitle(e),
                            errorBuilder.getErrorMessage(e));
                }
            }
        });
    }
}
