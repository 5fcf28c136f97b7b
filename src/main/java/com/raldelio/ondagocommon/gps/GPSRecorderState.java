/*
 * Tracks one GPS recording session: its status, its stored segments and the geo points written to
 * them, all persisted through a GPSRecorderStateService and exposed as promises. setStatus drives
 * the segment lifecycle: moving to RECORDING starts the open segment or appends a new one, and
 * moving to PAUSED or STOPPED stamps the segment's end time and saves it. Incoming points pass
 * from addGeoPointToCurrentSegment to addGeoPointToSegment, which saves the point, updates the
 * segment's count, times, last point and distance, saves the segment and notifies the listener.
 * currentSegment caches the newest segment, and currentStats caches computed statistics until a
 * write clears them or 250 ms pass.
 */
package com.raldelio.ondagocommon.gps;

import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.activity.RecordedActivity;
import com.raldelio.ondagocommon.model.activity.RecordedActivitySegment;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.EnumUtils;
import com.raldelio.ondagocommon.utils.GPSUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class GPSRecorderState {

    /**
     * Optional observer; it is null-checked before each notification, so a state can run without
     * one.
     */
    private GPSRecorderStateListener listener;
    private final String id;
    /**
     * Starts as NOT_STARTED and is also part of equals and hashCode, so setStatus changes the
     * object's hash.
     */
    private Status status = Status.NOT_STARTED;
    private GPSManager.GPSAccuracy gpsAccuracy;
    /**
     * Cached newest segment, filled lazily by getCurrentSegment and replaced by every addSegment
     * call.
     */
    private GPSRecorderSegment currentSegment;
    private final GPSRecorderStateService service;
    /**
     * These two points are shifted by addGeoPointToSegment after each successful point save, for
     * whatever segment it was given, and feed the instantaneous speed in
     * computeSpeedInMetersPerHour.
     */
    private GeoPoint lastGeoPointSavedToCurrentSegment;
    private GeoPoint secondToLastGeoPointSavedToCurrentSegment;
    private boolean gpsAvailable;
    private double gpsAccuracyInMeters;
    /**
     * Last computed stats snapshot; cleared by invalidateCurrentStats whenever points are written,
     * and otherwise reused for 250 ms after its creation.
     */
    private GPSRecorderStateStats currentStats;

    /**
     * The id keys every segment and geo point load or save made through the service.
     */
    public GPSRecorderState(GPSRecorderStateService service, String id) {
        this.service = service;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        GPSRecorderState that = (GPSRecorderState) o;
        // Two states are equal only if they share both the id and the current status, so the same
        // session compares unequal to itself once its status changes.
        return Objects.equals(id, that.id) && status == that.status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, status);
    }

    public String getId() {
        return id;
    }

    public GPSRecorderStateListener getListener() {
        return listener;
    }

    public void setListener(GPSRecorderStateListener listener) {
        this.listener = listener;
    }

    public GPSManager.GPSAccuracy getGPSAccuracy() {
        return gpsAccuracy;
    }

    public void setGPSAccuracy(GPSManager.GPSAccuracy accuracy) {
        this.gpsAccuracy = accuracy;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status newStatus) {
        Status oldStatus = this.status;
        // Setting the same status again does nothing, and the listener is not called.
        if (!ObjectUtils.areValuesEqual(oldStatus, newStatus)) { // change state only if new is different
            this.status = newStatus;
            // Segment work is skipped only when leaving NOT_STARTED for STOPPED or PAUSED;
            // NOT_STARTED to RECORDING, and every change out of a started status, reach the
            // segment. The listener below is still notified in the skipped case.
            if (!Status.NOT_STARTED.equals(oldStatus) || (!Status.STOPPED.equals(this.status) && !Status.PAUSED.equals(this.status))) { // stopping or pausing while NOT_STARTED is a noop
                // The callback reads this.status when the segment resolves, not the value passed
                // in, so a later setStatus call can change which branch runs.
                getCurrentSegment().then(segment -> {
                            // Get current buffer to update or create new
                            if (Status.RECORDING.equals(this.status)) {
                                // An end time of 0 marks a segment that is still open.
                                if (segment.getEndTime() == 0L) { // current buffer not stopped yet
                                    // A start time of 0 means the open segment was created, for
                                    // example by getCurrentSegment on an empty store, but
                                    // recording never began in it; it is stamped now and saved.
                                    if (segment.getStartTime() == 0L) { // current buffer had only new segments added and not started yet
                                        segment.setStartTime(System.currentTimeMillis());
                                        service.saveSegmentsForGPSRecorderState(getId(), ArrayUtils.newList(segment));
                                    }
                                } else {
                                    // Current buffer is stopped so we can start a new one
                                    addSegment().then(newSegment -> {
                                        newSegment.setStartTime(System.currentTimeMillis());
                                        service.saveSegmentsForGPSRecorderState(getId(), ArrayUtils.newList(newSegment));
                                    });
                                }
                            } else if (Status.PAUSED.equals(this.status) || Status.STOPPED.equals(this.status)) {
                                // Pausing or stopping closes the segment at the current time,
                                // which lets computeCurrentStats use the stored end time rather
                                // than estimating one.
                                if (segment != null) {
                                    segment.setEndTime(System.currentTimeMillis());
                                }
                                service.saveSegmentsForGPSRecorderState(getId(), ArrayUtils.newList(segment));
                            } else if (this.status == null) {
                                // A null status is turned back into NOT_STARTED.
                                this.status = Status.NOT_STARTED;
                            }
                        })
                        .error(error -> {
                        });
            }
            if (this.listener != null) {
                // The listener receives the old status and the status held at this moment.
                this.listener.handleStatusChanged(this, oldStatus, this.status);
            }
        }
    }

    public boolean isNotStarted() {
        return Status.NOT_STARTED.equals(this.status);
    }

    public boolean isRecording() {
        return Status.RECORDING.equals(this.status);
    }

    public boolean isPaused() {
        return Status.PAUSED.equals(this.status);
    }

    public boolean isStopped() {
        return Status.STOPPED.equals(this.status);
    }

    /**
     * The count comes from the segment's stored nbGeoPoints counter, which addGeoPointToSegment
     * increments, not from loading the points themselves.
     */
    public Promise<Integer> computeNbGeoPointsInCurrentSegment() {
        return new Promise<>(callback -> {
            getCurrentSegment()
                    .then(segment -> {
                        callback.resolve(segment.getNbGeoPoints());
                    })
                    .error(callback::reject);
        });
    }

    // Returns the cached segment, else the last stored one, else a newly added one.
    public Promise<GPSRecorderSegment> getCurrentSegment() {
        return new Promise<>(callback -> {
            // A cached segment is returned without touching the store.
            if (this.currentSegment != null) {
                callback.resolve(this.currentSegment);
            } else {

                this.service.loadSegmentsForGPSRecorderState(getId())
                        .then(segments -> {
                            // A null or empty stored list means no segment exists yet, so one is
                            // created and cached.
                            if (segments == null || segments.size() <= 0) {
                                addSegment()
                                        .then(newSegment -> {
                                            this.currentSegment = newSegment;
                                            callback.resolve(newSegment);
                                        })
                                        .error(callback::reject);
                            } else {
                                // we are lazily returning the last buffer returned by the store. should always be the current one because they get created at the end.
                                callback.resolve(this.currentSegment = segments.get(segments.size() - 1));
                            }
                        })
                        .error(callback::reject);
            }
        });
    }

    public Promise<List<GPSRecorderSegment>> loadSegments() {
        return this.service.loadSegmentsForGPSRecorderState(getId());
    }

    /**
     * Loads the whole list, appends a segment with a random UUID and saves the whole list back.
     * New segments therefore sit at the end of the stored list, which getCurrentSegment relies on.
     */
    public Promise<GPSRecorderSegment> addSegment() {
        return new Promise<>(callback -> {
            this.service.loadSegmentsForGPSRecorderState(getId())
                    .then(segments -> {
                        // currentSegment is replaced before the save finishes, so a failed save
                        // still leaves the new, unsaved segment cached.
                        this.currentSegment = new GPSRecorderSegment(UUID.randomUUID().toString());
                        // A store that returns null is treated as holding no segments.
                        if (segments == null) {
                            segments = new ArrayList<>();
                        }
                        segments.add(this.currentSegment);
                        this.service.saveSegmentsForGPSRecorderState(this.id, segments)
                                .then(result -> {
                                    if (this.listener != null) {
                                        // The listener hears about the new segment only after the
                                        // list save succeeds.
                                        this.listener.handleNewSegmentAdded(this);
                                    }
                                    callback.resolve(this.currentSegment);
                                })
                                .error(callback::reject);
                    })
                    .error(callback::reject);
        });
    }

    public Promise<List<GeoPoint>> loadGeoPointsForSegment(String segmentId) {
        return this.service.loadGeoPointsForGPSRecorderSegment(segmentId);
    }

    /**
     * Outside RECORDING the point is ignored and the promise resolves with null, so points
     * arriving while paused, stopped or not started are dropped.
     */
    public Promise<Void> addGeoPointToCurrentSegment(GeoPoint geoPoint) {
        return new Promise<>(callback -> {
            if (Status.RECORDING.equals(getStatus())) {
                getCurrentSegment()
                        .then(currentSegment -> {
                            addGeoPointToSegment(geoPoint, currentSegment)
                                    .then(onSaved -> {
                                        callback.resolve(null);
                                    })
                                    .error(callback::reject);
                        })
                        .error(callback::reject);
            } else {
                callback.resolve(null);
            }
        });
    }

    /**
     * Saves a single point, then updates and saves the segment's metadata. A null segment resolves
     * with null and saves nothing.
     */
    public Promise<Void> addGeoPointToSegment(GeoPoint geoPoint, GPSRecorderSegment segment) {
        return new Promise<>(callback -> {
            if (segment != null) {
                // Stats are cleared before the save so the next computeCurrentStats call reloads
                // segments instead of serving a stale snapshot.
                invalidateCurrentStats();
                this.service.saveGeoPointsForGPSRecorderSegment(
                        getId(),
                        segment.getId(),
                        ArrayUtils.newList(geoPoint)
                ).then(onSaved -> {
                    // Shifting happens only after the point save succeeds, so a failed save leaves
                    // the speed inputs unchanged.
                    this.secondToLastGeoPointSavedToCurrentSegment = this.lastGeoPointSavedToCurrentSegment;
                    this.lastGeoPointSavedToCurrentSegment = geoPoint;
                    segment.setNbGeoPoints(segment.getNbGeoPoints() + 1);

                    // The first point of a segment that was never stamped supplies its start time.
                    if (segment.getStartTime() == 0L) {
                        segment.setStartTime(geoPoint.getTimestamp());
                    }

                    // Update end time only if given geopoint's timestamp is not before it
                    if (segment.getEndTime() > 0L && geoPoint.getTimestamp() >= segment.getEndTime()) {
                        segment.setEndTime(geoPoint.getTimestamp());
                    }

                    // Update last point only if geoPoint's timestamp is more recent in case of cached/offline data.
                    GeoPoint lastGeoPointInSegment = segment.getLastGeoPoint();
                    // The stored last point is replaced only by a point with an equal or later
                    // timestamp, so late cached points do not move it backwards.
                    if (lastGeoPointInSegment == null ||
                            geoPoint.getTimestamp() >= lastGeoPointInSegment.getTimestamp()) {
                        segment.setLastGeoPoint(geoPoint);
                    }
                    // Distance is added from the previously stored last point to the new point,
                    // whether or not the new point became the last one. With points 30 m apart, a
                    // segment at 100 m becomes 130 m.
                    if (lastGeoPointInSegment != null) {
                        double distanceSince = GPSUtils.getDistanceInMeters(
                                lastGeoPointInSegment.getLocation(),
                                geoPoint.getLocation()
                        );
                        segment.setDistanceInMeters(segment.getDistanceInMeters() + distanceSince);
                    }

                    this.service.saveSegmentsForGPSRecorderState(getId(), ArrayUtils.newList(segment))
                            .then(onSaved2 -> {
                                callback.resolve(null);
                            })
                            .error(callback::reject)
                            .inAnyCase(onDone -> {
                                if (this.listener != null) {
                                    this.listener.handleNewGeoPointAddedToCurrentSegment(this, segment, geoPoint);
                                }
                            });
                }).error(callback::reject);
            } else {
                callback.resolve(null);
            }
        });
    }

    /**
     * Hands the whole list to the point save call, and a null segment saves nothing. Unlike
     * addGeoPointToSegment, it leaves the segment's count, times, last point and distance, and the
     * speed inputs, untouched, and only clears the cached stats.
     */
    public Promise<Void> updateGeoPointsForSegment(List<GeoPoint> geoPoints, GPSRecorderSegment segment) {
        return new Promise<>(callback -> {
            if (segment != null) {
                invalidateCurrentStats();
                this.service.saveGeoPointsForGPSRecorderSegment(
                        getId(),
                        segment.getId(),
                        geoPoints
                ).then(onSaved -> {
                    callback.resolve(null);
                }).error(callback::reject);
            } else {
                callback.resolve(null);
            }
        });
    }

    /**
     * Returns the newest point saved through addGeoPointToSegment, whichever segment it went to,
     * or null before any.
     */
    public GeoPoint getLastRecorderGeoPointFromCurrentSegment() {
        return this.lastGeoPointSavedToCurrentSegment;
    }

    public boolean isGpsAvailable() {
        return gpsAvailable;
    }

    public void setGpsAvailable(boolean gpsAvailable) {
        this.gpsAvailable = gpsAvailable;
    }

    public double getGpsAccuracyInMeters() {
        return gpsAccuracyInMeters;
    }

    public void setGpsAccuracyInMeters(double gpsAccuracyInMeters) {
        this.gpsAccuracyInMeters = gpsAccuracyInMeters;
    }


    public Promise<GPSRecorderStateStats> computeCurrentStats() {
        return new Promise<>(callback -> {
            // A snapshot younger than 250 ms is reused, which limits store loads when stats are
            // polled often.
            if (currentStats != null && (System.currentTimeMillis() - currentStats.getLastUpdate() < 250)) {
                callback.resolve(currentStats);
            } else {
                this.service.loadSegmentsForGPSRecorderState(this.id)
                        .then(segments -> {
                            // Instantaneous speed comes from the last two saved points and is 0
                            // unless RECORDING.
                            Double speedInMetersPerHour = computeSpeedInMetersPerHour();

                            double distanceInMeters = 0D;
                            long durationInMS = 0L;
                            if (segments != null) {
                                for (GPSRecorderSegment buffer : segments) {
                                    long segmentStartTimestamp = buffer.getStartTime();
                                    long segmentEndTimestamp = buffer.getEndTime();
                                    // A segment with a start but no end is still open. While
                                    // recording, it counts up to now. Otherwise its last point's
                                    // timestamp is used when it is positive and after the start.
                                    // For example, with a start of 1,000, a last point at 61,000
                                    // and status STOPPED, the duration adds 60,000 ms.
                                    if (segmentStartTimestamp != 0L && segmentEndTimestamp == 0L) {
                                        GeoPoint lastGeoPoint = buffer.getLastGeoPoint();

                                        segmentEndTimestamp = (
                                                !Status.RECORDING.equals(this.status)
                                                        && lastGeoPoint != null
                                                        && lastGeoPoint.getTimestamp() > 0
                                                        && lastGeoPoint.getTimestamp() > segmentStartTimestamp
                                        ) ? lastGeoPoint.getTimestamp() : System.currentTimeMillis();
                                    }

                                    // A segment with both times at 0 adds no duration.
                                    durationInMS += (segmentEndTimestamp - segmentStartTimestamp);

                                    distanceInMeters += buffer.getDistanceInMeters();
                                }
                            }
                            // Converts meters per millisecond to meters per hour. For example,
                            // 1,500 m over 600,000 ms gives 1000 × 1,500 × 3,600 / 600,000 = 9,000
                            // m/h. Zero duration yields 0 instead of dividing by zero.
                            Double averageSpeedInMetersPerHour = (durationInMS > 0L) ? (1000 * distanceInMeters * 60 * 60) / durationInMS : 0D;
                            // The new snapshot is cached, and its constructor stamps lastUpdate
                            // for the 250 ms check.
                            callback.resolve(currentStats = new GPSRecorderStateStats(durationInMS, distanceInMeters, speedInMetersPerHour, averageSpeedInMetersPerHour));
                        })
                        .error(callback::reject);
            }
        });
    }

    private void invalidateCurrentStats() {
        this.currentStats = null;
    }

    /**
     * Uses the distance between the last two saved points over their time gap. The abs makes their
     * order irrelevant. For example, 10 m over 4,000 ms gives 3,600,000 × 10 / 4,000 = 9,000 m/h.
     * A zero gap, fewer than two points, or any status but RECORDING gives 0.
     */
    private Double computeSpeedInMetersPerHour() {
        Double speedInMetersPerHour = 0D;
        if (Status.RECORDING.equals(this.status)) { // only if actively tracking
            if (this.secondToLastGeoPointSavedToCurrentSegment != null && this.lastGeoPointSavedToCurrentSegment != null) {
                double distanceInMetersSinceLastRecorderGeoPoint =
                        GPSUtils.getDistanceInMeters(
                                this.secondToLastGeoPointSavedToCurrentSegment.getLocation(),
                                this.lastGeoPointSavedToCurrentSegment.getLocation()
                        );
                long timeGapInMS = Math.abs(this.secondToLastGeoPointSavedToCurrentSegment.getTimestamp() - this.lastGeoPointSavedToCurrentSegment.getTimestamp());
                if (timeGapInMS > 0L) {
                    speedInMetersPerHour =
                            (3600000 * distanceInMetersSinceLastRecorderGeoPoint)
                                    / timeGapInMS;
                }
            }
        }
        return speedInMetersPerHour;
    }

    /**
     * Replaces all local segments with those of a recorded activity. It stops first, deletes the
     * stored segments, then recreates one segment per recorded segment with its start and end
     * times and geo points. Point counts, last point and distance are not set on the recreated
     * segments.
     */
    public Promise<Void> updateFromRecordedActivity(RecordedActivity recordedActivity) {
        return new Promise<>(callback -> {
            // Stopping goes through setStatus, so the open segment is closed and the listener
            // notified before the deletion starts.
            this.setStatus(Status.STOPPED); // Stop immediately
            invalidateCurrentStats(); // Force reload stats next time
            this.service.deleteSegmentsForGPSRecorderState(getId()) // Delete all local segments and data
                    .then(result -> {
                        // A null activity, or one with a null segment list, leaves the state
                        // stopped with no stored segments and resolves.
                        if (recordedActivity != null) {
                            List<RecordedActivitySegment> segments = recordedActivity.getSegments();
                            if (segments != null) {
                                List<Promise<Void>> promises = new ArrayList<>();
                                for (RecordedActivitySegment segment : segments) {
                                    // Add empty segment
                                    promises.add(new Promise<>(innerCallback -> {
                                        // addSegment also replaces currentSegment, so after the
                                        // rebuild the cache points at a segment created here.
                                        addSegment()
                                                .then(newSegment -> {
                                                    newSegment.setStartTime(segment.getStartTime());
                                                    newSegment.setEndTime(segment.getEndTime());
                                                    service.saveSegmentsForGPSRecorderState(getId(), ArrayUtils.newList(newSegment))
                                                            .then(onSaved -> {
                                                                // Add geopoints to segment
                                                                service.saveGeoPointsForGPSRecorderSegment(getId(), newSegment.getId(), segment.getGeoPoints())
                                                                        .then(onPointsSaved -> {
                                                                            innerCallback.resolve(null);
                                                                        })
                                                                        .error(error -> innerCallback.reject(error));
                                                            })
                                                            .error(error -> innerCallback.reject(error));
                                                })
                                                .error(error -> innerCallback.reject(error));
                                    }));
                                }
                                // Resolves once the combined promise over all per-segment promises
                                // resolves, and rejects with the error it reports.
                                Promise.sequence(promises)
                                        .then(onDone -> {
                                            callback.resolve(null);
                                        })
                                        .error(error -> {
                                            callback.reject(error);
                                        });
                            } else {
                                callback.resolve(null);
                            }
                        } else {
                            callback.resolve(null);
                        }
                    })
                    .error(error -> {
                        callback.reject(error);
                    });
        });
    }

    /**
     * The lifecycle of a recording session. setStatus maps each value to segment actions.
     */
    public enum Status {
        NOT_STARTED, RECORDING, PAUSED, STOPPED;

        public static Status fromString(String string) {
            // The string-to-constant lookup is delegated to EnumUtils.
            return EnumUtils.getEnumFromString(Status.class, string);
        }
    }

    /**
     * Callbacks fired by status changes, by addSegment after a successful save, and by
     * addGeoPointToSegment after each saved point.
     */
    public interface GPSRecorderStateListener {
        void handleStatusChanged(GPSRecorderState gpsRecorderState, Status oldStatus, Status newStatus);

        void handleNewGeoPointAddedToCurrentSegment(GPSRecorderState gpsRecorderState, GPSRecorderSegment currentSegment, GeoPoint geoPoint);

        void handleNewSegmentAdded(GPSRecorderState gpsRecorderState);
    }

    /**
     * Immutable stats snapshot. lastUpdate records its creation time so computeCurrentStats can
     * tell how old it is.
     */
    public static class GPSRecorderStateStats {
        private final Long durationInMS;
        private final Double distanceInMeters;
        private final Double speedInMetersPerHour;
        private final Double averageSpeedInMetersPerHour;
        private final Long lastUpdate;


        public GPSRecorderStateStats(Long durationInMS, Double distanceInMeters, Double speedInMetersPerHour, Double averageSpeedInMetersPerHour) {
            this.durationInMS = durationInMS;
            this.distanceInMeters = distanceInMeters;
            this.speedInMetersPerHour = speedInMetersPerHour;
            this.averageSpeedInMetersPerHour = averageSpeedInMetersPerHour;
            // Stamped at construction, so the 250 ms reuse window starts when the stats are built,
            // not when they are read.
            this.lastUpdate = System.currentTimeMillis();
        }

        public Long getDurationInMS() {
            return durationInMS;
        }

        public Double getDistanceInMeters() {
            return distanceInMeters;
        }

        public Double getSpeedInMetersPerHour() {
            return speedInMetersPerHour;
        }

        public Double getAverageSpeedInMetersPerHour() {
            return averageSpeedInMetersPerHour;
        }

        public Long getLastUpdate() {
            return lastUpdate;
        }
    }
}
