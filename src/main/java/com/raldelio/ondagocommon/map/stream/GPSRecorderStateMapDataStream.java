/*
 * Draws a GPS recording as one group of track segments, kept in step with the recorder and the
 * live location marker. Each segment's points are loaded once from the GPSRecorderState into
 * allSegmentsGeoPoints, and then each point reported by the recorder listener is appended and a
 * copy is redrawn. Every location from the GPSManager is queued as pending until the live marker
 * on the map comes within one meter of it. While recording, the newest track point stays hidden as
 * long as it is pending, so the line does not run ahead of the marker. Results for a replaced
 * recorder state are discarded.
 */
package com.raldelio.ondagocommon.map.stream;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.gps.GPSLocation;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.GPSRecorderSegment;
import com.raldelio.ondagocommon.gps.GPSRecorderState;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.graphics.GenericBitmapRepository;
import com.raldelio.ondagocommon.map.geojson.GeoJSONFeatureFactory;
import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.GPSUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A MapDataStream with elements from a GPSRecorderState object.
 */
public class GPSRecorderStateMapDataStream extends BaseRecordedActivityMapDataStream {

    /**
     * Distance at or under which two locations count as the same in the pending-location checks:
     * 0.8 m apart matches, 1.5 m does not.
     */
    private static final double LIVE_LOCATION_MINIMAL_PROXIMITY_IN_METERS = 1;

    private GPSRecorderState gpsRecorderState;
    /**
     * Cache of each segment's points in load order; while it is empty, the next update reloads
     * everything from the recorder state.
     */
    private List<SegmentGeoPoints> allSegmentsGeoPoints = new ArrayList<>();
    /**
     * Locations from the GPSManager that the live marker has not reached yet; null while no
     * recorder state is set, so new locations are then ignored.
     */
    private List<GPSLocation> pendingGPSLocationsToBeReachedByLiveLocation;
    private GPSManager gpsManager;

    private GPSRecorderState.GPSRecorderStateListener recorderStateListener = new GPSRecorderState.GPSRecorderStateListener() {
        @Override
        public void handleStatusChanged(GPSRecorderState gpsRecorderState, GPSRecorderState.Status previousStatus, GPSRecorderState.Status newStatus) {
            // A status change adds no point; the track is redrawn from the cache so the paused and
            // stopped flags are refreshed.
            updateMapElements(null, null);
        }

        // Nothing to do here: a cache entry for a new segment is created when its first point
        // arrives.
        @Override
        public void handleNewSegmentAdded(GPSRecorderState gpsRecorderState) {

        }

        @Override
        public void handleNewGeoPointAddedToCurrentSegment(GPSRecorderState gpsRecorderState, GPSRecorderSegment gpsRecorderSegment, GeoPoint geoPoint) {
            // The point count is refreshed before the redraw so
            // removePendingGPSLocationIfLocationIsReached can tell whether the segment grew since
            // its last redraw.
            gpsRecorderState.computeNbGeoPointsInCurrentSegment().then(nb -> {
                currentSegmentSize = nb;
                updateMapElements(gpsRecorderSegment, geoPoint);
            });
        }
    };

    /**
     * currentSegmentSize is the latest known point count of the current segment;
     * segmentSizeWhenAddingLocation is that count at the last redraw triggered by the marker
     * reaching a pending location.
     */
    private int currentSegmentSize = 0;
    private int segmentSizeWhenAddingLocation = 0;

    public GPSRecorderStateMapDataStream(String id, GenericBitmapFactory bitmapFactory, GenericBitmapRepository bitmapRepository,
                                         GeoJSONFeatureFactory geoJSONFeatureFactory, ProjectionProxy projectionProxy, GPSManager gpsManager,
                                         Integer nbApiRequestRetryMax, AsyncManager asyncManager) {
        super(id, true, bitmapFactory, bitmapRepository, geoJSONFeatureFactory, projectionProxy, nbApiRequestRetryMax, asyncManager);

        this.gpsManager = gpsManager;
        // Each incoming location is queued as pending, and each live location update checks which
        // pending locations the marker has reached.
        this.gpsManager.setLiveLocationlistener(new GPSManager.GPSManagerLiveLocationListener() {
            @Override
            public void handleNewGPSLocation(GPSLocation gpsLocation) {
                if(pendingGPSLocationsToBeReachedByLiveLocation != null) {
                    pendingGPSLocationsToBeReachedByLiveLocation.add(gpsLocation);
                }
            }

            @Override
            public void handleLiveLocationUpdate() {
                removePendingGPSLocationIfLocationIsReached();
            }
        });
    }

    @Override
    protected void internalUnload() {
        super.internalUnload();
        // Detaches the recorder listener, empties the cache and stops queuing live locations.
        unregisterFromState(gpsRecorderState);
        allSegmentsGeoPoints.clear();
    }

