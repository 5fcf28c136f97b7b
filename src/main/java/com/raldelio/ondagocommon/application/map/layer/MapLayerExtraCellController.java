/*
 * Fills the extra row at the end of the layer list. A message set on the extra is shown as it is.
 * Without one, the total trail length is rounded to whole kilometres, formatted, and any decimal
 * part is removed. The result is put into the localized "km of available trails" text.
 */
package com.raldelio.ondagocommon.application.map.layer;

import com.raldelio.ondagocommon.model.MapLayer;
import com.raldelio.ondagocommon.model.MapLayerExtra;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.control.ListControl;

public class MapLayerExtraCellController implements ListControl.ListControlCellController<MapLayer, MapLayerExtraCell> {

    private ResourceManager resourceManager;

    public MapLayerExtraCellController(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }


    @Override
    public void update(MapLayerExtraCell cell, MapLayer data) {
        // The cast throws unless the row is bound to a MapLayerExtra, so this controller must only
        // be chosen for such rows.
        MapLayerExtra extra = (MapLayerExtra)data;
        String message = extra.getMessage();
        if (message != null) {
            cell.availableTrailsLabel().setText(message);
        } else {
            // Rounds to the nearest whole kilometre in metres; for example 12345 m gives 12.345,
            // rounds to 12 and yields 12000, while 1500 m gives 2000.
            long metersCount = Math.round(extra.getNbMetersOfAvailableTrails()/1000D) * 1000;
            String kmsString = resourceManager.formatDistance(metersCount);
            // Drops everything from the first period up to the first space, keeping the unit; for
            // example "12.0 km" becomes "12" plus " km". If there is no space, only the text
            // before the period remains.
            int index = kmsString.indexOf(".");
            if (index >=0) {
                String tmp = kmsString.substring(0, index);
                int spaceIndex = kmsString.indexOf(" ");
                if (spaceIndex >= 0) {
                   tmp +=  kmsString.substring(spaceIndex);
                }
                kmsString = tmp;
            }
            cell.availableTrailsLabel().setText(resourceManager.getFormattedString(MapLayerListResources.NB_KMS_AVAILABLE_TRAILS, kmsString));
        }

    }
}
