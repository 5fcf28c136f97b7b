/*
 * A contract for objects exposing two Location corners, top-left and bottom-right.
 */
package com.raldelio.ondagocommon.map.model;

import com.raldelio.ondagocommon.model.Location;

public interface MapElementWithBounds {

	public Location getTopLeftBounds();

	public Location getBottomRightBounds();

}