    public void setGPSRecorderState(GPSRecorderState gpsRecorderState) {
        // Setting an equal state again does nothing. Otherwise the old state is detached, and the
        // counters and pending queue are reset for the new one before the redraw. A null state is
        // drawn through the stopped branch of updateMapElements with no points.
        if (!ObjectUtils.areValuesEqual(gpsRecorderState, this.gpsRecorderState)) {
            if (this.gpsRecorderState != null) {
                unregisterFromState(this.gpsRecorderState);
            }
            this.gpsRecorderState = gpsRecorderState;
            if (this.gpsRecorderState != null) {
                currentSegmentSize = 0;
                segmentSizeWhenAddingLocation = 0;
                pendingGPSLocationsToBeReachedByLiveLocation = new ArrayList<>();
                registerToState(this.gpsRecorderState);
            } else {
                pendingGPSLocationsToBeReachedByLiveLocation = null;
            }
            updateMapElements(null, null);
        }
    }

    private void registerToState(GPSRecorderState gpsRecorderState) {
        if (gpsRecorderState != null) {
            // Clearing the cache makes the next update load the new state's segments from scratch.
            allSegmentsGeoPoints.clear();
            gpsRecorderState.setListener(recorderStateListener);
            pendingGPSLocationsToBeReachedByLiveLocation = new ArrayList<>();
        }
    }

    private void unregisterFromState(GPSRecorderState gpsRecorderState) {
        if (gpsRecorderState != null) {
            allSegmentsGeoPoints.clear();
            gpsRecorderState.setListener(null);
            pendingGPSLocationsToBeReachedByLiveLocation = null;
        }
    }

    private void updateMapElements(GPSRecorderSegment gpsRecorderSegment, GeoPoint geoPoint) {
        if (gpsRecorderState != null) {
            // The state is captured so that a result arriving after setGPSRecorderState switched
            // states is dropped instead of drawing the old recording.
            GPSRecorderState state = gpsRecorderState;
            loadAndUpdateGPSRecorderStateContentIfRequired(gpsRecorderSegment, geoPoint).inAnyCase(segments -> {
                if (state != gpsRecorderState) {
                    return;
                }
                // we cleanup the list of geopoints by removing the one that is being catch-up by the live location (this is for smooth animation)
                if (gpsRecorderState.getStatus() == GPSRecorderState.Status.RECORDING &&
                        segments != null &&
                        segments.size() > 0) {
                    // Only the last segment can hold the point the live marker is still heading
                    // for.
                    List<GeoPoint> lastSegment = segments.get(segments.size() - 1);
                    if (lastSegment != null) {
                        if (lastSegment.size() > 1) {
                            // The second-latest point already has a newer point after it, so any
                            // pending entry equal to it is removed as one the marker will not be
                            // waited for.
                            GeoPoint secondLatestGeoPoint = lastSegment.get(lastSegment.size() - 2);
                            cleanUpPendingLocationNeverReached(new GPSLocation(secondLatestGeoPoint.getLocation(), secondLatestGeoPoint.getAltitude(), 0));
                        }
                        // The newest point is hidden while a pending location lies within one
                        // meter of it. This trims only the copy, so the cache keeps the point and
                        // a later redraw shows it; a one-point segment is never trimmed.
                        if (lastSegment.size() > 1 && isGPSLocationWaitingToBeReached(lastSegment.get(lastSegment.size() - 1).getLocation())) {
                            lastSegment.remove(lastSegment.size() - 1);
                        }
                    }
                }
                // All segments go out as one group named gpsRecorder, together with the state's
                // paused and stopped flags.
                updateMapElements(ArrayUtils.newList(new GeoPointsGroup("gpsRecorder", segments, null)),
                        gpsRecorderState.isPaused(), gpsRecorderState.isStopped());
            });
        } else {
            updateMapElements(null, false, true);
        }
    }

    /**
     * Resolves with a copy of all segment point lists. An empty cache triggers a full load: the
     * segments first, then each segment's points. Otherwise the given point, if any, is appended
     * to its segment's entry. A recording with no segments leaves the cache empty, so each later
     * call reloads.
     */
    private Promise<List<List<GeoPoint>>> loadAndUpdateGPSRecorderStateContentIfRequired(GPSRecorderSegment gpsRecorderSegment, GeoPoint geoPoint) {
        return new Promise<>((callback) -> {
            if (this.allSegmentsGeoPoints.isEmpty()) {
                GPSRecorderState state = gpsRecorderState;
                state.loadSegments().then((segments) -> {
                    // At this point, we don't know if all the segments did load so we have to load the content for each one
                    List<Promise<List<GeoPoint>>> promises = new ArrayList<>();
                    for (GPSRecorderSegment segment : segments) {
                        promises.add(state.loadGeoPointsForSegment(segment.getId()));
                    }
                    // Results are paired with segments by index, so entry i holds the points of
                    // segments.get(i).
                    Promise.sequence(promises).then((segmentsGeoPoints) -> {
                        // A state switched during loading resolves null without filling the cache,
                        // and the caller's own state check then skips drawing.
                        if (state != gpsRecorderState) {
                            callback.resolve(null);
                            return;
                        }
                        allSegmentsGeoPoints.clear();
                        for (int i = 0; i < segmentsGeoPoints.size(); i++) {
                            GPSRecorderSegment segment = segments.get(i);
                            List<GeoPoint> segmentGeoPoints = segmentsGeoPoints.get(i);
                            allSegmentsGeoPoints.add(new SegmentGeoPoints(segment.getId(), segmentGeoPoints));
                        }
                        callback.resolve(copySegmentsGeoPoints());
                    }).error((e) -> callback.reject(e));
                }).error((e) -> callback.reject(e));
            } else if (gpsRecorderSegment != null) {
                // A point for an unknown segment id starts a new entry at the end of the cache,
                // which then becomes the last drawn segment.
                SegmentGeoPoints segmentGeoPoints = findSegmentGeoPointsForSegment(gpsRecorderSegment.getId());
                if (segmentGeoPoints == null) {
                    segmentGeoPoints = new SegmentGeoPoints(gpsRecorderSegment.getId(), new ArrayList<>());
                    allSegmentsGeoPoints.add(segmentGeoPoints);
                }
                segmentGeoPoints.getGeoPoints().add(geoPoint);
                callback.resolve(copySegmentsGeoPoints());
            } else {
                callback.resolve(copySegmentsGeoPoints());
            }
        });
    }

