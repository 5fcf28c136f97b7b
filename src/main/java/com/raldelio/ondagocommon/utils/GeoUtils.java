/*
 * Tells whether a location falls inside a map's area by projecting it with the map's own
 * projection and checking the resulting point against the map size.
 */
package com.raldelio.ondagocommon.utils;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.Size;

public class GeoUtils {

    public static boolean isLocationOnMapTerritory(Location location, Map map) {
        if(location == null || map == null) {
            return false;
        } else {
            Point locationPoint = map.getProjectionImplementation().locationToPoint(location);
            // The accepted range is x in [0, width] and y in (0, height], so points exactly on the
            // width or height edge count as inside.
            if(!(locationPoint.x >= 0 && locationPoint.y > 0)) {
                return false;
            }
            Size mapSize = map.getSize();
            if(!(locationPoint.x <= mapSize.width && locationPoint.y <= mapSize.height)) {
                return false;
            } else {
                return true;
            }
        }
    }
}
