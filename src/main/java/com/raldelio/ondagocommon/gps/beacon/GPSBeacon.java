/*
 * Collects location, accelerometer and network quality readings and passes each location to every
 * registered output stream. Registering the first stream subscribes to high-accuracy GPS updates
 * and accelerometer data; removing the last one unsubscribes, and started tracks which state is
 * active. Each GPS fix triggers a network quality check. Only after that check answers does
 * writeInfo build the user and device ids and call writeLocation on each stream, and only if
 * settings allow telemetry gathering.
 */
package com.raldelio.ondagocommon.gps.beacon;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.sensor.SensorManagerBridgeBack;
import com.raldelio.ondagocommon.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

public class GPSBeacon {

    private final GPSManager gpsManager;
    private final AuthenticationManager authenticationManager;
    private final Environment environment;
    private final SensorManagerBridgeBack sensorManager;
    private final NetworkManager networkManager;
    private final SettingsManager settingsManager;
    private final List<GPSBeaconOutputStream> outputStreams;

    /**
     * Each new fix waits for a network quality check before anything is written. The fixedLocation
     * flag is ignored.
     */
    private final GPSManager.GPSManagerLocationListener locationListener = new GPSManager.GPSManagerLocationListener() {
        @Override
        public void handleGPSAvailability(boolean gpsIsAvailable) {
            // It doesn't matter
        }

        @Override
        public void handleNewLocationReceived(Location location, double altitudeInMeters, double accuracyInMeters, boolean fixedLocation) {
            networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
                @Override
                public void handleSuccess(NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
                    // Kept so that later fixes whose check fails still report the most recent
                    // known quality.
                    lastNetworkConnectionQuality = networkConnectionQuality;
                    writeInfo(location, altitudeInMeters, accuracyInMeters, lastNetworkConnectionQuality);
                }

                @Override
                public void handleFailure(OndagoError error) {
                    // On failure the fix is still written, with the last successful quality, or
                    // UNKNOWN if no check has succeeded yet.
                    writeInfo(location, altitudeInMeters, accuracyInMeters, lastNetworkConnectionQuality);
                }
            });
        }
    };

    /**
     * Only remembers the latest reading. The values are attached to the next location written, not
     * queued.
     */
    private final SensorManagerBridgeBack.AccelerometerDataListener accelerometerDataListener = new SensorManagerBridgeBack.AccelerometerDataListener() {
        @Override
        public void handleNewData(SensorManagerBridgeBack.AccelerometerData data) {
            lastAccelerationX = data.getX();
            lastAccelerationY = data.getY();
            lastAccelerationZ = data.getZ();
        }
    };

    /**
     * These stay 0.0 until the first accelerometer reading arrives.
     */
    private double lastAccelerationX = 0.0;
    private double lastAccelerationY = 0.0;
    private double lastAccelerationZ = 0.0;

    /**
     * Starts as UNKNOWN, so locations written before any successful quality check carry that
     * value.
     */
    private NetworkManager.NetworkConnectionQuality lastNetworkConnectionQuality = NetworkManager.NetworkConnectionQuality.UNKNOWN;

    /**
     * True while both listeners are registered, which keeps them from being registered or removed
     * twice.
     */
    private boolean started;

    public GPSBeacon(GPSManager gpsManager, AuthenticationManager authenticationManager, Environment environment, SensorManagerBridgeBack sensorManager, NetworkManager networkManager, SettingsManager settingsManager) {
        this.gpsManager = gpsManager;
        this.authenticationManager = authenticationManager;
        this.environment = environment;
        this.sensorManager = sensorManager;
        this.networkManager = networkManager;
        this.settingsManager = settingsManager;
        this.outputStreams = new ArrayList<>();
    }

    public void start(GPSBeaconOutputStream outputStream) {
        // Null streams and streams already registered (by equals) are ignored, so a stream is
        // never written twice for one location.
        if (outputStream != null && !outputStreams.contains(outputStream)) {
            outputStreams.add(outputStream);
            updateState();
        }
    }

    public void stop(GPSBeaconOutputStream outputStream) {
        // updateState runs only when something was removed, so stopping an unknown or null stream
        // changes nothing.
        if (outputStreams.remove(outputStream)) {
            updateState();
        }
    }

    private void updateState() {
        // Acts only on transitions. The first added stream subscribes both listeners and removing
        // the last one unsubscribes them; other calls have no effect.
        if (outputStreams.size() > 0 && !started) {
            gpsManager.addLocationListener(locationListener, GPSManager.GPSAccuracy.HIGH);
            sensorManager.addAccelerometerListener(accelerometerDataListener);
            started = true;
        } else if (started && outputStreams.size() == 0) {
            gpsManager.removeLocationListener(locationListener);
            sensorManager.removeAccelerometerListener(accelerometerDataListener);
            started = false;
        }
    }

    private void writeInfo(Location location, double altitudeUnMeters, double accuracyInMeters, NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
        if (settingsManager.isAllowingTelemetryGathering()) {
            AuthenticatedUser authenticatedUser = this.authenticationManager.getAuthenticatedUser();
            String userId = null;
            if (authenticatedUser != null) {
                userId = authenticatedUser.getUID();
            }

            String deviceId;
            // Without a device UUID the user id doubles as the device id, so both are null when no
            // user is authenticated.
            if (environment.getDeviceUUID() != null) {
                deviceId = environment.getDeviceUUID();
            } else {
                deviceId = userId;
            }

            for (GPSBeaconOutputStream outputStream : outputStreams) {
                // The timestamp is taken at write time in milliseconds, after the network check
                // returns, not when the fix arrived. Each stream gets the same ids but its own
                // currentTimeMillis reading.
                outputStream.writeLocation(location, altitudeUnMeters, accuracyInMeters, System.currentTimeMillis(), userId, deviceId, lastAccelerationX, lastAccelerationY, lastAccelerationZ, networkConnectionQuality);
            }
        }
    }

}
