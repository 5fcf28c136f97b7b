/*
 * Sets up the sign-in selector view's label and buttons in setup() and turns each button press
 * into one outcome: email sign-in navigation, account-creation navigation, a Facebook or Apple
 * sign-in through AuthenticationManager, or cancellation. Click listeners are attached only in
 * setup(), so it must run before the buttons respond. Each path dismisses the view before its
 * result reaches the private answer helper, which forwards it to the optional callback. Failed
 * Facebook or Apple sign-ins are turned into alert text by an AuthenticationErrorBuilder created
 * from the same ResourceManager.
 */
package com.raldelio.ondagocommon.application.authentication;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;

/**
 * Drives the screen where the user picks a sign-in method. The Facebook, Apple and cancel paths
 * answer the caller's callback, passing true only when a user came back from sign-in. The email
 * and create-account paths relay the result their callbacks receive.
 */
public class AuthenticationSelectorController {

    private final AuthenticationSelectorView view;
    private final ResourceManager resourceManager;
    private final ApplicationConfiguration appConfig;
    private final NavigationManager navigationManager;
    private final AuthenticationManager authenticationManager;
    private final AlertManager alertManager;
    /**
     * May be null, and answer() checks for that, so the controller works even when no caller is
     * listening.
     */
    private final NavigationManager.NavigationManagerCallback<Boolean> callback;

    /**
     * Built from the constructor's ResourceManager, so alert texts resolve through the same
     * manager as the button titles.
     */
    private final AuthenticationErrorBuilder errorBuilder;

    public AuthenticationSelectorController(AuthenticationSelectorView view, ResourceManager resourceManager, ApplicationConfiguration appConfig, NavigationManager navigationManager, AuthenticationManager authenticationManager, AlertManager alertManager, NavigationManager.NavigationManagerCallback<Boolean> callback) {
        this.view = view;
        this.resourceManager = resourceManager;
        this.appConfig = appConfig;
        this.navigationManager = navigationManager;
        this.authenticationManager = authenticationManager;
        this.alertManager = alertManager;
        this.callback = callback;

        this.errorBuilder = new AuthenticationErrorBuilder(resourceManager);
    }

    public void setup() {
        // The indicator starts hidden. Only the Facebook and Apple flows show it, and each of them
        // hides it again on both success and failure.
        view.loadingIndicator().hide(false);
        view.youMustFirstSignInLabel().setText(resourceManager.getString(AuthenticationSelectorResources.YOU_MUST_FIRST_SIGN_IN));

        view.signInButton().setTitle(resourceManager.getString(AuthenticationSelectorResources.SIGN_IN_BUTTON));
        // Dismisses first, then navigates. The Boolean delivered when navigation returns is
        // forwarded as the result without being reinterpreted here.
        view.signInButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                view.dismiss();
                navigationManager.navigateToUserLogin(false, new NavigationManager.NavigationManagerCallback<Boolean>() {
                    @Override
                    public void handleNavigateBack(Boolean b) {
                        answer(b);
                    }
                });
            }
        });

        view.createAccountButton().setTitle(resourceManager.getString(AuthenticationSelectorResources.CREATE_ONDAGO_ACCOUNT_BUTTON));
        view.createAccountButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                // Same pattern as sign-in: the outcome of profile creation is passed straight
                // through to the caller.
                view.dismiss();
                navigationManager.navigateToCreateUserAccount(new NavigationManager.NavigationManagerCallback<Boolean>() {
                    @Override
                    public void handleNavigateBack(Boolean b) {
                        answer(b);
                    }
                });
            }
        });

        // The Facebook button gets a title and a click listener only when the configuration allows
        // it; otherwise it is just hidden and this class attaches no listener to it.
        if (appConfig.isFacebookLoginAllowed()) {
            view.signInWithFacebookButton().setTitle(resourceManager.getString(AuthenticationSelectorResources.FACEBOOK_LOGIN_BUTTON));
            view.signInWithFacebookButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl control) {
                    authenticateUserUsingFacebook();
                }
            });

            view.signInWithFacebookButton().show(false);
        }
        else {
            view.signInWithFacebookButton().hide(false);
        }

        // Unlike Facebook, the Apple button is set up with no configuration check, and setup()
        // does not change its visibility.
        view.signInWithAppleButton().setTitle(resourceManager.getString(AuthenticationSelectorResources.APPLE_LOGIN_BUTTON));
        view.signInWithAppleButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                authenticateUserUsingApple();
            }
        });

        view.cancelButton().setTitle(resourceManager.getString(AuthenticationSelectorResources.CANCEL_BUTTON));
        view.cancelButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                // Reports false without trying any sign-in.
                view.dismiss();
                answer(false);
            }
        });
    }

    /** Hands the result to the caller's callback, when it gave one. */
    private void answer(Boolean signedIn) {
        if (callback != null) {
            callback.handleNavigateBack(signedIn);
        }
    }

    private void authenticateUserUsingFacebook() {
        // Shown before the request starts, so it stays visible until one of the two callbacks
        // hides it.
        view.loadingIndicator().show(true);
        authenticationManager.signInUsingFacebook(new AuthenticationManager.AuthenticationSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser user) {
                view.loadingIndicator().hide(true);
                view.dismiss();
                // A success callback carrying a null user still counts as not signed in, so the
                // caller gets false.
                answer(user != null);
            }

            @Override
            public void handleSignInFailed(OndagoError e) {
                // Like success, failure calls view.dismiss(), so the caller gets one result.
                view.loadingIndicator().hide(true);
                view.dismiss();

                // A null error still produces the generic unexpected-error text. The null handler
                // means the caller gets false at once rather than after OK.
                alertManager.showAlertWithOKButton(errorBuilder.getErrorTitle(e),
                        errorBuilder.getErrorMessage(e),
                        null);
                answer(false);
            }
        });
    }

    /**
     * Mirrors the Facebook flow: same indicator handling, and the same alert followed by
     * answering false on failure.
     */
    private void authenticateUserUsingApple() {
        view.loadingIndicator().show(true);
        authenticationManager.signInUsingApple(new AuthenticationManager.AuthenticationSignInCallback() {
            @Override
            public void handleSignInSucceeded(AuthenticatedUser user) {
                view.loadingIndicator().hide(true);
                view.dismiss();
                answer(user != null);
            }

            @Override
            public void handleSignInFailed(OndagoError e) {
                view.loadingIndicator().hide(true);
                view.dismiss();
                alertManager.showAlertWithOKButton(errorBuilder.getErrorTitle(e),
                        errorBuilder.getErrorMessage(e),
                        null);
                answer(false);
            }
        });
    }

    /**
     * The screen operations this controller uses. Every button accessor is called more than once
     * in setup(), so each must return the same control every time for the title and the listener
     * to land on one button.
     */
    public interface AuthenticationSelectorView {
        void dismiss();
        LoadingIndicatorControl loadingIndicator();
        LabelControl youMustFirstSignInLabel();
        ButtonControl signInButton();
        ButtonControl createAccountButton();
        ButtonControl signInWithFacebookButton();
        ButtonControl signInWithAppleButton();
        ButtonControl cancelButton();
    }

}
