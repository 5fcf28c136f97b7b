/*
 * Stores GPS recorder states, their segments and each segment's geopoints in offline storage,
 * using three tenants linked by ids. A segment record keeps its state id in a field, and its
 * record id is the state id plus "_segment_" plus the segment id. A geopoint record keeps its
 * segment id in a field. Most public methods wrap one or two OfflineDataStorage callback calls in
 * a Promise, which resolves on success and rejects with the storage error, while a null id
 * resolves at once without touching storage. createState chains the segment loader and the
 * deleters so that a state id starts over with no segments or geopoints left from earlier
 * recordings.
 */
package com.raldelio.ondagocommon.gps;

import com.raldelio.ondagocommon.data.offline.OfflineDataStorage;
import com.raldelio.ondagocommon.data.offline.OfflineRecord;
import com.raldelio.ondagocommon.data.offline.OfflineRecordFieldValue;
import com.raldelio.ondagocommon.data.offline.OfflineRecordQueryFilter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

public class GPSRecorderStateService {

    /**
     * Each tenant name is a separate record namespace, so states, segments and geopoints never
     * share record ids even when their ids overlap.
     */
    public static final String STATES_TENANT_ID = "GPSRecorderService_states";
    public static final String SEGMENTS_TENANT_ID = "GPSRecorderService_segments";
    public static final String GEOPOINTS_TENANT_ID = "GPSRecorderService_geopoints";

    // recorder state
    public static final String FIELD_STATUS = "status";

    // segment
    public static final String FIELD_SEGMENT_ID = "segmentId";
    /**
     * Stored on every segment record and used as the query filter in
     * loadSegmentsForGPSRecorderState.
     */
    public static final String FIELD_STATE_ID = "stateId";
    public static final String FIELD_START_TIME = "startTime";
    public static final String FIELD_END_TIME = "endTime";
    public static final String FIELD_DISTANCE_IN_METERS = "distanceInMeters";
    public static final String FIELD_NB_GEOPOINTS = "nbGeoPoints";
    /**
     * The last geopoint is stored as a nested JSON map keyed by the latitude, longitude, altitude
     * and timestamp names declared here.
     */
    public static final String FIELD_LAST_GEOPOINT = "lastGeoPoint";

    // geopoints
    public static final String FIELD_LOCATION = "location";
    /**
     * FIELD_ALTITUDE is used only inside JSON maps. FIELD_TIMESTAMP is used inside the
     * last-geopoint map, and also as a top-level geopoint field and its sort key.
     */
    public static final String FIELD_ALTITUDE = "altitude";
    public static final String FIELD_TIMESTAMP = "timestamp";

    // location
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";

    /**
     * Shared by every method; all reads and writes go through this one storage object.
     */
    private final OfflineDataStorage offlineDataStorage;

    public GPSRecorderStateService(OfflineDataStorage offlineDataStorage) {
        this.offlineDataStorage = offlineDataStorage;
    }

    /**
     * Resolves with a new in-memory state for stateId. If a state record already exists, it first
     * deletes the geopoints of each of that state's segments and then the segment records. The
     * state record itself is neither rewritten nor saved here, so callers persist the new status
     * through saveGPSRecorderState. A failure at any step rejects the returned promise.
     */
    public Promise<GPSRecorderState> createState(String stateId) {
        return new Promise<>(callback -> loadGPSRecorderState(stateId)
                .then(state -> {
                    if (state != null) {
                        // Cleanup runs only when loadGPSRecorderState finds a state record; a
                        // missing record skips straight to the fresh state.
                        loadSegmentsForGPSRecorderState(stateId).then(segments -> {
                            // One geopoint deletion per segment, followed by one prefix deletion
                            // of all the state's segments. With no segments the list stays empty
                            // and the sequence still completes.
                            List<Promise<Void>> deletionPromisses = new ArrayList<>();
                            if(segments != null && !segments.isEmpty()) {
                                for(GPSRecorderSegment seg : segments) {
                                    deletionPromisses.add(deleteGeoPointsForGPSRecorderSegment(seg.getId()));
                                }
                                // Added only once, after the per-segment geopoint deletions,
                                // because one prefix delete removes every segment saved under this
                                // state id.
                                deletionPromisses.add(deleteSegmentsForGPSRecorderState(stateId));
                            }

                            // The fresh state is produced only after the combined deletion promise
                            // succeeds; an error from it rejects createState.
                            Promise.sequence(deletionPromisses)
                                    .then(results -> {
                                        GPSRecorderState s = new GPSRecorderState(this, stateId);
                                        callback.resolve(s);
                                    }).error(e -> callback.reject(e));
                        }).error(e -> callback.reject(e));
                    } else {
                        callback.resolve(new GPSRecorderState(this, stateId));
                    }
                })
                .error(e -> callback.reject(e)));
    }

