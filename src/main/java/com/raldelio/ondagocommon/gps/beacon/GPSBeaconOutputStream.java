/*
 * Receives one location with its timestamp, user and device ids, acceleration and network quality,
 * as passed on by GPSBeacon.
 */
package com.raldelio.ondagocommon.gps.beacon;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.network.NetworkManager;

public interface GPSBeaconOutputStream {
    void writeLocation(Location location, double altitudeInMeters, double accuracyInMeters, long timestamp, String userId, String deviceId, double accelerationX, double accelerationY, double accelerationZ, NetworkManager.NetworkConnectionQuality networkConnectionQuality);
}
