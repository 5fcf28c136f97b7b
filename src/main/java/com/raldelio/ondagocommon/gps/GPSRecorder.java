package com.raldelio.ondagocommon.gps;

import com.raldelio.ondagocommon.model.GeoPoint;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.utils.GPSUtils;

import java.util.ArrayList;
import java.util.List;

import static com.raldelio.ondagocommon.gps.GPSRecorderResources.ERROR_UNEXPECTED_MESSAGE;
import static com.raldelio.ondagocommon.gps.GPSRecorderResources.ERROR_UNEXPECTED_TITLE;
import static com.raldelio.ondagocommon.gps.GPSRecorderResources.RECORD_ACTIVITY_NOT_ACTIVATED_BECAUSE_GPS_NOT_AVAILABLE;

/**
 * This class allow to record GPS data.
 * It uses GPSManager to get location updates, and keeps track of the state of the recorder,
 * which is persisted through GPSRecorderStateService.
 * This exposes:
 * - starting, pausing, resuming and stopping recording
 * - an observable you can subscribe to that emits the current recorder state when it changes
 *
 * Note: This object requires that observers are removed when no longer used.
 */
public class GPSRecorder {

    /**
     * Single fixed id for the persisted recorder state, so loading, creating and deleting all act
     * on one stored record and only one pending recording exists at a time.
     */
    public static final String PENDING_STATE_ID = "gpsRecorder_pendingState";

    /**
     * A fix closer than this to the last point of the current segment is dropped; the check is
     * inclusive, so a fix 5.0 m away is kept and one 4.9 m away is not.
     */
    private static final double RECORDING_MINIMAL_DISTANCE_IN_METERS = 5;

    public interface StartGPSRecorderCallback {
        void handleDone(boolean success);
    }

    private final GPSManager gpsManager;
    private final ResourceManager resourceManager;
    private final AlertManager alertManager;
    private final GPSRecorderStateService gpsRecorderStateService;


    /**
     * Null until a state is loaded or created; while null, the GPS listener ignores every fix.
     */
    private GPSRecorderState currentState;
    /**
     * Grows by one on each observe() call and shrinks only on unsubscribe, so observers left
     * subscribed keep receiving states.
     */
    private final List<GPSRecorderObservable> observables;

    /**
     * Main constructor. Must be provided with all the dependencies
     */
    public GPSRecorder(
            GPSManager gpsManager,
            ResourceManager resourceManager,
            AlertManager alertManager,
            GPSRecorderStateService gpsRecorderStateService
    ) {
        this.gpsManager = gpsManager;
        this.resourceManager = resourceManager;
        this.alertManager = alertManager;
        this.gpsRecorderStateService = gpsRecorderStateService;

        this.observables = new ArrayList<>();
    }

    /**
     * Only checks storage; unlike loadPendingStateIfAvailable, it never sets currentState.
     */
    public Promise<Boolean> hasPendingState() {
        return new Promise<>(callback ->
                this.gpsRecorderStateService.loadGPSRecorderState(PENDING_STATE_ID)
                    .then(pendingState -> callback.resolve(pendingState != null))
                    .error(error -> callback.reject(error))
        );
    }

    /**
     * Initialize the object. Load all pending information
     */
    public void initialize() {
        // The returned promise is not awaited; a load failure is reported by an alert inside
        // loadPendingStateIfAvailable.
        this.loadPendingStateIfAvailable();
    }

    /**
     * Start recording, after asking for access to the GPS.
     */
    public void startRecording(GPSManager.GPSAccuracy gpsAccuracy, StartGPSRecorderCallback callback) {
        this.gpsManager.askForGPSAccessPermission(new GPSManager.AskForGpsEnabledCallback() {
            @Override
            public void handleDone(boolean canAccessGPS, GPSManager.GPSAccessPermission permission) {
                // Only these three permission values count as granted; null or any other value
                // takes the refusal branch.
                if (canAccessGPS && permission != null && (
                        GPSManager.GPSAccessPermission.ALWAYS.equals(permission) ||
                        GPSManager.GPSAccessPermission.WHEN_APP_IS_ACTIVE.equals(permission) ||
                        GPSManager.GPSAccessPermission.ONCE.equals(permission)
                )) {
                    // if we are not already recording, start listening to the GPS
                    if (currentState == null || !currentState.isRecording()) {
                        // The listener is added before the state promise settles; fixes arriving
                        // while currentState is still null are dropped by the listener's own
                        // check.
                        startListeningToGPSManager(gpsAccuracy);
                        getOrCreateCurrentState()
                                .then(currentState -> {
                                    currentState.setStatus(GPSRecorderState.Status.RECORDING);
                                    currentState.setGPSAccuracy(gpsAccuracy);
                                    notifyObservers();
                                    saveCurrentState();
                                })
                                .error(error -> alertManager.showAlertWithOKButton(
                                        ERROR_UNEXPECTED_TITLE, ERROR_UNEXPECTED_MESSAGE, null
                                ));
                    } else {
                        // a state restored as recording has no listener yet; re-add it once
                        stopListeningToGPSManager();
                        startListeningToGPSManager(gpsAccuracy);
                    }
                    // Reports success as soon as access is granted, before the state is created,
                    // and also when recording was already running.
                    if (callback != null) callback.handleDone(true);

                    // persist the state immediately
                    saveCurrentState();
                } else {
                    if (callback != null) callback.handleDone(false);
                    // The same GPS-unavailable text is shown whether the GPS is off or the
                    // permission is refused.
                    alertManager.showAlertWithOKButton(
                            null,
                            resourceManager.getString(RECORD_ACTIVITY_NOT_ACTIVATED_BECAUSE_GPS_NOT_AVAILABLE),
                            null
                    );
                }
            }

            @Override
            public void handleNavigateToAppSettings() {
                // Reports failure without an alert, since the user is sent to the app settings
                // instead.
                if (callback != null) callback.handleDone(false);
            }
        });
    }