    /**
     * Reads the single record whose id is stateId. It resolves null for a null id or when no
     * record comes back, so callers must handle null.
     */
    public Promise<GPSRecorderState> loadGPSRecorderState(String stateId) {
        return new Promise<>(promiseCallback -> {
            if(stateId == null) {
                promiseCallback.resolve(null);
            } else {
                offlineDataStorage.load(STATES_TENANT_ID, ArrayUtils.newList(stateId), null,
                        new OfflineDataStorage.LoadCallback() {
                            @Override
                            public void handleSuccess(List<OfflineRecord> offlineRecords) {
                                if(offlineRecords == null || offlineRecords.isEmpty()) {
                                    promiseCallback.resolve(null);
                                } else {
                                    // The load asks for one id, so only the first record is used.
                                    OfflineRecord record = offlineRecords.get(0);
                                    GPSRecorderState gpsRecorderState = new GPSRecorderState(GPSRecorderStateService.this, record.getId());
                                    // Status is stored as a lowercase string. When the field is
                                    // missing, it defaults to the lowercase form of NOT_STARTED,
                                    // which matches the format saveGPSRecorderState writes.
                                    gpsRecorderState.setStatus(GPSRecorderState.Status.fromString(record.getFieldValue(FIELD_STATUS, GPSRecorderState.Status.NOT_STARTED.toString().toLowerCase())));
                                    promiseCallback.resolve(gpsRecorderState);
                                }
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                promiseCallback.reject(error);
                            }
                        });
            }
        });
    }

    /**
     * Writes one record with the state's id as record id and its status lowercased, overwriting a
     * record with the same id according to the storage's save flags. A null state or a null id
     * resolves without writing.
     */
    public Promise<Void> saveGPSRecorderState(GPSRecorderState state) {
        return new Promise<>(promiseCallback -> {
            if(state == null || state.getId() == null) {
                promiseCallback.resolve(null);
            } else {
                // The record id is the state id itself, which is what loadGPSRecorderState and
                // deleteGPSRecorderState look up.
                OfflineRecord[] records = new OfflineRecord[] { new OfflineRecord(state.getId(), ArrayUtils.newList(new OfflineRecordFieldValue(FIELD_STATUS, "string",
                        state.getStatus().toString().toLowerCase()))) };
                offlineDataStorage.save(STATES_TENANT_ID, ArrayUtils.newList(records), false, true, new OfflineDataStorage.SaveCallback() {
                    @Override
                    public void handleSuccess() {
                        promiseCallback.resolve(null);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        promiseCallback.reject(error);
                    }
                });
            }
        });
    }

    /**
     * Removes only the state record; its segments and geopoints stay in their own tenants.
     */
    public Promise<Void> deleteGPSRecorderState(String stateId) {
        return new Promise<>(promiseCallback -> {
            if(stateId == null) {
                promiseCallback.resolve(null);
            } else {
                offlineDataStorage.deleteRecords(STATES_TENANT_ID, ArrayUtils.newList(stateId), new OfflineDataStorage.SaveCallback() {
                    @Override
                    public void handleSuccess() {
                        promiseCallback.resolve(null);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        promiseCallback.reject(error);
                    }
                });
            }
        });
    }

