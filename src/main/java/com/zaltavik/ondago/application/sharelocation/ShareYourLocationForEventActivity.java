/*
 * Activity screen where the user shares their own location during an event; it acts as the view
 * for ShareYourLocationForEventController. onCreate inflates the layout and registers thirteen
 * views with a NativeControlImplManager keyed by their ids. It then builds the controller from
 * eight engine services, reads the map ids from the intent extras and calls controller.setup. The
 * accessors return wrappers from the manager by the same ids. The two alerts are created on first
 * request and cached in fields.
 */
package com.zaltavik.ondago.application.sharelocation;

import android.os.Bundle;

import com.raldelio.ondagocommon.application.sharelocation.ShareYourLocationForEventController;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.SeekBarControl;
import com.raldelio.ondagocommon.ui.control.SwitchControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class ShareYourLocationForEventActivity extends OndagoActivity implements ShareYourLocationForEventController.ShareYourLocationForEventView {

    //Parameters
    public static final String PARAM_MAP_BUNDLE_ID = "mapBundleId";
    /**
     * Keys for the intent extras read in onCreate and passed to controller.setup.
     */
    public static final String PARAM_MAP_ID = "mapId";


    /**
     * Filled once in onCreate; every view accessor reads from it by resource id.
     */
    private NativeControlImplManager controlManager;

    private ShareYourLocationForEventController controller;

    /**
     * Null until the matching accessor is first called, which creates and keeps the instance.
     */
    private AlertWithOkButtonControl simpleAlert;
    private AlertWithYesNoButtonControl athleteConfirmationAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share_your_location_for_event);
        // Shows the action-bar up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.controlManager = new NativeControlImplManager();

        //register the layout's views as controls
        this.controlManager.addControl(R.id.master_switch_label, findViewById(R.id.master_switch_label));
        // All thirteen views are registered here before the controller is created, so every
        // accessor finds its id in the manager.
        this.controlManager.addControl(R.id.master_switch, findViewById(R.id.master_switch));
        this.controlManager.addControl(R.id.update_interval_seekbar,findViewById(R.id.update_interval_seekbar));
        this.controlManager.addControl(R.id.update_interval_value,findViewById(R.id.update_interval_value));
        this.controlManager.addControl(R.id.update_interval_label,findViewById(R.id.update_interval_label));
        this.controlManager.addControl(R.id.bib_number_label,findViewById(R.id.bib_number_label));
        this.controlManager.addControl(R.id.bib_number_text_edit,findViewById(R.id.bib_number_text_edit));
        this.controlManager.addControl(R.id.bib_number_search_button, findViewById(R.id.bib_number_search_button));
        this.controlManager.addControl(R.id.share_location_instructions_label,findViewById(R.id.share_location_instructions_label));
        this.controlManager.addControl(R.id.verify_network_coverage_label,findViewById(R.id.verify_network_coverage_label));
        this.controlManager.addControl(R.id.pre_athlete_name_label,findViewById(R.id.pre_athlete_name_label));
        this.controlManager.addControl(R.id.athlete_name_label,findViewById(R.id.athlete_name_label));
        this.controlManager.addControl(R.id.dissociate_athlete_button, findViewById(R.id.dissociate_athlete_button));

        final OndagoEngine engine = this.ondagoEngine();


        // The controller is built before the extras are read, but setup runs only after both ids
        // are known.
        controller = new ShareYourLocationForEventController(this,engine.shareLocationManager(),engine.resourceManager(),engine.eventDatasource(),engine.authenticationManager(),engine.networkManager(),engine.settingsManager(),engine.applicationConfiguration());

        // getExtras returns null when the launching intent has no extras, so this screen must be
        // started with an intent that carries them; a missing key yields a null id.
        final Bundle bundle = getIntent().getExtras();
        final String mapBundleId = bundle.getString(PARAM_MAP_BUNDLE_ID);
        final String mapId= bundle.getString(PARAM_MAP_ID);

        // Runs last, once every control is registered.
        controller.setup(mapBundleId,mapId);

    }



    @Override
    public LabelControl verifyNetworkCoverageLabel() {
        return this.controlManager.labelControl(R.id.verify_network_coverage_label);
    }

    @Override
    public LabelControl shareMasterSwitchLabel() {
        return this.controlManager.labelControl(R.id.master_switch_label);
    }

    @Override
    public SwitchControl shareMasterSwitch() {
        return this.controlManager.switchControl(R.id.master_switch);
    }

    @Override
    public LabelControl updateIntervalLabel() {
        return this.controlManager.labelControl(R.id.update_interval_label);
    }

    @Override
    public LabelControl updateIntervalValueLabel() {
        // update_interval_value holds the current interval, while update_interval_label holds its
        // caption.
        return this.controlManager.labelControl(R.id.update_interval_value);
    }

    @Override
    public SeekBarControl updateIntervalSeekBar() {
        // The seek bar whose value the controller shows in updateIntervalValueLabel.
        return this.controlManager.seekBarControl(R.id.update_interval_seekbar);
    }

    @Override
    public AlertWithOkButtonControl simpleAlert() {

        // The first call creates the alert with this activity as context; later calls return the
        // same instance.
        if(this.simpleAlert == null)
            this.simpleAlert = this.controlManager.newAlertWithOkButtonControl(this);

        return this.simpleAlert;
    }

    @Override
    public LabelControl generalInstructionLabel() {
        return this.controlManager.labelControl(R.id.share_location_instructions_label);
    }

    @Override
    public LabelControl bibNumberFieldLabel() {
        return this.controlManager.labelControl(R.id.bib_number_label);
    }

    @Override
    public TextInputControl bibNumberTextInput() {
        return this.controlManager.textInputControl(R.id.bib_number_text_edit);
    }

    @Override
    public ButtonControl selectButton() {
        // The search button is fetched through imageButtonControl but returned as a plain
        // ButtonControl, like the dissociate button below.
        return this.controlManager.imageButtonControl(R.id.bib_number_search_button);
    }

    @Override
    public ButtonControl dissociateAthleteButton() {
        return  this.controlManager.imageButtonControl(R.id.dissociate_athlete_button);
    }

    @Override
    public LabelControl preAthleteNameLabel() {
        return this.controlManager.labelControl(R.id.pre_athlete_name_label);
    }

    @Override
    public LabelControl athleteNameLabel() {
        return this.controlManager.labelControl(R.id.athlete_name_label);
    }

    @Override
    public AlertWithYesNoButtonControl athleteIdentityConfirmationAlert() {
        // Same lazy pattern as simpleAlert: created on the first request, then reused.
        if(this.athleteConfirmationAlert == null)
            this.athleteConfirmationAlert = this.controlManager.newAlertWithYesNoButtonControl(this);

        return this.athleteConfirmationAlert;
    }

    @Override
    public void reset() {

        // Delegates to the manager, which holds the thirteen registered views; the lazily created
        // alerts are separate fields.
        this.controlManager.resetControls();
    }


}
