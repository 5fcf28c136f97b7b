/*
 * Builds the route editor panel from an inflated layout and gives its widgets to a
 * RouteEditorController through the RouteEditorView accessors. Each constructor runs init. init
 * finds the child views, registers them by layout id in a NativeControlImplManager, and then
 * creates the controller with this view and services from the application's engine. Most accessors
 * look up their control in that manager when called. The add-waypoint button is a local wrapper
 * instead, and the two alerts are built on first request and then kept. The waypoint list's height
 * is set from its row count.
 */
package com.zaltavik.ondago.application.routing;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.application.routing.RouteEditorController;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Waypoint;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.service.RouteService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.LoadingIndicatorControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.ui.control.ButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.ListControlImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;
import com.zaltavik.ondago.utils.GraphicsUtils;

public class RouteEditorViewImpl extends RelativeLayout implements RouteEditorController.RouteEditorView {
    /**
     * Maps layout ids to control wrappers. Every accessor except addWaypointButton and the two
     * alerts reads from it, so it must be filled before any of them runs.
     */
    private NativeControlImplManager controlManager;
    /**
     * Wraps the add button together with the fake-row label and icon, so title and visibility
     * calls also reach those views.
     */
    private ButtonControl addWaypointButtonRow;
    /**
     * Both alerts stay null until their accessor first runs; after that the same instance is
     * returned each time.
     */
    private AlertWithButtonsControl askForLoginAlert;
    private AlertWithOkButtonControl errorAlert;
    /**
     * Created last in init, after every control is registered.
     */
    private RouteEditorController controller;

    /**
     * All three constructors run init, so the panel is set up the same way whether it is created
     * in code or inflated from XML.
     */
    public RouteEditorViewImpl(Context context) {
        super(context);
        this.init();
    }

    public RouteEditorViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public RouteEditorViewImpl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init() {
        // Attaches the layout's children to this view; the findViewById calls below depend on
        // this.
        inflate(this.getContext(), R.layout.view_route_editor, this);

        ListView waypointsList = (ListView) findViewById(R.id.routing_waypoint_list);

        ImageButton reverseRouteButton = (ImageButton) findViewById(R.id.routing_reverse_button);

        ImageButton collapseButtonButton = (ImageButton) findViewById(R.id.routing_collapse_button);

        ImageButton expandButtonButton = (ImageButton) findViewById(R.id.routing_expand_button);

        ImageButton closeRoutingButton = (ImageButton) findViewById(R.id.close_routing_button);

        ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);

        TextView routingSummaryLabel = (TextView) findViewById(R.id.routing_summary_label);

        TextView clickToEdit = (TextView) findViewById(R.id.routing_click_to_edit_label);

        ImageView iconImage = (ImageView) findViewById(R.id.icon_image);

        Button routingAddButton = (Button) findViewById(R.id.routing_add_button);

        TextView fakeRowTextView = (TextView) findViewById(R.id.routing_fake_row_label);

        // Not registered with controlManager: addWaypointButton returns this wrapper directly.
        addWaypointButtonRow = new AddWaypointButton(routingAddButton, fakeRowTextView, iconImage);

        controlManager = new NativeControlImplManager();

        // Registration must come before the waypointsList() call below, which returns the list
        // control from this manager.
        controlManager.addListControl(R.id.routing_waypoint_list, waypointsList);
        controlManager.addControl(R.id.routing_reverse_button, reverseRouteButton);
        controlManager.addControl(R.id.routing_collapse_button, collapseButtonButton);
        controlManager.addControl(R.id.routing_expand_button, expandButtonButton);
        controlManager.addControl(R.id.close_routing_button, closeRoutingButton);
        controlManager.addControl(R.id.loading_indicator, loadingIndicator);
        controlManager.addControl(R.id.routing_summary_label, routingSummaryLabel);
        controlManager.addControl(R.id.routing_click_to_edit_label, clickToEdit);

        // Waypoint rows are inflated from list_item_waypoint under the key "waypoint".
        ListControlImpl.ListControlCellDefinitionImpl cellDefinition = new ListControlImpl.ListControlCellDefinitionImpl(this.getContext(), R.layout.list_item_waypoint, "waypoint");

        // Calling waypointsList() here also applies its height rule; with no adapter yet, the list
        // is set to 70.
        this.waypointsList().addCellDefinition(cellDefinition);

        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();

        RouteService routeService = engine.routeService();
        ResourceManager resourceManager = engine.resourceManager();
        AuthenticationManager authenticationManager = engine.authenticationManager();
        NavigationManager navigationManager = engine.navigationManager();
        SettingsManager settingsManager = engine.settingsManager();
        GenericBitmapFactory bitmapFactory = engine.genericBitmapFactory();
        AnalyticsManager analyticsManager = engine.analyticsManager();
        AlertManager alertManager = engine.alertManager();
        AsyncManager asyncManager = engine.asyncManager();

