/*
 * Hosts the map layer list screen. It inflates its own layout, wraps the layer list, the last
 * status label and the refresh button as platform-neutral controls, and passes itself to a
 * MapLayerListController. Unlike the cell classes, it registers every control eagerly during
 * construction, so the accessors work at any time after the constructor returns. Callers pass
 * either a MapSpec or a Map through setup, and it is forwarded unchanged to the controller.
 */
package com.zaltavik.ondago.application.map.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raldelio.ondagocommon.application.map.layer.MapLayerListController;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapLayer;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.OndagoEngine;
import com.zaltavik.ondago.engine.ui.control.AlertWithOkButtonControlImpl;
import com.zaltavik.ondago.engine.ui.control.ListControlImpl;
import com.zaltavik.ondago.engine.ui.control.NativeControlImplManager;

public class MapLayerListViewImpl extends FrameLayout implements MapLayerListController.MapLayerListView {

    private NativeControlImplManager controlManager;

    private MapLayerListController controller;

    private RelativeLayout loadingContainer;

    private AlertWithOkButtonControlImpl errorAlert;

    public MapLayerListViewImpl(Context context) {
        super(context);
        this.init();
    }

    public MapLayerListViewImpl(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public MapLayerListViewImpl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_map_layer_list, this);

        ListView layersListView = (ListView) findViewById(R.id.layers_list);
        TextView lastStatusUpdateView = (TextView) findViewById(R.id.last_status_update);
        Button refreshDataButton = (Button) findViewById(R.id.refresh_data_button);

        this.controlManager = new NativeControlImplManager();
        // Registration must come before the layerList calls below, because those fetch the list
        // control from the manager by this id.
        this.controlManager.addListControl(R.id.layers_list, layersListView);
        this.controlManager.addControl(R.id.last_status_update, lastStatusUpdateView);
        this.controlManager.addControl(R.id.refresh_data_button, refreshDataButton);

        this.loadingContainer = (RelativeLayout) findViewById(R.id.loading_container);
        
        // The alert is created once here, and errorAlert returns this same instance on every call.
        this.errorAlert = this.controlManager.newAlertWithOkButtonControl(this.getContext());
        
        // Two row types share the list: layer rows keyed "mapLayer" and an extra row keyed
        // "mapLayerExtra", each with its own row layout.
        this.layerList().addCellDefinition(new ListControlImpl.ListControlCellDefinitionImpl(getContext(), R.layout.list_item_map_layer, "mapLayer"));
        this.layerList().addCellDefinition(new ListControlImpl.ListControlCellDefinitionImpl(getContext(), R.layout.list_item_map_layer_extra, "mapLayerExtra"));

        OndagoEngine engine = OndagoApplication.sharedInstance().getEngine();
        // The controller is built last, after every control is registered, so the view it receives
        // already has all its accessors backed. All of its services come from the shared
        // application engine.
        this.controller = new MapLayerListController(this, engine.settingsManager(), engine.genericBitmapFactory(), engine.resourceManager(), engine.analyticsManager(), engine.featureAvailabilityManager(),
        		engine.alertManager(), engine.navigationManager(), engine.asyncManager(), engine.networkManager());
    }

    /**
     * Forwards to the controller. This overload and the Map overload below are the two entry
     * points for what the list shows.
     */
    public void setup(final MapSpec mapSpec) {
        this.controller.setup(mapSpec);
    }

    public void setup(final Map map) {
        this.controller.setup(map);
    }

    @Override
    public ListControl<MapLayer> layerList() {
        return this.controlManager.listControl(R.id.layers_list);
    }

    @Override
    public LabelControl lastStatusUpdate() {
        return this.controlManager.labelControl(R.id.last_status_update);
    }

    @Override
    public ButtonControl refreshDataButton() {
        return this.controlManager.buttonControl(R.id.refresh_data_button);
    }

	@Override
	public AlertWithOkButtonControl errorAlert() {
		return this.errorAlert;
	}

    @Override
    public void freezeUI() {
        // Shows the loading overlay and disables the refresh button so it cannot be tapped again
        // during loading. unfreezeUI reverses both steps.
        this.loadingContainer.setVisibility(View.VISIBLE);
        this.controlManager.buttonControl(R.id.refresh_data_button).disable();
    }

    @Override
    public void unfreezeUI() {
        // GONE rather than INVISIBLE, so the overlay also stops taking up layout space.
        this.loadingContainer.setVisibility(View.GONE);
        this.controlManager.buttonControl(R.id.refresh_data_button).enable();
    }

}
