/*
 * Deprecated wrapper that forwards location conversions to a Proj4System, adding null handling and
 * a shortcut for converting to WGS84.
 */
package com.raldelio.ondagocommon.gis;

import com.raldelio.ondagocommon.model.Location;

/**
 * Convenience class for Proj4System
 */
@Deprecated
public class Proj4 {

	public static final String EPSG4326_PROJECTION = "EPSG:4326";
	public static final String EPSG3857_PROJECTION = "EPSG:3857";
	public static final String WGS84_PROJECTION = "WGS84";

	private final Proj4System system;

	public Proj4(Proj4System system) {
		this.system = system;
	}

	public Location convertLocation(Location location, String sourceProjection, String targetProjection) {
		Location newLocation = null;
		// A null location yields null; a null source projection returns the input instance
		// unchanged without calling the system.
		if (location != null) {
			if (sourceProjection != null) {
				newLocation = this.system.convertLocation(location, sourceProjection, targetProjection);
			} else {
				newLocation = location;
			}
		}
		return newLocation;
	}

	public Location convertToWGS84Location(Location location, String projectionToConvertFrom) {
		// Targets the "WGS84" name, not either EPSG constant.
		return convertLocation(location, projectionToConvertFrom, WGS84_PROJECTION);
	}

}
