/*
 * Sends GPS beacon locations to a datasource through EvoualaRestAPIService, one record per
 * accepted location. writeLocation first checks that the integration enables the beacon, then
 * queues a task on the AsyncManager. Inside that task the stream must have a usable datasource id,
 * and the location must pass the distance and time throttle, before a GeoJSON-style Point feature
 * is built and saved. The last saved location and timestamp are the only shared state. They are
 * set before the save starts and restored if it fails, and they drive the throttle for the next
 * call.
 */
package com.raldelio.ondagocommon.gps.beacon;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Integration;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.GPSUtils;
import com.raldelio.ondagocommon.utils.StringUtils;

public class EvoualaDatasourceGPSBeaconOutputStream implements GPSBeaconOutputStream {

    private final EvoualaRestAPIService evoualaAPIService;
    private final AsyncManager asyncManager;
    private final Integration integration;

    /**
     * Location of the most recent save that has started and not failed. It is null until the first
     * save, which makes mustSaveLocation accept any location.
     */
    private Location lastSavedLocation;
    /**
     * Caller-supplied timestamp paired with lastSavedLocation, in the caller's units (GPSBeacon
     * passes milliseconds). The time throttle subtracts it from the next timestamp.
     */
    private long lastSavedTimestamp;

    public EvoualaDatasourceGPSBeaconOutputStream(EvoualaRestAPIService evoualaAPIService, AsyncManager asyncManager, Integration integration) {
        this.evoualaAPIService = evoualaAPIService;
        this.asyncManager = asyncManager;
        this.integration = integration;
    }

    @Override
    public void writeLocation(final Location location, final double altitude, final double accuracyInMeters, final long timestamp, final String userId, final String deviceId, final double accelerationX, final double accelerationY, final double accelerationZ, final NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
        // Altitude and accuracy are accepted for the interface but not forwarded. A null
        // integration or a disabled beacon drops the location without queueing any work.
        if (integration != null && integration.isGpsBeaconEnabled()) {
            saveLocationIfNecessary(location, timestamp, userId, deviceId, accelerationX, accelerationY, accelerationZ, networkConnectionQuality);
        }
    }

    private void saveLocationIfNecessary(final Location location, final long timestamp, final String userId, final String deviceId, final double accelerationX, final double accelerationY, final double accelerationZ, final NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
        asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                // Checked inside the task rather than before queueing, so the datasource id is
                // read when the task runs.
                if (isStreamActivated()) {
                    if (mustSaveLocation(location, timestamp)) {
                        String encryptedUserId = null;
                        // A null user or device id is sent as a null property instead of being
                        // passed to simpleEncryptString.
                        if (userId != null) {
                            encryptedUserId = StringUtils.simpleEncryptString(userId);
                        }

                        String encryptedDeviceId = null;
                        if (deviceId != null) {
                            encryptedDeviceId = StringUtils.simpleEncryptString(deviceId);
                        }

                        // Built as a GeoJSON-style feature with coordinates longitude first, then
                        // latitude. The millisecond timestamp is cut to whole seconds by integer
                        // division, so 1700000000999 becomes 1700000000.
                        JSONMap objectToSave = new SimpleJSONMap(
                                "geometry", new SimpleJSONMap(
                                "type", "Point",
                                "coordinates", new SimpleJSONList(location.getLongitude(), location.getLatitude())
                           ),
                            "properties", new SimpleJSONMap(
                                "timestamp", timestamp / 1000,
                                "user_id", encryptedUserId,
                                "device_id", encryptedDeviceId,
                                "acceleration_x", accelerationX,
                                "acceleration_y", accelerationY,
                                "acceleration_z", accelerationZ,
                                "network_quality", networkConnectionQuality != null ? networkConnectionQuality.name() : "unknown"
                            )
                        );

                        // Throttle state is updated before the save, so later locations are
                        // throttled while it is pending. A failed save restores the previous
                        // values, so the next location is tried again.
                        final Location previousSavedLocation = lastSavedLocation;
                        final long previousSavedTimestamp = lastSavedTimestamp;
                        lastSavedLocation = location;
                        lastSavedTimestamp = timestamp;
                        evoualaAPIService.saveToDatasource(integration, integration.getGpsBeaconDatasourceId(), ArrayUtils.newList(objectToSave), null, true, true, false, new EvoualaRestAPIService.SaveCallback() {
                            @Override
                            public void handleSuccess() {
                                // Writes the same values again, leaving the throttle pointing at
                                // this location.
                                lastSavedLocation = location;
                                lastSavedTimestamp = timestamp;
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                // The identity check restores the previous values only when no
                                // later save has replaced lastSavedLocation since this one
                                // started; otherwise the newer state is kept.
                                if (lastSavedLocation == location) {
                                    lastSavedLocation = previousSavedLocation;
                                    lastSavedTimestamp = previousSavedTimestamp;
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    private boolean isStreamActivated() {
        // Requires a datasource id that is present and not negative, so 0 counts as valid.
        return integration != null && integration.getGpsBeaconDatasourceId() != null && integration.getGpsBeaconDatasourceId() >= 0;
    }

    /**
     * Both thresholds must be met when they are set. Example: with a minimum distance of 50 m and
     * a minimum time of 30000, a 60 m move after 10000 ms gives distance true and time false, so
     * the location is skipped.
     */
    private boolean mustSaveLocation(Location location, long timestamp) {
        // Safety check
        if (lastSavedLocation == null) {
            // The first location is always accepted, as is any location after a failed first save
            // has restored null.
            return true;
        }

        if (integration == null) {
            // Reached only once a save exists; without an integration the thresholds cannot be
            // read, so nothing more is saved.
            return false;
        }

        double distanceBetweenLastSavedLocationsInMeters = GPSUtils.getDistanceInMeters(location, lastSavedLocation);
        long elapsedTimeBetweenLastSavedLocations = timestamp - lastSavedTimestamp;
        double gpsBeaconMinimumDistanceBetweenSavedLocations = integration.getGpsBeaconMinimumDistanceBetweenSavedLocations();
        long gpsBeaconMinimumTimeBetweenSavedLocations = integration.getGpsBeaconMinimumTimeBetweenSavedLocations();

        // If "gpsBeaconMinimumDistanceBetweenSavedLocations" is not set then we don't check the distance travelled; otherwise
        // we do check it
        boolean minimumDistanceConditionReached = gpsBeaconMinimumDistanceBetweenSavedLocations <= 0 || distanceBetweenLastSavedLocationsInMeters >= gpsBeaconMinimumDistanceBetweenSavedLocations;

        // If "gpsBeaconMinimumTimeBetweenSavedLocations" is not set then we don't check how much time has passed before the last saved location; otherwise
        // we do check it
        boolean minimumTimeConditionReached = gpsBeaconMinimumTimeBetweenSavedLocations <= 0 || elapsedTimeBetweenLastSavedLocations >= gpsBeaconMinimumTimeBetweenSavedLocations;

        return minimumDistanceConditionReached && minimumTimeConditionReached;
    }
}
