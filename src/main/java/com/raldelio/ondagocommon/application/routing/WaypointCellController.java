/*
 * Binds one Waypoint to a list cell: it draws an icon from the waypoint label, picks the name text
 * in the content display language with two fallbacks, and points the cell's delete button and drag
 * handle at the listener. The controller keeps no per-cell state, so all a cell shows or reports
 * comes from the last update call made for it. A null waypoint still yields a filled cell, and its
 * button callbacks then pass null to the listener.
 */
package com.raldelio.ondagocommon.application.routing;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.Waypoint;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.utils.StringUtils;

public class WaypointCellController implements ListControl.ListControlCellController<Waypoint, WaypointCell> {

    private final SettingsManager settingsManager;
    private final ResourceManager resourceManager;
    private final GenericBitmapFactory bitmapFactory;
    private final WaypointCellListener listener;

    public WaypointCellController(SettingsManager settingsManager, ResourceManager resourceManager, GenericBitmapFactory bitmapFactory, WaypointCellListener listener) {
        this.settingsManager = settingsManager;
        this.resourceManager = resourceManager;
        this.bitmapFactory = bitmapFactory;
        this.listener = listener;
    }

    /**
     * A label that StringUtils.isEmpty reports as empty is replaced by a single space before the
     * icon is drawn, so the bitmap factory always receives some text; the icon is drawn with the
     * same three fixed colors for every waypoint.
     */
    @Override
    public void update(final WaypointCell cell, final Waypoint data) {
        GenericBitmap finalBitmap;
        String description = data != null ? data.getLabel() : null;
        if (StringUtils.isEmpty(description)) {
            description = " ";
        }
        finalBitmap = bitmapFactory.createIconForWaypoint(description, Color.BLACK, Color.WHITE, Color.ORANGE);

        cell.iconImage().setSource(finalBitmap);

        MultiValue<String> waypointName = data != null ? data.getName() : null;

        // The two fallbacks differ: no name object at all, or no waypoint, shows the map prompt,
        // while a name with no usable text in the display language, null or "", shows the default
        // waypoint name.
        if (waypointName != null) {
            final String value =  waypointName.get(settingsManager.getContentDisplayLanguage());
            if (value == null ||  value.equals("")) {
                cell.nameLabel().setText(resourceManager.getString(WaypointCellResources.DEFAULT_WAYPOINT_NAME));
            } else {
                cell.nameLabel().setText(waypointName.get(settingsManager.getContentDisplayLanguage()));
            }
        } else {
            cell.nameLabel().setText(resourceManager.getString(WaypointCellResources.CLICK_ON_THE_MAP));
        }

        // Each update sets new listeners that capture this call's data, so the callbacks report
        // the waypoint most recently bound to the cell.
        cell.deleteButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                listener.handleDeleteWaypoint(data);
            }
        });

        cell.dragHandle().setTouchDownListener(new ButtonControl.OnTouchDownListener() {
            @Override
            public void onTouchDown(ButtonControl control) {
                listener.handleDragWaypoint(data);
            }
        });
    }

    public interface WaypointCellListener {
        void handleDeleteWaypoint(final Waypoint waypoint);
        void handleDragWaypoint(final Waypoint waypoint);
    }
}
