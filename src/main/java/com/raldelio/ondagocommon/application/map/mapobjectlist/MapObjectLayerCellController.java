/*
 * Fills a layer header row from a SearchableObjectListItem and handles its visibility switch.
 * update hides the whole row in SUGGESTIONS mode and sets the name in the content display
 * language. For hideable layers it also shows the switch, with a state derived from the layer's
 * children. A toggle sets the layer's visible flag, persists it through AppStateManager and logs
 * it for analytics. Unlike MapObjectCellController, there is no linked-suggestion step, so
 * persistence runs on every toggle.
 */
package com.raldelio.ondagocommon.application.map.mapobjectlist;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.ThreeStateSwitchControl;

public class MapObjectLayerCellController implements ListControl.ListControlCellController<SearchableObjectListItem, MapObjectLayerCell> {

    private final SettingsManager settingsManager;
    private final AnalyticsManager analyticsManager;
    private final AppStateManager appStateManager;
    /**
     * Fixed for the controller, so every row it fills is hidden or shown alike.
     */
    private final MapObjectListController.Mode mode;

    public MapObjectLayerCellController(final SettingsManager settingsManager, final AnalyticsManager analyticsManager,
                                        final AppStateManager appStateManager, final MapObjectListController.Mode mode) {
        this.settingsManager = settingsManager;
        this.analyticsManager = analyticsManager;
        this.appStateManager = appStateManager;
        this.mode = mode;
    }

    @Override
    public void update(final MapObjectLayerCell cell, final SearchableObjectListItem data) {

        // Row visibility follows the controller's mode, not the item's own mode, and is set before
        // the object is checked, so even an item without an object is hidden in SUGGESTIONS mode.
        if (MapObjectListController.Mode.SUGGESTIONS.equals(mode)) {
            cell.hide();
        } else {
            cell.show();
        }

        final SearchableObject object = data.getSearchableObject();
        if (object != null) {
            final MultiValue<String> nameObj = object.getName();
            if (nameObj != null) {
                final String name = nameObj.get(settingsManager.getContentDisplayLanguage());
                cell.nameLabel().setText(name);
            } else {
                cell.nameLabel().setText(null);
            }

            if (object.isHideable()) {
                cell.visibleSwitch().show(false);
                // Status and middle label are refreshed only for hideable layers; a non-hideable
                // row just hides the switch.
                cell.visibleSwitch().setStatus(evaluateVisibility(object));
                // The middle label is read directly from the TextResource in the content display
                // language; MapObjectCellController reads it through ResourceManager instead.
                cell.visibleSwitch().setText(null, MapObjectCellResources.MIDDLE_SWITCH.get(settingsManager.getContentDisplayLanguage()), null);
            } else {
                cell.visibleSwitch().hide(false);
            }
        } else {
            cell.nameLabel().setText(null);
            cell.visibleSwitch().hide(false);
        }


        // The listener is installed for every item, hideable or not, and closes over this data.
        cell.visibleSwitch().setOnToggleListener(new ThreeStateSwitchControl.OnToggleChangedListener() {
            @Override
            public void onToggle(ThreeStateSwitchControl control, ThreeStateSwitchControl.ToggleStatus toggleStatus, boolean activated) {
                data.getSearchableObject().setVisible(activated);

                if (data.getMapBundleId() == null && data.getMapId() == null) {
                    // The activated flag is persisted directly; with no bundle id and no map id,
                    // the key is the application id as text plus an empty map id.
                    appStateManager.setFeatureActivated(String.valueOf(data.getApplicationId()), "",  data.getSearchableObject().getId(), activated);
                } else {
                    appStateManager.setFeatureActivated(data.getMapBundleId(),data.getMapId(), data.getSearchableObject().getId(), activated);
                }

                // The logged visibility is read back from the object after setVisible.
                analyticsManager.logMapSearchObject("mapSearchObjectVisibilityToggled", data.getMapBundleId(), data.getMapId(),
                        MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaApplicationId() : null,
                        MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null,
                        data.getSearchableObject().getId(), data.getSearchableObject().isVisible());
            }
        });
    }

    /**
     * Uses the same rule as in MapObjectCellController: On if every child is visible, Off if none
     * is, Mid for a mix, and an object without children reports its own flag. E.g. children
     * [hidden, visible] go Off, then Mid, and the loop stops.
     */
    private ThreeStateSwitchControl.ToggleStatus evaluateVisibility(SearchableObject object) {
        ThreeStateSwitchControl.ToggleStatus visibilityStatus = ThreeStateSwitchControl.ToggleStatus.Off;
        if (object.hasSearchableChildren()) {
            int count = 0;
            for (SearchableObject child : object.getSearchableChildren()) {
                if (child.isVisible()) {
                    if (count == 0) {
                        visibilityStatus = ThreeStateSwitchControl.ToggleStatus.On;
                    } else {
                        if (visibilityStatus == ThreeStateSwitchControl.ToggleStatus.Off) {
                            visibilityStatus = ThreeStateSwitchControl.ToggleStatus.Mid;
                            break;
                        }
                    }
                } else if (!child.isVisible() && visibilityStatus == ThreeStateSwitchControl.ToggleStatus.On) {
                    visibilityStatus = ThreeStateSwitchControl.ToggleStatus.Mid;
                    break;
                }
                count++;
            }
        } else {
            if (object.isVisible()) {
                visibilityStatus = ThreeStateSwitchControl.ToggleStatus.On;
            } else {
                visibilityStatus = ThreeStateSwitchControl.ToggleStatus.Off;
            }
        }

        return visibilityStatus;
    }
}
