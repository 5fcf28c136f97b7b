/*
 * Converts a location between two projections named by strings.
 */
package com.raldelio.ondagocommon.gis;

import com.raldelio.ondagocommon.model.Location;

@Deprecated
public interface Proj4System {

	Location convertLocation(Location location, String currentProjection, String newProjection);

}
