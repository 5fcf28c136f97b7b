package com.raldelio.ondagocommon.controller.map;

import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;

/**
 * Builds a MapObjectView for one MapObject, given the Map it belongs to, leaving the concrete view
 * type to implementations.
 */
public interface MapObjectViewFactory {
	public MapObjectView createViewFromMapObject(MapObject mapObject, Map map);
}
