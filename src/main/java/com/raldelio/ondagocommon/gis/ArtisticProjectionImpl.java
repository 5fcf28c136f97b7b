/*
 * Maps geographic locations to map points and back by interpolating inside triangles of reference
 * pairs. Each lookup picks a reference list through the base class's area search, then reuses or
 * builds a Triangulation for that list. The Triangulation returns three references around the
 * input. The input's barycentric weights in one space are applied to the same three references in
 * the other space. Rotation comes from projecting the location and a point just north of it.
 */
package com.raldelio.ondagocommon.gis;

import com.raldelio.ondagocommon.gis.triangulation.Delaunay_Triangulation;
import com.raldelio.ondagocommon.gis.triangulation.Point_dt;
import com.raldelio.ondagocommon.gis.triangulation.Triangle_dt;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.gis.Reference;
import com.raldelio.ondagocommon.model.gis.ReferenceArea;
import com.raldelio.ondagocommon.utils.MathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ArtisticProjectionImpl
  extends BaseWithReferenceAreaProjectionImpl
{
  /**
   * Keyed by List equality, so a cached list that is changed later can no longer be found. Entries
   * are never removed, so one Triangulation lives per distinct list.
   */
  private HashMap<List<Reference>, Triangulation> triangulationsByArea = new HashMap<List<Reference>, Triangulation>();
  
  public ArtisticProjectionImpl(List<ReferenceArea> referenceAreas, List<Reference> referencePoints)
  {
    super(referenceAreas, referencePoints);
  }
  
  private Location locationFromPoint(Point point)
  {
    return new Location(point.getY(), point.getX());
  }
  
  /**
   * Longitude is x and latitude is y, the same axes the Triangulation uses for its location
   * vertices.
   */
  private Point pointFromLocation(Location location)
  {
    return new Point(location.longitude, location.latitude);
  }
  
  public Point locationToPoint(Location location)
  {
    List<Reference> areaReferences = getAreaReferences(new LocationIsInArea(), location);
    Triangulation triangulation = this.triangulationsByArea.get(areaReferences);
    // Built once per reference list, since each build runs two Delaunay triangulations;
    // pointToLocation shares the same cache.
    if (triangulation == null)
    {
      triangulation = new Triangulation(areaReferences);
      this.triangulationsByArea.put(areaReferences, triangulation);
    }
    List<Reference> triangleReferences = triangulation.triangulate(location);
    Reference reference1 = triangleReferences.get(0);
    Reference reference2 = triangleReferences.get(1);
    Reference reference3 = triangleReferences.get(2);
    // Both spaces use the same three references in the same order, so the weight computed against
    // each reference location is applied to that reference's own map point.
    return MathUtils.barycentricToCartesian(MathUtils.cartesianToBarycentric(pointFromLocation(reference1.location), pointFromLocation(reference2.location), pointFromLocation(reference3.location), pointFromLocation(location)), reference1.point, reference2.point, reference3.point);
  }
  
  public Location pointToLocation(Point point)
  {
    // Area choice here tests the point against area shape points, not shape locations.
    List<Reference> areaReferences = getAreaReferences(new PointIsInArea(), point);
    Triangulation triangulation = this.triangulationsByArea.get(areaReferences);
    if (triangulation == null)
    {
      triangulation = new Triangulation(areaReferences);
      this.triangulationsByArea.put(areaReferences, triangulation);
    }
    List<Reference> triangleReferences = triangulation.triangulate(point);
    Reference reference1 = triangleReferences.get(0);
    Reference reference2 = triangleReferences.get(1);
    Reference reference3 = triangleReferences.get(2);
    // Mirror of locationToPoint: the weights come from map space and are applied to the reference
    // locations.
    return locationFromPoint(MathUtils.barycentricToCartesian(MathUtils.cartesianToBarycentric(reference1.point, reference2.point, reference3.point, point), pointFromLocation(reference1.location), pointFromLocation(reference2.location), pointFromLocation(reference3.location)));
  }
  
  /**
   * Each of the two points is projected separately, so near an area or triangle edge they may use
   * different references.
   */
  public double rotationFromNorthAtLocation(Location location)
  {
    Point point = locationToPoint(location);
    // Steps 1e-4 degrees north and takes the direction of the projected step. atan2 yields -180 to
    // 180 clockwise from screen up and negatives are shifted by 360, so results fall in 0 to 360.
    // For example, dx=1, dy=0 gives 90 and dx=-1, dy=-1 gives 315. If both points coincide, the
    // result is 180.
    Point northPoint = locationToPoint(new Location(location.getLatitude() + 1.0E-4D, location.getLongitude()));
    double dx = northPoint.x - point.x;
    double dy = northPoint.y - point.y;
    double angle = Math.toDegrees(Math.atan2(dx, -dy));
    if (angle < 0.0D) {
      return angle + 360.0D;
    }
    return angle;
  }
  
  /**
   * Triangulates one reference list twice, once over lon/lat locations and once over map points,
   * with tables from vertex coordinates back to references. The stored map-space triangles copy
   * the location triangulation's topology. triangulationByPoints is consulted only in the fallback
   * of triangulate(Point).
   */
  private class Triangulation
  {
    /**
     * Lookups from triangle vertices depend on Point_dt equality by coordinates; when references
     * share a key, only the last one put is kept.
     */
    private final HashMap<Point_dt, Reference> referencesByLocation;
    private final HashMap<Point_dt, Reference> referencesByPoint = new HashMap();
    private final Map<Triangle_dt, Triangle_dt> locationTrianglesByPointTriangles;
    private final Delaunay_Triangulation triangulationByLocations;
    private final Delaunay_Triangulation triangulationByPoints;
    private final Map<Triangle_dt, Triangle_dt> pointsTrianglesByLocationTriangles;
    
    public Triangulation(List<Reference> references)
    {
      this.referencesByLocation  = new HashMap<>();
      ArrayList<Point_dt> locationPoints = new ArrayList<Point_dt>();
      ArrayList<Point_dt> mapPoints = new ArrayList<Point_dt>();
      for (Reference reference : references)
      {
        Point_dt locationPoint = new Point_dt(reference.location.longitude, reference.location.latitude);
        this.referencesByLocation.put(locationPoint, reference);
        locationPoints.add(locationPoint);
        Point_dt mapPoint = new Point_dt(reference.point.x, reference.point.y);
        this.referencesByPoint.put(mapPoint, reference);
        mapPoints.add(mapPoint);
      }
      this.triangulationByLocations = new Delaunay_Triangulation(locationPoints.toArray(new Point_dt[locationPoints.size()]));
      this.triangulationByPoints = new Delaunay_Triangulation(mapPoints.toArray(new Point_dt[mapPoints.size()]));
      this.pointsTrianglesByLocationTriangles = new HashMap<Triangle_dt, Triangle_dt>();
      this.locationTrianglesByPointTriangles = new HashMap<Triangle_dt, Triangle_dt>();
      // Each location triangle gets a map-space twin built from its references' map points,
      // recorded in both directions.
      Iterator<Triangle_dt> iterator = this.triangulationByLocations.trianglesIterator();
      while (iterator.hasNext())
      {
        Triangle_dt locationTriangle = iterator.next();
        Point_dt vertex1 = locationTriangle.p1();
        Reference reference1;
        // A null vertex has no reference, so it yields a null map point and is left out of the
        // twin.
        if (vertex1 != null) {
          reference1 = this.referencesByLocation.get(vertex1);
        } else {
          reference1 = null;
        }
        Point_dt point1;
        if (reference1 != null) {
          point1 = new Point_dt(reference1.point.x, reference1.point.y);
        } else {
          point1 = null;
        }
        Point_dt vertex2 = locationTriangle.p2();
        Reference reference2;
        if (vertex2 != null) {
          reference2 = this.referencesByLocation.get(vertex2);
        } else {
          reference2 = null;
        }
        Point_dt point2;
        if (reference2 != null) {
          point2 = new Point_dt(reference2.point.x, reference2.point.y);
        } else {
          point2 = null;
        }
        Point_dt vertex3 = locationTriangle.p3();
        Reference reference3;
        if (vertex3 != null) {
          reference3 = this.referencesByLocation.get(vertex3);
        } else {
          reference3 = null;
        }
        Point_dt point3;
        if (reference3 != null) {
          point3 = new Point_dt(reference3.point.x, reference3.point.y);
        } else {
          point3 = null;
        }
        List<Point_dt> trianglePoints = new ArrayList<Point_dt>();
        if (point1 != null) {
          trianglePoints.add(point1);
        }
        if (point2 != null) {
          trianglePoints.add(point2);
        }
        if (point3 != null) {
          trianglePoints.add(point3);
        }
        Triangle_dt pointTriangle;
        if (trianglePoints.size() == 3)
        {
          pointTriangle = new Triangle_dt(trianglePoints.get(0), trianglePoints.get(1), trianglePoints.get(2));
          this.pointsTrianglesByLocationTriangles.put(locationTriangle, pointTriangle);
          this.locationTrianglesByPointTriangles.put(pointTriangle, locationTriangle);
        }
        else
        {
          // Hull triangles have a missing vertex, so only two points are mapped
          pointTriangle = new Triangle_dt(trianglePoints.get(0), trianglePoints.get(1));
          this.pointsTrianglesByLocationTriangles.put(locationTriangle, pointTriangle);
          this.locationTrianglesByPointTriangles.put(pointTriangle, locationTriangle);
        }
      }
    }
    
    /**
     * Moves off a triangle from find that has a null vertex: p1 null uses next_23, p2 null uses
     * next_31 and p3 null uses next_12, each named after the two vertices that remain. A triangle
     * with all three vertices is returned unchanged.
     */
    private Triangle_dt completeTriangulation(Triangle_dt triangle)
    {
      if (triangle.p1() == null)
      {
        triangle = triangle.next_23();
      }
      else if (triangle.p2() == null)
      {
        triangle = triangle.next_31();
      }
      else
      {
        if (triangle.p3() == null) {
          return triangle.next_12();
        }
      }
      return triangle;
    }
    
    /**
     * Linear scan over the stored location triangles that returns the first one whose contains
     * test passes. It returns null when none does, so triangulate falls back to find.
     */
    private Triangle_dt findTriangleContainingLocation(Location location)
    {
      Point_dt locationPoint = new Point_dt(location.longitude, location.latitude);
      Iterator<Triangle_dt> iterator = this.locationTrianglesByPointTriangles.values().iterator();
      while (iterator.hasNext())
      {
        Triangle_dt triangle = iterator.next();
        if (triangle.contains(locationPoint)) {
          return triangle;
        }
      }
      return null;
    }
    
    /**
     * Same scan over the map-space twins, which follow the location triangulation's shape.
     */
    private Triangle_dt findTriangleContainingPoint(Point point)
    {
      Point_dt mapPoint = new Point_dt(point.x, point.y);
      Iterator<Triangle_dt> iterator = this.pointsTrianglesByLocationTriangles.values().iterator();
      while (iterator.hasNext())
      {
        Triangle_dt triangle = iterator.next();
        if (triangle.contains(mapPoint)) {
          return triangle;
        }
      }
      return null;
    }
    
    public List<Reference> triangulate(Location location)
    {
      Triangle_dt triangle = findTriangleContainingLocation(location);
      // Inputs that no stored triangle contains, such as ones outside the reference hull, go
      // through find and then completeTriangulation.
      if (triangle == null)
      {
        triangle = completeTriangulation(this.triangulationByLocations.find(new Point_dt(location.longitude, location.latitude)));
      }
      ArrayList<Reference> references = new ArrayList<Reference>();
      // Both conversions rely on this vertex order to pair weights with references.
      references.add(this.referencesByLocation.get(triangle.p1()));
      references.add(this.referencesByLocation.get(triangle.p2()));
      references.add(this.referencesByLocation.get(triangle.p3()));
      return references;
    }
    
    public List<Reference> triangulate(Point point)
    {
      Triangle_dt triangle = findTriangleContainingPoint(point);
      if (triangle == null)
      {
        triangle = completeTriangulation(this.triangulationByPoints.find(new Point_dt(point.x, point.y)));
      }
      ArrayList<Reference> references = new ArrayList<Reference>();
      // Twin vertices were built from the references' map points, so they resolve through
      // referencesByPoint.
      references.add(this.referencesByPoint.get(triangle.p1()));
      references.add(this.referencesByPoint.get(triangle.p2()));
      references.add(this.referencesByPoint.get(triangle.p3()));
      return references;
    }
  }
}