    /**
     * Resume recording
     */
    public void resumeRecording(GPSManager.GPSAccuracy gpsAccuracy, StartGPSRecorderCallback callback) {
        this.gpsManager.askForGPSAccessPermission(new GPSManager.AskForGpsEnabledCallback() {
            @Override
            public void handleDone(boolean canAccessGPS, GPSManager.GPSAccessPermission permission) {
                if (canAccessGPS && permission != null && (
                        GPSManager.GPSAccessPermission.ALWAYS.equals(permission) ||
                                GPSManager.GPSAccessPermission.WHEN_APP_IS_ACTIVE.equals(permission) ||
                                GPSManager.GPSAccessPermission.ONCE.equals(permission)
                )) {
                    // if there is a state to resume, start listening to the GPS
                    if (currentState != null) {
                        startListeningToGPSManager(gpsAccuracy);
                        currentState.setStatus(GPSRecorderState.Status.RECORDING);
                        currentState.setGPSAccuracy(gpsAccuracy);
                        notifyObservers();
                    }
                    if (callback != null) callback.handleDone(true);
                    saveCurrentState();
                } else {
                    if (callback != null) callback.handleDone(false);
                    alertManager.showAlertWithOKButton(
                            null,
                            resourceManager.getString(RECORD_ACTIVITY_NOT_ACTIVATED_BECAUSE_GPS_NOT_AVAILABLE),
                            null
                    );
                }
            }

            @Override
            public void handleNavigateToAppSettings() {
                if (callback != null) callback.handleDone(false);
            }
        });
    }


    /**
     * Pause the recording so it keeps the current state that can be continued later
     */
    public void pauseRecording() {
        // Pausing applies only to a state that is recording and not already paused; otherwise
        // nothing changes and nothing is saved.
        if (this.currentState != null && this.currentState.isRecording() && !this.currentState.isPaused()) {
            this.stopListeningToGPSManager();
            this.currentState.setStatus(GPSRecorderState.Status.PAUSED);
            this.notifyObservers();
            this.saveCurrentState();
        }
    }


    /**
     * Stop the recording and keep track of the state at that time
     */
    public void stopRecording() {
        // Acts only when isRecording() is true for the state in memory.
        if (this.currentState != null && this.currentState.isRecording()) {
            this.stopListeningToGPSManager();
            this.currentState.setStatus(GPSRecorderState.Status.STOPPED);
            this.notifyObservers();
            this.saveCurrentState();
        }
    }

    /**
     * Reset the recording, replacing the current state with a new one.
     *
     * @param flushStoredState boolean value indicating if the stored pending state must be deleted before creating the new one
     */
    public void resetRecording(boolean flushStoredState) {
        // With no state in memory, reset does nothing, even when flushStoredState is true.
        if (this.currentState != null) {
            if (this.currentState.isRecording()) {
                // The listener is removed first so no fix is written into the state being
                // replaced.
                this.stopListeningToGPSManager();
            }
            List<Promise<Void>> flushingTasks = new ArrayList<>();
            if (flushStoredState) {
                flushingTasks.add(this.flushPendingState());
            }
            // The new state is created only after the stored records are deleted, so it does not
            // collide with the old record under the same id.
            Promise.sequence(flushingTasks)
                    .then(things -> {
                        this.gpsRecorderStateService.createState(PENDING_STATE_ID)
                                .then(newState -> {
                                    // currentState is replaced only when creation succeeds; on
                                    // failure the old state stays in memory with listening already
                                    // stopped.
                                    this.currentState = newState;
                                    this.notifyObservers();
                                })
                                .error(error -> alertManager.showAlertWithOKButton(
                                        ERROR_UNEXPECTED_TITLE, ERROR_UNEXPECTED_MESSAGE, null
                                ));
                    })
                    .error(error -> alertManager.showAlertWithOKButton(
                            ERROR_UNEXPECTED_TITLE, ERROR_UNEXPECTED_MESSAGE, null
                    ));
        }
    }


