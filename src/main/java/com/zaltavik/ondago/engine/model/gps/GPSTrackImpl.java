/*
 * Wraps a GPX track, copying its name and wrapping each track point in a GPSWaypointImpl once, at
 * construction. A null track gives a null name and an empty point list.
 */
package com.zaltavik.ondago.engine.model.gps;

import com.raldelio.ondagocommon.model.gps.GPSTrack;
import com.raldelio.ondagocommon.model.gps.GPSWaypoint;
import com.urizev.gpx.beans.Track;
import com.urizev.gpx.beans.Waypoint;

import java.util.ArrayList;
import java.util.List;

public class GPSTrackImpl implements GPSTrack
{
    private Track track;
    private final String name;
    private final List<GPSWaypoint> waypoints;

    public GPSTrackImpl(Track track)
    {
        this.track = track;
        this.waypoints = new ArrayList<GPSWaypoint>();

        if (track != null)
        {
            this.name = this.track.getName();
            if (this.track.getTrackPoints() != null)
            {
                for (Waypoint waypoint : this.track.getTrackPoints())
                {
                    this.waypoints.add(new GPSWaypointImpl(waypoint));
                }
            }
        }
        else
        {
            this.name = null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<GPSWaypoint> getTrackPoints() {
        // Returns the internal list itself, so a caller that modifies it changes this track's
        // points.
        return this.waypoints;
    }
}
