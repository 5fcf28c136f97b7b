package com.raldelio.ondagocommon.utils;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Rect;

import java.util.List;

/**
 * A utilities class that provides common and useful GPS/location methods
 */
@Deprecated
public class GPSUtils {

    /**
     * Mean Earth radius. Distances are computed in kilometers and then scaled.
     */
    private static final float EARTH_RADIUS = 6371f; // Kilometers

    /**
     * Returns the distance in meters between the 2 locations
     *
     * @param start the initial location
     * @param end the end location
     * @return the distance in meters between the 2 locations
     */
    public static float getDistanceInMeters(Location start, Location end) {
        // If either location is null, the result is 0, the same as for two identical points.
        if(start != null && end != null){
            double latDistance = MathUtils.toRadians(end.latitude - start.latitude);
            double lonDistance = MathUtils.toRadians(end.longitude - start.longitude);
            // Haversine formula: a is the squared half-chord between the points, and c is their
            // angular distance in radians.
            double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                    + Math.cos(MathUtils.toRadians(start.latitude)) * Math.cos(MathUtils.toRadians(end.latitude))
                    * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            double distanceInKm = EARTH_RADIUS * c;
            // Kilometers are cast to float before scaling. Near 10,000 km, one float step is about
            // 1 m.
            return Double.valueOf(distanceInKm).floatValue() * 1000;
        }
        return 0;
    }

    /**
     * Return the bearing (degrees from north, clockwise) from the given initial location to the end location
     *
     * @param start the initial location
     * @param end the end location
     * @return the bearing (degrees from north, clockwise), from the initial location to the end location
     */
    public static double getBearing(Location start, Location end){

        // Computes a rhumb-line (constant heading) bearing. Null locations are not checked here.
        double lat1 = Math.toRadians(start.getLatitude());
        double lon1 = Math.toRadians(start.getLongitude());
        double lat2 = Math.toRadians(end.getLatitude());
        double lon2 = Math.toRadians(end.getLongitude());

        double dLon = lon2 - lon1;
        // dPhi is the difference in Mercator-projected latitude. It grows without bound as either
        // latitude approaches ±90°.
        double dPhi = Math.log(Math.tan(lat2/2 + Math.PI / 4 ) / Math.tan(lat1/2+Math.PI/4));
        // if dLon over 180° take shorter rhumb across 180° meridian:
        if (Math.abs(dLon) > Math.PI)
        {
            // For example, dLon of 350° becomes -10°, and -350° becomes 10°.
            dLon = dLon > 0 ? -(2*Math.PI-dLon) : (2*Math.PI+dLon);
        }
        // atan2 returns -180..180 degrees; adding 360 and taking % 360 maps this into [0, 360).
        // For example, -90 becomes 270.
        double bearing = (Math.toDegrees(Math.atan2(dLon, dPhi)) + 360) % 360;

        return bearing;
    }

    /**
     * Returns the location at the given bearing and the given distance from the given initial location
     * In other words, it returns the location that is at the given bearing and distance from the initial location
     *
     * @param startLocation the initial location
     * @param distanceInMeters the distance from the initial location
     * @param bearing the bearing in degrees
     * @return the location at the given bearing and the given distance from the given initial location
     */
    public static Location getLocationAtDistance(Location startLocation, double distanceInMeters, double bearing)
    {
        if(startLocation == null)
        {
            return null;
        }

        double lat1 = Math.toRadians(startLocation.getLatitude());
        double lon1  = Math.toRadians(startLocation.getLongitude());
        double bearingRad = Math.toRadians(bearing);
        // Angular distance in radians
        double distKm = (distanceInMeters / 1000f) / EARTH_RADIUS;

        double lat2 = Math.asin( Math.sin(lat1)*Math.cos(distKm) + Math.cos(lat1)*Math.sin(distKm)*Math.cos(bearingRad) );
        // lon2 is not wrapped, so crossing the 180° meridian can produce longitudes outside
        // -180..180.
        double lon2 = lon1 + Math.atan2(Math.sin(bearingRad)*Math.sin(distKm)*Math.cos(lat1), Math.cos(distKm)-Math.sin(lat1)*Math.sin(lat2));

        return new Location(Math.toDegrees(lat2), Math.toDegrees(lon2));
    }

