/*
 * Android view for the route detail screen that inflates its layout into itself and exposes its
 * widgets to a shared RouteDetailController. init() registers every child view with a
 * NativeControlImplManager under its resource id, and the accessor methods fetch controls back by
 * that same id. It then builds the controller from the application engine's services and passes
 * this view in. The three switchTo methods set widget visibility directly to match view, edit or
 * create mode, and updateUI() refreshes the subscribe icon from the controller's state.
 */
package com.zaltavik.ondago.application.routing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.routing.RouteDetailController;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.osrm.TextInstructionsResources;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.service.RouteService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.social.ShareInformationManager;
import com.raldelio.ondagocommon.subscribing.SubscriptionManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.raldelio.ondagocommon.ui.control.TextInputControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.ui.control.ListControlImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

/**
 * Implements {@link RouteDetailController.RouteDetailView} for Android devices
 */
public class RouteDetailViewImpl extends FrameLayout implements RouteDetailController.RouteDetailView {

	/**
	 * Created at the end of init() with this view as its view, so the controller and this class
	 * refer to each other for the whole life of the view.
	 */
	private RouteDetailController controller;
	private NativeControlImplManager controlManager;
	/**
	 * Created on first request and reused after that, so repeated calls return the same alert.
	 */
	private AlertWithButtonsControl askForLoginAlert;
	
	public RouteDetailViewImpl(Context context) {
		super(context);
		init();
	}
	
	public RouteDetailViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public RouteDetailViewImpl(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		// Attaches the layout's widgets as children of this frame; every findViewById below
		// depends on this running first.
		inflate(getContext(), R.layout.view_route_detail, this);
        // Each cast must match the widget type in the layout, or construction fails with a
        // ClassCastException.
        TextView nameLabel = (TextView)findViewById(R.id.name_label);
        EditText nameInput = (EditText)findViewById(R.id.name_input);
        TextView summaryLabel = (TextView)findViewById(R.id.summary_label);
        Button showDetailsButton = (Button)findViewById(R.id.show_details_button);
        TextView instructionsLabel = (TextView)findViewById(R.id.instructions_label);
        ListView instructionsList = (ListView)findViewById(R.id.instructions_list);
        Button saveButton = (Button)findViewById(R.id.save_button);
        Button collapsedSaveButton = (Button)findViewById(R.id.collapsed_save_button);
        Button deleteButton = (Button)findViewById(R.id.delete_button);
        ImageButton shareButton = (ImageButton)findViewById(R.id.share_button);
        ImageButton subscribeButton = (ImageButton) findViewById(R.id.subscribe_button);
        ImageButton closeButton = (ImageButton)findViewById(R.id.close_button);
        ProgressBar loadingIndicator = (ProgressBar)findViewById(R.id.loading_indicator);
        
        
        
        // The ids used here are the ones the accessor methods pass back to the manager, so a view
        // left out here cannot be reached through the matching accessor.
        controlManager = new NativeControlImplManager();
        controlManager.addControl(R.id.name_label, nameLabel);
        controlManager.addControl(R.id.name_input, nameInput);
        controlManager.addControl(R.id.summary_label, summaryLabel);
        controlManager.addControl(R.id.show_details_button, showDetailsButton);
        controlManager.addControl(R.id.instructions_label, instructionsLabel);
        controlManager.addControl(R.id.save_button, saveButton);
        controlManager.addControl(R.id.collapsed_save_button, collapsedSaveButton);
        controlManager.addControl(R.id.delete_button, deleteButton);
        controlManager.addControl(R.id.share_button, shareButton);
        controlManager.addControl(R.id.subscribe_button, subscribeButton);
        controlManager.addControl(R.id.close_button, closeButton);
        controlManager.addControl(R.id.loading_indicator, loadingIndicator);
        // The list goes through a separate registration call, and instructionsList() reads it back
        // through listControl().
        controlManager.addListControl(R.id.instructions_list, instructionsList);
        
        // Reads the list control back through the manager, so it must come after the list has been
        // registered above.
        ListControl<String> instructionsListControl = instructionsList();
        // Rows are inflated from the instruction item layout, and the definition is registered
        // under the name "instruction".
        ListControlImpl.ListControlCellDefinitionImpl cellDefinition = new ListControlImpl.ListControlCellDefinitionImpl(getContext(), R.layout.list_item_instruction, "instruction");
        instructionsListControl.addCellDefinition(cellDefinition);

		// Every service comes from the single engine held by the application instance; they are
		// passed to the controller in the order its constructor lists them.
		OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
		RouteService routeService = engine.routeService();
		ResourceManager resourceManager = engine.resourceManager();
		AuthenticationManager authenticationManager = engine.authenticationManager();
		NavigationManager navigationManager = engine.navigationManager();
		SettingsManager settingsManager = engine.settingsManager();
		TextInstructionsResources textInstructionsResources = engine.textInstructionsResources();
		ShareInformationManager shareInformationManager = engine.shareInformationManager();
		ApplicationConfiguration applicationConfiguration = engine.applicationConfiguration();
		AnalyticsManager analyticsManager = engine.analyticsManager();
		FeatureAvailabilityManager featureAvailabilityManager = engine.featureAvailabilityManager();
		AlertManager alertManager = engine.alertManager();
		AsyncManager asyncManager = engine.asyncManager();
		SubscriptionManager subscriptionManager = engine.subscriptionManager();

        // Built only after every control has been registered, so any accessor the controller calls
        // on this view finds its control.
        controller = new RouteDetailController(this, routeService,
                resourceManager, authenticationManager, navigationManager,
                settingsManager, textInstructionsResources, shareInformationManager,
                applicationConfiguration, analyticsManager, featureAvailabilityManager,
                alertManager, subscriptionManager, asyncManager);
	}
	
