/*
 * Parses GPX text through an injected parser and answers position queries along a track: where a
 * traveller is after a given distance from the start, or the track's final point. Each query picks
 * either the first track or the first track matching a name. It then walks that track's ordered
 * trackpoints, summing GPSUtils distances between neighbouring points. Answers come back as a
 * SearchResult holding the waypoints around the position and the distances to them, and
 * NOT_FOUND_RESULT stands for a missing document, track or points.
 */
package com.raldelio.ondagocommon.gps;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.gps.GPSDocument;
import com.raldelio.ondagocommon.model.gps.GPSTrack;
import com.raldelio.ondagocommon.model.gps.GPSWaypoint;
import com.raldelio.ondagocommon.utils.GPSUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.List;

public class GPSDocumentManager {

    /**
     * Shared sentinel with both waypoints null and both distances -1; its getLocation returns
     * null, and equals matches it field by field.
     */
    public final static SearchResult NOT_FOUND_RESULT = new SearchResult(null, null, -1, -1);

    private GPSDocumentParser gpxParser;

    public GPSDocumentManager(GPSDocumentParser gpxParser) {
        this.gpxParser = gpxParser;
    }

    // ------------------------------------
    // ---------- Parse GPX
    // ------------------------------------

    public GPSDocument parseGPX(String gpx) {
        // The result, including what happens on null or malformed text, depends entirely on the
        // injected parser.
        return gpxParser.parse(gpx);
    }

    // ------------------------------------
    // ---------- Get Waypoints after distance
    // ------------------------------------

    /**
     * Use this method to locate where you are after any point in the list
     *
     * @param gpsDocument GPS Document with one or multiple tracks
     * @param distance Distance travelled from the beginning of the track (thus, in meters, always positive)
     * @return The two points where you are at the end of at distance away from the first point (the closest point before and after distance traveled
     */
    public SearchResult getWaypointsFromStartAt(GPSDocument gpsDocument, double distance) {
        // A null document, a null track list or an empty one all yield NOT_FOUND_RESULT; otherwise
        // only the first track is searched.
        if (gpsDocument == null || gpsDocument.getTracks() == null || gpsDocument.getTracks().size() < 1) {
            return NOT_FOUND_RESULT;
        }
        return getWaypointsFromStartAt(gpsDocument.getTracks().get(0), distance);
    }

    public SearchResult getWaypointsFromStartAt(GPSDocument gpsDocument, String track, double distance) {
        if (gpsDocument == null || gpsDocument.getTracks() == null || gpsDocument.getTracks().size() < 1) {
            return NOT_FOUND_RESULT;
        }
        for (GPSTrack gpsTrack : gpsDocument.getTracks()) {
            // The first track whose name matches wins, and later tracks with the same name are
            // never reached.
            if (ObjectUtils.areValuesEqual(track, gpsTrack.getName())) {
                return getWaypointsFromStartAt(gpsTrack, distance);
            }
        }
        return NOT_FOUND_RESULT;
    }

    private SearchResult getWaypointsFromStartAt(GPSTrack track, double distance) {
        // A null point list is not found here, while an empty list skips the loop and reaches the
        // final NOT_FOUND_RESULT.
        if (track.getTrackPoints() == null) {
            return NOT_FOUND_RESULT;
        }

        double distanceTraveled = 0;
        // Null on the first pass, so the first point only seeds beforePoint and adds no distance.
        GPSWaypoint beforePoint = null;

        // Iterate through each point to see if we reached the required distance traveled (start at 1)
        for (GPSWaypoint afterPoint : track.getTrackPoints()) {

            if (beforePoint != null) {
                double distanceToNextPoint = GPSUtils.getDistanceInMeters(beforePoint
                        .getLocation(), afterPoint.getLocation());
                distanceTraveled += distanceToNextPoint;
                // Example: points A, B, C with segments A-B of 100 m and B-C of 50 m, asked for
                // 120 m. After A-B the total is 100, which is under 120, so the walk goes on.
                // After B-C the total is 150, so the result is (B, C, 20, 30). Because the test is
                // >=, a request for exactly 100 m stops on A-B with (A, B, 100, 0), and a request
                // for 0 m gives (A, B, 0, 100).
                if (distanceTraveled >= distance) {
                    // Subtracting the current segment recovers the total at beforePoint, so the
                    // remainder is the offset into this segment.
                    double distanceFromBeforePoint = distance - (distanceTraveled - distanceToNextPoint);
                    return new SearchResult(beforePoint, afterPoint, distanceFromBeforePoint, distanceToNextPoint - distanceFromBeforePoint);
                }
            }
            beforePoint = afterPoint;
        }

        // Hum.. You are after the after point
        if (beforePoint != null) {
            // Past the end, beforePoint is the last point and afterPoint is null, with the
            // overshoot as distance: asking 200 m of the 150 m example gives (C, null, 50, 0). A
            // single-point track gives (P, null, distance, 0).
            return new SearchResult(beforePoint, null, distance - distanceTraveled, 0);
        }

        // Reached only when the point list is empty.
        return NOT_FOUND_RESULT;
    }

    // ------------------------------------
    // ---------- Last Waypoint
    // ------------------------------------

