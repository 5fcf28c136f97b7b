/*
 * Chooses which reference points a projection uses for a given input. Reference areas form a tree.
 * getAreaReferences searches it with an InAreaComparator, which tests either a Location against
 * area shape locations or a Point against area shape points. When no area matches, it falls back
 * to the projection-wide reference points.
 */
package com.raldelio.ondagocommon.gis;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.gis.Reference;
import com.raldelio.ondagocommon.model.gis.ReferenceArea;
import com.raldelio.ondagocommon.utils.GeometryUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseWithReferenceAreaProjectionImpl
  implements MapProjectionImpl
{
  private List<ReferenceArea> referenceAreas;
  private List<Reference> referencePoints;
  
  /**
   * Null lists become empty ones. Non-null lists are stored as given, so later changes made by the
   * caller show through.
   */
  public BaseWithReferenceAreaProjectionImpl(List<ReferenceArea> areas, List<Reference> points)
  {
    if (areas == null) {
      areas = new ArrayList<ReferenceArea>();
    }
    this.referenceAreas = areas;
    if (points == null) {
      points = new ArrayList<Reference>();
    }
    this.referencePoints = points;
  }
  
  /**
   * The first area in list order that contains the object wins, and its child areas are then
   * searched the same way. An area with no matching child is returned itself. For example, an
   * object inside top-level area A and its child B returns B, even if a later top-level area also
   * contains it.
   */
  private ReferenceArea getReferenceArea(List<ReferenceArea> areas, InAreaComparator comparator, Object object)
  {
    if (areas != null) {
      for (int i = 0; i < areas.size(); i++)
      {
        ReferenceArea area = areas.get(i);
        if (comparator.isInArea(object, area))
        {
          // Prefer the most deeply nested area containing the object
          ReferenceArea nestedArea = getReferenceArea(area.getReferenceAreas(), comparator, object);
          if (nestedArea == null) {
            nestedArea = area;
          }
          return nestedArea;
        }
      }
    }
    return null;
  }
  
  protected List<Reference> getAreaReferences(InAreaComparator comparator, Object object)
  {
    ReferenceArea referenceArea = getReferenceArea(this.referenceAreas, comparator, object);
    if (referenceArea != null) {
      return referenceArea.getReferencePoints();
    }
    return this.referencePoints;
  }
  
  public class LocationIsInArea
    implements BaseWithReferenceAreaProjectionImpl.InAreaComparator
  {
    public LocationIsInArea() {}
    
    /**
     * Casts without checking, so the object must be a Location; PointIsInArea likewise needs a
     * Point.
     */
    public boolean isInArea(Object object, ReferenceArea area)
    {
      return GeometryUtils.isLocationInPolygon((Location)object, area.getShapeLocations());
    }
  }
  
  public class PointIsInArea
    implements BaseWithReferenceAreaProjectionImpl.InAreaComparator
  {
    public PointIsInArea() {}
    
    public boolean isInArea(Object object, ReferenceArea area)
    {
      return GeometryUtils.isPointInPolygon((Point)object, area.getShapePoints());
    }
  }
  
  public interface InAreaComparator
  {
    public abstract boolean isInArea(Object object, ReferenceArea area);
  }
}