	@Override
	public LabelControl nameLabel() {
		// Accessors cache nothing here; each call asks the manager for the control registered
		// under the id.
		return controlManager.labelControl(R.id.name_label);
	}
	
	@Override
	public TextInputControl nameTextInput() {
		return controlManager.textInputControl(R.id.name_input);
	}

	@Override
	public LabelControl routeSummaryLabel() {
		return controlManager.labelControl(R.id.summary_label);
	}

	@Override
	public ButtonControl showDetailsButton() {
		return controlManager.buttonControl(R.id.show_details_button);
	}
	
	@Override
	public LabelControl instructionsLabel() {
		return controlManager.labelControl(R.id.instructions_label);
	}

	@Override
	public ListControl<String> instructionsList() {
		return controlManager.listControl(R.id.instructions_list);
	}

	@Override
	public ButtonControl saveButton() {
		return controlManager.buttonControl(R.id.save_button);
	}
	
	@Override
	public ButtonControl collapsedSaveButton() {
		return controlManager.buttonControl(R.id.collapsed_save_button);
	}

	@Override
	public ButtonControl deleteButton() {
		return controlManager.buttonControl(R.id.delete_button);
	}
	
	@Override
	public ButtonControl shareRouteButton() {
		return controlManager.buttonControl(R.id.share_button);
	}
	
	@Override
	public ButtonControl subscribeRouteButton() {
		return controlManager.buttonControl(R.id.subscribe_button);
	}

	@Override
	public ButtonControl closeButton() {
		return controlManager.buttonControl(R.id.close_button);
	}
	
	@Override
	public LoadingIndicatorControl loadingIndicator() {
		return controlManager.loadingIndicatorControl(R.id.loading_indicator);
	}

	@Override
	public AlertWithButtonsControl askForLoginAlert() {
		// The alert is built lazily with the view's context, so no dialog object exists until the
		// controller first asks for one.
		if(askForLoginAlert == null){
			askForLoginAlert = controlManager.newAlertWithButtonsControl(getContext());
		}
		return askForLoginAlert;
	}

	@Override
	public void updateUI() {
		
		// Only the subscribe icon changes. The active or inactive drawable is picked by the
		// controller's isSubscribed() at the time of the call.
		ImageButton subscribeButton = (ImageButton) findViewById(R.id.subscribe_button);
		if(controller.isSubscribed()){
			subscribeButton.setImageResource(R.drawable.ic_active_notifications_action_icon);
		}else{
			subscribeButton.setImageResource(R.drawable.ic_inactive_notifications_action_icon);
		}
	}

