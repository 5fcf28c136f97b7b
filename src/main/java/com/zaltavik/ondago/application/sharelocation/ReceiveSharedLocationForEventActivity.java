/*
 * Activity screen for adding shared locations to follow during an event; it acts as the view for
 * ReceiveSharedLocationForEventController. onCreate inflates the layout and registers seven views
 * with a NativeControlImplManager keyed by their ids. It then creates an input alert, an error
 * alert and a loading indicator, reads the map ids from the launching intent, builds the
 * controller from engine services and finally calls controller.setup. The view accessors fetch
 * wrappers from the manager by the same ids, or return the popup instances made in onCreate. The
 * up arrow finishes the activity.
 */
package com.zaltavik.ondago.application.sharelocation;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.raldelio.ondagocommon.application.sharelocation.ReceiveSharedLocationForEventController;
import com.raldelio.ondagocommon.ui.control.AlertWithInputControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ComboBoxControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.SimpleListControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.activity.OndagoActivity;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class ReceiveSharedLocationForEventActivity extends OndagoActivity implements  ReceiveSharedLocationForEventController.ReceiveSharedLocationForEventView {

    //Parameters
    public static final String PARAM_FOR_EVENTS = "forEvents";
    /**
     * Intent extra keys read in onCreate; the two map ids are passed unchanged to
     * controller.setup.
     */
    public static final String PARAM_MAP_BUNDLE_ID = "mapBundleId";
    public static final String PARAM_MAP_ID = "mapId";

    /**
     * Maps layout view ids to control wrappers; it is filled in onCreate and queried by every
     * accessor.
     */
    private NativeControlImplManager controlManager;
    /**
     * Popup controls created once in onCreate with this activity as context and returned as the
     * same instances each time.
     */
    private LoadingIndicatorControl loadingIndicator;
    private AlertWithInputControl addLocationInputAlert;
    private AlertWithOkButtonControl errorAlert;

    private ReceiveSharedLocationForEventController controller;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_shared_location_for_event);

        // Shows the action-bar up arrow; onOptionsItemSelected handles its click.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        controlManager = new NativeControlImplManager();

        // Each id that an accessor later queries is registered here, so that each accessor finds
        // its view in the manager.
        controlManager.addControl(R.id.instruction_label,findViewById(R.id.instruction_label));
        controlManager.addControl(R.id.event_selector,findViewById(R.id.event_selector));
        controlManager.addControl(R.id.attendee_bib_number_label,findViewById(R.id.attendee_bib_number_label));
        controlManager.addControl(R.id.attendee_bib_number_input,findViewById(R.id.attendee_bib_number_input));
        controlManager.addControl(R.id.add_attendee_button,findViewById(R.id.add_attendee_button));
        controlManager.addControl(R.id.followed_persons_list_header_label,findViewById(R.id.followed_persons_list_header_label));
        controlManager.addControl(R.id.added_attendees_list, findViewById(R.id.added_attendees_list));


        // Created after the views are registered and before the controller exists, so the
        // accessors that return them never hand back null.
        addLocationInputAlert = controlManager.newAlertWithInputControl(this);
        errorAlert = controlManager.newAlertWithOkButtonControl(this);
        loadingIndicator = controlManager.newLoadingIndicatorControl(this);

        //Get parameters
        final Intent intent = this.getIntent();
        intent.getBooleanExtra(PARAM_FOR_EVENTS,true);
        // getStringExtra gives null when an extra is absent; such nulls reach controller.setup as
        // they are.
        final String initialMapBundleId = intent.getStringExtra(PARAM_MAP_BUNDLE_ID);
        final String initialMapId = intent.getStringExtra(PARAM_MAP_ID);


        OndagoEngine engine = this.ondagoEngine();


        // The controller gets this activity as its view plus six services taken from the engine.
        controller = new ReceiveSharedLocationForEventController(this,engine.eventDatasource(),engine.resourceManager(),engine.shareLocationManager(),engine.genericBitmapFactory(),engine.settingsManager());
        // Called last, once every control and popup exists.
        controller.setup(initialMapBundleId,initialMapId);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // android.R.id.home is the up arrow enabled in onCreate; finishing closes the screen, and
        // returning true marks the click as handled.
        if (item.getItemId() == android.R.id.home) {

           finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is empty.
        return true;
    }


    @Override
    public LabelControl instructionLabel() {
        return this.controlManager.labelControl(R.id.instruction_label);
    }

    @Override
    public ComboBoxControl eventSelector() {
        return this.controlManager.comboBoxControl(R.id.event_selector);
    }

    /**
     * The list is registered under added_attendees_list, although the accessor name speaks of
     * locations.
     */
    @Override
    public SimpleListControl addedLocationsList() {
        return this.controlManager.simpleListControl(R.id.added_attendees_list);
    }

    @Override
    public LabelControl addAttendeeBibNumberLabel() {
        return this.controlManager.labelControl(R.id.attendee_bib_number_label);
    }

    @Override
    public TextInputControl addAttendeeBibNumberInput() {
        return this.controlManager.textInputControl(R.id.attendee_bib_number_input);
    }

    @Override
    public ButtonControl addAttendeeButton() {
        return this.controlManager.buttonControl(R.id.add_attendee_button);
    }

    @Override
    public LabelControl followedLocationsListHeaderLabel() {
        return this.controlManager.labelControl(R.id.followed_persons_list_header_label);
    }

    @Override
    public AlertWithOkButtonControl errorAlert() {
        return this.errorAlert;
    }

    @Override
    public LoadingIndicatorControl loadingIndicator() {
        return this.loadingIndicator;
    }

    /**
     * Delegates to the manager, which holds all seven registered views.
     */
    @Override
    public void reset() {
        this.controlManager.resetControls();
    }

}