    /**
     * Returns the location at the given distance from the initial location, in the direction of the end location
     *
     * @param startLocation the initial location
     * @param endLocation the end location
     * @param distanceInMeters the distance from the initial location
     * @return the location at the given distance from the initial location, towards the end location
     */
    public static Location getLocationAtDistance(Location startLocation, Location endLocation, double distanceInMeters)
    {
        // Unlike the other overload, null locations are not caught here; getBearing dereferences
        // them.
        double bearing = getBearing(startLocation, endLocation);
        return getLocationAtDistance(startLocation, distanceInMeters, bearing);
    }

    /**
     * Returns the {@link Location} located at the mid point between the 2 given {@link Location locations}
     *
     * @param start the initial {@link Location}
     * @param end the end {@link Location}
     * @return the {@link Location} located at the mid point between the 2 given {@link Location locations}
     */
    public static Location getLocationAtMidPoint(Location start, Location end)
    {
        if(start != null && end != null)
        {
            // Half of the haversine distance is travelled along the bearing from start to end.
            float distanceInMeters = GPSUtils.getDistanceInMeters(start, end);
            float distanceInMetersAtMidPoint = distanceInMeters / 2;
            return GPSUtils.getLocationAtDistance(start, end, distanceInMetersAtMidPoint);
        }
        return null;
    }

    /**
     * Returns the center of all the given {@link Location locations}
     *
     * @param locations the {@link Location locations}
     * @return the center of all the given {@link Location locations}
     */
    public static Location computeCenterLocation(List<Location> locations)
    {
        // A plain arithmetic mean of the coordinates. For example, (10, 20) and (20, 40) give (15,
        // 30).
        int length = 0;
        double latitude = 0;
        double longitude = 0;

        for(Location location : locations)
        {
            if(location != null)
            {
                latitude += location.getLatitude();
                longitude += location.getLongitude();
                length++;
            }
        }

        return new Location(latitude/length, longitude/length);
    }

    /**
     * Returns the top-left corner point created by the {@link Location locations}
     *
     * @param locations the {@link Location locations}
     * @return the top-left corner point created by the {@link Location locations}
     */
    public static Location getTopLeftCorner(List<Location> locations)
    {
        if(locations == null)
        {
            return null;
        }

        // The starting values are the opposite extremes of the valid ranges, so any real point
        // replaces them. An empty or all-null list returns (-90, 180).
        double maxLatitude = -90;
        double minLongitude = 180;

        for(Location l : locations)
        {
            if(l != null)
            {
                maxLatitude = Math.max(maxLatitude, l.getLatitude());
                minLongitude = Math.min(minLongitude, l.getLongitude());
            }
        }

        return new Location(maxLatitude, minLongitude);
    }

    /**
     * Returns the bottom-right corner point created by the {@link Location locations}
     *
     * @param locations the {@link Location locations}
     * @return the bottom-right corner point created by the {@link Location locations}
     */
    public static Location getBottomRightCorner(List<Location> locations)
    {
        if(locations == null)
        {
            return null;
        }

        // Same approach as getTopLeftCorner. An empty or all-null list returns (90, -180).
        double minLatitude = 90;
        double maxLongitude = -180;

        for(Location l : locations)
        {
            if(l != null)
            {
                minLatitude = Math.min(minLatitude, l.getLatitude());
                maxLongitude = Math.max(maxLongitude, l.getLongitude());
            }
        }

        return new Location(minLatitude, maxLongitude);
    }

    /**
     * Returns true if the given {@link Location} is contained in the radius defined by the given center {@link Location} and the given radius
     *
     * @param center the center of the radius
     * @param location the {@link Location} to test if it contained by the given radius
     * @param radius the radius of the area in which to check if the given {@link Location} is contained in
     * @return true if the given {@link Location} is contained in the radius defined by the given center {@link Location} and the given radius
     */
    public static boolean isWithinRadius(Location center, Location location, int radius)
    {
        // radius is in meters. If either location is null, the distance is 0, so the result is
        // true for any radius of at least 0.
        final float dist = getDistanceInMeters(location, center);
        return dist <= radius;
    }