        // The controller receives this view with all its controls already in place, plus the
        // engine's services.
        controller = new RouteEditorController(this, routeService, resourceManager, authenticationManager, navigationManager, settingsManager, bitmapFactory, analyticsManager, alertManager, asyncManager);
    }

    /**
     * Changes the list height in place: the value goes through GraphicsUtils.toPixels and is
     * written into the existing layout params. setLayoutParams is needed so the list is laid out
     * again with the new height, and invalidate redraws this panel.
     */
    private void adjustWaypointsListHeight(ListView listView, int heightDp) {
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int heightPx = GraphicsUtils.toPixels(heightDp);
        params.height = heightPx;
        listView.setLayoutParams(params);
        invalidate();
    }

    // RouteEditorView
    public ListControl<Waypoint> waypointsList() {
        // Sizes the list, then returns the registered list control. When an adapter is present,
        // each call registers one more observer that recomputes the height on every data change;
        // when there is none, the height is set to 70 at once.
        final ListView waypointsList = (ListView) findViewById(R.id.routing_waypoint_list);
        if (waypointsList.getAdapter() != null) {
            waypointsList.getAdapter().registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    // Height steps by row count: 0 to 2 rows give 70, 3 rows give 105, and 4 or
                    // more give 120. For example, 5 waypoints yield 120, so longer routes no
                    // longer grow the panel.
                    int nbRows = waypointsList.getAdapter().getCount();
                    int height;
                    if (nbRows <= 2) {
                        height = 70;
                    } else if (nbRows == 3) {
                        height = 105;
                    } else {
                        height = 120;
                    }
                    adjustWaypointsListHeight(waypointsList, height);
                }

                @Override
                public void onInvalidated() {
                    super.onInvalidated();
                }
            });
        } else {
            adjustWaypointsListHeight(waypointsList, 70);
        }
        return controlManager.listControl(R.id.routing_waypoint_list);
    }

    // RouteEditorView
    public ButtonControl addWaypointButton() {
        // Returns the wrapper built in init, not a control from controlManager.
        return addWaypointButtonRow;
    }

    // RouteEditorView
    public ButtonControl reverseRouteButton() {
        // Each button accessor looks up the control registered under the same layout id in init.
        return controlManager.buttonControl(R.id.routing_reverse_button);
    }

    // RouteEditorView
    public ButtonControl collapseButton() {
        return controlManager.buttonControl(R.id.routing_collapse_button);
    }

    // RouteEditorView
    public ButtonControl expandButton() {
        return controlManager.buttonControl(R.id.routing_expand_button);
    }

    // RouteEditorView
    public ButtonControl closeRoutingButton() {
        return controlManager.buttonControl(R.id.close_routing_button);
    }

    // RouteEditorView
    public LabelControl clickToEditLabel() {
        return controlManager.labelControl(R.id.routing_click_to_edit_label);
    }

    // RouteEditorView
    public LoadingIndicatorControl loadingIndicator() {
        return controlManager.loadingIndicatorControl(R.id.loading_indicator);
    }

    // RouteEditorView
    public LabelControl routeSummaryLabel() {
        return controlManager.labelControl(R.id.routing_summary_label);
    }

    // RouteEditorView
    public AlertWithButtonsControl askForLoginAlert() {
        // Created on first use with this view's context, then cached in the field.
        if (this.askForLoginAlert == null) {
            this.askForLoginAlert = controlManager.newAlertWithButtonsControl(getContext());
        }
        return this.askForLoginAlert;
    }

    // RouteEditorView
    public AlertWithOkButtonControl errorAlert() {
        if (this.errorAlert == null) {
            this.errorAlert = controlManager.newAlertWithOkButtonControl(this.getContext());
        }
        return this.errorAlert;
    }

    // RouteEditorView
    public RouteEditorController getController() {
        return this.controller;
    }

    /**
     * Button control whose title styling and visibility also act on a separate label and icon from
     * the layout; the real button is still handled by ButtonControlImpl.
     */
    private class AddWaypointButton extends ButtonControlImpl {
        private TextView label;
        private ImageView iconImage;

        public AddWaypointButton(Button button, TextView label, ImageView iconImage) {
            super(button);
            this.label = label;
            this.iconImage = iconImage;
        }

        /**
         * The title goes to the label, not to the button text.
         */
        public void setTitle(String title) {
            this.label.setText(title);
        }

        public void setTitleColor(String titleColor) {
            // The color string is parsed into a Color and turned into an Android int color by
            // GraphicsUtils.
            this.label.setTextColor(GraphicsUtils.toIntColor(new Color(titleColor)));
        }

        public void setTitleSize(int titleSize) {
            // TextView.setTextSize with a bare number uses scaled-pixel units.
            this.label.setTextSize(titleSize);
        }

        public void show(boolean animated) {
            // The label and icon follow the button's visibility, so the fake row appears and
            // disappears as one piece.
            super.show(animated);
            this.label.setVisibility(View.VISIBLE);
            this.iconImage.setVisibility(View.VISIBLE);
        }

        public void hide(boolean animated) {
            super.hide(animated);
            // GONE rather than INVISIBLE, so the hidden label and icon take no layout space.
            this.label.setVisibility(View.GONE);
            this.iconImage.setVisibility(View.GONE);
        }
    }
}
