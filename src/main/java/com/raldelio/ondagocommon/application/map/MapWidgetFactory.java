/*
 * Creates a map widget for a map object, plus a heading-capable widget for the user position.
 */
package com.raldelio.ondagocommon.application.map;

import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;

public interface MapWidgetFactory {
    MapWidget createWidget(MapObject mapObject, Map map);
    MapWidgetWithHeading createUserPositionWidget(MapObject userPosition);
}