    /**
     * Flush the pending state
     */
    public Promise<Void> flushPendingState() {
        // Deletes the stored records only; currentState in memory is left unchanged.
        return this.deletePendingStateAndDependencies();
    }

    /**
     * Create an observable so the observer receives the current recorder state when it changes
     * @return an observable that allows to subscribe and unsubscribe to the current recorder state
     */
    public Observable<GPSRecorderState> observe() {
        // Each call returns a separate observable that must be unsubscribed to leave the list.
        GPSRecorderObservable observable = new GPSRecorderObservable();
        observables.add(observable);
        return observable;
    }


    public Promise<GPSRecorderState> getCurrentState() {
        // Returns the in-memory state without touching storage; otherwise it loads or creates one.
        if (this.currentState != null) return Promise.resolve(this.currentState);
        else return this.getOrCreateCurrentState();
    }


    public int getObserversCount() {
        return this.observables.size();
    }


    /**
     * @return a promise that resolve with a boolean value indicating if the GPSRecorder is currently recording or paused
     */
    public Promise<Boolean> isRecordingOrPaused() {
        return new Promise<>((callback -> {
            this.getCurrentState()
                    .then(gpsRecorderState -> callback.resolve(
                            gpsRecorderState.isRecording() || gpsRecorderState.isPaused()
                    ))
                    .error(error -> callback.reject(error));
        }));
    }


    /**
     * @return a promise that resolve with a boolean value indicating if the GPSRecorder is currently recording
     */
    public Promise<Boolean> isRecording() {
        return new Promise<>((callback -> {
            this.getCurrentState()
                    .then(gpsRecorderState -> callback.resolve(gpsRecorderState != null && gpsRecorderState.isRecording()))
                    .error(error -> callback.reject(error));
        }));
    }


    /**
     * @return a promise that resolve with a boolean value indicating if the GPSRecorder is currently paused
     */
    public Promise<Boolean> isPaused() {
        return new Promise<>((callback -> {
            this.getCurrentState()
                    .then(gpsRecorderState -> callback.resolve(gpsRecorderState.isPaused()))
                    .error(error -> callback.reject(error));
        }));
    }



    // ===============================
    // =========== PRIVATE ===========
    // ===============================

    /**
     * If one exists already, this returns it. Otherwise it loads the pending state, or creates a new one if none is stored
     */
    private Promise<GPSRecorderState> getOrCreateCurrentState() {
        return new Promise<>(callback -> {
            if (this.currentState == null) {
                // try to load a pending state that was maybe stopped but not normally ended
                this.loadPendingStateIfAvailable()
                        .inAnyCase(maybeState -> {
                            if (maybeState == null) {
                                this.gpsRecorderStateService.createState(PENDING_STATE_ID)
                                        .then(newState -> {
                                            this.currentState = newState;
                                            callback.resolve(this.currentState);
                                        })
                                        .error(error -> callback.reject(error));
                            } else {
                                // loadPendingStateIfAvailable has already stored this state in
                                // currentState.
                                callback.resolve(maybeState);
                            }
                        });
            } else {
                callback.resolve(this.currentState);
            }
        });
    }


    /**
     * Method to notify all observers of the current state
     */
    private void notifyObservers() {
        // Observers must not unsubscribe from inside their handler, since that removes an entry
        // from this list while it is being iterated.
        for (GPSRecorderObservable observable : this.observables) {
            observable.next(this.currentState);
        }
    }



    /**
     * Start listening to the GPS manager
     */
    private void startListeningToGPSManager(GPSManager.GPSAccuracy gpsAccuracy) {
        this.gpsManager.addLocationListener(this.gpsManagerListener, gpsAccuracy);
    }


    /**
     * Stop listening to the GPS manager
     */
    private void stopListeningToGPSManager() {
        this.gpsManager.removeLocationListener(this.gpsManagerListener);
    }

