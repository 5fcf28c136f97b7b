/*
 * Login screen with server name, email and password fields, a connect button, a loading indicator
 * and a back button. All of these are registered with a NativeControlImplManager and handed to a
 * StartupAuthenticationController. The launching intent supplies a flag saying whether the loading
 * page started it, plus an optional redirect URL, user name and server name, which go to setup.
 * The flag is passed to the controller and also decides back behaviour: when set, back goes to the
 * landing page instead of the default. The controller can close the screen through dismiss.
 */
package com.zaltavik.ondago.application.authentication;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageButton;

import com.raldelio.ondagocommon.application.authentication.StartupAuthenticationController;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class StartupAuthenticationActivity extends OndagoActivity implements StartupAuthenticationController.StartupAuthenticationView
{
    /**
     * Intent extra keys. The three string extras may be absent, in which case they reach setup as
     * null.
     */
    public static final String PARAM_IS_INSTANTIATED_BY_LOANDING_PAGE = "isInstantiatedByLoadingPage";
    public static final String PARAM_REDIRECT_URL = "redirectUrl";
    public static final String PARAM_SERVER_NAME = "serverName";
    public static final String PARAM_USER_NAME = "username";
    
    private StartupAuthenticationController controller;
    
    private NativeControlImplManager controlManager;
    
    private ImageButton backButton;
    
    private AlertWithOkButtonControl errorAlert;
    
    /**
     * Stays false unless the intent sets the extra. It is read once in onCreate and used later by
     * onBackPressed.
     */
    private boolean isInstantiatedByLoadingPage = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_startup_authentication);
        getSupportActionBar().hide();
        
        Intent i = getIntent();
        isInstantiatedByLoadingPage = i.getBooleanExtra(
                PARAM_IS_INSTANTIATED_BY_LOANDING_PAGE, false);
        // Kept as an ImageButton field and also registered below as a button control under
        // back_button.
        backButton = (ImageButton) findViewById(R.id.back_button);
        controlManager = new NativeControlImplManager();
        
        controlManager.addControl(R.id.server_name_text_input, this.findViewById(R.id.server_name_text_input));
        controlManager.addControl(R.id.email_text_input, this.findViewById(R.id.email_text_input));
        controlManager.addControl(R.id.password_text_input, this.findViewById(R.id.password_text_input));
        
        controlManager.addControl(R.id.connect_button, this.findViewById(R.id.connect_button));
        controlManager.addControl(R.id.loading_indicator, this.findViewById(R.id.loading_indicator));
        controlManager.addControl(R.id.back_button, this.backButton);
        
        // Created once, so each errorAlert call returns the same instance.
        errorAlert = controlManager.newAlertWithOkButtonControl(this);
        
        OndagoEngine eng = OndagoApplication.sharedInstance().getEngine();
        // The flag is passed to the controller as well, so the controller and onBackPressed both
        // act on the same value.
        controller = new StartupAuthenticationController(this, eng.resourceManager(),
                eng.navigationManager(), eng.authenticationServiceProvider(),
                eng.settingsManager(), eng.analyticsManager(), eng.applicationConfiguration(),
                eng.appConfigService(), eng.networkManager(), isInstantiatedByLoadingPage);
        
        // Extras are read after the controller is constructed and passed to setup. Any of the
        // three is null when the caller did not set it.
        String redirectUrl = i.getStringExtra(PARAM_REDIRECT_URL);
        String username = i.getStringExtra(PARAM_USER_NAME);
        String serverName = i.getStringExtra(PARAM_SERVER_NAME);
        controller.setup(redirectUrl, username, serverName);
    }
    
    @Override
    public TextInputControl serverNameTextInput()
    {
        return controlManager.textInputControl(R.id.server_name_text_input);
    }
    
    @Override
    public TextInputControl emailTextInput()
    {
        return controlManager.textInputControl(R.id.email_text_input);
    }
    
    @Override
    public TextInputControl passwordTextInput()
    {
        return controlManager.textInputControl(R.id.password_text_input);
    }
    
    @Override
    public ButtonControl connectButton()
    {
        return controlManager.buttonControl(R.id.connect_button);
    }
    
    @Override
    public LoadingIndicatorControl loadingIndicator()
    {
        return controlManager.loadingIndicatorControl(R.id.loading_indicator);
    }
    
    @Override
    public ButtonControl backButton()
    {
        return controlManager.buttonControl(R.id.back_button);
    }
    
    @Override
    public AlertWithOkButtonControl errorAlert()
    {
        return errorAlert;
    }
    
    @Override
    public void dismiss()
    {
        // finish closes only this activity. Where the user lands next depends on the back stack.
        this.finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The Back key is routed to onBackPressed
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Only the first key-down event triggers back handling. Auto-repeat events from
            // holding the key are still consumed because true is returned, so holding back cannot
            // fire navigation repeatedly.
            if (event.getRepeatCount() == 0)
            {
                onBackPressed();
            }
            return true;
        }
        // Other keys keep their default handling
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed()
    {
        // When the loading page launched this screen, back navigates to the landing page through
        // the navigation manager. Otherwise the default back behaviour applies, which normally
        // finishes the activity.
        if (isInstantiatedByLoadingPage)
        {
            OndagoEngine eng = OndagoApplication.sharedInstance().getEngine();
            eng.navigationManager().navigateToLandingPage();
        } else
        {
            super.onBackPressed();
        }
    }
}
