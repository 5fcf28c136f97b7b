/*
 * Coordinates device location services: it keeps location listeners in per-accuracy tiers, plus
 * orientation and geofence listeners, and each add or remove calls updateState to choose the
 * accuracy the DeviceGPSSystem runs at. Fixes arrive through the DeviceGPSSystemListener
 * callbacks, are cached as the last known location and passed to every location listener, while
 * timers post signal-acquisition events to the EventBus. Geofences are loaded from a file on an
 * async task, deduplicated, and sorted by distance so at most 20 of the nearest stay active on the
 * device, then saved again after each reranking. A single instance is built by instanciate and
 * read through getInstance.
 */
package com.raldelio.ondagocommon.gps;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.datasource.converter.V2.V2GeofenceConverter;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.event.EventBus;
import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.gps.Geofence;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.ui.control.AlertWithOkButtonControl;
import com.raldelio.ondagocommon.utils.GPSUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class GPSManager implements DeviceGPSSystem.DeviceGPSSystemListener {

    /**
     * Milliseconds after updates start before UNABLE_TO_ACQUIRE_GPS_SIGNAL is posted. Any fix
     * cancels this timer in handleNewLocation, and the task also checks acquiringGPSSignal, so the
     * event is posted only when no fix arrived in that time.
     */
    private static final int GPS_SIGNAL_ACQUISITION_TIMEOUT = 120000;
    /**
     * Delay in milliseconds before GPS_SIGNAL_ACQUISITION_STARTED is posted;
     * flagGPSSignalAsAcquired cancels it, so a good fix within 2000 ms means the started event is
     * never posted.
     */
    private static final int START_ACQUIRING_GPS_SIGNAL_DELAY = 2000;
    /**
     * After a fix that does not end acquisition, a task runs this many milliseconds later and
     * marks the signal acquired if acquisition is still flagged.
     */
    private static final int BETTER_GPS_ACCURACY_TIMEOUT = 5000;
    /**
     * Limit on geofences kept active on the device. Beyond it, manageRegisteredGeofences
     * deactivates the farthest ones and subscribes to significant-change fixes so it can rerank
     * them as the user moves.
     */
    public static final int MAX_REGISTERED_GEOFENCES = 20;
    /**
     * In milliseconds: a geofence the user is inside when it is registered triggers
     * handleRegisterGeofenceAtCurrentLocation only if its entry was not recorded within this
     * window.
     */
    private static final int TRIGGER_TRESHOLD_WHEN_REGISTERING_GEOFENCE = 5000;

    /**
     * Receivers of location fixes. Each is stored under one GPSAccuracy tier, and the highest tier
     * that has any listener sets the accuracy the device runs at.
     */
    public interface GPSManagerLocationListener {
        /**
         * A smaller accuracy value counts as better here: updateLastKnownLocation accepts 100 or
         * less, and handleNewLocation ends acquisition below 50.
         */
        void handleNewLocationReceived(Location location, double bearing, double accuracy, boolean lastKnownLocationFromGPS);
        void handleGPSAvailability(boolean gpsAvailable);
    }

    public interface GPSManagerOrientationListener {
        void handleNewHeadingReceived(double heading, double accuracy);
        void handleNewBearingReceived(double bearing, double accuracy);
    }

    /**
     * handleRegisterGeofenceAtCurrentLocation is raised by this class when a geofence being
     * registered already contains the last known location; entering and exiting are relayed from
     * the device.
     */
    public interface GPSManagerGeofenceListener {
        void handleRegisterGeofenceAtCurrentLocation(String id);
        void handleEnteringGeofence(String geofenceId);
        void handleExitingGeofence(String geofenceId);
    }

    /**
     * At most one is held at a time. It is told of every raw fix and of every
     * setLiveLocationOnMapBox call.
     */
    public interface GPSManagerLiveLocationListener {
        void handleNewGPSLocation(GPSLocation liveLocationFromGPS);
        void handleLiveLocationUpdate();
    }

    /**
     * Result of askForGPSAccessPermission. handleDone reports availability after any prompt is
     * closed, and handleNavigateToAppSettings fires when the user picks the settings button.
     */
    public interface AskForGpsEnabledCallback {
        void handleDone(boolean enabled, GPSAccessPermission permission);
        void handleNavigateToAppSettings();
    }

    /**
     * Called once the background-usage notice is closed or skipped; it may run at once or later
     * from the alert's close handler.
     */
    public interface DoneCallback {
        void handleDone();
    }

    //region private properties


    private GPSSystemState locationUpdateState = GPSSystemState.STOPPED;
    /**
     * The constructor creates lists for ONLY_SIGNIFICANT_CHANGES, LOW, MEDIUM and HIGH only, so
     * callers pass one of these tiers; UNCHANGED has no list.
     */
    private final Map<GPSAccuracy, List<GPSManagerLocationListener>> locationListeners;
    private final List<GPSManagerOrientationListener> orientationListeners;
    private final List<GPSManagerGeofenceListener> geofenceListeners;
    /**
     * Null until the main-thread step of loadRegisteredGeofences runs, then a synchronized list
     * that manageRegisteredGeofences reorders nearest-first whenever a location is known.
     */
    private List<Geofence> registeredGeofences;
    /**
     * Tracks whether orientation updates are running, so updateState starts or stops them only
     * when the listener list becomes non-empty or empty.
     */
    private boolean headingUpdatesStarted;
    /**
     * Same role as headingUpdatesStarted, for geofence transition updates.
     */
    private boolean geofenceUpdatesStarted;

    /**
     * Filled lazily from the device by getLastKnownLocation and replaced by each
     * handleNewLocation.
     */
    private GPSLocation lastKnownLocation;
    private boolean lastKnownLocationFromGPS;
    /**
     * Geofence id to the system time in milliseconds when registerGeofence last found the user
     * inside it; compared with TRIGGER_TRESHOLD_WHEN_REGISTERING_GEOFENCE.
     */
    private Map<String, Long> lastEnteredGeofencesTimestamp = new HashMap<>();

    /**
     * True from internalStartLocationUpdates until flagGPSSignalAsAcquired or stopLocationUpdates;
     * read by timer tasks to decide whether to post their events.
     */
    private boolean acquiringGPSSignal;
    private Timer startAcquiringGPSSignalTimer;
    private Timer gpsAcquisitionTimeoutTimer;
    /**
     * Shared by every better-accuracy task; stopLocationUpdates does not cancel it, so each task
     * checks acquiringGPSSignal when it runs.
     */
    private final Timer betterGPSAccuracyTimer = new Timer();

    /**
     * Set from outside through setLiveLocationOnMapBox and kept apart from lastKnownLocation,
     * which only device fixes update.
     */
    private GPSLocation liveLocationOnMapBox;

    private GPSManagerLiveLocationListener liveLocationlistener;

    /**
     * Volatile because the refresh timeout clears it on the Timer thread while
     * updateRegisteredGeofences waits for it on the caller's thread.
     */
    private volatile boolean updatingLastKnownLocation;
    /**
     * Holds the pending 5000 ms timeout of updateLastKnownLocation so a new call can cancel it
     * before scheduling another.
     */
    private Timer updatingLastKnownLocationTimer;

    /**
     * True while one of the usage alerts is open; callbacks arriving meanwhile are queued instead
     * of opening a second alert.
     */
    private boolean gpsPermissionAlertDisplayed;
    /**
     * Callbacks waiting on the open alert; the close handler runs them from a copy and then clears
     * the list.
     */
    private List<DoneCallback> notifyUserForGPSBackgroundUsageCallbacks = new ArrayList<>();


    //endregion

    //region private helper properties

    private final DeviceGPSSystem gpsSystem;
    private final EventBus eventBus;
    private final FileManager fileManager;
    private final ResourceManager resourceManager;
    private final AlertManager alertManager;
    private final AppStateManager appStateManager;
    private final Environment environment;
    private final NavigationManager navigationManager;
    private final V2GeofenceConverter geofenceConverter;
    private final AsyncManager asyncManager;

    //endregion


    private static GPSManager INSTANCE;

    /**
     * Each call builds a new manager that becomes the device system's listener and starts its own
     * geofence load, replacing any earlier instance.
     */
    public static void instanciate(DeviceGPSSystem gpsSystem,
                                   EventBus eventBus,
                                   FileManager fileManager,
                                   AsyncManager asyncManager,
                                   ResourceManager resourceManager,
                                   AlertManager alertManager,
                                   AppStateManager appStateManager,
                                   Environment environment,
                                   NavigationManager navigationManager) {
        INSTANCE = new GPSManager(gpsSystem, eventBus, fileManager, asyncManager, resourceManager, alertManager, appStateManager, environment, navigationManager);
    }

    /**
     * Returns null until instanciate has been called.
     */
    public static GPSManager getInstance() {
        return INSTANCE;
    }

    public GPSLocation getLiveLocationOnMapBox() {
        return liveLocationOnMapBox;
    }

    /**
     * Stores the position and then tells the live listener, if any, through
     * handleLiveLocationUpdate.
     */
    public void setLiveLocationOnMapBox(GPSLocation liveLocationOnMapBox) {
        this.liveLocationOnMapBox = liveLocationOnMapBox;

        if (liveLocationlistener != null) {
            liveLocationlistener.handleLiveLocationUpdate();
        }
    }

    public void setLiveLocationlistener(GPSManagerLiveLocationListener liveLocationlistener) {
        this.liveLocationlistener = liveLocationlistener;
    }

    public void removeLiveLocationlistener() {
        this.liveLocationlistener = null;
    }

    /**
     * Registers itself with the device first, builds the four tier lists, then schedules the
     * geofence load once on the AsyncManager, so registeredGeofences is still null when the
     * constructor returns.
     */
    private GPSManager(DeviceGPSSystem gpsSystem,
                       EventBus eventBus,
                       FileManager fileManager,
                       AsyncManager asyncManager,
                       ResourceManager resourceManager,
                       AlertManager alertManager,
                       AppStateManager appStateManager,
                       Environment environment,
                       NavigationManager navigationManager)  {
        this.gpsSystem = gpsSystem;
        this.eventBus = eventBus;
        this.fileManager = fileManager;
        this.resourceManager = resourceManager;
        this.alertManager = alertManager;
        this.appStateManager = appStateManager;
        this.environment = environment;
        this.navigationManager = navigationManager;
        this.asyncManager = asyncManager;
        geofenceConverter = new V2GeofenceConverter();

        gpsSystem.setListener(this);

        this.locationListeners = new HashMap<>();
        locationListeners.put(GPSAccuracy.ONLY_SIGNIFICANT_CHANGES, new ArrayList<GPSManagerLocationListener>());
        locationListeners.put(GPSAccuracy.LOW, new ArrayList<GPSManagerLocationListener>());
        locationListeners.put(GPSAccuracy.MEDIUM, new ArrayList<GPSManagerLocationListener>());
        locationListeners.put(GPSAccuracy.HIGH, new ArrayList<GPSManagerLocationListener>());

        this.orientationListeners = new ArrayList<>();
        this.geofenceListeners = new ArrayList<>();

        asyncManager.executeOnce(new AsyncManagerTask() {
            @Override
            protected void doExecute() {
                loadRegisteredGeofences();
            }
        });
    }

    /**
     * Maps a null answer from the device to NOT_SPECIFIED_YET_BY_USER, so callers never receive
     * null.
     */
    public GPSAccessPermission getCurrentPermission() {
        GPSAccessPermission value = gpsSystem.getCurrentPermission();
        return value == null ? GPSAccessPermission.NOT_SPECIFIED_YET_BY_USER : value;
    }

    /**
     * Asks the device for permission. If it is granted and GPS is on, handleDone(true) is called
     * at once. If it is granted but GPS is off, iOS shows a settings alert, and other systems
     * first try startGPSSettings and fall back to the same alert. If it is refused, a permission
     * alert is shown. In each alert, the settings button opens app permissions and calls
     * handleNavigateToAppSettings, and the not-now button reports current availability.
     */
    public void askForGPSAccessPermission(final AskForGpsEnabledCallback callback) {

        gpsSystem.askForGPSAccessPermission(new DeviceGPSSystem.AskForPermissionCallback() {
            @Override
            public void handleSuccess(final GPSAccessPermission permission) {
                // NEVER, NOT_SPECIFIED_YET_BY_USER and a null permission all fall to the
                // permission alert in the else branch.
                if (permission != null && (GPSAccessPermission.ALWAYS.equals(permission) || GPSAccessPermission.WHEN_APP_IS_ACTIVE.equals(permission) || GPSAccessPermission.ONCE.equals(permission))) {
                    if (isGPSAvailable()) {
                        callback.handleDone(true, permission);
                    } else if (environment.operatingSystem() == Environment.OperatingSystem.IOS) {
                        alertManager.showAlertWithButtons(
                                resourceManager.getString(GPSResources.GPS_NOT_AVAILABLE_TITLE),
                                resourceManager.getString(GPSResources.GPS_NOT_AVAILABLE_MESSAGE),
                                resourceManager.getString(GPSResources.GO_TO_SETTINGS_BUTTON),
                                null,
                                resourceManager.getString(GPSResources.NOT_NOW_BUTTON), new AlertWithButtonsControl.OnCloseListener() {
                                    @Override
                                    public void onCloseWithPositiveActionButton() {
                                        navigationManager.navigateToApplicationPermissions();
                                        callback.handleNavigateToAppSettings();
                                    }

                                    // No neutral label is passed to the alert, so this handler is
                                    // left empty.
                                    @Override
                                    public void onCloseWithNeutralActionButton() {

                                    }

                                    @Override
                                    public void onCloseWithCancelButton() {
                                        callback.handleDone(isGPSAvailable(), permission);
                                    }
                                });

                    } else {
                        // Asks the device to turn location on; on success it reports whatever
                        // isGPSAvailable returns afterwards rather than assuming true.
                        gpsSystem.startGPSSettings(new DeviceGPSSystem.GpsStartedCallback() {

                            @Override
                            public void handleSuccess() {
                                callback.handleDone(isGPSAvailable(), permission);
                            }

                            @Override
                            public void handleFailure() {
                                alertManager.showAlertWithButtons(
                                        resourceManager.getString(GPSResources.GPS_NOT_AVAILABLE_TITLE),
                                        resourceManager.getString(GPSResources.GPS_NOT_AVAILABLE_MESSAGE),
                                        resourceManager.getString(GPSResources.GO_TO_SETTINGS_BUTTON),
                                        null,
                                        resourceManager.getString(GPSResources.NOT_NOW_BUTTON), new AlertWithButtonsControl.OnCloseListener() {
                                            @Override
                                            public void onCloseWithPositiveActionButton() {
                                                navigationManager.navigateToApplicationPermissions();
                                                callback.handleNavigateToAppSettings();
                                            }

                                            @Override
                                            public void onCloseWithNeutralActionButton() {

                                            }

                                            @Override
                                            public void onCloseWithCancelButton() {
                                                callback.handleDone(isGPSAvailable(), permission);
                                            }
                                        });
                            }
                        });
                    }
                } else {
                    alertManager.showAlertWithButtons(
                            resourceManager.getString(GPSResources.GPS_ACCESS_PERMISSIONS_NOT_AVAILABLE_TITLE),
                            resourceManager.getString(GPSResources.GPS_ACCESS_PERMISSIONS_NOT_AVAILABLE_MESSAGE),
                            resourceManager.getString(GPSResources.GO_TO_SETTINGS_BUTTON),
                            null,
                            resourceManager.getString(GPSResources.NOT_NOW_BUTTON), new AlertWithButtonsControl.OnCloseListener() {
                                @Override
                                public void onCloseWithPositiveActionButton() {
                                    navigationManager.navigateToApplicationPermissions();
                                    callback.handleNavigateToAppSettings();
                                }

                                @Override
                                public void onCloseWithNeutralActionButton() {

                                }

                                @Override
                                public void onCloseWithCancelButton() {
                                    callback.handleDone(isGPSAvailable(), permission);
                                }
                            });
                }
            }

            @Override
            public void handleFailure(OndagoError error) {
                // On a device failure only an OK alert is shown, with no close listener, so the
                // caller's callback is not invoked on this path.
                alertManager.showAlertWithOKButton(
                        resourceManager.getString(GPSResources.GPS_NOT_AVAILABLE_TITLE),
                        resourceManager.getString(GPSResources.GPS_NOT_AVAILABLE_MESSAGE),
                        null);
            }
        });
    }

    /**
     * Stops device location updates only; the listener lists and locationUpdateState are left as
     * they are.
     */
    public void unSetup() {
        gpsSystem.stopListeningForLocationUpdates();
    }

    /**
     * Adds the listener once and recomputes the device state. If updates are then running, the
     * cached location is replayed at once with bearing 0 and accuracy 1000, so the newcomer gets a
     * value before the next fix. That accuracy is above 100, so the refresh listener of
     * updateLastKnownLocation ignores the replay.
     */
    public GPSManagerLocationListener addLocationListener(GPSManagerLocationListener listener, GPSAccuracy gpsAccuracy) {
        List<GPSManagerLocationListener> listeners = locationListeners.get(gpsAccuracy);
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            updateState();

            // updateState leaves the state STOPPED when GPS is disabled or no tier needs it, and
            // then no replay happens.
            if (locationUpdateState == GPSSystemState.STOPPED) return listener;

            Location lastKnownLocation = null;
            if (getLastKnownLocation() != null) {
                lastKnownLocation = getLastKnownLocation().getLocation();
            }
            if (lastKnownLocation != null) {
                listener.handleNewLocationReceived(lastKnownLocation, 0, 1000, lastKnownLocationFromGPS);
            }
        }
        return listener;
    }

    /**
     * Removes the listener from the first tier list that holds it and stops there; updateState
     * runs even when nothing was removed.
     */
    public boolean removeLocationListener(GPSManagerLocationListener listener) {
        boolean result = false;
        if (listener == null) return false;

        for(GPSAccuracy accuracy : locationListeners.keySet()) {
            List<GPSManagerLocationListener> listeners = locationListeners.get(accuracy);
            // HashMap key order is not defined, so the order in which tiers are searched is not
            // fixed.
            result = listeners.remove(listener);
            if(result) break;
        }

        updateState();
        return result;
    }

    /**
     * The first orientation listener makes updateState start heading updates, and the last removal
     * stops them.
     */
    public GPSManagerOrientationListener addOrientationListener(GPSManagerOrientationListener listener) {
        if (listener != null && !orientationListeners.contains(listener)) {
            orientationListeners.add(listener);
            updateState();
        }
        return listener;
    }

    public boolean removeOrientationListener(GPSManagerOrientationListener listener) {
        if (listener == null) return false;
        boolean result = orientationListeners.remove(listener);
        updateState();
        return result;
    }

    /**
     * The first geofence listener makes updateState start transition updates on the device.
     */
    public GPSManagerGeofenceListener addGeofenceListener(GPSManagerGeofenceListener listener) {
        if (listener != null && !geofenceListeners.contains(listener)) {
            geofenceListeners.add(listener);
            updateState();
        }
        return listener;
    }

    public boolean removeGeofenceListener(GPSManagerGeofenceListener listener) {
        if (listener == null) return false;
        boolean result = geofenceListeners.remove(listener);
        updateState();
        return result;
    }

    /**
     * The device is queried only while nothing is cached and usage is allowed; its answer is
     * cached even when null, and a null cache is queried again on the next call.
     */
    public GPSLocation getLastKnownLocation() {
        if (lastKnownLocation != null) return lastKnownLocation;

        if (gpsSystem.isGPSUsageAllowed()) {
            lastKnownLocation = gpsSystem.getLastKnownLocation();
            return lastKnownLocation;
        }

        return null;
    }

    /**
     * Only one refresh runs at a time; while one is pending, further calls return without ever
     * calling their callback. The flag is set before the LOW listener is added, so updateState
     * restarts device updates even when the tier is unchanged. The first fix with accuracy of 100
     * or less goes to the callback; if none arrives within 5000 ms the timer ends the refresh and
     * the callback is not called.
     */
    public void updateLastKnownLocation(final GPSManagerLocationListener callback) {
        if(updatingLastKnownLocation) return;
        updatingLastKnownLocation = true;

        final GPSManagerLocationListener listener = new GPSManagerLocationListener() {
            @Override
            public void handleNewLocationReceived(Location location, double bearing, double accuracy, boolean lastKnownLocationFromGPS) {
                // For example, the 1000 replayed by addLocationListener is ignored, while a fix at
                // 65 removes the listener and is passed on.
                if (accuracy <= 100) {
                    removeLocationListener(this);
                    updatingLastKnownLocation = false;

                    if (callback != null) {
                        callback.handleNewLocationReceived(location, bearing, accuracy, lastKnownLocationFromGPS);
                    }
                }
            }

            @Override
            public void handleGPSAvailability(boolean gpsAvailable) {
            }
        };
        // The listener is removed on the main thread in both the success path and the timeout
        // path, which keeps it off the lists once the refresh ends.
        addLocationListener(listener, GPSAccuracy.LOW);

        // Cancels any previous timeout so only the latest refresh can time out.
        if(updatingLastKnownLocationTimer != null) {
            updatingLastKnownLocationTimer.cancel();
            updatingLastKnownLocationTimer = null;
        }

        updatingLastKnownLocationTimer = new Timer();
        updatingLastKnownLocationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. The flag check keeps it from removing the listener a
                // second time after a fix already completed the refresh. The flag is cleared here,
                // which ends the wait in updateRegisteredGeofences; the listener is removed on the
                // main thread, where the listener lists and the state are changed.
                if(updatingLastKnownLocation) {
                    updatingLastKnownLocation = false;
                    updatingLastKnownLocationTimer = null;
                    asyncManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            removeLocationListener(listener);
                        }
                    });
                }
            }
        }, 5000);
    }

    /**
     * Returns -1 when no location is known; otherwise the distance in meters from GPSUtils.
     */
    public float getDistanceTo(Location location) {
        GPSLocation gpsLocation = getLastKnownLocation();
        if (gpsLocation == null || gpsLocation.getLocation() == null) return -1;
        
        return GPSUtils.getDistanceInMeters(gpsLocation.getLocation(), location);
    }

    /**
     * For each geofence: marks it inactive, replaces any entry with the same id (unregistering
     * that one on the device), appends it, and checks whether the user is already inside. After
     * the usage notice, device updates restart with UNCHANGED accuracy and ALWAYS permission, and
     * the list is reranked. registeredGeofences must already be loaded, since findGeofence and add
     * read it.
     */
    public void registerGeofences(List<Geofence> geofences) {
        if (geofences == null || geofences.size() == 0) return;

        for (final Geofence geofence : geofences) {
            // Marking it inactive makes manageRegisteredGeofences treat it as not yet on the
            // device, so it is sent again if it falls within the nearest 20.
            geofence.setActive(false);
            Geofence existingGeofence = findGeofence(geofence.getId(), null);
            if (existingGeofence != null) {
                registeredGeofences.remove(existingGeofence);
                gpsSystem.unregisterGeofence(geofence.getId());
            }
            registeredGeofences.add(geofence);

            Location lastKnownLocation = null;
            if (getLastKnownLocation() != null) {
                lastKnownLocation = getLastKnownLocation().getLocation();
            }
            registerGeofence(lastKnownLocation, geofence);
        }

        notifyUserForGPSBackgroundUsage(new DoneCallback() {
            @Override
            public void handleDone() {
                gpsSystem.startListeningForLocationUpdates(GPSAccuracy.UNCHANGED,GPSAccessPermission.ALWAYS, appStateManager.isGPSAlwaysUsageAlertShown());
            }
        });

        manageRegisteredGeofences();
    }

    /**
     * Example: the user is inside and the last entry was 3000 ms ago, so no notice is sent but the
     * time is refreshed; at 6000 ms, or with no entry, listeners are told. Outside the radius
     * nothing happens and the stored time stays. Because each inside check refreshes the time,
     * checks repeated within 5000 ms of each other keep suppressing the notice.
     */
    private void registerGeofence(Location lastKnownLocation, Geofence geofence) {
        Long elapsedTime = 0L;
        Long lastTimeStamp = lastEnteredGeofencesTimestamp.get(geofence.getId());
        if (lastTimeStamp != null) {
            elapsedTime = System.currentTimeMillis() - lastTimeStamp;
        }
        if (lastKnownLocation != null && GPSUtils.isWithinRadius(lastKnownLocation, geofence.getLocation(), geofence.getRadiusInMeters())) {
            if(lastTimeStamp == null || elapsedTime > TRIGGER_TRESHOLD_WHEN_REGISTERING_GEOFENCE) {
                if (geofenceListeners != null) {
                    for (GPSManagerGeofenceListener geofenceListener : geofenceListeners) {
                        geofenceListener.handleRegisterGeofenceAtCurrentLocation(geofence.getId());
                    }
                }
            }
            lastEnteredGeofencesTimestamp.put(geofence.getId(), System.currentTimeMillis());
        }
    }

    /**
     * The device is told only if the geofence was active, since inactive ones were never sent. The
     * entry time is dropped even for an unknown id, and reranking may then activate a geofence
     * that had been beyond the 20.
     */
    public void unregisterGeofence(String id) {
        Geofence geofenceToRemove = findGeofence(id, null);
        if (geofenceToRemove != null) {
            registeredGeofences.remove(geofenceToRemove);
            if (geofenceToRemove.isActive()) {
                gpsSystem.unregisterGeofence(id);
            }
        }
        lastEnteredGeofencesTimestamp.remove(id);

        manageRegisteredGeofences();
    }

    /**
     * Returns at once when nothing is loaded or the list is empty. Otherwise it reruns the inside
     * check for every geofence, so current-location notices can fire again, then reranks.
     */
    public void updateRegisteredGeofences() {
        if (!areGeofencesPresent()) return;

        // wait until any pending last known location update has finished
        while(updatingLastKnownLocation) {

        }

        for(Geofence geofence : registeredGeofences) {
            Location location = null;
            if (getLastKnownLocation() != null) {
                location = getLastKnownLocation().getLocation();
            }
            registerGeofence(location, geofence);
        }

        manageRegisteredGeofences();
    }

    /**
     * Returns the field itself, not a copy, so callers see later reorderings and edits; it is null
     * before loading finishes.
     */
    public List<Geofence> getRegisteredGeofences() {
        return registeredGeofences;
    }

    /**
     * Only active geofences are counted, so a geofence beyond the nearest 20 is left out even when
     * the user is inside it; the result is empty when no location is known.
     */
    public List<Geofence> getGeofencesUserIsCurrentlyIn() {
        List<Geofence> result = new ArrayList<>();
        Location lastKnownLocation = null;
        if (getLastKnownLocation() != null) {
            lastKnownLocation = getLastKnownLocation().getLocation();
        }
        if (lastKnownLocation == null) return result;

        for(Geofence geofence : registeredGeofences) {
            if (geofence.isActive() && GPSUtils.isWithinRadius(lastKnownLocation, geofence.getLocation(), geofence.getRadiusInMeters())) {
                result.add(geofence);
            }
        }
        return result;
    }

    public boolean isGPSAvailable() {
        return gpsSystem.isGPSEnabled();
    }

    public boolean isGPSUsageAllowed() {
        return gpsSystem.isGPSUsageAllowed();
    }

    public boolean isGPSAlwaysUsageAllowed() {
        return gpsSystem.isGPSAlwaysUsageAllowed();
    }

    /**
     * With a known location: sorts nearest-first, keeps or activates the first 20, unregisters
     * active ones further down, sends the newly activated ones in one batch, and saves the list.
     * Example: with 25 geofences, three active ones now ranked 21 to 23 are unregistered and
     * deactivated. The last step runs even without a location: more than 20 geofences subscribes
     * geofenceListener at the significant-changes tier, otherwise it is removed.
     */
    private void manageRegisteredGeofences() {
        if (this.registeredGeofences == null) return;

        Location lastKnownLocation = null;
        if (getLastKnownLocation() != null) {
            lastKnownLocation = getLastKnownLocation().getLocation();
        }

        if (lastKnownLocation != null) {
            sortGeofenceByProximity(lastKnownLocation);

            // Counts slots taken so far, both already-active geofences and newly activated ones.
            int registeredGeofencesCount = 0;
            List<Geofence> geofencesToRegister = new ArrayList<>();

            // only the closest geofences are kept active on the device
            for (Geofence geofence : new ArrayList<>(this.registeredGeofences)) {
                if (geofence.isActive()) {
                    if (registeredGeofencesCount >= MAX_REGISTERED_GEOFENCES) {
                        gpsSystem.unregisterGeofence(geofence.getId());
                        geofence.setActive(false);
                        continue;
                    }
                } else {
                    // Inactive geofences past the limit stay inactive and take no slot.
                    if (registeredGeofencesCount >= MAX_REGISTERED_GEOFENCES) continue;

                    geofencesToRegister.add(geofence);
                    geofence.setActive(true);
                }

                registeredGeofencesCount++;
            }

            // Only geofences newly activated in this pass go to the device; those already active
            // are left registered.
            if (geofencesToRegister.size() > 0) {
                gpsSystem.registerGeofences(geofencesToRegister);
            }

            // Saving happens only here, so the file is rewritten only when a location allowed
            // reranking.
            saveRegisteredGeofences();
        }

        if (this.registeredGeofences.size() > MAX_REGISTERED_GEOFENCES) {
            addLocationListener(geofenceListener, GPSAccuracy.ONLY_SIGNIFICANT_CHANGES);
        }
        else {
            removeLocationListener(geofenceListener);
        }
    }

    /**
     * Sorts in place, computing both distances on every comparison; Collections.sort is stable, so
     * geofences at equal distance keep their order.
     */
    private void sortGeofenceByProximity(final Location userLocation) {
        if (this.registeredGeofences != null) {

            Collections.sort(this.registeredGeofences, new Comparator<Geofence>() {
                @Override
                public int compare(Geofence geofence0, Geofence geofence1) {
                    float distanceToLocation0 = GPSUtils.getDistanceInMeters(userLocation, geofence0.getLocation());
                    float distanceToLocation1 = GPSUtils.getDistanceInMeters(userLocation, geofence1.getLocation());
                    if (distanceToLocation0 < distanceToLocation1) return -1;
                    if (distanceToLocation0 > distanceToLocation1) return 1;
                    return 0;
                }
            });
        }
    }

    /**
     * With GPS disabled, updates stop and the state becomes STOPPED, and the orientation and
     * geofence flags are left as they are. Otherwise the highest non-empty tier sets the target,
     * and the device is restarted only when that target differs from the current state or a
     * refresh is pending. Example: LOW and HIGH listeners while running at low precision leads to
     * a stop and a restart at HIGH; removing the HIGH listener brings it back to LOW.
     */
    private void updateState() {
        if (!gpsSystem.isGPSEnabled()) {
            stopLocationUpdates();
            locationUpdateState = GPSSystemState.STOPPED;
            return;
        }

        if (locationUpdateState == null) {
            locationUpdateState = GPSSystemState.STOPPED;
        }

        GPSAccuracy newRequiredAccuracy = null;
        GPSSystemState newRequiredState = null;

        if(locationListeners.get(GPSAccuracy.HIGH).size() > 0) {
            if(locationUpdateState != GPSSystemState.STARTED_FOR_HIGH_PRECISION || updatingLastKnownLocation) {
                newRequiredAccuracy = GPSAccuracy.HIGH;
                newRequiredState = GPSSystemState.STARTED_FOR_HIGH_PRECISION;
            }
        }
        else if(locationListeners.get(GPSAccuracy.MEDIUM).size() > 0) {
            if(locationUpdateState != GPSSystemState.STARTED_FOR_MEDIUM_PRECISION|| updatingLastKnownLocation) {
                newRequiredAccuracy = GPSAccuracy.MEDIUM;
                newRequiredState = GPSSystemState.STARTED_FOR_MEDIUM_PRECISION;
            }
        }
        else if(locationListeners.get(GPSAccuracy.LOW).size() > 0) {
            if(locationUpdateState != GPSSystemState.STARTED_FOR_LOW_PRECISION|| updatingLastKnownLocation) {
                newRequiredAccuracy = GPSAccuracy.LOW;
                newRequiredState = GPSSystemState.STARTED_FOR_LOW_PRECISION;
            }
        }
        else if(locationListeners.get(GPSAccuracy.ONLY_SIGNIFICANT_CHANGES).size() > 0) {
            if(locationUpdateState != GPSSystemState.STARTED_FOR_ONLY_SIGNIFICANT_CHANGES|| updatingLastKnownLocation) {
                newRequiredAccuracy = GPSAccuracy.ONLY_SIGNIFICANT_CHANGES;
                newRequiredState = GPSSystemState.STARTED_FOR_ONLY_SIGNIFICANT_CHANGES;
            }
        }
        else {
            // With no location listeners, the accuracy value is only there to pass the null check;
            // the STOPPED target stops running updates and starts nothing.
            newRequiredAccuracy = GPSAccuracy.ONLY_SIGNIFICANT_CHANGES;
            newRequiredState = GPSSystemState.STOPPED;
        }

        if(newRequiredAccuracy != null && newRequiredState != null) {
            // Stopping first also resets the acquisition timers before a new start schedules them
            // again.
            if (locationUpdateState != GPSSystemState.STOPPED) {
                stopLocationUpdates();
            }

            if(newRequiredState != GPSSystemState.STOPPED) {
                startLocationUpdates(newRequiredAccuracy);
            }

            // The state is recorded at once, even though the actual start may wait for the usage
            // alert to close.
            locationUpdateState = newRequiredState;
        }


        if (orientationListeners.size() > 0 && !headingUpdatesStarted) {
            gpsSystem.startListeningForOrientationUpdates();
            headingUpdatesStarted = true;
        }
        else if (orientationListeners.size() == 0 && headingUpdatesStarted) {
            gpsSystem.stopListeningForOrientationUpdates();
            headingUpdatesStarted = false;
        }

        // Transition updates follow the geofence listener count alone, not whether any geofences
        // are registered.
        if (geofenceListeners.size() > 0 && !geofenceUpdatesStarted) {
            gpsSystem.startListeningForGeofencingTransitions();
            geofenceUpdatesStarted = true;
        }
        else if (geofenceListeners.size() == 0 && geofenceUpdatesStarted) {
            gpsSystem.stopListeningForGeofencingTransitions();
            geofenceUpdatesStarted = false;
        }
    }

    /**
     * The start is deferred until the background-usage notice is handled, so it may run later from
     * the alert's close handler.
     */
    private void startLocationUpdates(final GPSAccuracy accuracy) {
        notifyUserForGPSBackgroundUsage(new DoneCallback() {
            @Override
            public void handleDone() {
                internalStartLocationUpdates(accuracy);
            }
        });
    }

    /**
     * On Android, with no geofences, location usage not allowed and the notice never shown, a
     * background notice opens; with geofences, always-usage not allowed and that notice never
     * shown, an always notice opens. While an alert is open, callbacks queue; closing it runs them
     * all, clears the queue and records the notice as shown. Otherwise the callback runs at once.
     * On other systems the callback runs at once and the matching notice is only recorded as
     * shown.
     */
    public void notifyUserForGPSBackgroundUsage(final DoneCallback callback) {
        if (Environment.OperatingSystem.ANDROID.equals(environment.operatingSystem())) {
            if (!gpsPermissionAlertDisplayed && !appStateManager.isGPSBackgroundUsageAlertShown() && !areGeofencesPresent() && !isGPSUsageAllowed()) {
                gpsPermissionAlertDisplayed = true;

                notifyUserForGPSBackgroundUsageCallbacks.add(callback);
                alertManager.showAlertWithOKButton(
                        resourceManager.getString(GPSResources.GPS_BACKGROUND_USAGE_TITLE),
                        resourceManager.getString(GPSResources.GPS_BACKGROUND_USAGE_MESSAGE), new AlertWithOkButtonControl.OnCloseListener() {
                            @Override
                            public void handleClose() {
                                // The loop runs over a copy, so callbacks that queue further work
                                // cannot change the list while it is being walked.
                                for(final DoneCallback doneCallback : new ArrayList<>(notifyUserForGPSBackgroundUsageCallbacks)) {
                                    doneCallback.handleDone();
                                }
                                notifyUserForGPSBackgroundUsageCallbacks.clear();
                                appStateManager.setGPSBackgroundUsageAlertShown(true);
                                gpsPermissionAlertDisplayed = false;
                            }
                        });
            } else if (!gpsPermissionAlertDisplayed && !appStateManager.isGPSAlwaysUsageAlertShown() && areGeofencesPresent() && !isGPSAlwaysUsageAllowed()) {
                gpsPermissionAlertDisplayed = true;

                notifyUserForGPSBackgroundUsageCallbacks.add(callback);
                alertManager.showAlertWithOKButton(
                        resourceManager.getString(GPSResources.GPS_ALWAYS_USAGE_TITLE),
                        resourceManager.getString(GPSResources.GPS_ALWAYS_USAGE_MESSAGE), new AlertWithOkButtonControl.OnCloseListener() {
                            @Override
                            public void handleClose() {
                                for(final DoneCallback doneCallback : new ArrayList<>(notifyUserForGPSBackgroundUsageCallbacks)) {
                                    doneCallback.handleDone();
                                }
                                notifyUserForGPSBackgroundUsageCallbacks.clear();
                                appStateManager.setGPSAlwaysUsageAlertShown(true);
                                gpsPermissionAlertDisplayed = false;
                            }
                        });
            }
            else if (gpsPermissionAlertDisplayed) {
                notifyUserForGPSBackgroundUsageCallbacks.add(callback);
            }
            else {
                if (callback != null)
                    callback.handleDone();
            }
        }
        else {
            if(callback != null) {
                callback.handleDone();
                // No alert is shown on this path; the flags are set as if the notice had been
                // seen, which later changes the flag passed by internalStartLocationUpdates.
                if (!appStateManager.isGPSBackgroundUsageAlertShown() && !areGeofencesPresent() && !isGPSUsageAllowed()) {
                    appStateManager.setGPSBackgroundUsageAlertShown(true);
                } else if (!appStateManager.isGPSAlwaysUsageAlertShown() && areGeofencesPresent() && !isGPSAlwaysUsageAllowed()) {
                    appStateManager.setGPSAlwaysUsageAlertShown(true);
                }
            }
        }
    }

    /**
     * With geofences present it requests ALWAYS permission and passes whether the always notice
     * was shown; otherwise it requests WHEN_APP_IS_ACTIVE with the background notice flag. It then
     * flags acquisition and starts both timers. GPS is checked again because this may run after an
     * alert closes; if GPS is off by then, GPS_DISABLED is posted instead.
     */
    private void internalStartLocationUpdates(GPSAccuracy accuracy) {
        if(gpsSystem.isGPSEnabled()) {
            if (this.areGeofencesPresent()) {
                gpsSystem.startListeningForLocationUpdates(accuracy, GPSAccessPermission.ALWAYS, appStateManager.isGPSAlwaysUsageAlertShown());
            }
            else {
                gpsSystem.startListeningForLocationUpdates(accuracy, GPSAccessPermission.WHEN_APP_IS_ACTIVE, appStateManager.isGPSBackgroundUsageAlertShown());
            }
            acquiringGPSSignal = true;
            startAcquiringGPSSignalTimer();
            startGPSAcquisitionTimeoutTimer();
        }
        else {
            eventBus.post(new GPSManagerEvent(GPSManagerEvent.Type.GPS_DISABLED, false));
        }
    }

    private boolean areGeofencesPresent() {
        return (registeredGeofences != null && registeredGeofences.size() > 0);
    }

    /**
     * Posts GPS_STOPPED on every call, including from updateState when it finds GPS disabled.
     */
    private void stopLocationUpdates() {
        stopAcquiringGPSSignalTimer();
        stopGPSAcquisitionTimeoutTimer();
        gpsSystem.stopListeningForLocationUpdates();
        acquiringGPSSignal = false;
        eventBus.post(new GPSManagerEvent(GPSManagerEvent.Type.GPS_STOPPED, false));
    }

    /**
     * Cancels only the start-delay timer; the timeout timer is stopped by handleNewLocation on
     * every fix.
     */
    private void flagGPSSignalAsAcquired() {
        stopAcquiringGPSSignalTimer();
        acquiringGPSSignal = false;
        eventBus.post(new GPSManagerEvent(GPSManagerEvent.Type.GPS_SIGNAL_ACQUIRED, false));
    }

    /**
     * Cancels any pending timer first, so at most one start event is waiting.
     */
    private void startAcquiringGPSSignalTimer() {
        stopAcquiringGPSSignalTimer();
        startAcquiringGPSSignalTimer = new Timer();
        startAcquiringGPSSignalTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                eventBus.post(new GPSManagerEvent(GPSManagerEvent.Type.GPS_SIGNAL_ACQUISITION_STARTED, false));
            }
        }, START_ACQUIRING_GPS_SIGNAL_DELAY);
    }

    private void stopAcquiringGPSSignalTimer() {
        if (startAcquiringGPSSignalTimer != null) {
            startAcquiringGPSSignalTimer.cancel();
            startAcquiringGPSSignalTimer = null;
        }
    }

    /**
     * The task runs on the Timer thread and posts only if acquisition is still flagged when it
     * fires.
     */
    private void startGPSAcquisitionTimeoutTimer() {
        stopGPSAcquisitionTimeoutTimer();
        gpsAcquisitionTimeoutTimer = new Timer();
        gpsAcquisitionTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (acquiringGPSSignal) {
                    eventBus.post(new GPSManagerEvent(GPSManagerEvent.Type.UNABLE_TO_ACQUIRE_GPS_SIGNAL, false));
                }
            }
        }, GPS_SIGNAL_ACQUISITION_TIMEOUT);
    }

    private void stopGPSAcquisitionTimeoutTimer() {
        if (gpsAcquisitionTimeoutTimer != null) {
            gpsAcquisitionTimeoutTimer.cancel();
            gpsAcquisitionTimeoutTimer = null;
        }
    }

    /**
     * Runs on the async task started by the constructor, which reads the file; the list is then
     * set up on the main thread, where the geofences and the listener state are changed.
     * registeredGeofences stays null until then. Duplicates are removed before ranking, so
     * duplicates never take one of the 20 active slots.
     */
    private void loadRegisteredGeofences() {
        final JSONList registeredGeofencesJSONList = fileManager.loadRegisteredGeofencesFile();
        asyncManager.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A missing file gives an empty list, so areGeofencesPresent is false rather than
                // the list staying null.
                if (registeredGeofencesJSONList == null) {
                    registeredGeofences = Collections.synchronizedList(new ArrayList<Geofence>());
                } else {
                    List<Geofence> geofencesInFile = geofenceConverter.convert(registeredGeofencesJSONList);
                    registeredGeofences = Collections.synchronizedList(geofencesInFile);
                }

                // Deduplication runs before reranking so each id takes at most one of the active
                // slots, and reranking runs before the device registration that follows.
                cleanUpRegisteredGeofences();
                manageRegisteredGeofences();
                registerActiveGeofences();
            }
        });
    }

    /**
     * Converts a copy, so the synchronized list is not walked while the converter runs; it runs
     * after every rerank that had a location.
     */
    private void saveRegisteredGeofences() {
        if (this.registeredGeofences == null) return;

        ArrayList<Geofence> listCopy = new ArrayList<>(registeredGeofences);
        JSONList jsonListToSave = geofenceConverter.convert(listCopy);
        fileManager.saveRegisterdGeofencesFile(jsonListToSave);
    }

    /**
     * Walks a copy and returns the first geofence whose id matches, skipping the excluded
     * instance; id must be non-null, since equals is called on it.
     */
    private Geofence findGeofence(String id, Geofence geofenceToExclude) {
        for(Geofence geofence : new ArrayList<>(registeredGeofences)) {
            if (id.equals(geofence.getId())) {
                if (geofenceToExclude == null) return geofence;
                if (!geofenceToExclude.equals(geofence)) return geofence;
            }
        }
        return null;
    }

    /**
     * Groups geofences by id in list order and removes all but the last in each group, so later
     * entries win; for example ids A, B, A leave B, A. Entries with a null id are removed as well.
     */
    private void cleanUpRegisteredGeofences() {
        if(registeredGeofences == null) return;

        List<Geofence> geofencesToRemove = new ArrayList<>();
        Map<String,List<Geofence>> geofenceSortById = new HashMap<>();

        for(Geofence geofence : registeredGeofences) {
            if(geofence.getId() == null) {
                geofencesToRemove.add(geofence);
            }
            List<Geofence> geofencesWithSameName = geofenceSortById.get(geofence.getId());
            if(geofencesWithSameName == null) {
                geofencesWithSameName = new ArrayList<>();
                geofenceSortById.put(geofence.getId(), geofencesWithSameName);
            }
            geofencesWithSameName.add(geofence);
        }

        // keep only the last geofence for each id
        for(List<Geofence> geofencesWithSameName :geofenceSortById.values()) {
            if(geofencesWithSameName.size() > 1) {
                for(int i = 0; i < geofencesWithSameName.size() - 1 ; i++) {
                    geofencesToRemove.add(geofencesWithSameName.get(i));
                }
            }
        }

        for(Geofence geofence : geofencesToRemove) {
            registeredGeofences.remove(geofence);
        }
    }

    private void registerActiveGeofences() {
        if(registeredGeofences != null) {
            gpsSystem.registerGeofences(registeredGeofences);
        }
    }

    ////region geofenceListener

    private GPSManagerLocationListener geofenceListener = new GPSManagerLocationListener() {

        @Override
        public void handleNewLocationReceived(Location location, double bearing, double accuracy, boolean lastKnownLocationFromGPS) {
            // Each fix reranks the list, so nearer geofences take the device slots as the user
            // moves; this listener is subscribed only while more than 20 geofences are registered.
            manageRegisteredGeofences();
        }

        @Override
        public void handleGPSAvailability(boolean gpsAvailable) {
        }

    };

    //endregion

    //region Events from DeviceGPSSystem

    @Override
    public void handleGPSAvailability(boolean gpsAvailable) {
        // GPS_DISABLED is posted only when GPS becomes unavailable; becoming available posts no
        // event but still reaches the listeners.
        if (!gpsAvailable) {
            eventBus.post(new GPSManagerEvent(GPSManagerEvent.Type.GPS_DISABLED, false));
        }

        // Every tier's listeners are told, from a copy, as for a new location.
        Collection<GPSManagerLocationListener> clonedList = new ArrayList<>();
        for (GPSAccuracy accuracyKey : locationListeners.keySet()) {
            clonedList.addAll(locationListeners.get(accuracyKey));
        }

        for (GPSManagerLocationListener listener : clonedList) {
            listener.handleGPSAvailability(gpsAvailable);
        }
    }

    @Override
    public void handleNewLocation(Location location, double bearing, double accuracy, boolean lastKnownLocationFromGPS) {
        // While acquiring, a fix below 50 ends acquisition at once; any other fix schedules a
        // check 5000 ms later. Example: a fix at 30 marks the signal acquired now, while a fix at
        // 80 does so after 5 s if acquisition is still flagged. A task is scheduled for every such
        // fix, even after acquisition has ended.
        if(acquiringGPSSignal && accuracy < 50) {
            flagGPSSignalAsAcquired();
        }
        else {
            betterGPSAccuracyTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (acquiringGPSSignal) {
                        flagGPSSignalAsAcquired();
                    }
                }
            }, BETTER_GPS_ACCURACY_TIMEOUT);
        }

        // Any fix, however coarse, cancels the two-minute timeout.
        stopGPSAcquisitionTimeoutTimer();

        // The cache is replaced before listeners are called, so a listener reading
        // getLastKnownLocation sees this fix.
        lastKnownLocation = new GPSLocation(location, bearing, accuracy);

        if(liveLocationlistener  != null) {
            liveLocationlistener.handleNewGPSLocation(lastKnownLocation);
        }

        this.lastKnownLocationFromGPS = lastKnownLocationFromGPS;
        // Listeners are called from a combined copy, because some remove themselves during the
        // call, as the updateLastKnownLocation listener does.
        ArrayList<GPSManagerLocationListener> aggregatedList = new ArrayList<>();

        for(GPSAccuracy accuracyKey : locationListeners.keySet()) {
            aggregatedList.addAll(locationListeners.get(accuracyKey));
        }

        for (GPSManagerLocationListener listener : aggregatedList) {
            listener.handleNewLocationReceived(location, bearing, accuracy, lastKnownLocationFromGPS);
        }
    }

    @Override
    public void handleNewHeading(double heading, double accuracy) {
        // Walks a copy so orientation listeners may remove themselves while being notified.
        for (GPSManagerOrientationListener listener : new ArrayList<>(orientationListeners)) {
            listener.handleNewHeadingReceived(heading, accuracy);
        }
    }

    @Override
    public void handleNewBearing(double bearing, double accuracy) {
        for (GPSManagerOrientationListener listener : new ArrayList<>(orientationListeners)) {
            listener.handleNewBearingReceived(bearing, accuracy);
        }
    }

    @Override
    public void handleEnteringGeofence(String geofenceId) {
        // Walks the live list rather than a copy, unlike the orientation handlers.
        for (GPSManagerGeofenceListener listener : geofenceListeners) {
            listener.handleEnteringGeofence(geofenceId);
        }
    }

    @Override
    public void handleExitingGeofence(String geofenceId) {
        for (GPSManagerGeofenceListener listener : geofenceListeners) {
            listener.handleExitingGeofence(geofenceId);
        }
    }



    //endregion

    //region enums

    public enum GPSAccuracy {
        /**
         * UNCHANGED is passed to the device only by registerGeofences and has no listener list of
         * its own.
         */
        UNCHANGED(-1),
        ONLY_SIGNIFICANT_CHANGES(0),
        LOW(1),
        MEDIUM(2),
        HIGH(3);

        private int value;
        /**
         * Reverse lookup from the int value, filled once in the static block below.
         */
        private static Map<Integer, GPSAccuracy> map = new HashMap<>();

        static {
            for (GPSAccuracy accuracy : GPSAccuracy.values()) {
                map.put(accuracy.value, accuracy);
            }
        }

        private GPSAccuracy(int value) {
            this.value = value;
        }

        /**
         * Overloads the generated valueOf(String); an int with no matching constant, such as 4,
         * returns null.
         */
        public static GPSAccuracy valueOf(int accuracy) {
            return map.get(accuracy);
        }

        public int getValue() {
            return value;
        }
    }

    public enum GPSAccessPermission {
        NOT_SPECIFIED_YET_BY_USER,
        NEVER,
        ONCE,
        WHEN_APP_IS_ACTIVE,
        ALWAYS
    }

    /**
     * Each state matches one listener tier; updateState compares the current state with the one
     * for the highest non-empty tier.
     */
    private enum GPSSystemState {
        STOPPED,
        STARTED_FOR_ONLY_SIGNIFICANT_CHANGES,
        STARTED_FOR_LOW_PRECISION,
        STARTED_FOR_MEDIUM_PRECISION,
        STARTED_FOR_HIGH_PRECISION
    }


    //endregion
}
