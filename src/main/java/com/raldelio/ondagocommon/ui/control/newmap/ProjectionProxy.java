/*
 * Converts between world coordinates and the coordinates of the map shown, and gives access to the
 * projection behind them. Only three members are not deprecated: getProjectionImpl and the two
 * tile conversions.
 */
package com.raldelio.ondagocommon.ui.control.newmap;

import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.OSMTile;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Size;

public interface ProjectionProxy {
    MapProjectionImpl getProjectionImpl();

    @Deprecated
    Location toWorldLocation(Location location);

    @Deprecated
    Location toWorldLocation(Point point);
    @Deprecated
    Location toMapLocation(Location location);
    @Deprecated
    float toWorldZoom(float zoom);
    @Deprecated
    float toMapZoom(float zoom);
    @Deprecated
    boolean isInsideMapBounds(Location location);
    @Deprecated
    double rotationFromNorthAtLocation(Location l);
    @Deprecated
    Location getMapTopLeftCornerWorldLocation();
    @Deprecated
    Location getMapBottomRightCornerWorldLocation();
    @Deprecated
    Location getWorldTopLeftCornerForMap(Location centerLoc, double zoomFactor, Size sizeOfMapFrame);
    @Deprecated
    Location getWorldBottomRightCornerForMap(Location centerLoc, double zoomFactor, Size sizeOfMapFrame);
    @Deprecated
    boolean canIndexByTile();

    /**
     * Paired tile conversions: toWorldOSMTile maps a tile of the shown map to world tile space,
     * and toMapOSMTile goes the other way.
     */
    OSMTile toWorldOSMTile(OSMTile mapTile);
    OSMTile toMapOSMTile(OSMTile worldTile);
}
