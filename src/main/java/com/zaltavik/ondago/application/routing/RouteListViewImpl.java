/*
 * Builds the saved-routes panel. init inflates the layout and registers the create button, the
 * empty-list label, the loading indicator and the route list by id in a NativeControlImplManager.
 * It then creates a RouteListController with this view and services from the application's engine.
 * The controller drives the panel through the RouteListView accessors, which look up controls in
 * that manager on each call. The error alert is built once in init and is returned unchanged
 * afterwards.
 */
package com.zaltavik.ondago.application.routing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.routing.RouteListController;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.RouteService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.ui.control.AlertWithOkButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.ListControlImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class RouteListViewImpl extends RelativeLayout implements RouteListController.RouteListView {
    /**
     * Holds the controls under their layout ids. It is filled in init before routeList() is first
     * called.
     */
    private NativeControlImplManager controlManager;
    /**
     * Created eagerly in init, so errorAlert never returns null once construction has finished.
     */
    private AlertWithOkButtonControl errorAlert;
    private RouteListController controller;

    /**
     * Every constructor runs init, so the panel works whether it is created in code or from XML.
     */
    public RouteListViewImpl(Context context) {
        super(context);
        this.init();
    }

    public RouteListViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public RouteListViewImpl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init() {
        // Inflates into this view so the lookups below find the children.
        inflate(this.getContext(), R.layout.view_route_list, this);

        this.errorAlert = new AlertWithOkButtonControlImpl(this.getContext());

        Button createNewRouteButton = (Button) findViewById(R.id.create_new_route_button);

        ListView routesList = (ListView) findViewById(R.id.routes_list);

        TextView noRouteAvailableLabel = (TextView) findViewById(R.id.no_route_available_label);

        ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);

        this.controlManager = new NativeControlImplManager();
        this.controlManager.addControl(R.id.create_new_route_button, createNewRouteButton);
        this.controlManager.addControl(R.id.no_route_available_label, noRouteAvailableLabel);
        this.controlManager.addControl(R.id.loading_indicator, loadingIndicator);
        // Must be registered before the routeList() call below, since that accessor reads from the
        // manager.
        this.controlManager.addListControl(R.id.routes_list, routesList);

        // Route rows are inflated from list_item_route under the key "route".
        ListControlImpl.ListControlCellDefinitionImpl cellDefinition = new ListControlImpl.ListControlCellDefinitionImpl(this.getContext(), R.layout.list_item_route, "route");
        this.routeList().addCellDefinition(cellDefinition);

        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();

        RouteService routeService = engine.routeService();
        ResourceManager resourceManager = engine.resourceManager();
        AuthenticationManager authenticationManager = engine.authenticationManager();
        SettingsManager settingsManager = engine.settingsManager();
        AnalyticsManager analyticsManager = engine.analyticsManager();

        // Built last, so it receives a view whose controls are already registered.
        this.controller = new RouteListController(this, routeService, resourceManager, authenticationManager, settingsManager, analyticsManager);
    }

    public ButtonControl createNewRouteButton() {
        // Accessors look up controls by the same layout ids used at registration in init.
        return this.controlManager.buttonControl(R.id.create_new_route_button);
    }

    public ListControl<Route> routeList() {
        return this.controlManager.listControl(R.id.routes_list);
    }

    public LabelControl noRouteAvailableLabel() {
        return this.controlManager.labelControl(R.id.no_route_available_label);
    }

    public LoadingIndicatorControl loadingIndicator() {
        return this.controlManager.loadingIndicatorControl(R.id.loading_indicator);
    }

    public AlertWithOkButtonControl errorAlert() {
        // Returns the instance created in init.
        return this.errorAlert;
    }

    public RouteListController getController() {
        return this.controller;
    }
}
