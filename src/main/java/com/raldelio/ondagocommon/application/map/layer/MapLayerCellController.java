/*
 * Binds a MapLayer to a MapLayerCell. It shows the title in the content display language and shows
 * the visibility switch only for hideable layers. It also fills the nested legend list, with each
 * entry drawn by MapLayerEntryCellController. Toggling the switch logs the action and may freeze
 * the list UI. It then checks feature availability in verifyPurchase, and either writes the new
 * hidden state back to the layer or rolls the switch back. A VisibilitySwitchObserver subscribed
 * to the layer keeps the switch in step with "switchStatusChange" notifications. Because a
 * controller can be rebound, update detaches observers from the previously bound layer, and reset
 * detaches the current one.
 */
package com.raldelio.ondagocommon.application.map.layer;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.model.MapLayer;
import com.raldelio.ondagocommon.model.MapLayerEntry;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.reactive.BaseObserver;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityManager;
import com.raldelio.ondagocommon.security.FeatureAvailabilityResources;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.ThreeStateSwitchControl;

import java.util.List;

public class MapLayerCellController implements ListControl.ListControlCellController<MapLayer, MapLayerCell> {

    private final MapLayerListController listController;
    private final GenericBitmapFactory bitmapFactory;
    private final SettingsManager settingsManager;
    private final AnalyticsManager analyticsManager;
    private final FeatureAvailabilityManager featureAvailabilityManager;
    private final AlertManager alertManager;
    private final ResourceManager resourceManager;
    private final NavigationManager navigationManager;
    private final AsyncManager asyncManager;
    /**
     * The layer currently bound to the cell, or null before the first update or after reset.
     */
    private MapLayer data = null;
    /**
     * The observer subscribed to data by the last update; reset uses this exact instance to
     * unsubscribe.
     */
    private Observer<ObjectData<?, ?>> observer = null;
    /**
     * The switch state when the layer was bound; a refused toggle restores the switch to this
     * value.
     */
    private boolean originalVisibilitySwitchValue;


    public MapLayerCellController(MapLayerListController listController, GenericBitmapFactory bitmapFactory, SettingsManager settingsManager, AnalyticsManager analyticsManager, FeatureAvailabilityManager featureAvailabilityManager, AlertManager alertManager, ResourceManager resourceManager, NavigationManager navigationManager, AsyncManager asyncManager) {
        this.listController = listController;
        this.bitmapFactory = bitmapFactory;
        this.settingsManager = settingsManager;
        this.analyticsManager = analyticsManager;
        this.featureAvailabilityManager = featureAvailabilityManager;
        this.alertManager = alertManager;
        this.resourceManager = resourceManager;
        this.navigationManager = navigationManager;
        this.asyncManager = asyncManager;
    }

    /**
     * Does nothing unless both a layer and an observer are set, and then clears both together.
     */
    public void reset() {
        if (data != null && observer != null) {
            data.unsubscribe(observer);
            observer = null;
            data = null;
        }
    }

    @Override
    public void update(MapLayerCell cell, MapLayer data) {
        // The strategy matches by class, so every VisibilitySwitchObserver on the previous layer
        // is removed, including ones added by other controllers.
        if (this.data != null) {
            this.data.unsubscribe(new Observable.UnsubscribeStrategy<ObjectData<?, ?>>() {
                @Override
                public boolean canUnsubscribe(Observer<ObjectData<?, ?>> observer) {
                    return observer instanceof VisibilitySwitchObserver;
                }
            });
        }
        this.data = data;

        if (data.getTitle() != null) {
            cell.titleLabel().setText(data.getTitle().get(settingsManager.getContentDisplayLanguage()));
        }
        // The switch is shown for hideable layers and hidden otherwise, but its status is still
        // set below.
        if (data.isHideable()) {
            cell.visibleSwitch().show(false);
        } else {
            cell.visibleSwitch().hide(false);
        }
        cell.visibleSwitch().setStatus(!data.isHidden());
        originalVisibilitySwitchValue = !data.isHidden();
        cell.visibleSwitch().setOnToggleListener(new ThreeStateSwitchControl.OnToggleChangedListener() {
            @Override
            public void onToggle(ThreeStateSwitchControl view, ThreeStateSwitchControl.ToggleStatus state, boolean isOn) {
                // Each MapContext field is logged as null when there is no shared instance. The
                // layer title is always logged in English, whatever the display language.
                analyticsManager.logMapLayer("showHideMapLayer", MapContext.sharedInstance() != null ? MapContext.sharedInstance().getMapBundleId() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getMapId() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaApplicationId() : null, MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null,
                        data.getTitle() != null ? data.getTitle().get("en") : null, isOn);

                // A layer with both flags gets both freeze calls, the longer one first. The
                // unfreeze below happens only when the toggle is refused.
                if (data.isForMapObjectMapboxStyle()) {
                    listController.freezeUI(5000L );
                }
                if (data.isForMapObjectStatus()) {
                    listController.freezeUI(2000L );
                }
                // When the toggle is refused, verifyPurchase may have set the switch to off. The
                // rollback here runs afterwards, so the switch ends at the value captured when the
                // layer was bound.
                if (verifyPurchase(cell, data)) {
                    data.setHiddenAndNotifyChanges(!isOn);
                } else {
                    cell.visibleSwitch().setStatus(originalVisibilitySwitchValue);
                    listController.unfreezeUI();
                }
            }
        });

        cell.legendList().setListControlCellControllerProvider(new ListControl.ListControlCellControllerProvider<MapLayerEntry>() {
            @Override
            public ListControl.ListControlCellController<MapLayerEntry, ?> chooseController(final MapLayerEntry data) {
                return new MapLayerEntryCellController(bitmapFactory, settingsManager);
            }
        });
        cell.legendList().setListControlCellDefinitionProvider(new ListControl.ListControlCellDefinitionProvider<MapLayerEntry>() {
            @Override
            public ListControl.ListControlCellDefinition chooseCellDefinition(final MapLayerEntry data, List<ListControl.ListControlCellDefinition> registeredCellDefinitions) {
                // Every legend entry uses the first registered cell definition, so the legend list
                // needs at least one definition registered.
                return registeredCellDefinitions.get(0);
            }
        });
        cell.legendList().setData(data.getEntries());
        // The observer is subscribed only after the cell is fully set up, so notifications never
        // reach a half-bound cell.
        this.observer = new VisibilitySwitchObserver(cell);
        data.subscribe(this.observer);
    }

