/*
 * A contract for objects that expose a single Location.
 */
package com.raldelio.ondagocommon.map.model;

import com.raldelio.ondagocommon.model.Location;

public interface MapElementWithLocation {

	public Location getLocation();

}
