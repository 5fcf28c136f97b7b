/*
 * Shows a disclaimer screen with web content, an explanation label and an agree button, all driven
 * by a DisclaimerController. onCreate reads the map bundle id and the disclaimer from the
 * launching intent, wraps the three layout views in a control manager, then creates the controller
 * with engine managers and starts it. The controller reaches the views through the three accessor
 * methods at the end.
 */
package com.zaltavik.ondago.application.disclaimer;

import android.os.Bundle;
import android.webkit.WebView;

import com.raldelio.ondagocommon.application.disclaimer.DisclaimerController;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.model.Disclaimer;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.WebControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class DisclaimerActivity extends OndagoActivity implements DisclaimerController.DisclaimerView {
    /**
     * Intent extra keys read in onCreate; a caller puts the map bundle id as a String and the
     * disclaimer as a Serializable under these keys.
     */
    public static String PARAM_MAP_BUNDLE_ID = "mapBundleId";
    public static String PARAM_DISCLAIMER = "disclaimer";

    private NativeControlImplManager controlManager;

    private DisclaimerController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_disclaimer);
        getSupportActionBar().hide();


        // If an extra is missing, the value is null and is passed to the controller unchanged.
        String mapBundleId = getIntent().getStringExtra(PARAM_MAP_BUNDLE_ID);
        Disclaimer disclaimer = (Disclaimer)getIntent().getSerializableExtra(PARAM_DISCLAIMER);

        controlManager = new NativeControlImplManager();

        // Each view is registered under its own resource id, so the accessor methods can fetch the
        // wrapped control by that same id.
        controlManager.addControl(R.id.content_web_view, findViewById(R.id.content_web_view));
        controlManager.addControl(R.id.agree_explanation, findViewById(R.id.agree_explanation));
        controlManager.addControl(R.id.agree_button, findViewById(R.id.agree_button));

        OndagoApplication app = OndagoApplication.sharedInstance();
        final OndagoEngine engine = app.getEngine();

        ResourceManager resourceManager = engine.resourceManager();
        SettingsManager settingsManager = engine.settingsManager();
        NavigationManager navigationManager = engine.navigationManager();
        FileManager fileManager = engine.fileManager();

        // The controller is built last because it needs this activity as its view; setup then
        // fills the screen through the accessors.
        controller = new DisclaimerController(this, resourceManager, settingsManager, navigationManager, fileManager);

        controller.setup(mapBundleId, disclaimer);
    }

    @Override
    public void onBackPressed() {
        WebView mWebview = (WebView) findViewById(R.id.content_web_view);
        if (mWebview.canGoBack())
            mWebview.goBack();
    }

    @Override
    public WebControl contentWebControl() {
        return controlManager.webControl(R.id.content_web_view);
    }

    @Override
    public LabelControl agreeExplanationLabel() {
        return controlManager.labelControl(R.id.agree_explanation);
    }

    @Override
    public ButtonControl aggreeButton() {
        return controlManager.buttonControl(R.id.agree_button);
    }
}
