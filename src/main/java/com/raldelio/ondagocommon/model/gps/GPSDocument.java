/*
 * Read-only view of a GPS document as its list of tracks.
 */
package com.raldelio.ondagocommon.model.gps;

import java.util.List;

public interface GPSDocument {
	public List<GPSTrack> getTracks();
}
