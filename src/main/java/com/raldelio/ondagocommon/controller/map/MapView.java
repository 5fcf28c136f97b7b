package com.raldelio.ondagocommon.controller.map;

import com.raldelio.ondagocommon.model.MapObject;

/**
 * Map container contract keyed by map object id: views are looked up and removed by id, added
 * whole, and updated from a MapObject.
 */
public interface MapView {
	public MapObjectView getMapObjectView(String mapObjectId);
	public void addMapObjectView(MapObjectView mapObjectView);
	public void updateMapObjectView(MapObjectView mapObjectView, MapObject mapObject);
	public void removeMapObjectView(String mapObjectId);
}
