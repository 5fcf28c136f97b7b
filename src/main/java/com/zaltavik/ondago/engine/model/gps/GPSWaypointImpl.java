/*
 * Wraps a GPX waypoint, keeping its name and converting its latitude and longitude into a Location
 * when built; a null waypoint leaves both null.
 */
package com.zaltavik.ondago.engine.model.gps;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.gps.GPSWaypoint;
import com.urizev.gpx.beans.Waypoint;

public class GPSWaypointImpl implements GPSWaypoint
{
    private Waypoint waypoint;
    private final String name;
    private final Location location;

    public GPSWaypointImpl(Waypoint waypoint)
    {
        this.waypoint = waypoint;

        if (waypoint != null)
        {
            this.name = this.waypoint.getName();
            // If the waypoint's latitude or longitude getter returns null, calling doubleValue on
            // it throws a NullPointerException.
            this.location = new Location(waypoint.getLatitude().doubleValue(), waypoint.getLongitude().doubleValue());
        }
        else
        {
            this.name = null;
            this.location = null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Location getLocation() {
        return location;
    }

}
