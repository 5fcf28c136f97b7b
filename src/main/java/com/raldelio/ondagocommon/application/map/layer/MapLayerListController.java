/*
 * Drives a list of map layers on a view: it binds a MapSpec's layers to the list, picks and caches
 * a cell controller per layer, and runs a refresh the user starts with a button. Both setup
 * variants call commonSetup first, which installs the cell providers, the last-update label and
 * the refresh button handler; setup(MapSpec) then fills the list and keeps the spec weakly. A
 * button tap checks network quality, then proceedToDataRefresh freezes the view, detaches
 * visibility observers, asks the spec to refresh and redraws the label and list on success or
 * failure. The currentlyRefreshing flag blocks overlapping refreshes and is cleared on each
 * outcome shown. freezeUI and unfreezeUI cover the view with a loading state, which can be lifted
 * after a delay through the async manager.
 */
package com.raldelio.ondagocommon.application.map.layer;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.map.MapSpec;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.model.MapLayer;
import com.raldelio.ondagocommon.model.MapLayerExtra;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.ui.control.ListControl;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class MapLayerListController {

    /**
     * Contract the view implements; the controller reaches every widget through these accessors
     * and calls freezeUI/unfreezeUI around loading.
     */
    public interface MapLayerListView {
        void freezeUI();
        void unfreezeUI();
        ListControl<MapLayer> layerList();
        LabelControl lastStatusUpdate();
        ButtonControl refreshDataButton();
        AlertWithOkButtonControl errorAlert();
    }

    private final MapLayerListView view;
    private final SettingsManager settingsManager;
    private final GenericBitmapFactory bitmapFactory;
    private final ResourceManager resourceManager;
    private final AnalyticsManager analyticsManager;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final AlertManager alertManager;
    private final NavigationManager navigationManager;
    private final AsyncManager asyncManager;
    private final NetworkManager networkManager;

    /**
     * Cell controllers cached per layer, so a layer gets the same controller each time the list
     * asks for one; entries are kept across setup calls and only reset in commonSetup.
     */
    private final HashMap<MapLayer, ListControl.ListControlCellController> controllers = new HashMap<>();

    /**
     * True from a refresh button tap until the network check or data refresh finishes, so taps in
     * between are ignored.
     */
    private boolean currentlyRefreshing;
    /**
     * Held weakly so this controller does not keep the spec reachable; proceedToDataRefresh treats
     * a cleared reference like a missing spec.
     */
    private WeakReference<MapSpec> mapSpec;

    public MapLayerListController(MapLayerListView theView, SettingsManager theSettingsManager, GenericBitmapFactory theBitmapFactory, ResourceManager theResourceManager, AnalyticsManager theAnalyticsManager, FeatureAvailabilityManager theFeatureAvailabilityManager, AlertManager theAlertManager, NavigationManager theNavigationManager, AsyncManager theAsyncManager, NetworkManager theNetworkManager) {
        view = theView;
        settingsManager = theSettingsManager;
        bitmapFactory = theBitmapFactory;
        resourceManager = theResourceManager;
        analyticsManager = theAnalyticsManager;
        featureAvailabilityManager = theFeatureAvailabilityManager;
        alertManager = theAlertManager;
        navigationManager = theNavigationManager;
        asyncManager = theAsyncManager;
        networkManager = theNetworkManager;

        // default: as long as we did not receive proper data, cover it with a loading indicator
        freezeUI(1000);
    }

    /**
     * commonSetup runs first so the cell providers are installed before the list receives its
     * data.
     */
    public void setup(MapSpec theMapSpec) {
        commonSetup(theMapSpec);

        // A null or empty layer list leaves whatever data the list already had.
        if (theMapSpec.getMapLayers() != null && theMapSpec.getMapLayers().size() > 0) {
            // fill list with data
            view.layerList().setData(theMapSpec.getMapLayers());
        }

        mapSpec = new WeakReference<>(theMapSpec);
    }

    @Deprecated
    public void setup(Map theMap) {
        // Passes no spec and does not set mapSpec, so the last-update label is hidden and, unless
        // an earlier setup(MapSpec) stored a spec, a refresh tap ends in the error alert branch of
        // proceedToDataRefresh.
        commonSetup(null);

        if (theMap.getMapLayers() != null && theMap.getMapLayers().size() > 0) {
            // fill list with data
            view.layerList().setData(theMap.getMapLayers());
        }
    }

    /**
     * Freezes the view now; with a positive delay a one-off async task sleeps that long and then
     * calls unfreezeUI, e.g. 1000 from the constructor lifts the cover after about a second. Zero
     * or negative leaves the view frozen until unfreezeUI is called.
     */
    public void freezeUI(long milliseconds) {
        view.freezeUI();

        if (milliseconds > 0) {
            asyncManager.executeOnce(new AsyncManagerTask() {
                @Override
                protected void doExecute() {
                    try {
                        Thread.sleep(milliseconds);
                        unfreezeUI();
                    } catch (InterruptedException e) {
                        // An interrupted sleep skips the unfreeze, so the view stays frozen.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void unfreezeUI() {
        // Posted to the main thread because the delayed call from freezeUI arrives on an async
        // task.
        asyncManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                view.unfreezeUI();
            }
        });
    }

    private void commonSetup(MapSpec theMapSpec) {
        //OPTIMIZE - reuse controllers if data keeps the same
        for(ListControl.ListControlCellController controller: controllers.values()) {
            // Only MapLayerCellController instances are reset; controllers for extra layers are
            // left as they are.
            if(controller instanceof MapLayerCellController) {
                ((MapLayerCellController) controller).reset();
            }
        }

        view.layerList().setListControlCellControllerProvider(new ListControl.ListControlCellControllerProvider<MapLayer>() {
            @Override
            public ListControl.ListControlCellController<MapLayer, ?> chooseController(MapLayer data) {
                // The layer is the HashMap key, so a layer equal to a cached one gets that cached
                // controller instead of a new one.
                ListControl.ListControlCellController controller = controllers.get(data);
                if(controller == null) {
                    // MapLayerExtra entries get a controller that only takes the resource manager;
                    // other layers get a full controller with a back reference to this list
                    // controller.
                    if(data instanceof MapLayerExtra) {
                        controller = new MapLayerExtraCellController(resourceManager);
                    } else {
                        controller = new MapLayerCellController(MapLayerListController.this, bitmapFactory, settingsManager, analyticsManager, featureAvailabilityManager, alertManager, resourceManager, navigationManager, asyncManager);
                    }
                    controllers.put(data, controller);
                }
                return controller;
            }
        });

        view.layerList().setListControlCellDefinitionProvider(new ListControl.ListControlCellDefinitionProvider<MapLayer>() {
            @Override
            public ListControl.ListControlCellDefinition chooseCellDefinition(MapLayer data, List<ListControl.ListControlCellDefinition> definitions) {
                // Needs the list to supply at least two definitions: index 1 for MapLayerExtra
                // rows, index 0 for all other layers.
                if(data instanceof MapLayerExtra) {
                    return definitions.get(1);
                } else {
                    return definitions.get(0);
                }
            }
        });

        // the deprecated map setup passes no spec
        long lastUpdateMilliseconds = theMapSpec != null ? theMapSpec.getMapObjectStatusLastUpdate() : 0;
        setStatusLastUpdateLabelText(lastUpdateMilliseconds);

        // Without a positive timestamp there is no elapsed time to show, so the label is hidden.
        if(lastUpdateMilliseconds <= 0) {
            view.lastStatusUpdate().hide(false);
        } else {
            view.lastStatusUpdate().show(false);
        }

        view.refreshDataButton().setTitle(resourceManager.getString(MapLayerResources.UPDATE_STATUS));
        view.refreshDataButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl theButtonControl) {
                if (!currentlyRefreshing) {
                    // Each MapContext field falls back to null when no shared instance exists.
                    analyticsManager.logButtonTouched(MapContext.sharedInstance() != null ? MapContext.sharedInstance().getMapBundleId() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getMapId() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaApplicationId() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null, "refreshMapLayersButtonTouched");

                    currentlyRefreshing = true;

                    // A refresh only starts after this check; the no-connection and failure paths
                    // both alert the user and clear the flag so the button works again.
                    networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                        @Override
                        public void handleSuccess(NetworkManager.NetworkConnectionQuality theNetworkConnectionQuality) {
                            if (theNetworkConnectionQuality.hasNetworkConnection()) {
                                proceedToDataRefresh();
                            } else {
                                alertManager.showAlertWithOKButton(MapLayerResources.DATA_REFRESH_NO_INTERNET_TITLE, MapLayerResources.DATA_REFRESH_NO_INTERNET_MESSAGE, null);
                                currentlyRefreshing = false;
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError theError) {
                            alertManager.showAlertWithOKButton(MapLayerResources.UNEXPECTED_ERROR_TITLE, MapLayerResources.UNEXPECTED_ERROR_MESSAGE, null);
                            currentlyRefreshing = false;
                        }
                    });
                }

            }
        });
    }

    /**
     * Elapsed time is now minus the given value, e.g. a refresh 90000 ms ago passes 90000 to
     * formatMillisecondsToDuration and the result fills the %s of the last-update text; zero or
     * less shows the plain updated message instead.
     */
    private void setStatusLastUpdateLabelText(long theLastRefreshMilliseconds) {
        if (theLastRefreshMilliseconds > 0) {
            view.lastStatusUpdate().setText(resourceManager.getFormattedString(MapLayerResources.TRAIL_STATUS_LAST_UPDATE, resourceManager.formatMillisecondsToDuration(System.currentTimeMillis() - theLastRefreshMilliseconds, true, false)));
        } else {
            view.lastStatusUpdate().setText(resourceManager.getString(MapLayerResources.TRAIL_STATUS_UPDATED));
        }
    }

    private void proceedToDataRefresh() {
        // The view stays frozen and the label hidden until one of the branches below unfreezes it.
        view.freezeUI();
        view.lastStatusUpdate().hide(true);
        final MapSpec currentMapSpec = mapSpec != null ? mapSpec.get() : null;

        if (currentMapSpec != null) {
            List<MapLayer> mapLayers = currentMapSpec.getMapLayers();
            if(mapLayers != null) {
                for(MapLayer layer: mapLayers) {
                    // Detaches only VisibilitySwitchObserver subscribers from every current layer
                    // before refreshing; other observers stay attached.
                    layer.unsubscribe(new Observable.UnsubscribeStrategy<ObjectData<?, ?>>() {
                        @Override
                        public boolean canUnsubscribe(Observer<ObjectData<?, ?>> observer) {
                            return observer instanceof MapLayerCellController.VisibilitySwitchObserver;
                        }
                    });
                }
            }

            currentMapSpec.refreshData(new MapSpec.MapSpecRefreshCallback() {
                @Override
                public void handleSuccess(boolean isSelectedLayerUpdated, long mapDataLasRefreshMilliseconds) {

                    // The list is reloaded from the refreshed spec, and the spec's own callback
                    // gets the same arguments so other listeners learn of the update.
                    setStatusLastUpdateLabelText(mapDataLasRefreshMilliseconds);
                    view.lastStatusUpdate().show(true);
                    view.layerList().setData(currentMapSpec.getMapLayers());

                    // inform other components
                    if (currentMapSpec.getRefreshCallback() != null) {
                        currentMapSpec.getRefreshCallback().handleSuccess(isSelectedLayerUpdated, mapDataLasRefreshMilliseconds);
                    }

                    currentlyRefreshing = false;
                    view.unfreezeUI();
                }

                @Override
                public void handleFailure(OndagoError theError) {
                    analyticsManager.logInternalError("mapLayer", theError);
                    // Falls back to the spec's stored timestamp and layers, showing the label only
                    // when that timestamp is positive.
                    MapSpec mapSpec = MapLayerListController.this.mapSpec.get();
                    if(mapSpec != null) {
                        long mapObjectLastUpdateMilliseconds = mapSpec.getMapObjectStatusLastUpdate();
                        setStatusLastUpdateLabelText(mapObjectLastUpdateMilliseconds);
                        if(mapObjectLastUpdateMilliseconds > 0) {
                            view.lastStatusUpdate().show(true);
                        } else {
                            view.lastStatusUpdate().hide(true);
                        }

                        // force refresh list
                        view.layerList().setData(mapSpec.getMapLayers());
                    }

                    currentlyRefreshing = false;
                    view.unfreezeUI();
                }
            });
        } else {
            // display last known update
            view.lastStatusUpdate().show(true);
            // Reached when no spec was stored or it was collected; the label is shown with its
            // previous text and an error alert follows.
            currentlyRefreshing = false;
            view.unfreezeUI();
            view.errorAlert().show(resourceManager.getString(MapLayerResources.UNEXPECTED_ERROR_TITLE), resourceManager.getString(MapLayerResources.UNEXPECTED_ERROR_MESSAGE));
        }


    }

}
