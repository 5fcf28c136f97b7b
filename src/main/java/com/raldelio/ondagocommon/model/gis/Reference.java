package com.raldelio.ondagocommon.model.gis;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;

/**
 * A simple pair of points on earth surface and the corresponding 2D projection on the map.
 * 
 */
public class Reference {
    
    public Location location;
    
    public Point point;

	/**
	 * Builds new Point and Location objects from the arguments, so this pair does not share them
	 * with the caller.
	 */
	public Reference(Point point, Location location) {
        this.location = new Location(location);
        // Only x and y are carried over; a null point throws NullPointerException here.
        this.point = new Point(point.x, point.y);
    }
    
    public Reference(Reference reference) {
        this(reference.point, reference.location);
    }

}
