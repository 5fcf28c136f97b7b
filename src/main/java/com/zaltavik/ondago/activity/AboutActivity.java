/*
 * Shows the About screen by handing its views to the shared AboutController through the AboutView
 * interface. onCreate inflates the layout, registers eleven views in a NativeControlImplManager
 * under their layout ids, builds the controller from the engine's services and calls setup. Every
 * accessor then asks the manager for the control registered under its id, typed as a label, image
 * or button control.
 */
package com.zaltavik.ondago.activity;

import android.os.Bundle;

import com.raldelio.ondagocommon.application.about.AboutController;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

/**
 * About screen: vendor contacts, web site, copyright, data credits and the links to the privacy
 * policy and terms of use. AboutController fills it through the controls registered by layout id.
 */
public class AboutActivity extends OndagoActivity implements AboutController.AboutView {

    /**
     * Maps layout ids to control wrappers; filled once in onCreate and read by all eleven
     * accessors.
     */
    private NativeControlImplManager controlManager;

    /**
     * Built in onCreate and held for the screen's lifetime.
     */
    private AboutController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first, or findViewById below returns null for every view.
        setContentView(R.layout.activity_about);
        // The action bar may be absent with some themes, so the up arrow is enabled only when
        // there is one.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        controlManager = new NativeControlImplManager();

        // The controls are registered before the controller is built, because the accessors below
        // look them up by these same ids.
        controlManager.addControl(R.id.support_email_title_label, findViewById(R.id.support_email_title_label));
        controlManager.addControl(R.id.support_email_label, findViewById(R.id.support_email_label));
        controlManager.addControl(R.id.info_email_title_label, findViewById(R.id.info_email_title_label));
        controlManager.addControl(R.id.info_email_label, findViewById(R.id.info_email_label));
        controlManager.addControl(R.id.web_site_title_label, findViewById(R.id.web_site_title_label));
        controlManager.addControl(R.id.web_site_label, findViewById(R.id.web_site_label));
        controlManager.addControl(R.id.all_rights_reserved_label, findViewById(R.id.all_rights_reserved_label));
        controlManager.addControl(R.id.company_logo, findViewById(R.id.company_logo));
        controlManager.addControl(R.id.data_credits_button, findViewById(R.id.data_credits_button));
        controlManager.addControl(R.id.privacy_policy_button, findViewById(R.id.privacy_policy_button));
        controlManager.addControl(R.id.terms_of_use_button, findViewById(R.id.terms_of_use_button));

        // The engine comes from the application singleton, and each service the controller needs
        // is taken from it.
        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();

        controller = new AboutController(this,
                engine.resourceManager(),
                engine.applicationConfiguration(),
                engine.actionsManager(),
                engine.navigationManager(),
                engine.settingsManager(),
                engine.fileLocator(),
                engine.environment(),
                engine.fileManager(),
                engine.analyticsManager());

        // Called last, once every view the controller can reach through the accessors is
        // registered; it gets the version details from the same environment passed to the
        // constructor.
        controller.setup(engine.environment().appCompactVersionDetails());
    }

    /**
     * Each accessor must use the same id as its addControl call in onCreate; a new view on the
     * screen needs both a registration and an accessor.
     */
    @Override
    public LabelControl supportEmailTitleLabel() {
        return controlManager.labelControl(R.id.support_email_title_label);
    }

    @Override
    public LabelControl supportEmailLabel() {
        return controlManager.labelControl(R.id.support_email_label);
    }

    @Override
    public LabelControl infoEmailTitleLabel() {
        return controlManager.labelControl(R.id.info_email_title_label);
    }

    @Override
    public LabelControl infoEmailLabel() {
        return controlManager.labelControl(R.id.info_email_label);
    }

    @Override
    public LabelControl webSiteTitleLabel() {
        return controlManager.labelControl(R.id.web_site_title_label);
    }

    @Override
    public LabelControl webSiteLabel() {
        return controlManager.labelControl(R.id.web_site_label);
    }

    @Override
    public LabelControl allRightsReservedLabel() {
        return controlManager.labelControl(R.id.all_rights_reserved_label);
    }

    @Override
    public ImageControl companyLogo() {
        return controlManager.imageControl(R.id.company_logo);
    }

    @Override
    public ButtonControl dataCreditsButton() {
        return controlManager.buttonControl(R.id.data_credits_button);
    }

    @Override
    public ButtonControl privacyPolicyButton() {
        return controlManager.buttonControl(R.id.privacy_policy_button);
    }

    @Override
    public ButtonControl termsOfUseButton() {
        return controlManager.buttonControl(R.id.terms_of_use_button);
    }
}