    /**
     * Returns true if the given {@link Location} is contained in the bounding box defined by a criteria box formed by the 2 bounds {@link Location}
     *
     * @param location the {@link Location} to check if it is contained in the given bounds
     * @param topLeftBound the top-left bound point
     * @param bottomRightBound the bottom-right bound point
     * @return true if the given {@link Location} is contained in the bounding box defined by a criteria box formed by the 2 bounds {@link Location}
     */
    public static boolean isWithinBounds(Location location, Location topLeftBound, Location bottomRightBound) {

        boolean inside = false;

        if( location != null && topLeftBound != null && bottomRightBound != null )
        {
            final double lat = location.getLatitude();
            final double lng = location.getLongitude();

            // Bounds are inclusive. The top-left point must have the higher latitude and the lower
            // longitude; otherwise no location matches.
            if( lat <= topLeftBound.getLatitude() && lat >= bottomRightBound.getLatitude() &&
                    lng >= topLeftBound.getLongitude() && lng <= bottomRightBound.getLongitude() )
            {
                inside = true;
            }
        }
        return inside;
    }

    /**
     * Returns true if the 2 rects formed by [topLeft1 bottomRight1] and [topLeft2 bottomRight2] intersect or overlap or contain entirely one another
     *
     * @param topLeft1 the top-left {@link Location} that forms the first rect
     * @param bottomRight1 the bottom-right {@link Location} that forms the first rect
     * @param topLeft2 the top-left {@link Location} that forms the second rect
     * @param bottomRight2 the bottom-right {@link Location} that forms the second rect
     * @return true if the 2 rects formed by [topLeft1 bottomRight1] and [topLeft2 bottomRight2] intersect or overlap or contain entirely one another
     */
    public static boolean intersects(Location topLeft1, Location bottomRight1, Location topLeft2, Location bottomRight2)
    {
        if(topLeft1 == null || bottomRight1 == null ||
                topLeft2 == null || bottomRight2 == null)
        {
            return false;
        }

        // Each Rect is built from the bottom-right latitude and longitude, then the top-left
        // latitude and longitude, in that order.
        Rect r1 = new Rect(bottomRight1.getLatitude(), bottomRight1.getLongitude(),
                           topLeft1.getLatitude(), topLeft1.getLongitude());

        Rect r2 = new Rect(bottomRight2.getLatitude(), bottomRight2.getLongitude(),
                            topLeft2.getLatitude(), topLeft2.getLongitude());

        return r1.intersects(r2);
    }

    /**
     * Returns the distance travelled since the current split at the given time
     *
     * @param currentTime the time at which compute the travelled distance
     * @return the distance travelled since the current split at the given time, or 0 if the given time is before the previous split
     */
    public static double computeTravelledDistanceSinceCurrentSplit(long currentTime,
                                                                   double currentDistance,
                                                                   long previousSplitTime,
                                                                   double previousSplitDistance,
                                                                   long splitBeforeLastTime,
                                                                   double lastSpeedInMPH)
    {
        // Returns the extrapolated total distance, currentDistance plus the travel since
        // previousSplitTime, not just the increment.
        double distanceDifferenceInMeters;
        long timeDifferenceInMs;
        double speedInMetersPerMs;

        // Compute the last speed from the average of the last 2 splits
        if(currentDistance > previousSplitDistance && previousSplitTime > splitBeforeLastTime && splitBeforeLastTime > 0)
        {
            distanceDifferenceInMeters = currentDistance - previousSplitDistance;
            timeDifferenceInMs = previousSplitTime - splitBeforeLastTime;
            // For example, 100 m over 20,000 ms gives 0.005 m/ms.
            speedInMetersPerMs = distanceDifferenceInMeters / timeDifferenceInMs;
        }
        // Otherwise use the given last speed
        else
        {

            speedInMetersPerMs = lastSpeedInMPH * 1000d/3600d;
        }

        // Extrapolate the distance travelled since the previous split
        timeDifferenceInMs = currentTime - previousSplitTime;
        // A currentTime before previousSplitTime returns 0, not currentDistance.
        if(timeDifferenceInMs >= 0)
        {
            // For example, 500 m plus 0.005 m/ms over 4,000 ms gives 520 m.
            return currentDistance + speedInMetersPerMs * timeDifferenceInMs;
        }

        return 0;
    }
}
