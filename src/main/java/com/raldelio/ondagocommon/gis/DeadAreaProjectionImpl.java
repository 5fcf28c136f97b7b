/*
 * Wraps another projection and replaces projected points that fall inside any dead area polygon
 * with a shared (-1, -1) point. The polygons are given in map-point coordinates. Only
 * locationToPoint is filtered; the reverse direction and rotation go straight to the wrapped
 * projection.
 */
package com.raldelio.ondagocommon.gis;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.gis.DeadArea;
import com.raldelio.ondagocommon.utils.GeometryUtils;

import java.util.ArrayList;

public class DeadAreaProjectionImpl
  implements MapProjectionImpl
{
  private static Point DEAD_AREA_RESULT = new Point(-1.0D, -1.0D);
  private final MapProjectionImpl chainedProjectionImpl;
  private ArrayList<DeadArea> deadAreas;
  
  /**
   * The list is copied, so later changes to the caller's list don't affect it; null means no dead
   * areas.
   */
  public DeadAreaProjectionImpl(ArrayList<DeadArea> areas, MapProjectionImpl chainedProjectionImpl)
  {
    if (areas != null) {
      areas = new ArrayList<DeadArea>(areas);
    } else {
      areas = new ArrayList<DeadArea>();
    }
    this.deadAreas = areas;
    this.chainedProjectionImpl = chainedProjectionImpl;
  }
  
  private boolean isInDeadArea(Object object, DeadArea area)
  {
    return GeometryUtils.isPointInPolygon((Point)object, area.getShapePoints());
  }
  
  /**
   * Tests the areas in list order and stops at the first hit; with no dead areas the point passes
   * through unchanged.
   */
  private Point validatePointForDeadAreas(Point point)
  {
    if (this.deadAreas != null) {
      for (int i = 0; i < this.deadAreas.size(); i++) {
        if (isInDeadArea(point, this.deadAreas.get(i))) {
          return DEAD_AREA_RESULT;
        }
      }
    }
    return point;
  }
  
  public Point locationToPoint(Location location)
  {
    return validatePointForDeadAreas(this.chainedProjectionImpl.locationToPoint(location));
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