    /**
     * Queries segment records whose stateId field equals stateId, with FIELD_START_TIME passed as
     * the sort field. A null id or an empty result resolves with an empty list, never null.
     */
    public Promise<List<GPSRecorderSegment>> loadSegmentsForGPSRecorderState(String stateId) {
        return new Promise<>(promiseCallback -> {
            if(stateId == null) {
                promiseCallback.resolve(new ArrayList<>());
            } else {
                offlineDataStorage.query(SEGMENTS_TENANT_ID, ArrayUtils.newList(new OfflineRecordQueryFilter(FIELD_STATE_ID, OfflineRecordQueryFilter.Operator.EQUAL, stateId)),
                        new String[] {FIELD_START_TIME}, false, new OfflineDataStorage.LoadCallback() {
                            @Override
                            public void handleSuccess(List<OfflineRecord> offlineRecords) {
                                List<GPSRecorderSegment> segments = new ArrayList<>();
                                if(offlineRecords != null && !offlineRecords.isEmpty()) {
                                    for(OfflineRecord record : offlineRecords) {
                                        // The segment id comes from its own field, not from the
                                        // record id, which carries the state prefix.
                                        GPSRecorderSegment s = new GPSRecorderSegment(record.getFieldValue(FIELD_SEGMENT_ID, null));
                                        // These reads expect storage to return the boxed type
                                        // matching the "long", "double" and "integer" type names
                                        // used in saveSegmentsForGPSRecorderState. A missing field
                                        // loads as 0.
                                        s.setStartTime(record.getFieldValue(FIELD_START_TIME, 0L));
                                        s.setEndTime(record.getFieldValue(FIELD_END_TIME, 0L));
                                        s.setDistanceInMeters(record.getFieldValue(FIELD_DISTANCE_IN_METERS, 0D));
                                        s.setNbGeoPoints(record.getFieldValue(FIELD_NB_GEOPOINTS, 0));

                                        // The last geopoint is optional. Without the map the
                                        // segment keeps no last geopoint; with it, all four keys
                                        // are read back into a GeoPoint.
                                        JSONMap lastGeoPointMap = (JSONMap) record.getFieldValue(FIELD_LAST_GEOPOINT, null);
                                        if(lastGeoPointMap != null) {
                                            double lat = lastGeoPointMap.getDouble(FIELD_LATITUDE);
                                            double lng = lastGeoPointMap.getDouble(FIELD_LONGITUDE);
                                            double altitude = lastGeoPointMap.getDouble(FIELD_ALTITUDE);
                                            long timestamp = lastGeoPointMap.getLong(FIELD_TIMESTAMP);
                                            GeoPoint lastGeoPoint = new GeoPoint(new Location(lat, lng), altitude, timestamp);
                                            s.setLastGeoPoint(lastGeoPoint);
                                        }

                                        segments.add(s);
                                    }
                                }
                                promiseCallback.resolve(segments);
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                promiseCallback.reject(error);
                            }
                        });
            }
        });
    }

    /**
     * Builds one record per segment and saves them all in one call. segments must not be null
     * because it is iterated without a check, and an empty list resolves without calling storage.
     */
    public Promise<Void> saveSegmentsForGPSRecorderState(String stateId, List<GPSRecorderSegment> segments) {

        return new Promise<>(promiseCallback -> {
            List<OfflineRecord> records = new ArrayList<>();
            for(GPSRecorderSegment segment : segments) {
                // The type names "long", "double" and "integer" must stay in step with the boxed
                // defaults used when loadSegmentsForGPSRecorderState reads these fields back.
                List<OfflineRecordFieldValue> fields = ArrayUtils.newList(
                        new OfflineRecordFieldValue(FIELD_SEGMENT_ID, "string", segment.getId()),
                        new OfflineRecordFieldValue(FIELD_STATE_ID, "string", stateId),
                        new OfflineRecordFieldValue(FIELD_START_TIME, "long", segment.getStartTime()),
                        new OfflineRecordFieldValue(FIELD_END_TIME, "long", segment.getEndTime()),
                        new OfflineRecordFieldValue(FIELD_DISTANCE_IN_METERS, "double", segment.getDistanceInMeters()),
                        new OfflineRecordFieldValue(FIELD_NB_GEOPOINTS, "integer", segment.getNbGeoPoints())
                );

                GeoPoint lastGeoPoint = segment.getLastGeoPoint();
                // The map is written only for a non-null last geopoint, which mirrors the optional
                // read on load.
                if(lastGeoPoint != null) {
                    fields.add(new OfflineRecordFieldValue(FIELD_LAST_GEOPOINT, "jsonmap", new SimpleJSONMap(
                            FIELD_LATITUDE, lastGeoPoint.getLocation().getLatitude(),
                            FIELD_LONGITUDE, lastGeoPoint.getLocation().getLongitude(),
                            FIELD_ALTITUDE, lastGeoPoint.getAltitude(),
                            FIELD_TIMESTAMP, lastGeoPoint.getTimestamp()
                    )));
                }

                // Example: state "s1" and segment "a" give record id "s1_segment_a".
                // deleteSegmentsForGPSRecorderState relies on this exact prefix format.
                records.add(new OfflineRecord(stateId + "_segment_" + segment.getId(), fields));
            }
            if(!records.isEmpty()) {
                offlineDataStorage.save(SEGMENTS_TENANT_ID, records, false, true, new OfflineDataStorage.SaveCallback() {
                    @Override
                    public void handleSuccess() {
                        promiseCallback.resolve(null);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        promiseCallback.reject(error);
                    }
                });
            } else {
                promiseCallback.resolve(null);
            }
        });
    }