    /**
     * Linear search by segment id; returns null when no entry matches.
     */
    private SegmentGeoPoints findSegmentGeoPointsForSegment(String segmentId) {
        SegmentGeoPoints result = null;
        for (SegmentGeoPoints segmentGeoPoints : allSegmentsGeoPoints) {
            if (ObjectUtils.areValuesEqual(segmentGeoPoints.getSegmentId(), segmentId)) {
                result = segmentGeoPoints;
                break;
            }
        }
        return result;
    }

    /**
     * Lists are copied so the trimming in updateMapElements never alters the cache; the GeoPoint
     * objects themselves are shared.
     */
    private List<List<GeoPoint>> copySegmentsGeoPoints() {
        List<List<GeoPoint>> result = new ArrayList<>();
        for (SegmentGeoPoints segmentGeoPoints : allSegmentsGeoPoints) {
            result.add(new ArrayList<>(segmentGeoPoints.getGeoPoints()));
        }
        return result;
    }

    /**
     * True when any pending location lies within one meter of the given one; always false while no
     * recorder state is set.
     */
    public boolean isGPSLocationWaitingToBeReached(Location location) {
        if(pendingGPSLocationsToBeReachedByLiveLocation != null) {
            for (GPSLocation gpsLocation : pendingGPSLocationsToBeReachedByLiveLocation) {
                if (areLocationsNearEachOther(gpsLocation.getLocation(), location)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void cleanUpPendingLocationNeverReached(GPSLocation gpsLocation) {
        if(pendingGPSLocationsToBeReachedByLiveLocation != null) {
            // Every equal entry is removed; stepping i back keeps the element that shifted into
            // slot i from being skipped.
            for(int i = 0; i < pendingGPSLocationsToBeReachedByLiveLocation.size(); i++) {
                GPSLocation pendingGPSLocation = pendingGPSLocationsToBeReachedByLiveLocation.get(i);
                if (pendingGPSLocation.equals(gpsLocation)) {
                    pendingGPSLocationsToBeReachedByLiveLocation.remove(pendingGPSLocation);
                    i--;
                }
            }
        }
    }

    private static boolean areLocationsNearEachOther(Location location1, Location location2) {
        // A null on either side never matches.
        return location1 != null && location2 != null && GPSUtils.getDistanceInMeters(location1, location2) <= LIVE_LOCATION_MINIMAL_PROXIMITY_IN_METERS;
    }

    /**
     * Drops each pending location within one meter of the marker's current map location, and
     * redraws only if the segment grew since the last such redraw. With 5 points counted and 4 at
     * the last redraw, it redraws and records 5; a further match while still at 5 does not redraw.
     */
    private void removePendingGPSLocationIfLocationIsReached() {
        if(pendingGPSLocationsToBeReachedByLiveLocation != null) {
            for(int i = 0; i < pendingGPSLocationsToBeReachedByLiveLocation.size(); i++) {
                GPSLocation gpsLocation = pendingGPSLocationsToBeReachedByLiveLocation.get(i);
                if (gpsManager.getLiveLocationOnMapBox() != null && areLocationsNearEachOther(gpsLocation.getLocation(), gpsManager.getLiveLocationOnMapBox().getLocation())) {
                    pendingGPSLocationsToBeReachedByLiveLocation.remove(gpsLocation);
                    i--;
                    // and then update the track
                    if (currentSegmentSize > segmentSizeWhenAddingLocation) {
                        segmentSizeWhenAddingLocation = currentSegmentSize;
                        updateMapElements(null, null);
                    }
                }
            }
        }
    }

    /**
     * Pairs a segment id with its point list, which is appended to in place as new points arrive.
     */
    private static class SegmentGeoPoints {

        private final String segmentId;
        private final List<GeoPoint> geoPoints;

        public SegmentGeoPoints(String segmentId, List<GeoPoint> geoPoints) {
            this.segmentId = segmentId;
            this.geoPoints = geoPoints;
        }

        public String getSegmentId() {
            return segmentId;
        }

        public List<GeoPoint> getGeoPoints() {
            return geoPoints;
        }
    }


}
