/*
 * Sends GPS beacon locations as URL-encoded JSON in HTTP GET requests to the integration's beacon
 * URL, and keeps them in offline storage while the network is not good. When the quality is GOOD
 * and the throttle accepts the location, writeLocation loads every dirty offline record, appends
 * the new location and hands the list to send. send groups the list into batches of at most twenty
 * entries sharing a device id and issues one request per batch. A successful request deletes the
 * offline records it carried. Any finished request releases their ids from
 * offlineRecordIdsBeingSent, the set that keeps overlapping sends from carrying the same record.
 * Any other quality stores the location offline without throttling.
 */
package com.raldelio.ondagocommon.gps.beacon;

import com.raldelio.ondagocommon.data.offline.OfflineDataStorage;
import com.raldelio.ondagocommon.data.offline.OfflineRecord;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Integration;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.GPSUtils;
import com.raldelio.ondagocommon.utils.StringUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class UrlEncodedGPSBeaconOutputStream implements GPSBeaconOutputStream {

    // Offline storage tenant holding the locations that still have to be sent
    public static final String OFFLINE_TENANT = "urlEncodedGPSBeacon";

    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_DEVICE_ID = "deviceId";
    public static final String FIELD_CLIENT_ID = "clientId";
    public static final String FIELD_ACCELERATION_X = "accelerationX";
    public static final String FIELD_ACCELERATION_Y = "accelerationY";
    public static final String FIELD_ACCELERATION_Z = "accelerationZ";
    public static final String FIELD_NETWORK_CONNECTION_QUALITY = "networkQuality";

    private final NetworkManager networkManager;
    private final OfflineDataStorage offlineDataStorage;
    private final Integration integration;
    /**
     * Maximum number of entries per request payload. Example: 45 locations with one device id give
     * batches of 20, 20 and 5, so three requests.
     */
    private final int BATCH_SIZE = 20;
    /**
     * Throttle state, updated only on the GOOD path; offline saves neither read nor change it.
     */
    private Location lastSavedLocation;
    private long lastSavedTimestamp;
    // Ids of offline records carried by requests that have not completed yet
    private final Set<String> offlineRecordIdsBeingSent = Collections.synchronizedSet(new HashSet<String>());

    public UrlEncodedGPSBeaconOutputStream(NetworkManager networkManager, OfflineDataStorage offlineDataStorage, Integration integration) {
        this.networkManager = networkManager;
        this.offlineDataStorage = offlineDataStorage;
        this.integration = integration;
    }

    @Override
    public void writeLocation(Location location, double altitudeInMeters, double accuracyInMeters, long timestamp, String userId, String deviceId, double accelerationX, double accelerationY, double accelerationZ, NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
        // GOOD is the only quality that sends; a null quality falls through to the offline branch.
        if (NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality)) {
            // Offline records are flushed only alongside a new location that passes the throttle,
            // so while that is not the case they wait for the next accepted one.
            if (mustSaveLocation(location, timestamp)) {
                final LocationToSave locationToSave;
                // Gets a fresh random id. fromOfflineStorage is false, so send never filters this
                // entry and deletes nothing for it.
                locationToSave = new LocationToSave(UUID.randomUUID().toString(), location, timestamp, deviceId, integration.getGpsBeaconClientId(), accelerationX, accelerationY, accelerationZ, networkConnectionQuality != null ? networkConnectionQuality.toString() : NetworkManager.NetworkConnectionQuality.UNKNOWN.toString(), false);

                loadFromOfflineStorage(new LocationToSaveLoadedCallback() {
                    @Override
                    public void handleSuccess(List<LocationToSave> locationsFromOfflineStorage) {
                        // The loaded list is a new ArrayList, so appending here is allowed; send
                        // then consumes it.
                        locationsFromOfflineStorage.add(locationToSave);
                        send(locationsFromOfflineStorage);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        // If loading fails, the new location is sent alone and the offline records
                        // stay for a later attempt.
                        send(ArrayUtils.newList(locationToSave));
                    }
                });

                // Recorded right after the load starts, without waiting for the request, so the
                // throttle advances whether or not the send succeeds.
                lastSavedLocation = location;
                lastSavedTimestamp = timestamp;
            }
        } else {
            // The network is not good so we save the location to the offline storage so that we can save it later when
            // the network is good again
            saveToOfflineStorage(location, timestamp, deviceId, accelerationX, accelerationY, accelerationZ, networkConnectionQuality != null ? networkConnectionQuality.toString() : NetworkManager.NetworkConnectionQuality.UNKNOWN.toString());
        }
    }

    /**
     * Consumes the given list: it first drops entries already in flight, then removes entries from
     * the front while building batches, so the list ends empty when a URL is set. With no beacon
     * URL it returns without sending or claiming anything.
     */
    private void send(List<LocationToSave> locationToSaveList) {
        String gpsBeaconUrl = integration.getGpsBeaconUrl();
        if (gpsBeaconUrl != null) {
            List<QueryToExecute> queriesToExecute = new ArrayList<>();
            // Offline records already carried by a request in flight are left to that request.
            Iterator<LocationToSave> pendingIterator = locationToSaveList.iterator();
            while (pendingIterator.hasNext()) {
                LocationToSave pending = pendingIterator.next();
                // Set.add returns false when another send already holds the id, so only the first
                // send to claim an offline record carries it. Ids added here stay claimed until
                // that request's callbacks remove them.
                if (pending.isFromOfflineStorage() && !offlineRecordIdsBeingSent.add(pending.getId())) {
                    pendingIterator.remove();
                }
            }
            // Each pass builds one payload of the form {id, c, pl} and one QueryToExecute.
            while (locationToSaveList.size() > 0) {
                SimpleJSONMap dataToEncode = new SimpleJSONMap();
                LocationToSave locationToSave = locationToSaveList.get(0);
                // The id and c of a batch come from its first location and stand for every entry
                // in that batch, so a location carrying another device id starts a new batch.
                dataToEncode.put("id", locationToSave.getDeviceId());
                dataToEncode.put("c", locationToSave.getClientId());
                JSONList payloadList = new SimpleJSONList();
                dataToEncode.put("pl", payloadList);
                List<String> idsOfRecordsFromOfflineStorageToDelete = new ArrayList<>();
                // Takes consecutive entries from the front only, so device ids A, A, B, A yield
                // three batches: [A, A], [B] and [A]. Objects.equals lets null device ids batch
                // together.
                while (payloadList.size() < BATCH_SIZE && locationToSaveList.size() > 0 && Objects.equals(locationToSaveList.get(0).getDeviceId(), locationToSave.getDeviceId())) {
                    LocationToSave loopLocationToSave = locationToSaveList.remove(0);
                    // Each payload entry is [timestamp, longitude, latitude]; acceleration and
                    // network quality are not included.
                    payloadList.add(new SimpleJSONList(
                        loopLocationToSave.getTimestamp(),
                        loopLocationToSave.getLocation().getLongitude(),
                        loopLocationToSave.getLocation().getLatitude()
                    ));
                    if (loopLocationToSave.isFromOfflineStorage()) {
                        // Only offline entries have records to delete; fresh locations contribute
                        // no id.
                        idsOfRecordsFromOfflineStorageToDelete.add(loopLocationToSave.getId());
                    }
                }

                try {
                    // The compact JSON is percent-encoded as UTF-8 and appended as the payload
                    // query parameter.
                    String urlToExecute = gpsBeaconUrl + "?payload=" + URLEncoder.encode(dataToEncode.toCompactString(), "UTF-8");
                    queriesToExecute.add(new QueryToExecute(urlToExecute, idsOfRecordsFromOfflineStorageToDelete));
                } catch (Exception e) {
                    // NOT possible
                }
            }

            List<Promise<Void>> promises = new ArrayList<>();
            for (final QueryToExecute query : queriesToExecute) {
                // Each batch is sent by its own request with its own callbacks, so one failure
                // does not change what happens to the other batches' records.
                Promise<Void> promise = new Promise<>(new Promise.PromiseRunnable<Void>() {
                    @Override
                    public void run(final Promise.PromiseCallback<Void> promiseCallback) {
                        // A GET that ignores the local cache, so a cached response is not reused
                        // for an identical URL.
                        NetworkRequest request = NetworkRequest.create(query.getUrl()).withMethod(NetworkRequest.Method.GET).withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE);
                        networkManager.send(request, new NetworkManager.NetworkManagerCallback() {
                            @Override
                            public void handleProgress(long loadedBytes, long totalBytes) {
                                // Nothing to do
                            }

                            @Override
                            public void handleSuccess(NetworkResponse responseToHttpGetRequest) {
                                // Deletion runs after every successful response, even when the
                                // batch carried no offline ids. The ids are released only after
                                // deletion answers.
                                offlineDataStorage.deleteRecords(OFFLINE_TENANT, query.getRecordIds(), new OfflineDataStorage.SaveCallback() {
                                    @Override
                                    public void handleSuccess() {
                                        offlineRecordIdsBeingSent.removeAll(query.getRecordIds());
                                        promiseCallback.resolve(null);
                                    }

                                    @Override
                                    public void handleFailure(OndagoError error) {
                                        // Released even when deletion fails, so a later send may
                                        // carry these still-stored records again.
                                        offlineRecordIdsBeingSent.removeAll(query.getRecordIds());
                                        promiseCallback.reject(error);
                                    }
                                });
                            }

                            @Override
                            public void handleFailure(OndagoError error, NetworkResponse responseToHttpGetRequest) {
                                // On request failure the records stay in offline storage and their
                                // ids are released, so the next accepted location retries them.
                                offlineRecordIdsBeingSent.removeAll(query.getRecordIds());
                                promiseCallback.reject(error);
                            }
                        });
                    }
                });
                promises.add(promise);
            }

            Promise.all(promises);
        }
    }

    /**
     * Rebuilds LocationToSave entries from this tenant's dirty records, marking them as from
     * offline storage and keeping each record id for later deletion. Missing fields fall back to 0
     * or null, and a null record list gives an empty list.
     */
    private void loadFromOfflineStorage(final LocationToSaveLoadedCallback callback) {
        offlineDataStorage.loadDirtyRecords(OFFLINE_TENANT, new OfflineDataStorage.LoadCallback() {
            @Override
            public void handleSuccess(List<OfflineRecord> loadedDirtyRecords) {
                List<LocationToSave> locationsToSave = new ArrayList<>();
                if (loadedDirtyRecords != null) {
                    for (OfflineRecord dirtyRecord : loadedDirtyRecords) {
                        double latitude = dirtyRecord.getFieldValue(FIELD_LATITUDE, 0d);
                        double longitude = dirtyRecord.getFieldValue(FIELD_LONGITUDE, 0d);
                        long timestamp = dirtyRecord.getFieldValue(FIELD_TIMESTAMP, 0L);
                        String deviceId = dirtyRecord.getFieldValue(FIELD_DEVICE_ID, null);
                        String clientId = dirtyRecord.getFieldValue(FIELD_CLIENT_ID, null);
                        double accelerationX = dirtyRecord.getFieldValue(FIELD_ACCELERATION_X, 0d);
                        double accelerationY = dirtyRecord.getFieldValue(FIELD_ACCELERATION_Y, 0d);
                        double accelerationZ = dirtyRecord.getFieldValue(FIELD_ACCELERATION_Z, 0d);
                        String networkQuality = dirtyRecord.getFieldValue(FIELD_NETWORK_CONNECTION_QUALITY, null);
                        // Rounding to six decimals happens in the LocationToSave constructor, as
                        // it does for fresh locations.
                        locationsToSave.add(new LocationToSave(dirtyRecord.getId(), new Location(latitude, longitude), timestamp, deviceId, clientId, accelerationX, accelerationY, accelerationZ, networkQuality, true));
                    }
                }

                callback.handleSuccess(locationsToSave);
            }

            @Override
            public void handleFailure(OndagoError error) {
                callback.handleFailure(error);
            }
        });
    }

    private void saveToOfflineStorage(final Location location, final long timestamp, final String deviceId, final double accelerationX, final double accelerationY, final double accelerationZ, final String networkQuality) {
        // The stored device id is the simpleEncryptString result, while a fresh location keeps the
        // id as passed in. An offline entry and a fresh one therefore share a batch in send only
        // when those strings are equal.
        String hashedDeviceId = StringUtils.simpleEncryptString(deviceId);
        OfflineRecord record = new OfflineRecord();
        record.setId(UUID.randomUUID().toString());
        record.addFieldValue(FIELD_LATITUDE, location.getLatitude());
        record.addFieldValue(FIELD_LONGITUDE, location.getLongitude());
        // Only the timestamp is stored with an explicit "long" type argument;
        // loadFromOfflineStorage reads it back with a 0L default.
        record.addFieldValue(FIELD_TIMESTAMP, "long", timestamp);
        record.addFieldValue(FIELD_DEVICE_ID, hashedDeviceId);
        record.addFieldValue(FIELD_CLIENT_ID, integration.getGpsBeaconClientId());
        record.addFieldValue(FIELD_ACCELERATION_X, accelerationX);
        record.addFieldValue(FIELD_ACCELERATION_Y, accelerationY);
        record.addFieldValue(FIELD_ACCELERATION_Z, accelerationZ);
        record.addFieldValue(FIELD_NETWORK_CONNECTION_QUALITY, networkQuality);
        // No callback is passed, so this method does not learn whether the save succeeded.
        offlineDataStorage.save(OFFLINE_TENANT, ArrayUtils.newList(record), true, false, null);
    }
    
    /**
     * Same rule as in the datasource stream: both thresholds must be met when they are set.
     * Example: a minimum time of 60000 with 30000 ms elapsed rejects the location even after a 500
     * m move.
     */
    private boolean mustSaveLocation(Location location, long timestamp) {
        // Safety check
        if (lastSavedLocation == null) {
            // Null until the first GOOD location, so that one always goes through.
            return true;
        }

        if (integration == null) {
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

    /**
     * Pairs a ready URL with the offline record ids its payload carries, so the request callbacks
     * know which records to delete and which ids to release.
     */
    private static class QueryToExecute {
        private final String url;
        private final List<String> recordIds;

        public QueryToExecute(String url, List<String> recordIds) {
            this.url = url;
            this.recordIds = recordIds;
        }

        public String getUrl() {
            return url;
        }

        public List<String> getRecordIds() {
            return recordIds;
        }
    }

    /**
     * One location waiting to be sent, either new or rebuilt from an offline record. Its
     * coordinates are rounded to six decimals at construction.
     */
    private static class LocationToSave {
        private final String id;
        private final Location location;
        private final long timestamp;
        private final String deviceId;
        private final String clientId;
        private final double accelerationX;
        private final double accelerationY;
        private final double accelerationZ;
        private final String networkConnectionQuality;
        private final boolean fromOfflineStorage;

        public LocationToSave(String id, Location location, long timestamp, String deviceId, String clientId, double accelerationX, double accelerationY, double accelerationZ, String networkConnectionQuality, boolean fromOfflineStorage) {
            this.id = id;
            // Make sure we only have 6 decimal places for the latitude and longitude
            double roundedLatitude = (double) Math.round(location.getLatitude() * 1000000) / 1000000;
            double roundedLongitude = (double) Math.round(location.getLongitude() * 1000000) / 1000000;
            this.location = new Location(roundedLatitude, roundedLongitude);
            this.timestamp = timestamp;
            this.deviceId = deviceId;
            this.clientId = clientId;
            this.accelerationX = accelerationX;
            this.accelerationY = accelerationY;
            this.accelerationZ = accelerationZ;
            this.networkConnectionQuality = networkConnectionQuality;
            // In send, this flag decides whether the entry is checked against in-flight sends and
            // whether its record is deleted after success.
            this.fromOfflineStorage = fromOfflineStorage;
        }

        public String getId() {
            return id;
        }

        public Location getLocation() {
            return location;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public String getClientId() {
            return clientId;
        }

        public double getAccelerationX() {
            return accelerationX;
        }

        public double getAccelerationY() {
            return accelerationY;
        }

        public double getAccelerationZ() {
            return accelerationZ;
        }

        public boolean isFromOfflineStorage() {
            return fromOfflineStorage;
        }
    }

    /**
     * Reports entries rebuilt from offline storage. On success the list is a new mutable
     * ArrayList.
     */
    private interface LocationToSaveLoadedCallback {
        void handleSuccess(List<LocationToSave> loadedDirtyLocation);
        void handleFailure(OndagoError error);
    }
}
