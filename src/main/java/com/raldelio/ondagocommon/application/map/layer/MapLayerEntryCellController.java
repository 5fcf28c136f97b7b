/*
 * Renders one layer legend entry into a MapLayerEntryCell. When the entry has a stroke colour, the
 * icon is a line sample built from its colour, pattern and width. Otherwise the icon is cleared so
 * a reused cell shows no stale image. The title is shown in the content display language.
 */
package com.raldelio.ondagocommon.application.map.layer;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.MapLayerEntry;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.ListControl;

public class MapLayerEntryCellController implements ListControl.ListControlCellController<MapLayerEntry, MapLayerEntryCell> {

    private final GenericBitmapFactory bitmapFactory;
    private final SettingsManager settingsManager;

    public MapLayerEntryCellController(GenericBitmapFactory bitmapFactory, SettingsManager settingsManager) {
        this.bitmapFactory = bitmapFactory;
        this.settingsManager = settingsManager;
    }


    @Override
    public void update(MapLayerEntryCell cell, MapLayerEntry data) {
        if (data.getStrokeColor() != null) {
            cell.iconImage().setSource(bitmapFactory.createTrailLegendIcon(data.getStrokeColor(), data.getStrokePattern(), data.getStrokeWidth()));
        } else {
            // The cast chooses the GenericBitmap overload of setSource for the null argument.
            cell.iconImage().setSource((GenericBitmap)null);
        }
        // The entry title must be non-null here; unlike the layer cell, there is no null check.
        cell.titleLabel().setText(data.getTitle().get(settingsManager.getContentDisplayLanguage()));
    }
}
