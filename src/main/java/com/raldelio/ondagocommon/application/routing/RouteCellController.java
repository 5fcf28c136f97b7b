/*
 * Fills a route cell from a Route. The name label gets the route's name in the user's content
 * display language. The summary label gets the route's total distance, formatted by the resource
 * manager. A null route, or a route with no name, sets the matching labels to an empty string, so
 * any text the cell held before is replaced.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.model.Route;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.ListControl;

public class RouteCellController implements ListControl.ListControlCellController<Route, RouteCell> {
    private final ResourceManager resourceManager;
    private final SettingsManager settingsManager;

    /**
     * Both managers are read on every update call and nothing else is stored, so one controller
     * can fill any number of cells.
     */
    public RouteCellController(ResourceManager resourceManager, SettingsManager settingsManager) {
        this.resourceManager = resourceManager;
        this.settingsManager = settingsManager;
    }

    @Override
    public void update(RouteCell cell, Route value) {
        if (value != null) {
            if (value.getName() != null) {
                // The name is read in the content display language. A stored value that is
                // not a String throws ClassCastException.
                cell.nameLabel().setText(value.getName().get(settingsManager.getContentDisplayLanguage()));
            } else {
                cell.nameLabel().setText("");
            }
            String distanceStr = resourceManager.formatDistance(value.getTotalDistance());
            cell.summaryLabel().setText(distanceStr);
        } else {
            cell.nameLabel().setText("");
            cell.summaryLabel().setText("");
        }
    }
}