    /**
     * Returns true when the layer's features are available. Otherwise it shows an upgrade alert
     * when a message applies, sets the switch off and returns false.
     */
    private boolean verifyPurchase(final MapLayerCell cell, final MapLayer data) {
        // A layer is refused if any flag it carries lacks its feature. Status layers need both
        // canShowMapObjectStatus and isShowHideStatusAvailable.
        if ((data.isForMapObjectStatus() && (!featureAvailabilityManager.canShowMapObjectStatus() || !featureAvailabilityManager.isShowHideStatusAvailable()))
                || (data.isForMapObjectDistanceMarkers() && !featureAvailabilityManager.isDistanceMarkersAvailable())
                || (data.isForMapObjectLabelMarkers() && !featureAvailabilityManager.isLabelMarkersAvailable())
                || (data.isPremium() && !featureAvailabilityManager.isShowPremiumMapLayersAvailable())) {
            String message = null;
            // The message chain checks the flags in a fixed order, and the first flag the layer
            // carries decides the message. For example, a status layer whose status features are
            // available but which is refused for distance markers gets a null message, so no alert
            // is shown, yet the toggle is still refused.
            if (data.isForMapObjectStatus()) {
                // The message for a missing status display takes precedence over the one for a
                // missing show/hide of status.
                if (!featureAvailabilityManager.canShowMapObjectStatus()) {
                    message = resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_SHOW_TRAIL_STATUS);
                } else if (!featureAvailabilityManager.isShowHideStatusAvailable()) {
                    message = resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_SHOW_HIDE_STATUS);
                }
            } else if (data.isForMapObjectDistanceMarkers()) {
                message = resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_SHOW_DISTANCE_MARKERS);
            } else if (data.isForMapObjectLabelMarkers()) {
                message = resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_SHOW_LABEL_MARKERS);
            } else if (data.isPremium()) {
                message = resourceManager.getString(FeatureAvailabilityResources.BUY_PRO_TO_SHOW_PREMIUM_LAYERS);
            }
            if (message != null) {
                // The dialog has a subscribe button and a later button. Only the positive button
                // acts, by opening the subscription screen. Cancel and neutral just close it.
                alertManager.showAlertWithButtons(null, message, resourceManager.getString(FeatureAvailabilityResources.SUBSCRIBE_BUTTON), null, resourceManager.getString(FeatureAvailabilityResources.LATER_BUTTON), new AlertWithButtonsControl.OnCloseListener() {
                    @Override
                    public void onCloseWithPositiveActionButton() {
                        navigationManager.navigateToSubscribeToPro();
                    }

                    @Override
                    public void onCloseWithCancelButton() {

                    }

                    @Override
                    public void onCloseWithNeutralActionButton() {

                    }
                });
                cell.visibleSwitch().setStatus(false);
            }
            return false;
        }
        return true;
    }

    /**
     * Mirrors "switchStatusChange" notifications from the layer onto the cell's visibility switch.
     */
    public static class VisibilitySwitchObserver extends BaseObserver<ObjectData<?, ?>> {

        private MapLayerCell cell;

        public VisibilitySwitchObserver(MapLayerCell cell) {
            this.cell = cell;
        }

        @Override
        public void next(ObjectData<?, ?> data) {
            // Any other field name is ignored. For this field the new value must be a non-null
            // Boolean, or the cast or the unboxing throws.
            if ("switchStatusChange".equals(data.getFieldName())) {
                cell.visibleSwitch().setStatus((boolean)(Boolean)data.getNewValue());
            }
        }
    }
}
