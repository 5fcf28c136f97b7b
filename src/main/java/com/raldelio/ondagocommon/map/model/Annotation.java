/*
 * A map element that also exposes a Location, combining MapElement with MapElementWithLocation.
 */
package com.raldelio.ondagocommon.map.model;

import com.raldelio.ondagocommon.model.Location;

public interface Annotation extends MapElement, MapElementWithLocation {

	public Location getLocation();

}
