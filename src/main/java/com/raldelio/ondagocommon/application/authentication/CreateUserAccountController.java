/*
 * Drives a create-account screen: setup fills the view's placeholders and button titles from the
 * resource manager and wires the create and cancel buttons. A create click clears focus from the
 * three inputs, validates them locally, and then hands the user name and password to the
 * authentication manager's signInUsingUsernamePassword call. On success it navigates back, passing
 * whether a user is now authenticated. Validation errors and sign-in failures appear in the view's
 * errorAlert with a title and a message.
 */
package com.raldelio.ondagocommon.application.authentication;

import com.raldelio.ondagocommon.application.resource.authentication.CreateUserAccountResources;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.raldelio.ondagocommon.utils.StringUtils;
import com.raldelio.tundra.utils.ObjectUtils;

public class CreateUserAccountController {

    /**
     * Contract the account screen implements; the controller only reads text from these controls
     * and configures them.
     */
    public interface CreateUserAccountView {
        ImageControl backgroundImage();
        ButtonControl cancelButton();
        ButtonControl createAccountButton();

        TextInputControl userNameInput();
        TextInputControl passwordInput();
        TextInputControl passwordConfirmationInput();

        AlertWithOkButtonControl errorAlert();

        void reset();
    }

    private final CreateUserAccountView view;
    private final AuthenticationManager authenticationManager;
    private final NavigationManager navigationManager;
    private final ResourceManager resourceManager;
    /**
     * Maps an OndagoError from a failed sign-in call to the alert's title and message, using the
     * same resource manager.
     */
    private final AuthenticationErrorBuilder errorBuilder;

    public CreateUserAccountController(CreateUserAccountView view, AuthenticationManager authenticationManager, NavigationManager navigationManager, ResourceManager resourceManager) {
        this.view = view;
        this.authenticationManager = authenticationManager;
        this.navigationManager = navigationManager;
        this.resourceManager = resourceManager;
        this.errorBuilder = new AuthenticationErrorBuilder(resourceManager);
    }

    public void setup() {
        // Reset comes first so the placeholders and titles set below are kept.
        view.reset();

        view.userNameInput().setPlaceHolder(resourceManager.getString(CreateUserAccountResources.USER_NAME_PLACE_HOLDER));
        view.passwordInput().setPlaceHolder(resourceManager.getString(CreateUserAccountResources.PASSWORD_PLACE_HOLDER));
        view.passwordConfirmationInput().setPlaceHolder(resourceManager.getString(CreateUserAccountResources.CONFIRM_PASSWORD_PLACE_HOLDER));

        view.createAccountButton().setTitle(resourceManager.getString(CreateUserAccountResources.CREATE_ACCOUNT_BUTTON));
        view.cancelButton().setTitle(resourceManager.getString(CreateUserAccountResources.CANCEL_BUTTON));

        view.createAccountButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                handleCreateAccount();
            }
        });

        view.cancelButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                handleCancel();
            }
        });
    }

    /**
     * The password comparison is made before the emptiness check, so a mismatch wins: password "a"
     * with confirmation "b" reports mismatched passwords even when the user name is blank. A blank
     * user name or password is reported only when the two passwords agree.
     */
    private void handleCreateAccount() {
        final String userName = view.userNameInput().getText();
        final String password = view.passwordInput().getText();
        String passwordConfirmation = view.passwordConfirmationInput().getText();

        // Remove focus
        view.userNameInput().setFocus(false);
        view.passwordInput().setFocus(false);
        view.passwordConfirmationInput().setFocus(false);

        if (ObjectUtils.areValuesEqual(password, passwordConfirmation)) {

            if (StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
                view.errorAlert().show(resourceManager.getString(CreateUserAccountResources.ERROR_YOU_MUST_PROVIDE_USERNAME_PASSWORD_TITLE),
                        resourceManager.getString(CreateUserAccountResources.ERROR_YOU_MUST_PROVIDE_USERNAME_PASSWORD_MESSAGE));

            } else {
                authenticationManager.signInUsingUsernamePassword(userName, password, new AuthenticationManager.AuthenticationSignInCallback() {
                    @Override
                    public void handleSignInSucceeded(AuthenticatedUser user) {
                        // The previous screen receives the authenticated state read from the
                        // authentication manager when this callback runs; cancel passes null
                        // instead.
                        navigationManager.navigateBack(authenticationManager.isUserAuthenticated());
                    }

                    @Override
                    public void handleSignInFailed(OndagoError error) {
                        // Sign-in failures use the error builder's title and message, unlike the
                        // local validation errors, which use fixed resource strings.
                        view.errorAlert().show(errorBuilder.getErrorTitle(error), errorBuilder.getErrorMessage(error));
                    }
                });
            }
        } else {
            view.errorAlert().show(resourceManager.getString(CreateUserAccountResources.ERROR_PASSWORDS_DO_NOT_MATCH_TITLE),
                    resourceManager.getString(CreateUserAccountResources.ERROR_PASSWORDS_DO_NOT_MATCH_MESSAGE));
        }
    }

    private void handleCancel() {
        navigationManager.navigateBack(null);
    }

}
