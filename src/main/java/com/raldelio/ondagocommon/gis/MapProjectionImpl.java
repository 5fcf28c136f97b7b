/*
 * Converts between geographic locations and map points, and gives the map's rotation from north at
 * a location.
 */
package com.raldelio.ondagocommon.gis;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;

public abstract interface MapProjectionImpl
{
  public abstract Point locationToPoint(Location location);
  
  public abstract Location pointToLocation(Point point);
  
  public abstract double rotationFromNorthAtLocation(Location location);
}
