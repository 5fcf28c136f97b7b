/*
 * Contract for a panel that lists map objects and can be shown or hidden, with or without
 * animation.
 */
package com.raldelio.ondagocommon.application.map.ui;

import com.raldelio.ondagocommon.model.MapObject;

import java.util.List;

public interface MapObjectListView {

	public void show (List<MapObject> mapObjects, boolean animated);
	public void hide(boolean animated);
	public boolean isVisible();

}
