/*
 * Presents the password-reset form: an email field, a reset button, a cancel button and a
 * background image, exposed to a ResetPasswordController through control interfaces. The two
 * alerts, one for errors and one confirming the email was sent, are AlertWithOkButtonControlImpl
 * objects created directly. The loading indicator comes from the manager. All three are built once
 * and returned from fields. Activity results are passed on to the authentication system singleton.
 */
package com.zaltavik.ondago.application.authentication;

import android.content.Intent;
import android.os.Bundle;

import com.raldelio.ondagocommon.application.authentication.ResetPasswordController;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.authentication.AuthenticationSystemImpl;
import com.zaltavik.ondago.engine.ui.control.AlertWithOkButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class ResetPasswordActivity extends OndagoActivity implements ResetPasswordController.ResetPasswordView
{
    
    private ResetPasswordController controller;
    
    private NativeControlImplManager controlsManager;
    /**
     * Held in a field because the manager creates it rather than registering it under an id, so no
     * id lookup could return it.
     */
    private LoadingIndicatorControl loadingIndicatorControl;
    private AlertWithOkButtonControlImpl errorAlertImpl;
    private AlertWithOkButtonControlImpl emailSentAlertImpl;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        
        setTitle(ondagoEngine().resourceManager().getString("login_title"));
        
        setContentView(R.layout.activity_reset_password);
        // Both alerts are built before the controller, so errorAlert and emailSentAlert return
        // non-null objects whenever the controller asks.
        errorAlertImpl = new AlertWithOkButtonControlImpl(this);
        emailSentAlertImpl = new AlertWithOkButtonControlImpl(this);
        this.controlsManager = new NativeControlImplManager();
        this.controlsManager.addControl(R.id.email_address_edit_text, this.findViewById(R.id.email_address_edit_text));
        this.controlsManager.addControl(R.id.forgot_password_button, this.findViewById(R.id.forgot_password_button));
        this.controlsManager.addControl(R.id.cancel_button, this.findViewById(R.id.cancel_button));
        
        this.controlsManager.addControl(R.id.background_image, this.findViewById(R.id.background_image));
        
        // Also created before the controller is constructed, for the same reason as the alerts.
        this.loadingIndicatorControl = this.controlsManager.newLoadingIndicatorControl(this);
        OndagoEngine engine = ondagoEngine();
        this.controller = new ResetPasswordController(this, engine.authenticationManager(), engine.resourceManager(), engine.navigationManager());
        // Setup runs last, once every control, alert and indicator exists.
        this.controller.setup();
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        AuthenticationSystemImpl.getInstance().handleUserLoginActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public TextInputControl emailTextInput()
    {
        return this.controlsManager.textInputControl(R.id.email_address_edit_text);
    }
    
    /**
     * The reset action is bound to the view with id forgot_password_button.
     */
    @Override
    public ButtonControl resetPasswordButton()
    {
        return this.controlsManager.buttonControl(R.id.forgot_password_button);
    }
    
    @Override
    public ButtonControl cancelButton()
    {
        return this.controlsManager.buttonControl(R.id.cancel_button);
    }

    @Override
    public ImageControl backgroundImage()
    {
        return this.controlsManager.imageControl(R.id.background_image);
    }
    
    @Override
    public LoadingIndicatorControl loadingIndicator()
    {
        return this.loadingIndicatorControl;
    }
    
    @Override
    public void reset()
    {
        this.controlsManager.resetControls();
    }
    
    @Override
    public AlertWithOkButtonControl errorAlert()
    {
        return errorAlertImpl;
    }
    
    @Override
    public AlertWithOkButtonControl emailSentAlert()
    {
        return emailSentAlertImpl;
    }
}
