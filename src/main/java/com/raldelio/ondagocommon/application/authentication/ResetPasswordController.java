/*
 * Drives a reset-password screen: setup fills the email placeholder and button titles and wires
 * the reset and cancel buttons. A reset click rejects a missing or malformed email locally.
 * Otherwise sendResetPasswordEmail shows a loading indicator and chains two asynchronous
 * authentication calls, checking that an account exists for the address before requesting the
 * reset. Each callback result hides the indicator and reports through one of two alerts. Success
 * goes to emailSentAlert, whose closing navigates back, and every failure goes to errorAlert.
 */
package com.raldelio.ondagocommon.application.authentication;

import com.raldelio.ondagocommon.application.resource.authentication.ResetPasswordResources;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResetPasswordController {


    /**
     * Contract the screen implements, with separate success and error alerts and a loading
     * indicator for the wait on the network.
     */
    public interface ResetPasswordView {

        ImageControl backgroundImage();
        ButtonControl cancelButton();
        TextInputControl emailTextInput();
        ButtonControl resetPasswordButton();

        AlertWithOkButtonControl emailSentAlert();
        AlertWithOkButtonControl errorAlert();

        LoadingIndicatorControl loadingIndicator();

        void reset();
    }

    private final ResetPasswordView view;
    private final AuthenticationManager authenticationManager;
    private final ResourceManager resourceManager;
    private final NavigationManager navigationManager;
    private final AuthenticationErrorBuilder errorBuilder;

    public ResetPasswordController(ResetPasswordView view, AuthenticationManager authenticationManager, ResourceManager resourceManager, NavigationManager navigationManager) {
        this.view = view;
        this.authenticationManager = authenticationManager;
        this.resourceManager = resourceManager;
        this.navigationManager = navigationManager;
        this.errorBuilder = new AuthenticationErrorBuilder(resourceManager);
    }


    public void setup() {
        // Reset runs first so the placeholder and titles set afterwards are kept.
        view.reset();
        
        view.emailTextInput().setPlaceHolder(resourceManager.getString(ResetPasswordResources.YOUR_EMAIL_PLACE_HOLDER));

        view.resetPasswordButton().setTitle(resourceManager.getString(ResetPasswordResources.RESOURCE_RESET_PASSWORD_BUTTON));

        view.resetPasswordButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                final String email = view.emailTextInput().getText();
                // Null and empty text are caught before the format check, so isValideEmail is
                // never handed null from this click path.
                if (email == null || email.isEmpty())
                {
                    String errorMessage = resourceManager.getString(ResetPasswordResources.RESOURCE_ERROR_EMAIL_MUST_BE_PROVIDED);
                    view.errorAlert().show("", errorMessage);

                } else {
                    if (!isValideEmail(email)) {
                        String errorMessage = resourceManager.getString(ResetPasswordResources.RESOURCE_ERROR_EMAIL_VALID_MUST_BE_PROVIDED);
                        view.errorAlert().show("", errorMessage);
                    }
                    else {
                        sendResetPasswordEmail(email);
                    }
                }
            }
        });

        view.cancelButton().setTitle(resourceManager.getString(RESOURCE_CANCEL_BUTTON));

        view.cancelButton().addClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                navigationManager.navigateBack(null);
            }
        });
    }

    public boolean isValideEmail(String email)
    {
        String regex = "^[A-Za-z0-9+_.-]+@(.+)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }



    private void sendResetPasswordEmail(final String email) {
        // The indicator is shown before the first network call and hidden in each of the three
        // result branches below: reset succeeded, reset failed, or no account.
        view.loadingIndicator().show(true);


        authenticationManager.checkIfEmailExists(email, new AuthenticationManager.EmailExistsCallback() {
            @Override
            public void onEmailExists(boolean exists) {
                // The reset request is sent only for an address the existence check reports as
                // known; otherwise the no-account message is shown and no reset is requested.
                if (exists) {

                    authenticationManager.resetUserPassword(email, new AuthenticationManager.AuthenticationResetPasswordListener() {
                        @Override
                        public void handleResetPasswordSucceeded() {
                            view.loadingIndicator().hide(true);

                            String successMessage = resourceManager.getString(ResetPasswordResources.RESOURCE_EMAIL_SENT);
                            view.emailSentAlert().show("", successMessage);
                            // Closing the success alert returns to the previous screen; errors
                            // leave the user here to correct the address.
                            view.emailSentAlert().setOnCloseListener(new AlertWithOkButtonControl.OnCloseListener() {
                                @Override
                                public void handleClose() {
                                    navigationManager.navigateBack(null);
                                }
                            });
                        }

                        @Override
                        public void handleResetPasswordFailed(OndagoError error) {
                            view.loadingIndicator().hide(true);

                            // Failures of the reset call are described by the error builder, while
                            // the local checks and the no-account case use fixed resource strings
                            // with an empty title.
                            view.errorAlert().show(errorBuilder.getErrorTitle(error), errorBuilder.getErrorMessage(error));
                        }
                    });

                } else {

                    view.loadingIndicator().hide(true);
                    String errorMessage = resourceManager.getString(ResetPasswordResources.NO_ACCOUNT);
                    view.errorAlert().show("", errorMessage);

                }
            }
        });
    }

    /**
     * Key for the cancel button title, read through resourceManager in setup just like the
     * ResetPasswordResources keys used for the other texts.
     */
    private static final String RESOURCE_CANCEL_BUTTON = "cancel_button";
}