	@Override
	public void switchToViewMode() {
		// Only view mode hides the keyboard, since it is the mode that hides the name input, which
		// may still hold focus.
		hideKeyboard();
        TextView nameLabel = (TextView)findViewById(R.id.name_label);
        nameLabel.setVisibility(VISIBLE);

        Button showDetailsBtn = (Button)findViewById(R.id.show_details_button);
        // In minified UI the details button stays hidden even in view mode, while edit and create
        // always hide it.
        if(getController().isMinifiedUI()){
        	showDetailsBtn.setVisibility(GONE);
        }else {
        	showDetailsBtn.setVisibility(VISIBLE);
        }	
        
        EditText nameInput = (EditText)findViewById(R.id.name_input);
        nameInput.setVisibility(GONE);
        
        Button deleteButton = (Button)findViewById(R.id.delete_button);
        deleteButton.setVisibility(GONE);
        
        Button collapsedSaveButton = (Button)findViewById(R.id.collapsed_save_button);
        collapsedSaveButton.setVisibility(VISIBLE);
        
        ImageButton closeButton = (ImageButton)findViewById(R.id.close_button);
        closeButton.setVisibility(GONE);
        
        LinearLayout collapsedDetailIconsLayout = (LinearLayout)findViewById(R.id.collapsed_detail_icons);
        // The collapsed icon row runs horizontally in view mode and vertically in edit and create
        // mode.
        collapsedDetailIconsLayout.setOrientation(LinearLayout.HORIZONTAL);
	}

	@Override
	public void switchToEditMode() {
        // Edit mode matches create mode in every widget except the delete button, which only edit
        // mode shows.
        TextView nameLabel = (TextView)findViewById(R.id.name_label);
        nameLabel.setVisibility(GONE);
        
        EditText nameInput = (EditText)findViewById(R.id.name_input);
        nameInput.setVisibility(VISIBLE);
        
        Button showDetailsBtn = (Button)findViewById(R.id.show_details_button);
        showDetailsBtn.setVisibility(GONE);
        
        Button deleteButton = (Button)findViewById(R.id.delete_button);
        deleteButton.setVisibility(VISIBLE);
        
        Button collapsedSaveButton = (Button)findViewById(R.id.collapsed_save_button);
        collapsedSaveButton.setVisibility(GONE);
        
        ImageButton closeButton = (ImageButton)findViewById(R.id.close_button);
        closeButton.setVisibility(VISIBLE);
        
        LinearLayout collapsedDetailIconsLayout = (LinearLayout)findViewById(R.id.collapsed_detail_icons);
        collapsedDetailIconsLayout.setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	public void switchToCreateMode() {
        TextView nameLabel = (TextView)findViewById(R.id.name_label);
        nameLabel.setVisibility(GONE);
        
        EditText nameInput = (EditText)findViewById(R.id.name_input);
        nameInput.setVisibility(VISIBLE);
        
        Button showDetailsBtn = (Button)findViewById(R.id.show_details_button);
        showDetailsBtn.setVisibility(GONE);
        
        Button deleteButton = (Button)findViewById(R.id.delete_button);
        // Create mode hides delete, since it is the only setting here that differs from edit mode.
        deleteButton.setVisibility(GONE);
        
        Button collapsedSaveButton = (Button)findViewById(R.id.collapsed_save_button);
        collapsedSaveButton.setVisibility(GONE);
        
        ImageButton closeButton = (ImageButton)findViewById(R.id.close_button);
        closeButton.setVisibility(VISIBLE);
        
        LinearLayout collapsedDetailIconsLayout = (LinearLayout)findViewById(R.id.collapsed_detail_icons);
        collapsedDetailIconsLayout.setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	public RouteDetailController getController() {
		return controller;
	}
	
	private void hideKeyboard() {
		// With no current activity there is no window to take a token from, so nothing happens.
		if(OndagoApplication.sharedInstance().getCurrentActivity() != null) {
			InputMethodManager imm = (InputMethodManager)OndagoApplication.sharedInstance().getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			//Find the currently focused view, so we can grab the correct window token from it.
   			View view = OndagoApplication.sharedInstance().getCurrentActivity().getCurrentFocus();
			//If no view currently has focus, create a new one, just so we can grab a window token from it
			if (view == null) {
			    view = new View(OndagoApplication.sharedInstance().getCurrentActivity());
			}
			// The flag value 0 asks for the keyboard to be hidden with no extra conditions.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