    /**
     * Deletes every segment record whose id starts with stateId + "_segment_". For state "s1" that
     * prefix is "s1_segment_", which matches ids built by saveSegmentsForGPSRecorderState.
     */
    public Promise<Void> deleteSegmentsForGPSRecorderState(String stateId) {
        return new Promise<>(promiseCallback -> {
            if(stateId == null) {
                promiseCallback.resolve(null);
            } else {
                offlineDataStorage.deleteRecordsWithIdStartingWith(SEGMENTS_TENANT_ID, stateId + "_segment_", new OfflineDataStorage.SaveCallback() {
                    @Override
                    public void handleSuccess() {
                        promiseCallback.resolve(null);
                    }

                    @Override
                    public void handleFailure(OndagoError error) {
                        promiseCallback.reject(error);
                    }
                });
            }
        });
    }

    /**
     * Queries geopoint records whose segmentId field equals segmentId, with FIELD_TIMESTAMP passed
     * as the sort field. A null id or an empty result resolves with an empty list.
     */
    public Promise<List<GeoPoint>> loadGeoPointsForGPSRecorderSegment(String segmentId) {
        return new Promise<>(promiseCallback -> {
            if(segmentId == null) {
                promiseCallback.resolve(new ArrayList<>());
            }  else {
                offlineDataStorage.query(GEOPOINTS_TENANT_ID, ArrayUtils.newList(new OfflineRecordQueryFilter(FIELD_SEGMENT_ID, OfflineRecordQueryFilter.Operator.EQUAL, segmentId)),
                        new String[] {FIELD_TIMESTAMP}, false, new OfflineDataStorage.LoadCallback() {
                            @Override
                            public void handleSuccess(List<OfflineRecord> offlineRecords) {
                                List<GeoPoint> points = new ArrayList<>();
                                if(offlineRecords != null && !offlineRecords.isEmpty()) {
                                    for(OfflineRecord record : offlineRecords) {
                                        JSONMap locationMap = (JSONMap) record.getFieldValue(FIELD_LOCATION, null);
                                        // Fallbacks when the location map is missing: latitude and
                                        // longitude -1.0 and altitude 0.0. A missing timestamp
                                        // loads as 0.
                                        Double lat = -1.0;
                                        Double lng = -1.0;
                                        Double altitude = 0.0;
                                        if(locationMap != null) {
                                            lat = locationMap.getDouble(FIELD_LATITUDE);
                                            lng = locationMap.getDouble(FIELD_LONGITUDE);
                                            altitude = locationMap.getDouble(FIELD_ALTITUDE);
                                        }

                                        Long timestamp = record.getFieldValue(FIELD_TIMESTAMP, 0L);

                                        points.add(new GeoPoint(new Location(lat, lng), altitude, timestamp));
                                    }
                                }
                                promiseCallback.resolve(points);
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                promiseCallback.reject(error);
                            }
                        });
            }
        });
    }

