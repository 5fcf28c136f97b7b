/*
 * Drives a change-password screen: setup fills the view's placeholders and button titles from the
 * resource manager and wires the change and cancel buttons. A change click runs local checks and
 * then two chained asynchronous calls on the authentication manager. The old password is verified
 * by re-authentication first, and only inside that success callback is the new password sent with
 * updatePassword. Results are reported through the view's errorAlert, which also carries the
 * success message. Closing that message after a successful update navigates back, as the cancel
 * button does.
 */
package com.raldelio.ondagocommon.application.authentication;

import com.raldelio.ondagocommon.application.resource.authentication.ChangePasswordResources;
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

public class ChangePasswordController {


    /**
     * Contract the screen implements; the controller only reads text from these controls and
     * configures them.
     */
    public interface ChangePasswordView {

        ImageControl backgroundImage();
        ButtonControl cancelButton();
        ButtonControl changePasswordButton();

        TextInputControl oldPasswordInput();

        void showOldPasswordInput();
        void hideOldPasswordInput();

        TextInputControl newPasswordInput();
        TextInputControl newPasswordConfirmationInput();

        AlertWithOkButtonControl errorAlert();

        void reset();
    }

    private final ChangePasswordView view;
    private final AuthenticationManager authenticationManager;
    private final NavigationManager navigationManager;
    private final ResourceManager resourceManager;
    /**
     * Turns an OndagoError from the authentication manager into the title and message shown in the
     * alert, built on the same resource manager so all texts come from one string source.
     */
    private final AuthenticationErrorBuilder errorBuilder;

    public ChangePasswordController(ChangePasswordView view, AuthenticationManager authenticationManager, NavigationManager navigationManager, ResourceManager resourceManager) {
        this.view = view;
        this.authenticationManager = authenticationManager;
        this.navigationManager = navigationManager;
        this.resourceManager = resourceManager;
        this.errorBuilder = new AuthenticationErrorBuilder(resourceManager);
    }

    public void setup() {
        // Reset runs before anything else so the placeholders, titles and old-password visibility
        // set below are not cleared afterwards.
        view.reset();
        
        view.oldPasswordInput().setPlaceHolder(resourceManager.getString(ChangePasswordResources.OLD_PASSWORD_PLACE_HOLDER));
        view.newPasswordInput().setPlaceHolder(resourceManager.getString(ChangePasswordResources.NEW_PASSWORD_PLACE_HOLDER));
        view.newPasswordConfirmationInput().setPlaceHolder(resourceManager.getString(ChangePasswordResources.CONFIRM_PASSWORD_PLACE_HOLDER));

        view.changePasswordButton().setTitle(resourceManager.getString(ChangePasswordResources.CHANGE_PASSWORD_BUTTON));
        view.cancelButton().setTitle(resourceManager.getString(ChangePasswordResources.CANCEL_BUTTON));

        // The old password is needed for re-authentication, so its input must be visible on this
        // screen.
        view.showOldPasswordInput();

        view.changePasswordButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                handleChangePassword();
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
     * Checks run in a fixed order and stop at the first failure: both new fields filled, then the
     * two new values equal, then the old password present. For example, a blank confirmation
     * reports missing passwords even when the old password is also blank.
     */
    private void handleChangePassword() {
        final String oldPassword = view.oldPasswordInput().getText();
        final String newPassword = view.newPasswordInput().getText();
        String newPasswordConfirmation = view.newPasswordConfirmationInput().getText();

        if (StringUtils.isEmpty(newPasswordConfirmation) || StringUtils.isEmpty(newPassword)) {
            String errorMessage = resourceManager.getString(ChangePasswordResources.ERROR_NEW_PASSWORDS_MISSING);
            view.errorAlert().show("", errorMessage);

        } else if (!ObjectUtils.areValuesEqual(newPassword, newPasswordConfirmation)) {
            String errorMessage = resourceManager.getString(ChangePasswordResources.ERROR_PASSWORDS_DO_NOT_MATCH_MESSAGE);
            view.errorAlert().show("", errorMessage);

        } else if (StringUtils.isEmpty(oldPassword)) {
            String errorMessage = resourceManager.getString(ChangePasswordResources.ERROR_OLD_PASSWORD_MUST_BE_PROVIDED);
            view.errorAlert().show("", errorMessage);

        } else {

            // Only the old password is sent here; the new password is held by the callbacks below
            // and used after the old one is accepted.
            authenticationManager.reAuthenticateUser(oldPassword, new AuthenticationManager.ReAuthenticateUserListener() {
                @Override
                public void reAuthenticateUserSucceeded() {
                    // The identical-password check comes after re-authentication, so old "abc"
                    // with new "abc" reports an invalid old password if re-authentication fails,
                    // and the identical error only if it succeeds.
                    if (oldPassword.equals(newPassword)) {
                        String identicalMessage = resourceManager.getString(ChangePasswordResources.ERROR_PASSWORDS_ARE_IDENTICAL);
                        view.errorAlert().show("", identicalMessage);
                        // Both new fields are cleared so the user must type a different password
                        // twice; the old password input keeps its text.
                        view.newPasswordInput().setText("");
                        view.newPasswordConfirmationInput().setText("");
                        return;
                    }
                    authenticationManager.updatePassword(newPassword, new AuthenticationManager.UpdatePasswordListener() {
                        @Override
                        public void updateSucceeded() {
                            String successMessage = resourceManager.getString(ChangePasswordResources.PASSWORD_UPDATE_SUCCEEDED);
                            // The close listener is attached before the alert is shown, so
                            // dismissing the success message leads back to the previous screen.
                            view.errorAlert().addOnCloseListener(new AlertWithOkButtonControl.OnCloseListener() {
                                @Override
                                public void handleClose() {
                                    navigationManager.navigateBack(null);
                                }
                            });
                            view.errorAlert().show("", successMessage);
                        }

                        @Override
                        public void updateFailed(OndagoError error) {
                            view.errorAlert().show(errorBuilder.getErrorTitle(error), errorBuilder.getErrorMessage(error));
                        }

                        @Override
                        public void requiresAuthException() {
                        }
                    });
                }

                @Override
                public void reAuthenticateUserFailed(OndagoError error) {
                    // Any re-authentication failure is shown as an invalid old password with a
                    // fixed resource message; the OndagoError itself is not used here.
                    String errorMessage = resourceManager.getString(ChangePasswordResources.ERROR_OLD_PASSWORD_INVALID);
                    view.errorAlert().show("", errorMessage);
                }
            });
        }
    }

    private void handleCancel() {
        navigationManager.navigateBack(null);
    }
}