    /**
     * Each fix saves the whole state; the reported accuracy is stored even when the point itself
     * is dropped by the distance filter.
     */
    private final GPSManager.GPSManagerLocationListener gpsManagerListener = new GPSManager.GPSManagerLocationListener() {
        @Override
        public void handleNewLocationReceived(Location location, double altitude, double gpsAccuracyInMeters, boolean isGpsOn) {
            if (currentState != null) {
                addLocationToCurrentState(location, altitude);
                currentState.setGpsAccuracyInMeters(gpsAccuracyInMeters);
                saveCurrentState();
            }
        }

        @Override
        public void handleGPSAvailability(boolean isGpsOn) {
            if (currentState != null) {
                // Availability changes are neither saved nor sent to observers; they reach storage
                // only with the next save.
                currentState.setGpsAvailable(isGpsOn);
            }
        }
    };


    /**
     * @return the current last recorded GeoPoint object, or null if none have been recorded
     */
    private GeoPoint getLastRecordedGeoPoint() {
        if (this.currentState != null) {
            // Only the current segment is consulted, so the first fix of a new segment is always
            // kept.
            return this.currentState.getLastRecorderGeoPointFromCurrentSegment();
        }
        return null;
    }

    /**
     * Method to change the location data of the current state with the new location that was returned.
     * @param location the new location data to be used to update current state
     */
    private void addLocationToCurrentState(Location location, double altitude) {
        GeoPoint lastRecordedGeoPoint = this.getLastRecordedGeoPoint();
        if (lastRecordedGeoPoint != null) {
            double distanceInMeters = GPSUtils.getDistanceInMeters(location, lastRecordedGeoPoint.getLocation());
            if (distanceInMeters >= RECORDING_MINIMAL_DISTANCE_IN_METERS) {
                this.currentState.addGeoPointToCurrentSegment(
                        new GeoPoint(location, altitude, System.currentTimeMillis())
                );
            }
        } else {
            this.currentState.addGeoPointToCurrentSegment(
                    new GeoPoint(location, altitude, System.currentTimeMillis())
            );
        }
    }


    /**
     * Save the current state of the recorder so it can be restored later if something happen
     */
    private void saveCurrentState() {
        if (this.currentState != null) {
            // The save is not awaited and its failure is not reported from here.
            this.gpsRecorderStateService.saveGPSRecorderState(this.currentState);
        }
    }

    /**
     * Load the pending state stored for this object, if any, and make it the current state
     */
    private Promise<GPSRecorderState> loadPendingStateIfAvailable() {
        return new Promise<>(callback ->
            this.gpsRecorderStateService.loadGPSRecorderState(PENDING_STATE_ID)
                .then(loadedRecorderState -> {
                    // Overwrites currentState even when storage holds nothing, which sets it to
                    // null.
                    this.currentState = loadedRecorderState;
                    callback.resolve(loadedRecorderState);
                })
                .error(error -> {
                    // The alert is shown here, so callers such as initialize need not report the
                    // failure themselves.
                    alertManager.showAlertWithOKButton(ERROR_UNEXPECTED_TITLE, ERROR_UNEXPECTED_MESSAGE, null);
                    callback.reject(error);
                })
        );
    }

    /**
     * Delete everything that a pending state has created so it is removed from the app state
     */
    private Promise<Void> deletePendingStateAndDependencies() {
        return new Promise<>(callback -> {
            // Segments are read first because their ids are needed to delete their geo points; the
            // segment list and the state record are removed after them in the same batch.
            this.gpsRecorderStateService.loadSegmentsForGPSRecorderState(PENDING_STATE_ID)
                    .then(segmentsBelongingToPendingState -> {
                        List<Promise<Void>> deleteSegmentTasks = new ArrayList<>();
                        for (GPSRecorderSegment segment : segmentsBelongingToPendingState) {
                            deleteSegmentTasks.add(this.gpsRecorderStateService
                                    .deleteGeoPointsForGPSRecorderSegment(segment.getId()));
                        }
                        deleteSegmentTasks.add(this.gpsRecorderStateService
                                .deleteSegmentsForGPSRecorderState(PENDING_STATE_ID));
                        deleteSegmentTasks.add(this.gpsRecorderStateService
                                .deleteGPSRecorderState(PENDING_STATE_ID));

                        // Any failing deletion rejects the whole flush.
                        Promise.sequence(deleteSegmentTasks)
                                .then(results -> callback.resolve(null))
                                .error(error -> callback.reject(error));
                    })
                    .error(error -> callback.reject(error));
        });
    }

    /**
     * The subscribe function is empty, so a subscriber gets no value at subscription and only
     * receives states pushed by notifyObservers.
     */
    private class GPSRecorderObservable extends Observable<GPSRecorderState> {
        public GPSRecorderObservable() {
            super((observer) -> {});
        }

        @Override
        public Observable<GPSRecorderState> unsubscribe(Observer<GPSRecorderState> observer) {
            // Any single unsubscribe removes this whole observable from the recorder, so its
            // remaining observers stop receiving states too.
            observables.remove(this);
            return super.unsubscribe(observer);
        }
    }
}
