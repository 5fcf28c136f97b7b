/*
 * Runs the sign-in screen, handing its buttons, text fields, alerts and loading indicator to a
 * shared UserLoginController through the UserLoginView getters. onCreate registers the activity
 * with the authentication singleton, fills a NativeControlImplManager from the layout by resource
 * id, builds the controller and calls setup() with the skip-instead-of-cancel flag from the
 * launching intent; onDestroy unregisters it. Activity results go to the same singleton.
 */
package com.zaltavik.ondago.application.authentication;

import android.content.Intent;
import android.os.Bundle;

import com.raldelio.ondagocommon.application.authentication.UserLoginController;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.authentication.AuthenticationSystemImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithButtonsControlImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithOkButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class UserLoginActivity extends OndagoActivity implements UserLoginController.UserLoginView {

    /**
     * Boolean intent extra read in onCreate, false when absent, and passed on to the controller's
     * setup(); what it changes is decided by the controller.
     */
    public static final String PARAMETER_SKIP_INSTEAD_OF_CANCEL = "skipInsteadOfCancel";

    private NativeControlImplManager    controlsManager;
    private UserLoginController         controller;
    private AlertWithOkButtonControlImpl errorAlertImpl;
    /**
     * Both alerts are created once per activity with it as context, and their getters return these
     * same instances every time.
     */
    private AlertWithButtonsControlImpl errorUserNotFountImpl;

    /**
     * Built by the manager rather than taken from the layout, so it has no resource id and is held
     * here directly.
     */
    private LoadingIndicatorControl     loadingIndicatorControl;

    /**
     * Lifecycle
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        boolean skipInsteadOfCancel = intent.getBooleanExtra(PARAMETER_SKIP_INSTEAD_OF_CANCEL, false);

        this.getSupportActionBar().hide();

        this.setTitle(this.ondagoEngine().resourceManager().getString("login_title"));

        this.setContentView(R.layout.activity_login);

        // Paired with the unregister call in onDestroy, so the registration lasts as long as this
        // activity.
        AuthenticationSystemImpl.getInstance().registerUserLoginActivity(this);

        this.errorAlertImpl = new AlertWithOkButtonControlImpl(this);
        this.errorUserNotFountImpl = new AlertWithButtonsControlImpl(this);

        // Each getter below resolves its control by the same id used here, so a new getter needs a
        // matching addControl line.
        this.controlsManager = new NativeControlImplManager();

        this.controlsManager.addControl(R.id.connect_with_facebook_button, this.findViewById(R.id.connect_with_facebook_button));
        this.controlsManager.addControl(R.id.email_address_edit_text, this.findViewById(R.id.email_address_edit_text));
        this.controlsManager.addControl(R.id.password_edit_text, this.findViewById(R.id.password_edit_text));
        this.controlsManager.addControl(R.id.connect_button, this.findViewById(R.id.connect_button));
        this.controlsManager.addControl(R.id.forgot_password_button, this.findViewById(R.id.forgot_password_button));
        this.controlsManager.addControl(R.id.cancel_button, this.findViewById(R.id.cancel_button));
        this.controlsManager.addControl(R.id.terms_of_use_button, this.findViewById(R.id.terms_of_use_button));
        this.controlsManager.addControl(R.id.privacy_policy_button, this.findViewById(R.id.privacy_policy_button));
        this.controlsManager.addControl(R.id.background_image, this.findViewById(R.id.background_image));

        this.loadingIndicatorControl = this.controlsManager.newLoadingIndicatorControl(this);

        OndagoEngine engine = this.ondagoEngine();
        this.controller = new UserLoginController(
                this,
                engine.authenticationManager(),
                engine.resourceManager(),
                engine.navigationManager());

            // setup() receives the flag last, once every control, both alerts and the loading
            // indicator exist, so any getter it calls can answer.
            this.controller.setup(skipInsteadOfCancel);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AuthenticationSystemImpl.getInstance().unregisterUserLoginActivity(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded unfiltered to the singleton, the same forwarding
        // UserAccountDetailActivity does.
        AuthenticationSystemImpl.getInstance().handleUserLoginActivityResult(requestCode, resultCode, data);
    }


    /**
     * UserLoginView
     */

    @Override
    public ButtonControl facebookLoginButton() {
        return this.controlsManager.buttonControl(R.id.connect_with_facebook_button);
    }

    @Override
    public TextInputControl userNameTextInput() {
        return this.controlsManager.textInputControl(R.id.email_address_edit_text);
    }

    @Override
    public TextInputControl passwordTextInput() {
        return this.controlsManager.textInputControl(R.id.password_edit_text);
    }

    @Override
    public ButtonControl usernamePasswordLoginButton() {
        return this.controlsManager.buttonControl(R.id.connect_button);
    }

    @Override
    public ButtonControl forgotPasswordButton() {
        return this.controlsManager.buttonControl(R.id.forgot_password_button);
    }

    @Override
    public ButtonControl cancelButton() {
        return this.controlsManager.buttonControl(R.id.cancel_button);
    }

    @Override
    public ButtonControl privacyPolicyButton() {
        ButtonControl privacyPolicyButton = this.controlsManager.buttonControl(R.id.privacy_policy_button);

        return privacyPolicyButton;
    }

    @Override
    public ButtonControl termsOfUseButton() {
        return this.controlsManager.buttonControl(R.id.terms_of_use_button);
    }

    @Override
    public ImageControl backgroundImage() {
        return this.controlsManager.imageControl(R.id.background_image);
    }

    @Override
    public LoadingIndicatorControl loadingIndicator() {
        return this.loadingIndicatorControl;
    }

    @Override
    public void reset() {
        // Resets only the controls held by the manager; the two alerts are left as they are.
        this.controlsManager.resetControls();
    }

    @Override
    public AlertWithOkButtonControl errorAlert() {
        return this.errorAlertImpl;
    }

    @Override
    public AlertWithButtonsControl errorUserNotFoundAlert() {
        return this.errorUserNotFountImpl;
    }
}
