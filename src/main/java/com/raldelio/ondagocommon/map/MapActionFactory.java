/*
 * Builds the five kinds of map actions. The services the factory holds are injected once in its
 * constructor and passed only to the tileset download action; each of the other actions is built
 * solely from the arguments of its create call, so each call returns a new instance.
 */
package com.raldelio.ondagocommon.map;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.map.action.ExecuteWorkflowAction;
import com.raldelio.ondagocommon.map.action.MapTilesetDownloadMapAction;
import com.raldelio.ondagocommon.map.action.ShowDynamicViewTabPanelMapAction;
import com.raldelio.ondagocommon.map.action.ShowHTMLTabPanelMapAction;
import com.raldelio.ondagocommon.map.action.ShowSearchPanelMapAction;
import com.raldelio.ondagocommon.map.tileset.MapTilesetInstaller;
import com.raldelio.ondagocommon.model.MapTileset;
import com.raldelio.ondagocommon.model.tab.DynamicViewTab;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.workflow.Workflow;

import java.util.List;

public class MapActionFactory {

    private final MapTilesetInstaller mapTilesetInstaller;
    private final ResourceManager resourceManager;
    private final AlertManager alertManager;
    private final AsyncManager asyncManager;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final NavigationManager navigationManager;

    /**
     * The parameters are not in the same order as the fields; asyncManager comes last here, so
     * callers must follow this order.
     */
    public MapActionFactory(MapTilesetInstaller mapTilesetInstaller, ResourceManager resourceManager, AlertManager alertManager, FeatureAvailabilityManager featureAvailabilityManager, NavigationManager navigationManager, AsyncManager asyncManager) {
        this.mapTilesetInstaller = mapTilesetInstaller;
        this.resourceManager = resourceManager;
        this.alertManager = alertManager;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.navigationManager = navigationManager;
        this.asyncManager = asyncManager;
    }

    public MapTilesetDownloadMapAction createMapTilesetDownloadMapAction(String id, String mapTilesetBundleId, String mapTilesetBundleName, List<MapTileset> mapTilesets) {
        // Hands over all six shared services plus the bundle data; the argument order must match
        // that action's constructor.
        return new MapTilesetDownloadMapAction(id, resourceManager, alertManager, mapTilesetInstaller, featureAvailabilityManager, navigationManager, asyncManager, mapTilesetBundleId, mapTilesetBundleName, mapTilesets);
    }

    /**
     * The closeable flag and icon are passed through unchanged to the HTML tab panel action.
     */
    public ShowHTMLTabPanelMapAction createShowHTMLTabPanelMapAction(String id, String tabId, boolean closeable, GenericBitmap icon) {
        return new ShowHTMLTabPanelMapAction(id, tabId, closeable, icon);
    }

    public ShowDynamicViewTabPanelMapAction createShowDynamicViewTabPanelMapAction(String id, DynamicViewTab dynamicViewTab, GenericBitmap icon) {
        return new ShowDynamicViewTabPanelMapAction(id, dynamicViewTab, icon);
    }

    /**
     * Takes only an id, so a search panel action has no icon or data from this factory.
     */
    public ShowSearchPanelMapAction createShowSearchPanelMapAction(String id) {
        return new ShowSearchPanelMapAction(id);
    }

    /**
     * The workflow is passed as given; this factory does not check or start it.
     */
    public ExecuteWorkflowAction createExecuteWorkflowAction(String id, GenericBitmap icon, Workflow workflow) {
        return new ExecuteWorkflowAction(id, icon, workflow);
    }
}
