/*
 * Presents the sign-up form and exposes its views to a CreateUserAccountController through the
 * control interfaces it expects. onCreate registers the email, password, confirmation, button and
 * background views in a NativeControlImplManager keyed by layout id, then builds the controller
 * and runs its setup. The view getters resolve controls by those same ids. The email field serves
 * as the user name input.
 */
package com.zaltavik.ondago.application.authentication;

import android.os.Bundle;

import com.raldelio.ondagocommon.application.authentication.CreateUserAccountController;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class CreateUserAccountActivity extends OndagoActivity implements CreateUserAccountController.CreateUserAccountView {

    private CreateUserAccountController controller;
    
    private NativeControlImplManager controlManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_create_user_account);
        // Registration happens before the controller is constructed, so lookups by id made during
        // setup find their controls.
        this.controlManager = new NativeControlImplManager();
        this.controlManager.addControl(R.id.email_address_edit_text, this.findViewById(R.id.email_address_edit_text));
        this.controlManager.addControl(R.id.password_edit_text, this.findViewById(R.id.password_edit_text));
        this.controlManager.addControl(R.id.password_confirmation_edit_text, this.findViewById(R.id.password_confirmation_edit_text));
        this.controlManager.addControl(R.id.connect_button, this.findViewById(R.id.connect_button));
        this.controlManager.addControl(R.id.cancel_button, this.findViewById(R.id.cancel_button));
        this.controlManager.addControl(R.id.background_image, this.findViewById(R.id.background_image));
        
        OndagoEngine engine = ondagoEngine();
        this.controller = new CreateUserAccountController(this, engine.authenticationManager(), engine.navigationManager(), engine.resourceManager());
        this.controller.setup();
    }
    
    /**
     * The user name is read from the email field, so the account is keyed by the address typed
     * there.
     */
    @Override
    public TextInputControl userNameInput() {
        return this.controlManager.textInputControl(R.id.email_address_edit_text);
    }
    
    @Override
    public TextInputControl passwordInput() {
        return this.controlManager.textInputControl(R.id.password_edit_text);
    }
    
    @Override
    public TextInputControl passwordConfirmationInput() {
        return this.controlManager.textInputControl(R.id.password_confirmation_edit_text);
    }

    /**
     * The create-account action is bound to the view with id connect_button. The startup login
     * screen uses that same id for its connect button.
     */
    @Override
    public ButtonControl createAccountButton() {
        return this.controlManager.buttonControl(R.id.connect_button);
    }
    
    @Override
    public ButtonControl cancelButton() {
        return this.controlManager.buttonControl(R.id.cancel_button);
    }
    
    @Override
    public ImageControl backgroundImage() {
        return this.controlManager.imageControl(R.id.background_image);
    }
    
    /**
     * A new alert is built on every call rather than kept in a field, so each caller gets its own
     * instance.
     */
    @Override
    public AlertWithOkButtonControl errorAlert()
    {
        AlertWithOkButtonControl alert = this.controlManager.newAlertWithOkButtonControl(this);
        return alert;
    }
    
    @Override
    public void reset()
    {
        // Resets only the controls registered in onCreate. Alerts created by errorAlert are not
        // registered there.
        this.controlManager.resetControls();
    }
}
