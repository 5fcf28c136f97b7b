/*
 * A named GPS track that exposes its track points as a list.
 */
package com.raldelio.ondagocommon.model.gps;

import java.util.List;

public interface GPSTrack {
	public String getName();
	public List<GPSWaypoint> getTrackPoints();
}