    /**
     * Saves each point with a non-null location as one record and writes them all in one call. A
     * null segmentId or a null list resolves without writing. stateId appears only in the record
     * id, while lookups go through the segmentId field.
     */
    public Promise<Void> saveGeoPointsForGPSRecorderSegment(String stateId, String segmentId, List<GeoPoint> points) {
        return new Promise<>(promiseCallback -> {
            List<OfflineRecord> records = new ArrayList<>();
            if(segmentId == null || points == null) {
                promiseCallback.resolve(null);
            } else {
                for(GeoPoint point : points) {
                    // Points without a location are skipped silently. A null element in the list
                    // would throw here because isValidGeoPoint dereferences it.
                    if (isValidGeoPoint(point)) {
                        Location location = point.getLocation();
                        List<OfflineRecordFieldValue> fieldValues = ArrayUtils.newList(
                                new OfflineRecordFieldValue(FIELD_SEGMENT_ID, "string", segmentId),
                                new OfflineRecordFieldValue(FIELD_LOCATION, "jsonmap", new SimpleJSONMap(
                                        FIELD_LATITUDE, location.getLatitude(),
                                        FIELD_LONGITUDE, location.getLongitude(),
                                        FIELD_ALTITUDE, point.getAltitude()
                                )),
                                new OfflineRecordFieldValue(FIELD_TIMESTAMP, "long", point.getTimestamp())
                        );

                        // Example: state "s1", segment "a" and timestamp 1000 give id "s1_a_1000".
                        // Two points in one segment with the same timestamp produce the same
                        // record id.
                        records.add(new OfflineRecord(stateId + "_" + segmentId + "_" + point.getTimestamp(), fieldValues, false, false));
                    }
                }
                // When every point was skipped, storage is not called and the promise still
                // resolves.
                if(!records.isEmpty()) {
                    offlineDataStorage.save(GEOPOINTS_TENANT_ID, records, false, true, new OfflineDataStorage.SaveCallback() {
                        @Override
                        public void handleSuccess() {
                            promiseCallback.resolve(null);
                        }

                        @Override
                        public void handleFailure(OndagoError error) {
                            promiseCallback.reject(error);
                        }
                    });
                } else {
                    promiseCallback.resolve(null);
                }
            }
        });
    }

    /**
     * Geopoint record ids begin with the state id, which this method does not receive, so a prefix
     * delete is not possible. It first queries the records by their segmentId field, then deletes
     * the ids it collected. A null id resolves without any storage call.
     */
    public Promise<Void> deleteGeoPointsForGPSRecorderSegment(String segmentId) {
        return new Promise<>(promiseCallback -> {
            if(segmentId == null) {
                promiseCallback.resolve(null);
            } else {
                offlineDataStorage.query(GEOPOINTS_TENANT_ID, ArrayUtils.newList(new OfflineRecordQueryFilter(FIELD_SEGMENT_ID, OfflineRecordQueryFilter.Operator.EQUAL, segmentId)),
                        new String[] {FIELD_TIMESTAMP}, false, new OfflineDataStorage.LoadCallback() {
                            @Override
                            public void handleSuccess(List<OfflineRecord> offlineRecords) {
                                List<String> ids = new ArrayList<>();
                                if(offlineRecords != null) {
                                    for(OfflineRecord record : offlineRecords) {
                                        ids.add(record.getId());
                                    }
                                }
                                // With no matches it resolves early and never calls deleteRecords.
                                if(ids.isEmpty()) {
                                    promiseCallback.resolve(null);
                                    return;
                                }
                                offlineDataStorage.deleteRecords(GEOPOINTS_TENANT_ID, ids, new OfflineDataStorage.SaveCallback() {
                                    @Override
                                    public void handleSuccess() {
                                        promiseCallback.resolve(null);
                                    }

                                    @Override
                                    public void handleFailure(OndagoError error) {
                                        promiseCallback.reject(error);
                                    }
                                });
                            }

                            @Override
                            public void handleFailure(OndagoError error) {
                                promiseCallback.reject(error);
                            }
                        });
            }
        });
    }

    /**
     * A point counts as valid only when its location is non-null; the point itself must not be
     * null.
     */
    private boolean isValidGeoPoint(GeoPoint point) {
        return point.getLocation() != null;
    }
}
