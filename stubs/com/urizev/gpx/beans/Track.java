// Stand-in for the GPX parser com.urizev.gpx (no published coordinates found):
// a GPX track (trk): its name and the points of all its segments, in order.
package com.urizev.gpx.beans;

import java.util.ArrayList;
import java.util.List;

public class Track {

    private String name;
    private final List<Waypoint> trackPoints = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Waypoint> getTrackPoints() {
        return trackPoints;
    }

    public void addTrackPoint(Waypoint waypoint) {
        trackPoints.add(waypoint);
    }
}
