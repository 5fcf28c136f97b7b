/*
 * Builds map views for model objects: point objects become MapPointView, and path objects become
 * MapPathView only when they carry path commands, an SVG path or encoded geometry. Any other
 * object yields null. createViewFromMapObject binds the object to the new view, while createWidget
 * returns it unbound.
 */
package com.zaltavik.ondago.ui.map;

import android.content.Context;

import com.raldelio.ondagocommon.application.map.MapWidget;
import com.raldelio.ondagocommon.application.map.MapWidgetFactory;
import com.raldelio.ondagocommon.application.map.MapWidgetWithHeading;
import com.raldelio.ondagocommon.controller.map.MapObjectView;
import com.raldelio.ondagocommon.controller.map.MapObjectViewFactory;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.network.NetworkManager;

/**
 * This class:
 * 1. creates different MapWidget views based on the type of the map object
 * 2. creates a user position map widget that represents the user location and heading on the map
 */
public class MapWidgetFactoryImpl implements MapWidgetFactory, MapObjectViewFactory {
  private final Context context;
  private final NetworkManager networkManager;
  private final JSONParser jsonParser;

  public MapWidgetFactoryImpl(Context context, NetworkManager networkManager, JSONParser jsonParser) {
    this.context = context;
    this.networkManager = networkManager;
    this.jsonParser = jsonParser;
  }

  @Override
  public MapWidgetWithHeading createUserPositionWidget(MapObject obj) {
    final UserPositionView widget = new UserPositionView(this.context);
    // The user position view is bound to its object right away, unlike the result of createWidget.
    widget.setMapObject(obj);
    return widget;
  }

  @Override
  public MapWidget createWidget(MapObject obj, Map map) {
    MapWidget widget = null;
    // Type strings are matched exactly and case-sensitively, and calling equals on the literal
    // also tolerates a null type.
    if ("point".equals(obj.getType())) {
      widget = new MapPointView(this.context);
    } else if ("path".equals(obj.getType())) {
      if (obj.getPathCommands() != null || obj.getSvgPath() != null || obj.getEncodedGeometry() != null) {
        widget = new MapPathView(this.context);
      }
    }

    return widget;
  }

  @Override
  public MapObjectView createViewFromMapObject(MapObject obj, Map map) {
    MapWidget widget = this.createWidget(obj, map);
    if (widget == null) {
      return null;
    }
    widget.setMapObject(obj);
    // The cast holds because MapPointView implements MapObjectView.
    return (MapObjectView) widget;
  }
}
