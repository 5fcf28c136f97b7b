/*
 * A named GPS point that exposes its earth location.
 */
package com.raldelio.ondagocommon.model.gps;

import com.raldelio.ondagocommon.model.Location;

public interface GPSWaypoint {
	public String getName();
	public Location getLocation();
}
