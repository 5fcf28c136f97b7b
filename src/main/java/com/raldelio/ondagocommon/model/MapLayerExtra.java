package com.raldelio.ondagocommon.model;

/**
 * The informative last row of the map layers panel: either a message, or the length of the trails
 * available, in meters.
 */
public class MapLayerExtra extends MapLayer {

	private String message;
	private double nbMetersOfAvailableTrails;

	public MapLayerExtra() {}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public double getNbMetersOfAvailableTrails() {
		return nbMetersOfAvailableTrails;
	}

	public void setNbMetersOfAvailableTrails(double nbMetersOfAvailableTrails) {
		this.nbMetersOfAvailableTrails = nbMetersOfAvailableTrails;
	}

}