    public SearchResult getLastWaypoint(GPSDocument gpsDocument) {
        if (gpsDocument == null || gpsDocument.getTracks() == null || gpsDocument.getTracks().size() < 1) {
            return NOT_FOUND_RESULT;
        }
        return getLastWaypoint(gpsDocument.getTracks().get(0));
    }

    public SearchResult getLastWaypoint(GPSDocument gpsDocument, String trackName) {
        if (gpsDocument == null || gpsDocument.getTracks() == null || gpsDocument.getTracks().size() < 1) {
            return NOT_FOUND_RESULT;
        }
        // Uses the same first-match rule as the distance search by name.
        GPSTrack track = findTrackByName(gpsDocument, trackName);
        if (track != null) {
            return getLastWaypoint(track);
        }
        return NOT_FOUND_RESULT;
    }

    private SearchResult getLastWaypoint(GPSTrack track) {
        List<GPSWaypoint> trackPoints = track.getTrackPoints();
        if (trackPoints == null || trackPoints.isEmpty()) {
            return NOT_FOUND_RESULT;
        }
        // Both slots hold the last point with zero distances, so afterPoint is never null and
        // getLocation interpolates zero metres from that point.
        GPSWaypoint lastPoint = track.getTrackPoints().get(trackPoints.size() - 1);
        // Let's return twice the same waypoint
        return new SearchResult(lastPoint, lastPoint, 0, 0);
    }

    // ------------------------------------
    // ---------- Helpers
    // ------------------------------------

    private GPSTrack findTrackByName(GPSDocument gpsDocument, String name) {
        // Iterates getTracks without a null check, so callers must have verified the list first.
        for (GPSTrack track : gpsDocument.getTracks()) {
            if (ObjectUtils.areValuesEqual(name, track.getName())) {
                return track;
            }
        }
        return null;
    }

    // ------------------------------------
    // ---------- Class definition
    // ------------------------------------

    public static class SearchResult {
        private final GPSWaypoint beforePoint;
        private final GPSWaypoint afterPoint;
        /**
         * The distances are not final: the setters change them and with them hashCode and equals.
         */
        private double distanceFromBeforePoint;
        private double distanceToAfterPoint;

        public SearchResult(final GPSWaypoint beforePoint, final GPSWaypoint afterPoint, final double distanceFromBeforePoint, final double distanceToAfterPoint) {
            this.beforePoint = beforePoint;
            this.afterPoint = afterPoint;
            this.distanceFromBeforePoint = distanceFromBeforePoint;
            this.distanceToAfterPoint = distanceToAfterPoint;
        }

        /**
         * Return the ground GPS location that have been searched by the framework (roughly between the afterPoint and beforePoint
         */
        public Location getLocation() {
            // With one waypoint missing, the other is returned as-is; the "after the end" result
            // of the distance search therefore yields the last trackpoint, not a point beyond it.
            if (beforePoint == null && afterPoint == null) {
                return null;
            } else if (beforePoint != null && afterPoint == null) {
                return beforePoint.getLocation();
            } else if (beforePoint == null && afterPoint != null) {
                return afterPoint.getLocation();
            }

            // Interpolates from beforePoint toward afterPoint by distanceFromBeforePoint only;
            // distanceToAfterPoint plays no part here.
            return GPSUtils.getLocationAtDistance(beforePoint.getLocation(), afterPoint.getLocation(), distanceFromBeforePoint);
        }

        public GPSWaypoint getBeforePoint() {
            return beforePoint;
        }

        public GPSWaypoint getAfterPoint() {
            return afterPoint;
        }

        public double getDistanceFromBeforePoint() {
            return distanceFromBeforePoint;
        }

        public void setDistanceFromBeforePoint(double distanceFromBeforePoint) {
            this.distanceFromBeforePoint = distanceFromBeforePoint;
        }

        public double getDistanceToAfterPoint() {
            return distanceToAfterPoint;
        }

        public void setDistanceToAfterPoint(double distanceToAfterPoint) {
            this.distanceToAfterPoint = distanceToAfterPoint;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Combines the same four fields that equals compares, so equal results hash alike.
            result = prime * result + ((afterPoint == null) ? 0 : afterPoint.hashCode());
            result = prime * result + ((beforePoint == null) ? 0 : beforePoint.hashCode());
            long temp;
            temp = Double.doubleToLongBits(distanceFromBeforePoint);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(distanceToAfterPoint);
            // The shift is on the other side of the XOR than above, but XOR is commutative, so the
            // fold is the same.
            result = prime * result + (int) ((temp >>> 32) ^ temp);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SearchResult other = (SearchResult) obj;
            if (afterPoint == null) {
                if (other.afterPoint != null)
                    return false;
            } else if (!afterPoint.equals(other.afterPoint))
                return false;
            if (beforePoint == null) {
                if (other.beforePoint != null)
                    return false;
            } else if (!beforePoint.equals(other.beforePoint))
                return false;
            // Comparing bit patterns makes NaN equal to NaN and makes 0.0 differ from -0.0,
            // keeping equals consistent with hashCode.
            if (Double.doubleToLongBits(distanceFromBeforePoint) != Double.doubleToLongBits(other.distanceFromBeforePoint))
                return false;
            if (Double.doubleToLongBits(distanceToAfterPoint) != Double.doubleToLongBits(other.distanceToAfterPoint))
                return false;
            return true;
        }

    }
}
