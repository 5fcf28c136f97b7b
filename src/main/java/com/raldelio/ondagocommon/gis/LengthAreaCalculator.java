/*
 * Computes distances, path lengths and polygon areas on a sphere from latitude/longitude
 * locations. The radius is optional and defaults to the mean Earth radius in metres.
 */
package com.raldelio.ondagocommon.gis;

import com.raldelio.ondagocommon.model.Location;

import java.util.ArrayList;
import java.util.Iterator;

public class LengthAreaCalculator
{
  static final double DEFAULT_RADIUS = 6371008.8D;
  
  public double getArea(ArrayList<Location> locations)
  {
    return getArea(locations, Double.valueOf(DEFAULT_RADIUS));
  }
  
  /**
   * Closes the ring by pairing the last location with the first. For each edge it adds the
   * longitude step in radians times (2 plus the sines of both latitudes), then scales the sum by
   * radius squared over 2. Reversing the vertex order flips the sign, and an empty list throws at
   * get(-1).
   */
  public double getArea(ArrayList<Location> locations, Double radius)
  {
    int last = locations.size() - 1;
    Double previousLongitude = Double.valueOf(locations.get(last).getLongitude());
    double previousLatitude = locations.get(last).getLatitude();
    Iterator<Location> iterator = locations.iterator();
    double sum = 0.0D;
    while (iterator.hasNext())
    {
      Location location = iterator.next();
      Double longitude = Double.valueOf(location.getLongitude());
      double latitude = location.getLatitude();
      sum += Math.toRadians(longitude.doubleValue() - previousLongitude.doubleValue()) * (Math.sin(Math.toRadians(previousLatitude)) + 2.0D + Math.sin(Math.toRadians(latitude)));
      previousLongitude = longitude;
      previousLatitude = latitude;
    }
    double area = sum * radius.doubleValue() * radius.doubleValue() / 2.0D;
    return area;
  }
  
  public double getDistance(Location from, Location to)
  {
    return getDistance(from, to, Double.valueOf(DEFAULT_RADIUS));
  }
  
  /**
   * Haversine distance. For (0, 0) to (0, 1), the half longitude step is 0.0087266 rad and the
   * haversine is 7.615e-5, so the result is about 111195 with the default radius.
   */
  public double getDistance(Location from, Location to, Double radius)
  {
    double fromLatitude = Math.toRadians(from.getLatitude());
    double toLatitude = Math.toRadians(to.getLatitude());
    double halfLatitudeDelta = (toLatitude - fromLatitude) / 2.0D;
    double halfLongitudeDelta = Math.toRadians(to.getLongitude() - from.getLongitude()) / 2.0D;
    double haversine = Math.sin(halfLatitudeDelta) * Math.sin(halfLatitudeDelta) + Math.sin(halfLongitudeDelta) * Math.sin(halfLongitudeDelta) * Math.cos(fromLatitude) * Math.cos(toLatitude);
    return radius.doubleValue() * 2.0D * Math.atan2(Math.sqrt(haversine), Math.sqrt(1.0D - haversine));
  }
  
  public double getLength(ArrayList<Location> locations)
  {
    return getLength(locations, Double.valueOf(DEFAULT_RADIUS));
  }
  
  /**
   * Sums the distances between consecutive locations without closing the path; zero or one
   * location gives 0.
   */
  public double getLength(ArrayList<Location> locations, Double radius)
  {
    Double length = Double.valueOf(0.0D);
    int size = locations.size();
    int i = 0;
    while (i < size - 1)
    {
      Location from = locations.get(i);
      i++;
      Location to = locations.get(i);
      length = Double.valueOf(length.doubleValue() + getDistance(from, to, radius));
    }
    return length.doubleValue();
  }
}
