/*
 * Presents the change-password form and adapts its Android views to the control interfaces a
 * ChangePasswordController expects. onCreate registers each view with a NativeControlImplManager
 * under its layout id and then builds the controller. The view getters look the controls up by
 * those same ids. The error alert is created once and reused. Hiding or showing the old-password
 * field works on the EditText directly, not through the control manager.
 */
package com.zaltavik.ondago.application.authentication;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.raldelio.ondagocommon.application.authentication.ChangePasswordController;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class ChangePasswordActivity extends OndagoActivity implements ChangePasswordController.ChangePasswordView
{

    private NativeControlImplManager controlManager;
    
    private ChangePasswordController controller;
    
    private AlertWithOkButtonControl errorAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        
        setTitle(ondagoEngine().resourceManager().getString("login_title"));
        
        setContentView(R.layout.activity_change_password);
        
        // All controls are registered before the controller is built and set up, so any getter it
        // calls finds its id already present.
        controlManager = new NativeControlImplManager();
        
        controlManager.addControl(R.id.old_password_edit_text, this.findViewById(R.id.old_password_edit_text));
        controlManager.addControl(R.id.new_password_edit_text, this.findViewById(R.id.new_password_edit_text));
        controlManager.addControl(R.id.confirm_new_password_edit_text, this.findViewById(R.id.confirm_new_password_edit_text));
        
        controlManager.addControl(R.id.change_password_button, this.findViewById(R.id.change_password_button));
        controlManager.addControl(R.id.cancel_button, this.findViewById(R.id.cancel_button));
        
        controlManager.addControl(R.id.background_image, this.findViewById(R.id.background_image));
        
        // Created once here, so every errorAlert() call returns the same instance.
        errorAlert = controlManager.newAlertWithOkButtonControl(this);
        
        OndagoEngine mapEngine = ondagoEngine();
        controller = new ChangePasswordController(this, mapEngine.authenticationManager(), mapEngine.navigationManager(), mapEngine.resourceManager());
        // Setup comes last, after every control and the alert exist.
        controller.setup();
    }
    
    @Override
    public TextInputControl oldPasswordInput()
    {
        return controlManager.textInputControl(R.id.old_password_edit_text);
    }
    
    @Override
    public TextInputControl newPasswordInput()
    {
        return controlManager.textInputControl(R.id.new_password_edit_text);
    }
    
    @Override
    public TextInputControl newPasswordConfirmationInput()
    {
        return controlManager.textInputControl(R.id.confirm_new_password_edit_text);
    }
    
    @Override
    public ButtonControl changePasswordButton()
    {
        return controlManager.buttonControl(R.id.change_password_button);
    }
    
    @Override
    public ButtonControl cancelButton()
    {
        return controlManager.buttonControl(R.id.cancel_button);
    }
    
    @Override
    public ImageControl backgroundImage()
    {
        return controlManager.imageControl(R.id.background_image);
    }
    
    @Override
    public AlertWithOkButtonControl errorAlert()
    {
        return errorAlert;
    }

    @Override
    public void hideOldPasswordInput()
    {
        // Looked up again by id on each call rather than cached. The cast assumes the view at this
        // id is an EditText.
        EditText e = (EditText) findViewById(R.id.old_password_edit_text);
        // INVISIBLE hides the field but keeps its layout space, so the fields below it do not
        // move.
        e.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showOldPasswordInput()
    {
        EditText e = (EditText) findViewById(R.id.old_password_edit_text);
        e.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void reset()
    {
        // Delegates to the manager, which applies the reset to the controls registered in
        // onCreate.
        controlManager.resetControls();
    }
}
