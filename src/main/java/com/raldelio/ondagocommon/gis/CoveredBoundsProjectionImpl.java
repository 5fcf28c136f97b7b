/*
 * Wraps another projection and forwards locationToPoint only for locations inside a bounds box,
 * returning a shared (-1, -1) point for the rest. pointToLocation and rotation are forwarded
 * unchecked.
 */
package com.raldelio.ondagocommon.gis;

import com.raldelio.ondagocommon.model.LatLongBounds;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;

public class CoveredBoundsProjectionImpl
  implements MapProjectionImpl
{
  private static Point OUT_RESULT = new Point(-1.0D, -1.0D);
  private LatLongBounds bounds;
  private final MapProjectionImpl chainedProjectionImpl;
  
  public CoveredBoundsProjectionImpl(LatLongBounds bounds, MapProjectionImpl chainedProjectionImpl)
  {
    // Cloned, so changes to the caller's bounds after construction don't change the covered area;
    // null bounds fails here.
    this.bounds = bounds.clone();
    this.chainedProjectionImpl = chainedProjectionImpl;
  }
  
  private Boolean isInCoveredBounds(Location location)
  {
    LatLongBounds bounds = this.bounds;
    if (bounds != null) {
      return Boolean.valueOf(bounds.contains(location));
    }
    return Boolean.valueOf(true);
  }
  
  public Point locationToPoint(Location location)
  {
    if (isInCoveredBounds(location).booleanValue()) {
      return this.chainedProjectionImpl.locationToPoint(location);
    }
    // Callers get the same instance every time.
    return OUT_RESULT;
  }
  
  public Location pointToLocation(Point point)
  {
    return this.chainedProjectionImpl.pointToLocation(point);
  }
  
  public double rotationFromNorthAtLocation(Location location)
  {
    return this.chainedProjectionImpl.rotationFromNorthAtLocation(location);
  }
}
