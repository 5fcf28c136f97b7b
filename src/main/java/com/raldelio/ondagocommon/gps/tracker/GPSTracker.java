/*
 * Records the device's GPS positions while tracking runs, keeps them in offline storage, and
 * uploads them in batches to up to two servers when the device's registration allows it. start()
 * checks GPS permission, loads the server configuration and the registration state, runs an
 * optional workflow and then subscribes to location and bearing updates; stop() reverses this and
 * forces a final upload. Each location that passes a distance, heading and time filter becomes a
 * cached record carrying the persisted tracker state's custom fields. Tuning values resolve from
 * local overrides, then loaded configuration, then built-in defaults.
 */
package com.raldelio.ondagocommon.gps.tracker;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.application.gpstracker.GPSTrackerResources;
import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.async.AsyncManagerTask;
import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.data.offline.OfflineDataStorage;
import com.raldelio.ondagocommon.data.offline.OfflineRecord;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.gps.GPSManager;
import com.raldelio.ondagocommon.gps.TimeDistanceProfileGPSFilter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.GPSTrackerConfig;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.network.NetworkManager;
import com.raldelio.ondagocommon.network.NetworkRequest;
import com.raldelio.ondagocommon.network.NetworkResponse;
import com.raldelio.ondagocommon.promise.Promise;
import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;
import com.raldelio.ondagocommon.service.BaseOndagoAPIService;
import com.raldelio.ondagocommon.service.GPSTrackerConfigService;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.ui.alert.AlertManager;
import com.raldelio.ondagocommon.ui.control.AlertWithButtonsControl;
import com.raldelio.ondagocommon.utils.ArrayUtils;
import com.raldelio.ondagocommon.utils.Clock;
import com.raldelio.ondagocommon.utils.EnumUtils;
import com.raldelio.ondagocommon.workflow.Workflow;
import com.raldelio.tundra.utils.ObjectUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for both location and orientation updates from the GPS manager and doubles as a form
 * model; notifyChanges from the observable base reports the running flag, the tuning values and
 * the registration fields. initialize must be called before start or
 * refreshConfigAndRegistrationState whenever a user is signed in, because
 * loadConfigAndRegistrationState reads configService and only initialize sets it.
 */
public class GPSTracker extends ObservableObjectImpl implements GPSManager.GPSManagerLocationListener, GPSManager.GPSManagerOrientationListener, FormModelObject {

    /**
     * Completion signal with no result. It carries no error either: the asynchronous paths in this
     * class that take one end by calling it, on success and on failure alike, so callers cannot
     * tell the two apart.
     */
    public interface DoneCallback {
        void handleDone();
    }

    /**
     * Keys of a cached location record. buildCacheRecord sets id, classId, timestamp, latitude,
     * longitude and heading, and adds event only for the first point after a start; stop adds
     * event to the last saved point. The two synced flags are put on the in-memory record after a
     * successful upload and persisted by cleanUpLocalCache. Any other key in a record comes from
     * the tracker state and is sent as an extra query parameter.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_CLASS_ID = "classId";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_LATITUDE = "latitude";
    public static final String FIELD_LONGITUDE = "longitude";
    public static final String FIELD_HEADING = "heading";
    public static final String FIELD_EVENT = "event";
    public static final String FIELD_SYNCED_TO_TRACCAR = "syncedToTraccar";
    public static final String FIELD_SYNCED_TO_EVOUALA = "syncedToEvouala";

    /**
     * Property name passed to notifyChanges when start or stop flips the running flag, with old
     * and new values false/true or true/false.
     */
    public static final String IS_CURRENTLY_RUNNING = "isCurrentlyRunning";

    /**
     * Keys that get, set and hasField answer directly instead of looking in the tracker state.
     * Device id, status and expiration date are read-only through set; the five tuning keys are
     * written through the matching override methods.
     */
    public static final String FORM_FIELD_DEVICE_ID = "deviceId";
    public static final String FORM_FIELD_STATUS = "status";
    public static final String FORM_FIELD_EXPIRATION_DATE = "expirationDate";
    public static final String FORM_FIELD_NETWORK_SYNC_INTEVAL = "networkSyncInterval";
    public static final String FORM_FIELD_MINIMUM_DISTANCE_INTERVAL = "minimumDistanceInterval";
    public static final String FORM_FIELD_MINIMUM_HEADING_INTERVAL = "minimumHeadingInterval";
    public static final String FORM_FIELD_MINIMUM_TIME_INTERVAL = "minimumTimeInterval";
    public static final String FORM_FIELD_MINIMUM_MILLISECONDS_BETWEEN_POINTS = "minimumMillisecondsBetweenPoints";

    /**
     * Values put under FIELD_EVENT: the first one marks the first point written while
     * lastSavedPoint is null, the second is put on lastSavedPoint during stop before it is saved
     * again.
     */
    public static final int EVENT_IGNITION_STARTED = 0x000A;
    public static final int EVENT_IGNITION_STOPPED = 0x0050;

    /**
     * Offline storage tenants: the state tenant holds a single record whose id is the tenant name
     * itself (see saveState), and the tracker tenant holds the location records waiting for
     * upload.
     */
    public static final String GPS_TRACKER_STATE_TENANT = "GPSTrackerState";
    public static final String GPS_TRACKER_TENANT = "GPSTracker";

    /**
     * Upper bound on records loaded per sync pass. With 250 valid records cached and every upload
     * succeeding, a forced sync runs passes of 100, 100 and 50, recursing after each cleanup while
     * records remain.
     */
    private static final int RECORDS_PROCESSING_BATCH_SIZE = 100;

    /**
     * Event names for the Firestore entries written by log(); log helpers and log itself write
     * nothing unless logActivated is true.
     */
    public static final String LOG_EVENT_GPS_TRACKER_STARTED = "GPSTracker started";
    public static final String LOG_EVENT_GPS_TRACKER_STOPPED = "GPSTracker stopped";
    public static final String LOG_EVENT_LOAD_DEVICE_INFORMATION_SUCCEEDED = "Load device information succeeded";
    public static final String LOG_EVENT_LOAD_DEVICE_INFORMATION_FAILED = "Load device information failed";
    public static final String LOG_EVENT_LOCATION_RECEIVED_FROM_GPS = "Location received from GPS";
    public static final String LOG_EVENT_GPS_LOCATION_SAVED_LOCALLY = "Received location saved locally";
    public static final String LOG_EVENT_GPS_LOCATION_FAILED_TO_SAVE_LOCALLY = "Received location failed to save locally";
    public static final String LOG_EVENT_FAILED_TO_LOAD_LOCAL_RECORDS = "Failed to load locally saved locations";
    public static final String LOG_EVENT_RECORD_SYNC_WITH_TRACCAR_SUCCEEDED = "Sync to traccar succeeded";
    public static final String LOG_EVENT_RECORD_SYNC_WITH_EVOUALA_SUCCEEDED = "Sync to evouala succeeded";
    public static final String LOG_EVENT_RECORD_SYNC_WITH_TRACCAR_FAILED = "Sync to traccar failed";
    public static final String LOG_EVENT_RECORD_SYNC_WITH_EVOUALA_FAILED = "Sync to evouala failed";

    /**
     * Codes used to reject the permission-check promise. start() compares against the
     * navigate-to-settings code to skip its failure alert; the cancelled code gets the alert.
     */
    private static final String ERROR_GPS_PERMISSION_CHECK_CANCELLED = "cancelled";
    private static final String ERROR_GPS_PERMISSION_NAVIGATE_TO_SETTINGS = "navigate_to_settings";

    /**
     * Registration status as reported by the server body and kept in the settings manager; only
     * ACTIVE, together with a non-expired date, lets isSyncWithServerAllowed pass.
     */
    public enum DeviceStatus {
        UNKNOWN,
        ACTIVE,
        INACTIVE,
        NOT_REGISTERED;

        /**
         * Maps a server status string to a constant; whenever EnumUtils finds no match and returns
         * null, the result is UNKNOWN instead, so callers always get a non-null value from this
         * method.
         */
        public static DeviceStatus fromString(String sStatus) {
            DeviceStatus status = EnumUtils.getEnumFromString(DeviceStatus.class, sStatus);
            if (status == null) {
                status = DeviceStatus.UNKNOWN;
            }
            return status;
        }
    }

    /**
     * Selects which of the four configuration workflows executeWorkflowIfAvailable runs: around
     * start, around stop, before each sync pass and after the last pass empties the cache.
     */
    private enum WorkflowHook {
        START,
        STOP,
        BEFORE_SYNC,
        AFTER_SYNC
    }

    /**
     * Server configuration; null until loadConfigAndRegistrationState succeeds and set back to
     * null when it fails. Most readers fall back to defaults or false while it is null.
     */
    private GPSTrackerConfig config;
    /**
     * Set only by initialize and read only by loadConfigAndRegistrationState.
     */
    private GPSTrackerConfigService configService;

    private final SettingsManager settingsManager;
    private final GPSManager gpsManager;
    private final ApplicationConfiguration applicationConfig;
    private final FirebaseManager firebaseManager;
    private final NetworkManager networkManager;
    private final Environment environment;
    private final Clock clock;
    private final AuthenticationManager authenticationManager;
    private final AsyncManager asyncManager;
    private final OfflineDataStorage offlineDataStorage;
    private final JSONParser jsonParser;
    private final AlertManager alertManager;
    private final NavigationManager navigationManager;

    /**
     * Gates handleNewLocationReceived; set to true only after the START workflow finishes and the
     * listeners are added, and to false in stop before the last point is rewritten.
     */
    private boolean isCurrentlyRunning;
    /**
     * Updated only when the loaded configuration has a user-id list and a user is signed in;
     * otherwise it keeps its previous value, including across a failed configuration load.
     */
    private boolean logActivated;

    /**
     * Milliseconds of the last sync start. Starting at 0 means the first non-forced sync proceeds
     * as soon as the clock reads at least the sync interval; it is stamped before the asynchronous
     * work begins.
     */
    private long lastSyncTimestamp;
    /**
     * Resolved sync interval in milliseconds, overwritten by configureGPSFilter in the constructor
     * before any use; overrideNetworkSyncInterval also writes it directly.
     */
    private int networkSyncInterval = 0;
    /**
     * Latest bearing from the orientation listener; it is the heading stored with every location
     * record because the location callback carries none.
     */
    private double lastBearing;
    /**
     * Last record written to the tracker tenant. Null means the next written point gets the start
     * event; stop puts the stop event on this same map, saves it again and then sets it back to
     * null.
     */
    private JSONMap lastSavedPoint;

    /**
     * Created on the first configureGPSFilter call and reconfigured in place afterwards, so the
     * same instance stays in use.
     */
    private TimeDistanceProfileGPSFilter gpsFilter;

    /**
     * Custom key/value fields persisted in the state tenant; buildCacheRecord copies all of them
     * into every new location record.
     */
    private final GPSTrackerState currentState;

    /**
     * Stores collaborators, then resolves the filter from local settings and defaults only, since
     * no configuration is loaded yet, and starts an asynchronous state load.
     */
    public GPSTracker(GPSManager gpsManager,
                      SettingsManager settingsManager,
                      ApplicationConfiguration applicationConfig,
                      FirebaseManager firebaseManager,
                      NetworkManager networkManager,
                      Environment environment,
                      Clock clock,
                      AuthenticationManager authenticationManager,
                      AsyncManager asyncManager,
                      OfflineDataStorage offlineDataStorage,
                      JSONParser jsonParser,
                      AlertManager alertManager,
                      NavigationManager navigationManager) {
        this.settingsManager = settingsManager;
        this.gpsManager = gpsManager;
        this.applicationConfig = applicationConfig;
        this.firebaseManager = firebaseManager;
        this.networkManager = networkManager;
        this.environment = environment;
        this.clock = clock;
        this.authenticationManager = authenticationManager;
        this.asyncManager = asyncManager;
        this.offlineDataStorage = offlineDataStorage;
        this.jsonParser = jsonParser;
        this.alertManager = alertManager;
        this.navigationManager = navigationManager;

        // Must run before anything reads gpsFilter; the filter getters would fail on a null
        // filter.
        this.configureGPSFilter();

        currentState = new GPSTrackerState();
        // The query completes asynchronously, so currentState may still be empty when the first
        // location record is built; loading fills it without change notifications.
        loadOrCreateState(currentState);
    }

    /**
     * Keeps the service and reloads configuration and registration on each sign-in. Sign-out and
     * account deletion change nothing here, so the last loaded configuration and the stored
     * registration settings remain.
     */
    public void initialize(GPSTrackerConfigService configService) {
        this.configService = configService;

        authenticationManager.addAuthenticationListener(new AuthenticationManager.AuthenticationListener() {
            @Override
            public void handleUserSignedIn(AuthenticatedUser authenticatedUser) {
                loadConfigAndRegistrationState(null);
            }

            @Override
            public void handleUserSignedOut(AuthenticatedUser authenticatedUser) {
            }

            @Override
            public void handleUserDeletedAccount() {
            }
        });
    }

    /**
     * Writes only when the value differs; then the whole state is persisted before observers are
     * notified. Setting an equal value saves nothing and notifies nobody.
     */
    public void setStateField(String key, Object newValue) {
        Object oldValue = currentState.get(key);
        if (!ObjectUtils.areValuesEqual(oldValue, newValue)) {
            currentState.set(key, newValue);
            saveState();
            notifyChanges(key, oldValue, newValue);
        }
    }

    public Object getStateField(String key) {
        return currentState.get(key);
    }

    public GPSTrackerState getState() {
        return currentState;
    }

    public boolean isRunning() {
        return this.isCurrentlyRunning;
    }

    /**
     * Returns the resolved interval, not the raw override stored in settings.
     */
    public int getNetworkSyncInterval() {
        return this.networkSyncInterval;
    }

    /**
     * False while no configuration is loaded.
     */
    public boolean isTraccarServerUrlVisible() {
        GPSTrackerConfig config = this.config;
        return (config != null) ? config.isTraccarServerUrlVisible() : false;
    }

    /**
     * Stores the override and writes the field directly without calling configureGPSFilter. The
     * field takes the given value as is; a 0 stays in effect until the next configureGPSFilter
     * call resolves it to the configuration value or 30000.
     */
    public void overrideNetworkSyncInterval(int interval) {
        int oldInterval = this.networkSyncInterval;
        if (oldInterval != interval) {
            this.networkSyncInterval = interval;
            settingsManager.setGPSTrackerSyncInterval(interval);
            settingsManager.saveValues();
            notifyChanges(FORM_FIELD_NETWORK_SYNC_INTEVAL, oldInterval, interval);
        }
    }

    /**
     * The filter holds doubles; the cast truncates, so a resolved distance of 15.7 reads back as
     * 15. The other three getters truncate the same way.
     */
    public int getFilterMinimumDistanceDelta() {
        return (int) gpsFilter.getMinimumDistanceDelta();
    }

    public int getFilterMinimumHeadingDelta() {
        return (int) gpsFilter.getMinimumHeadingDelta();
    }

    public int getFilterMinimumTimeDelta() {
        return (int) gpsFilter.getMinimumTimeDelta();
    }

    public int getFilterMinimumMillisecondsBetweenPoints() { return (int)gpsFilter.getMinimumMillisecondsBetweenPoints(); }

    /**
     * Compares against the resolved value, not the stored override, then stores the override,
     * rebuilds the filter and notifies with the requested value. Passing 0 clears the override:
     * with no configuration the getter then returns 15, while observers were told 0.
     */
    public void overrideFilterMinimumDistanceDelta(int delta) {
        int oldDelta = getFilterMinimumDistanceDelta();
        if (oldDelta != delta) {
            settingsManager.setGPSTrackerMinimumDistanceBetweenPoints(delta);
            settingsManager.saveValues();
            configureGPSFilter();
            notifyChanges(FORM_FIELD_MINIMUM_DISTANCE_INTERVAL, oldDelta, delta);
        }
    }

    /**
     * Same pattern as the distance override; 0 clears the override and the heading resolves to the
     * configuration value or 5.
     */
    public void overrideFilterMinimumHeadingDelta(int delta) {
        int oldDelta = getFilterMinimumHeadingDelta();
        if (oldDelta != delta) {
            settingsManager.setGPSTrackerMinimumHeadingBetweenPoints(delta);
            settingsManager.saveValues();
            configureGPSFilter();
            notifyChanges(FORM_FIELD_MINIMUM_HEADING_INTERVAL, oldDelta, delta);
        }
    }

    /**
     * Same pattern; 0 clears the override and the time resolves to the configuration value or
     * 15000.
     */
    public void overrideFilterMinimumTimeDelta(int delta) {
        int oldDelta = getFilterMinimumTimeDelta();
        if (oldDelta != delta) {
            settingsManager.setGPSTrackerMinimumTimeBetweenPoints(delta);
            settingsManager.saveValues();
            configureGPSFilter();
            notifyChanges(FORM_FIELD_MINIMUM_TIME_INTERVAL, oldDelta, delta);
        }
    }

    /**
     * Unlike the other three, 0 is a real override here: configureGPSFilter treats only negative
     * stored values as unset, so passing 0 sets the minimum gap between points to zero.
     */
    public void overrideFilterMinimumMillisecondsBetweenPoints(int milliSeconds) {
        int old = getFilterMinimumMillisecondsBetweenPoints();
        if (old != milliSeconds) {
            settingsManager.setGPSTrackerMinimumMillisecondsBetweenPoints(milliSeconds);
            settingsManager.saveValues();
            configureGPSFilter();
            notifyChanges(FORM_FIELD_MINIMUM_MILLISECONDS_BETWEEN_POINTS, old, milliSeconds);
        }
    }

    /**
     * Writes each setting's unset marker so configureGPSFilter falls back to the configuration and
     * then to the defaults. The five notifications are sent whether or not each value actually
     * changed.
     */
    public void restoreDefaultConfiguration() {
        int oldNetworkSyncInterval = getNetworkSyncInterval();
        int oldFilterMinimumDistanceDelta = getFilterMinimumDistanceDelta();
        int oldFilterMinimumHeadingDelta = getFilterMinimumHeadingDelta();
        int oldFilterMinimumTimeDelta = getFilterMinimumTimeDelta();
        int oldFilterMinimumMillisecondsBetweenPoints = getFilterMinimumMillisecondsBetweenPoints();

        settingsManager.setGPSTrackerSyncInterval(0);
        settingsManager.setGPSTrackerMinimumDistanceBetweenPoints(0);
        settingsManager.setGPSTrackerMinimumHeadingBetweenPoints(0);
        settingsManager.setGPSTrackerMinimumTimeBetweenPoints(0);
        // -1 rather than 0 because 0 is a valid override for this setting.
        settingsManager.setGPSTrackerMinimumMillisecondsBetweenPoints(-1);
        settingsManager.saveValues();

        // Must run before the getters below, which read the recomputed interval and filter values
        // for the new side of each notification.
        configureGPSFilter();

        notifyChanges(FORM_FIELD_NETWORK_SYNC_INTEVAL, oldNetworkSyncInterval, getNetworkSyncInterval());
        notifyChanges(FORM_FIELD_MINIMUM_DISTANCE_INTERVAL, oldFilterMinimumDistanceDelta, getFilterMinimumDistanceDelta());
        notifyChanges(FORM_FIELD_MINIMUM_HEADING_INTERVAL, oldFilterMinimumHeadingDelta, getFilterMinimumHeadingDelta());
        notifyChanges(FORM_FIELD_MINIMUM_TIME_INTERVAL, oldFilterMinimumTimeDelta, getFilterMinimumTimeDelta());
        notifyChanges(FORM_FIELD_MINIMUM_MILLISECONDS_BETWEEN_POINTS, oldFilterMinimumMillisecondsBetweenPoints, getFilterMinimumMillisecondsBetweenPoints());
    }

    /**
     * Returns the first configured form whose UI hook equals the argument; null when no
     * configuration is loaded, it has no forms, or none matches.
     */
    public Form getForm(Form.UIHook hook) {
        GPSTrackerConfig config = this.config;
        if (config != null) {
            List<Form> forms = config.getForms();
            if (forms != null) {
                for (Form form : forms) {
                    if (ObjectUtils.areValuesEqual(form.getUIHook(), hook)) {
                        return form;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Result of isDataSyncNeeded; the implementation below only calls handleSuccess, since load
     * failures surface as an empty list.
     */
    public interface DataSyncNeededCallback {
        void handleSuccess(boolean dataSyncNeeded);
        void handleFailure(OndagoError error);
    }

    /**
     * Loads at most 10 records only to test whether any valid one remains; invalid ones are
     * deleted during the load. A storage failure yields an empty list and so reports false. A null
     * callback is ignored after the load.
     */
    public void isDataSyncNeeded(final DataSyncNeededCallback callback) {
        loadLocalRecordsFromCache(10, new LocalRecordsLoadedCallback() {
            @Override
            public void handleLoaded(JSONList records) {
                if (callback != null) {
                    boolean needed = (records != null) && (records.size() > 0);
                    callback.handleSuccess(needed);
                }
            }
        });

    }

    /**
     * Reloads configuration and registration, then runs the BEFORE_SYNC workflow, not START or
     * AFTER_SYNC. doneCallback may be null; it runs after the workflow completes or fails.
     */
    public void refreshConfigAndRegistrationState(final DoneCallback doneCallback) {
        loadConfigAndRegistrationState(new DoneCallback() {
            @Override
            public void handleDone() {
                executeWorkflowIfAvailable(WorkflowHook.BEFORE_SYNC, doneCallback);
            }
        });
    }

    /**
     * The promise resolves with the running state and is never rejected in this code. Order:
     * permission check, configuration and registration load, START workflow, listener
     * registration, flag set, notification. Configuration or workflow failures still lead to a
     * started tracker, because both paths call their done callbacks. Calling it while already
     * running resolves true at once.
     */
    public Promise<Boolean> start(final GPSManager.GPSAccuracy accuracy) {
        return new Promise<>(new Promise.PromiseRunnable<Boolean>() {
            @Override
            public void run(final Promise.PromiseCallback<Boolean> callback) {
                if (!isCurrentlyRunning) {
                    verifyGPSAvailabilityAndAskForUsagePermissionIfRequired()
                            .then((Promise.PromiseThenBlock<Void>) r ->  {
                                    loadConfigAndRegistrationState(new DoneCallback() {
                                        @Override
                                        public void handleDone() {
                                            executeWorkflowIfAvailable(WorkflowHook.START, new DoneCallback() {
                                                @Override
                                                public void handleDone() {
                                                    // Listeners are added before the flag is set; a
                                                    // location delivered in between is dropped by
                                                    // handleNewLocationReceived.
                                                    gpsManager.addLocationListener(GPSTracker.this, accuracy);
                                                    gpsManager.addOrientationListener(GPSTracker.this);
                                                    isCurrentlyRunning = true;
                                                    logTrackerIsStarted();
                                                    notifyChanges(IS_CURRENTLY_RUNNING, false, true);
                                                    callback.resolve(isRunning());
                                                }
                                            });
                                        }
                                    });
                            })
                            .error((Promise.PromiseErrorBlock) e -> {
                                if (!ERROR_GPS_PERMISSION_NAVIGATE_TO_SETTINGS.equals(e.getCode())) {
                                    // NAVIGATE_TO_SETTINGS -> already handled by redirecting to the application's permissions page
                                    alertManager.showAlertWithOKButton(GPSTrackerResources.GPS_TRACKER_CANNOT_BE_STARTED_TITLE, GPSTrackerResources.GPS_TRACKER_CANNOT_BE_STARTED_MESSAGE, null);
                                }
                                // Resolves rather than rejects, so callers read false from the
                                // result instead of handling an error.
                                callback.resolve(isRunning());
                            });
                } else {
                    callback.resolve(isRunning());
                }
            }
        });
    }

    /**
     * Resolves with null in every path shown. When running: STOP workflow, listener removal, flag
     * cleared, last point rewritten with the stop event, forced sync without waiting,
     * notification. When not running it resolves at once.
     */
    public Promise<Void> stop() {
        return new Promise<>(new Promise.PromiseRunnable<Void>() {
            @Override
            public void run(final Promise.PromiseCallback<Void> callback) {
                if (isCurrentlyRunning) {
                    executeWorkflowIfAvailable(WorkflowHook.STOP, new DoneCallback() {
                        @Override
                        public void handleDone() {
                            gpsManager.removeLocationListener(GPSTracker.this);
                            gpsManager.removeOrientationListener(GPSTracker.this);
                            isCurrentlyRunning = false;

                            Promise.execute(new Promise.PromiseRunnable<Void>() {
                                @Override
                                public void run(Promise.PromiseCallback<Void> executeCallback) {
                                    // The stop event is put on the same map that was last saved,
                                    // and it is saved again under its existing id; on a save
                                    // failure inAnyCase still continues the stop sequence.
                                    if (lastSavedPoint != null) {
                                        lastSavedPoint.put(FIELD_EVENT, EVENT_IGNITION_STOPPED);
                                        saveRecordToOfflineStorage(lastSavedPoint).inAnyCase(v -> executeCallback.resolve(null));
                                    } else {
                                        executeCallback.resolve(null);
                                    }
                                }
                            }).inAnyCase(v -> {
                                // Cleared so that the first point after the next start gets the
                                // start event.
                                lastSavedPoint = null;
                                // best effort for sending the remaining data even without waiting for task completion
                                syncLocationIfRequired(true, null);

                                logTrackerIsStopped();
                                notifyChanges(IS_CURRENTLY_RUNNING, true, false);
                                callback.resolve(null);
                            });
                        }
                    });
                } else {
                    callback.resolve(null);
                }
            }
        });
    }

    /**
     * Uploads cached records when forced or when the sync interval has passed. Any reported
     * connection quality counts as success here; the quality value itself is not checked. Each
     * exit path, including skips and failures, calls a non-null callback on the main thread.
     * Registration is reloaded and the BEFORE_SYNC workflow runs before every pass.
     */
    public void syncLocationIfRequired(boolean ignoreDelay, DoneCallback callback) {
        networkManager.checkNetworkQuality(NetworkManager.TYPICAL_GOOD_QUALITY_PING_REQUEST_TIMEOUT_DELAY, new NetworkManager.NetworkQualityCallback() {
            @Override
            public void handleSuccess(NetworkManager.NetworkConnectionQuality connectionQuality) {
                if (ignoreDelay || isSyncDelayExpired()) {
                    // Stamped before the queued task runs, so other calls made during the upload
                    // see the delay as not yet expired.
                    lastSyncTimestamp = clock.currentTimeMillis();

                    asyncManager.executeOnce(new AsyncManagerTask() {
                        @Override
                        protected void doExecute() {
                            loadDeviceRegistrationState(new DoneCallback() {
                                @Override
                                public void handleDone() {
                                    executeWorkflowIfAvailable(WorkflowHook.BEFORE_SYNC, new DoneCallback() {
                                        @Override
                                        public void handleDone() {
                                            // Uploads only for an ACTIVE, non-expired
                                            // registration; otherwise the records stay cached
                                            // untouched.
                                            if (isSyncWithServerAllowed()) {
                                                loadLocalRecordsFromCache(RECORDS_PROCESSING_BATCH_SIZE, new LocalRecordsLoadedCallback() {
                                                    @Override
                                                    public void handleLoaded(JSONList recordsToSync) {
                                                        // One entry per destination; each destination sends
                                                        // its records one after another through
                                                        // Promise.sequence, and Promise.all joins the two
                                                        // sequences. A destination with no unsynced records
                                                        // in the batch adds no entry.
                                                        List<Promise<List<Void>>> promises = new ArrayList<>();

                                                        if (canSyncToEvoualaServer()) {
                                                            List<Promise<Void>> evouala = syncToEvouala(recordsToSync);
                                                            if (evouala != null && evouala.size() > 0) {
                                                                promises.add(Promise.sequence(evouala));
                                                            }
                                                        }
                                                        if (canSyncToTraccarServer()) {
                                                            List<Promise<Void>> traccar = syncToTraccarServer(recordsToSync);
                                                            if (traccar != null && traccar.size() > 0) {
                                                                promises.add(Promise.sequence(traccar));
                                                            }
                                                        }

                                                        // Both branches call cleanUpLocalCache with the same
                                                        // batch. If neither destination is enabled,
                                                        // cleanUpLocalCache finds nothing pending and
                                                        // deletes every record of the batch.
                                                        Promise.all(promises)
                                                                .then(new Promise.PromiseThenBlock<List<List<Void>>>() {
                                                                    @Override
                                                                    public void run(List<List<Void>> results) {
                                                                        // The upload callbacks have already set synced flags
                                                                        // on these in-memory maps, so cleanup keeps exactly
                                                                        // the records still missing an enabled destination.
                                                                        cleanUpLocalCache(recordsToSync, new DoneCallback() {
                                                                            @Override
                                                                            public void handleDone() {
                                                                                // After cleanup, any remaining valid record triggers
                                                                                // another pass with the same ignoreDelay. A
                                                                                // non-forced sync stops at the delay check there,
                                                                                // because lastSyncTimestamp was just stamped, so
                                                                                // only forced syncs drain the whole cache.
                                                                                isDataSyncNeeded(new DataSyncNeededCallback() {
                                                                                    @Override
                                                                                    public void handleSuccess(boolean dataSyncNeeded) {
                                                                                        if (dataSyncNeeded == false) {
                                                                                            // AFTER_SYNC runs only when the cache holds no valid
                                                                                            // record after cleanup.
                                                                                            executeWorkflowIfAvailable(WorkflowHook.AFTER_SYNC, new DoneCallback() {
                                                                                                @Override
                                                                                                public void handleDone() {
                                                                                                    if (callback != null) {
                                                                                                        asyncManager.executeOnMainThread(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                callback.handleDone();
                                                                                                            }
                                                                                                        });
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                        } else {
                                                                                            syncLocationIfRequired(ignoreDelay, callback);
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void handleFailure(OndagoError error) {
                                                                                        if (callback != null) {
                                                                                            asyncManager.executeOnMainThread(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    callback.handleDone();
                                                                                                }
                                                                                            });
                                                                                        }
                                                                                    }
                                                                                });
                                                                            }
                                                                        });
                                                                    }
                                                                })
                                                                .error(new Promise.PromiseErrorBlock() {
                                                                    // A rejected upload still persists the flags of the
                                                                    // records that did succeed, then ends without
                                                                    // another pass and without the AFTER_SYNC workflow.
                                                                    @Override
                                                                    public void run(OndagoError err) {
                                                                        cleanUpLocalCache(recordsToSync, new DoneCallback() {
                                                                            @Override
                                                                            public void handleDone() {
                                                                                if (callback != null) {
                                                                                    asyncManager.executeOnMainThread(new Runnable() {
                                                                                        @Override
                                                                                        public void run() {
                                                                                            callback.handleDone();
                                                                                        }
                                                                                    });
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                    }
                                                });
                                            } else {
                                                // Upload not allowed by the registration: nothing is
                                                // loaded or deleted.
                                                if (callback != null) {
                                                    asyncManager.executeOnMainThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            callback.handleDone();
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });
                } else {
                    // Delay not expired and not forced: no task is queued and lastSyncTimestamp is
                    // unchanged.
                    if (callback != null) {
                        asyncManager.executeOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.handleDone();
                            }
                        });
                    }
                }
            }

            @Override
            public void handleFailure(OndagoError e) {
                if (callback != null) {
                    asyncManager.executeOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.handleDone();
                        }
                    });
                }
            }
        });
    }

    /**
     * Resolves when GPS is available and allowed, otherwise shows a three-button alert. Positive
     * asks the system for access and may loop back into this check; neutral opens the app's
     * permission page and rejects with the navigate code; cancel rejects with the cancelled code.
     * Each nested check's outcome is passed to this promise.
     */
    private Promise<Void> verifyGPSAvailabilityAndAskForUsagePermissionIfRequired() {
        return new Promise<>(new Promise.PromiseRunnable<Void>() {
            @Override
            public void run(final Promise.PromiseCallback<Void> callback) {
                if (!gpsManager.isGPSAvailable() || !gpsManager.isGPSUsageAllowed()) {
                    alertManager.showAlertWithButtons(GPSTrackerResources.ASK_GPS_PERMISSION_TITLE, GPSTrackerResources.ASK_GPS_PERMISSION_MESSAGE, GPSTrackerResources.ASK_GPS_PERMISSION_GRANT_BUTTON, GPSTrackerResources.ASK_GPS_PERMISSION_OPEN_APP_SETTINGS_BUTTON, GPSTrackerResources.ASK_GPS_PERMISSION_CANCEL_BUTTON, new AlertWithButtonsControl.OnCloseListener() {
                        @Override
                        public void onCloseWithPositiveActionButton() {
                            gpsManager.askForGPSAccessPermission(new GPSManager.AskForGpsEnabledCallback() {
                                @Override
                                public void handleDone(boolean requiresUpdatePermissionToSystemSettings, GPSManager.GPSAccessPermission accessPermission) {
                                    // Re-checks from the top when no system settings update is
                                    // needed or the answer is NEVER or not yet given. After a
                                    // grant the re-check finds usage allowed and resolves without
                                    // another alert; after a refusal it shows the alert again. Any
                                    // other combination resolves without re-checking.
                                    if (!requiresUpdatePermissionToSystemSettings || GPSManager.GPSAccessPermission.NEVER.equals(accessPermission) || GPSManager.GPSAccessPermission.NOT_SPECIFIED_YET_BY_USER.equals(accessPermission)) {
                                        // not granted yet: check again
                                        verifyGPSAvailabilityAndAskForUsagePermissionIfRequired()
                                                .then(new Promise.PromiseThenBlock<Void>() {
                                                    @Override
                                                    public void run(Void v) {
                                                        callback.resolve(null);
                                                    }
                                                })
                                                .error(new Promise.PromiseErrorBlock() {
                                                    @Override
                                                    public void run(OndagoError e) {
                                                        callback.reject(e);
                                                    }
                                                });
                                    } else {
                                        callback.resolve(null);
                                    }
                                }
                                @Override
                                public void handleNavigateToAppSettings() {
                                    // Rejects with the navigate code, so start shows no failure
                                    // alert.
                                    callback.reject(new OndagoError(ERROR_GPS_PERMISSION_NAVIGATE_TO_SETTINGS, null));
                                }
                            });
                        }
                        @Override
                        public void onCloseWithNeutralActionButton() {
                            // Navigate to the application permissions page so that the required permissions (GPS tracker uses GPS) can be granted
                            navigationManager.navigateToApplicationPermissions();

                            callback.reject(new OndagoError(ERROR_GPS_PERMISSION_NAVIGATE_TO_SETTINGS, null));
                        }
                        @Override
                        public void onCloseWithCancelButton() {
                            // callback is rejected (the promise is not resolved); the GPS tracker won't start
                            callback.reject(new OndagoError(ERROR_GPS_PERMISSION_CHECK_CANCELLED, null));
                        }
                    });
                } else {
                    // the GPS is available and its usage is allowed; the GPS tracker can be started
                    callback.resolve(null);
                }
            }
        });
    }

    /**
     * Without a server name, i.e. with no signed-in user, nothing is loaded and the callback
     * runs at once.
     */
    private void loadConfigAndRegistrationState(final DoneCallback callback) {
        // The configuration is keyed by server name; see getServerName for how it is chosen.
        String serverName = getServerName();
        if (serverName != null) {
            configService.loadGPSTrackerConfig(serverName, new BaseOndagoAPIService.ReadCallback<GPSTrackerConfig>() {
                @Override
                public void handleSuccess(GPSTrackerConfig loadedConfig) {
                    // The field is replaced even when the service returns null, and the filter is
                    // recomputed against the new configuration.
                    config = loadedConfig;
                    configureGPSFilter();
                    if (loadedConfig != null) {
                        List<String> userIdsWithActivatedLogs = loadedConfig.getUserIdsWithActivatedLogs();
                        if (userIdsWithActivatedLogs != null) {
                            AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
                            if (user != null) {
                                logActivated = userIdsWithActivatedLogs.contains(user.getUID());
                            }
                        }
                    }
                    // Registration is reloaded only after a successful configuration load; the
                    // caller's callback waits for both.
                    loadDeviceRegistrationState(new DoneCallback() {
                        @Override
                        public void handleDone() {
                            if (callback != null) {
                                callback.handleDone();
                            }
                        }
                    });
                }

                @Override
                public void handleFailure(OndagoError e) {
                    // Clearing the configuration makes canSyncToEvoualaServer false and sends the
                    // tuning values to their local or built-in values at the next
                    // configureGPSFilter call, which does not happen here.
                    config = null;
                    if (callback != null) {
                        callback.handleDone();
                    }
                }
            });
        } else if (callback != null) {
            callback.handleDone();
        }
    }

    /**
     * Resolves five tuning values in order of precedence and pushes four of them into the filter.
     * For the four stored as 0-when-unset, a local 0 defers to the configuration, and a
     * configuration 0 or a missing configuration defers to the default. Called on every written
     * location, so override or configuration changes take effect on the next point.
     */
    private void configureGPSFilter() {
        // the locally overridden settings take precedence over the server configuration, which takes precedence over the defaults
        int syncInterval = settingsManager.getGPSTrackerSyncInterval();
        // Example: stored 0 and configuration 20000 gives 20000; stored 0 with no configuration
        // gives 30000; stored 45000 gives 45000 whatever the configuration holds.
        if (syncInterval == 0) {
            GPSTrackerConfig config = this.config;
            syncInterval = (config != null) ? config.getNetworkTransmissionInterval() : 0;
            if (syncInterval == 0) {
                syncInterval = 30000;
            }
        }
        // The only place besides overrideNetworkSyncInterval that writes this field.
        networkSyncInterval = syncInterval;

        double minimumDistance = settingsManager.getGPSTrackerMinimumDistanceBetweenPoints();
        if (minimumDistance == 0.0) {
            GPSTrackerConfig config = this.config;
            minimumDistance = (config != null) ? config.getMinimumDistanceInterval() : 0.0;
            if (minimumDistance == 0.0) {
                minimumDistance = 15.0;
            }
        }

        double minimumHeading = settingsManager.getGPSTrackerMinimumHeadingBetweenPoints();
        if (minimumHeading == 0.0) {
            GPSTrackerConfig config = this.config;
            minimumHeading = (config != null) ? config.getMinimumHeadingInterval() : 0.0;
            if (minimumHeading == 0.0) {
                minimumHeading = 5.0;
            }
        }

        long minimumTime = settingsManager.getGPSTrackerMinimumTimeBetweenPoints();
        if (minimumTime == 0L) {
            GPSTrackerConfig config = this.config;
            minimumTime = (config != null) ? config.getMinimumTimeInterval() : 0L;
            if (minimumTime == 0L) {
                minimumTime = 15000L;
            }
        }

        long minimumMilliseconds = settingsManager.getGPSTrackerMinimumMillisecondsBetweenPoints();
        // Negative marks the setting as unset. Stored -1 with configuration 0 gives 1000; stored 0
        // is kept as 0 because only negatives fall through.
        if (minimumMilliseconds < 0L) {
            GPSTrackerConfig config = this.config;
            minimumMilliseconds = (config != null) ? config.getMinimumMillisecondsBetweenPoints() : -1L;
            if (minimumMilliseconds <= 0L) {
                minimumMilliseconds = 1000L;
            }
        }

        // A local copy chooses between constructing the filter the first time and reconfiguring
        // the existing instance.
        TimeDistanceProfileGPSFilter gpsFilter = this.gpsFilter;
        if (gpsFilter == null) {
            this.gpsFilter = new TimeDistanceProfileGPSFilter(minimumDistance, minimumHeading, minimumTime, minimumMilliseconds);
        } else {
            gpsFilter.setup(minimumDistance, minimumHeading, minimumTime, minimumMilliseconds);
        }
    }

    /**
     * Refreshes registration status, expiration and gateway URL into settings. The request is sent
     * only when a 2000 ms quality check reports GOOD; otherwise the stored status stays, with only
     * a null status replaced by UNKNOWN, and without saveValues. doneCallback is called without a
     * null check on every path, so callers must pass one.
     */
    public void loadDeviceRegistrationState(final DoneCallback doneCallback) {
        networkManager.checkNetworkQuality(2000, new NetworkManager.NetworkQualityCallback() {
            @Override
            public void handleSuccess(NetworkManager.NetworkConnectionQuality networkConnectionQuality) {
                if (NetworkManager.NetworkConnectionQuality.GOOD.equals(networkConnectionQuality)) {

                    // No request is built unless the quality is GOOD.
                    NetworkRequest request = NetworkRequest.create("https://" + getServerName() + "/api/devicepool/isregistered?id=" + getDeviceId())
                            .withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE)
                            .withMethod(NetworkRequest.Method.GET);

                    networkManager.send(request, new NetworkManager.NetworkManagerCallback() {
                        @Override
                        public void handleProgress(long progress, long total) {

                        }

                        @Override
                        public void handleSuccess(NetworkResponse response) {
                            // The device id is stored on every HTTP success, even when the body
                            // cannot be decoded as a JSON map.
                            settingsManager.setGPSTrackerDeviceId(getDeviceId());

                            JSONMap json = response.decodeJSONMap();
                            if (json != null) {
                                // The branch depends on the "status" field of the body, not on the
                                // HTTP status code; a body without it gets -1 and falls into the
                                // last branch, NOT_REGISTERED.
                                int status = json.hasField("status") ? json.getInt("status") : -1;
                                if (status == 200) {
                                    JSONMap data = json.getMap("data");
                                    if (data != null) {
                                        String traccarGatewayServerUrl = data.getString("gateway_address");
                                        if (traccarGatewayServerUrl != null) {
                                            settingsManager.setGPSTrackerTraccarServerUrl(traccarGatewayServerUrl);
                                        }
                                        // additional information about the device is either in json["data"] or in json["data"]["record"]
                                        if (data.hasField("record")) {
                                            // The gateway address has already been read from the
                                            // outer map; status and expiration come from "record"
                                            // when it exists.
                                            data = data.getMap("record");
                                        }
                                        String sStatus = data.getString("status");
                                        settingsManager.setGPSTrackerDeviceStatus(DeviceStatus.fromString(sStatus));

                                        // The pattern has no time part, so a parsed date is
                                        // midnight at the start of that day in the default time
                                        // zone; isDeviceExpired then counts the device as expired
                                        // from that midnight on. A parse failure or a missing date
                                        // clears the expiration.
                                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        String sExpirationDate = data.getString("expiration_date");
                                        if (sExpirationDate != null) {
                                            try {
                                                Date expirationDate = dateFormat.parse(sExpirationDate);
                                                settingsManager.setGPSTrackerDeviceExpiration(expirationDate.getTime());
                                            } catch (Exception e) {
                                                settingsManager.setGPSTrackerDeviceExpiration(null);
                                            }
                                        } else {
                                            settingsManager.setGPSTrackerDeviceExpiration(null);
                                        }
                                    }
                                    settingsManager.saveValues();
                                } else if (status == 401) {
                                    JSONMap data = json.getMap("data");
                                    if (data != null) {
                                        String sStatus = data.getString("status");
                                        settingsManager.setGPSTrackerDeviceStatus(DeviceStatus.fromString(sStatus));
                                    }
                                    settingsManager.saveValues();
                                } else if (status == 404) {
                                    settingsManager.setGPSTrackerDeviceStatus(DeviceStatus.NOT_REGISTERED);
                                    settingsManager.setGPSTrackerDeviceExpiration(null);
                                    settingsManager.saveValues();
                                } else {
                                    settingsManager.setGPSTrackerDeviceStatus(DeviceStatus.NOT_REGISTERED);
                                    settingsManager.setGPSTrackerDeviceExpiration(null);
                                    settingsManager.saveValues();
                                }
                                // Logging and notifications happen only when the body decoded; the
                                // old value is passed as null, so observers receive no previous
                                // status or expiration.
                                logLoadDeviceInformationSucceeded(status, json);
                                notifyChanges(FORM_FIELD_STATUS, null, settingsManager.getGPSTrackerDeviceStatus());
                                notifyChanges(FORM_FIELD_EXPIRATION_DATE, null, settingsManager.getGPSTrackerDeviceExpiration());
                            }
                            doneCallback.handleDone();
                        }

                        @Override
                        public void handleFailure(OndagoError e, NetworkResponse response) {
                            // Transport or HTTP failure: the device id is stored, a missing status
                            // becomes UNKNOWN, and unlike the quality-check branches this one
                            // saves the settings.
                            settingsManager.setGPSTrackerDeviceId(getDeviceId());
                            if (settingsManager.getGPSTrackerDeviceStatus() == null) {
                                settingsManager.setGPSTrackerDeviceStatus(DeviceStatus.UNKNOWN);
                            }
                            settingsManager.saveValues();

                            JSONMap json = null;
                            if (response != null) {
                                json = response.decodeJSONMap();
                            }

                            logLoadDeviceInformationFailed(e, json);
                            doneCallback.handleDone();
                        }
                    });

                } else {
                    // Connection too weak: a null status becomes UNKNOWN in memory only, which
                    // still makes isSyncWithServerAllowed false.
                    if (settingsManager.getGPSTrackerDeviceStatus() == null) {
                        settingsManager.setGPSTrackerDeviceStatus(DeviceStatus.UNKNOWN);
                    }
                    doneCallback.handleDone();
                }
            }

            @Override
            public void handleFailure(OndagoError e) {
                // Quality check itself failed: same handling as a weak connection.
                if (settingsManager.getGPSTrackerDeviceStatus() == null) {
                    settingsManager.setGPSTrackerDeviceStatus(DeviceStatus.UNKNOWN);
                }
                doneCallback.handleDone();
            }
        });

    }

    /**
     * Sends the device id, the last entered user name and the device name. The promise is rejected
     * on a transport failure, on a body without a status, or on a body status of 0. For status 0
     * the error code is "0" and
     * the message is the first entry of "messages". Any other status reloads the registration
     * state before resolving.
     */
    public Promise<Void> registerDevice() {
        return new Promise<>(new Promise.PromiseRunnable<Void>() {
            @Override
            public void run(final Promise.PromiseCallback<Void> callback) {
                JSONMap data = new SimpleJSONMap();
                data.put("id", getDeviceId());
                // The user name is the last one typed at sign-in as stored in settings, not read
                // from the authenticated user.
                data.put("username", settingsManager.getLastAuthenticationEnteredUserName());
                data.put("device_name", environment.getDeviceName());

                NetworkRequest request = NetworkRequest.create("https://" + getServerName() + "/api/devicepool/register")
                        .withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE)
                        .withContentType(NetworkRequest.ContentType.APPLICATION_JSON)
                        .setMethod(NetworkRequest.Method.POST);
                request.setJSONContent(data);
                networkManager.send(request, new NetworkManager.NetworkManagerCallback() {
                    @Override
                    public void handleProgress(long progress, long total) {

                    }

                    @Override
                    public void handleSuccess(NetworkResponse response) {
                        JSONMap json = response.decodeJSONMap();
                        if (json == null || !json.hasField("status")) {
                            callback.reject(new OndagoError("invalid_response", null));
                            return;
                        }
                        int status = json.getInt("status");
                        JSONList messages = json.getList("messages");
                        // Only the content of the first message is used; it becomes the error
                        // message when the status is 0.
                        String message = (messages != null) && (messages.size() > 0) ? messages.getMap(0).getString("content") : null;
                        JSONMap data = json.getMap("data");
                        // A data map with a gateway address replaces the stored URL; a data map
                        // without one keeps it; no data map at all clears it. The settings are
                        // saved before the status is checked.
                        if (data != null) {
                            String traccarGatewayServerUrl = data.getString("gateway_address");
                            if (traccarGatewayServerUrl != null) {
                                settingsManager.setGPSTrackerTraccarServerUrl(traccarGatewayServerUrl);
                            }
                        } else {
                            settingsManager.setGPSTrackerTraccarServerUrl(null);
                        }
                        settingsManager.saveValues();
                        if (status == 0) {
                            callback.reject(new OndagoError(String.valueOf(status), message));
                        } else {
                            // Any non-zero status resolves only after the registration state has
                            // been reloaded, so callers read fresh status and expiration.
                            loadDeviceRegistrationState(new DoneCallback() {
                                @Override
                                public void handleDone() {
                                    callback.resolve(null);
                                }
                            });
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError e, NetworkResponse response) {
                        callback.reject(e);
                    }
                });
            }
        });
    }

    /**
     * Example: interval 30000, last sync at 100000; at 125000 the difference 25000 is too small,
     * at 130000 it is exactly 30000 and the delay counts as expired.
     */
    private boolean isSyncDelayExpired() {
        long now = clock.currentTimeMillis();
        long diff = now - lastSyncTimestamp;
        return diff >= networkSyncInterval;
    }

    /**
     * UNKNOWN, for example after a failed or skipped registration check, blocks uploads just like
     * INACTIVE or NOT_REGISTERED.
     */
    private boolean isSyncWithServerAllowed() {
        DeviceStatus status = getDeviceStatus();
        return DeviceStatus.ACTIVE.equals(status) && !isDeviceExpired();
    }

    public boolean isDeviceStatusActive() {
        DeviceStatus status = getDeviceStatus();
        return DeviceStatus.ACTIVE.equals(status);
    }

    public boolean isDeviceStatusNotRegistered() {
        DeviceStatus status = getDeviceStatus();
        return DeviceStatus.NOT_REGISTERED.equals(status);
    }

    public boolean isDeviceStatusUnknown() {
        DeviceStatus status = getDeviceStatus();
        return DeviceStatus.UNKNOWN.equals(status);
    }

    /**
     * Device UUID, followed by "_" and the user name only when a user is signed in and has one.
     * Example: UUID "abc" and user name "u1" give "abc_u1"; after sign-out the same device reports
     * "abc", so registration checks, uploads and log paths follow the signed-in user.
     */
    public String getDeviceId() {
        StringBuilder sb = new StringBuilder(environment.getDeviceUUID());
        AuthenticatedUser user = authenticationManager.getAuthenticatedUser();
        if (user != null) {
            String evoualaUsername = user.getEvoualaUsername();
            if (evoualaUsername != null) {
                sb.append("_");
                sb.append(evoualaUsername);
            }
        }
        return sb.toString();
    }

    /**
     * Read straight from settings; the null checks in loadDeviceRegistrationState show it can be
     * null before the first load, and every equality check below then returns false.
     */
    public DeviceStatus getDeviceStatus() {
        return settingsManager.getGPSTrackerDeviceStatus();
    }

    /**
     * An expiration of 0 or less means no expiry. With expiration 1000, a clock reading 1000 is
     * not expired and 1001 is.
     */
    public boolean isDeviceExpired() {
        boolean isExpired = false;
        long expiration = settingsManager.getGPSTrackerDeviceExpiration();
        if (expiration > 0) {
            long today = clock.currentTimeMillis();
            if ((expiration > 0) && (today > expiration)) {
                isExpired = true;
            }
        }
        return isExpired;
    }

    public boolean isSettingsEditionAllowed() {
        GPSTrackerConfig config = this.config;
        return (config != null) ? config.isAllowSettingsEdition() : false;
    }

    /**
     * Null without a signed-in user; otherwise the user's own server name, or the server name last
     * typed at sign-in when the user has none. The result is used unchecked in the request URLs
     * built elsewhere.
     */
    private String getServerName() {
        String serverName = null;
        AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
        if (authenticatedUser != null) {
            serverName = authenticatedUser.getEvoualaServerName();
            if (serverName == null) {
                serverName = settingsManager.getLastAuthenticationEnteredServerName();
            }
        }
        return serverName;
    }

    /**
     * A stored gateway URL enables this destination outright. Without one, a loaded
     * configuration's flag decides, and without a configuration the presence of an app default
     * server decides. The configuration's own URL is not consulted here: if the flag is on but no
     * URL resolves, syncToTraccarServer returns no promises and cleanup keeps the records.
     */
    private boolean canSyncToTraccarServer() {
        String url = settingsManager.getGPSTrackerTraccarServerUrl();
        if (url != null) {
            return true;
        }
        GPSTrackerConfig config = this.config;
        return (config != null) ? config.isSyncToTraccarActivated() : applicationConfig.getDefaultTraccarServer() != null;
    }

    /**
     * Disabled whenever no configuration is loaded.
     */
    private boolean canSyncToEvoualaServer() {
        GPSTrackerConfig config = this.config;
        return (config != null) ? config.isSyncToEvoualaActivated() : false;
    }

    /**
     * Always receives a non-null list, empty on storage failure.
     */
    private interface LocalRecordsLoadedCallback {
        void handleLoaded(JSONList records);
    }

    /**
     * Loads up to count records from the tracker tenant and passes only valid ones to the
     * callback. Invalid ones are deleted first, and the callback runs whether that deletion
     * succeeds or fails. A query failure is logged and reported as an empty list.
     */
    private void loadLocalRecordsFromCache(int count, final LocalRecordsLoadedCallback callback) {
        offlineDataStorage.query(GPS_TRACKER_TENANT, null, null, count, false, new OfflineDataStorage.LoadCallback() {
            @Override
            public void handleSuccess(List<OfflineRecord> offlineRecords) {
                JSONList validRecords = new SimpleJSONList();
                List<String> invalidRecords = new ArrayList<>();
                for (OfflineRecord offlineRecord : offlineRecords) {
                    JSONMap record = offlineRecord.toJSONMap(jsonParser);
                    if (isRecordValid(record)) {
                        record = offlineRecord.toJSONMap(jsonParser);
                        validRecords.add(record);
                    } else {
                        invalidRecords.add(offlineRecord.getId());
                    }
                }
                if (invalidRecords.size() > 0) {
                    offlineDataStorage.deleteRecords(GPS_TRACKER_TENANT, invalidRecords, new OfflineDataStorage.SaveCallback() {
                        @Override
                        public void handleSuccess() {
                            callback.handleLoaded(validRecords);
                        }

                        @Override
                        public void handleFailure(OndagoError e) {
                            callback.handleLoaded(validRecords);
                        }
                    });
                } else {
                    callback.handleLoaded(validRecords);
                }
            }

            @Override
            public void handleFailure(OndagoError e) {
                logFailToLoadLocalRecords(e);
                callback.handleLoaded(new SimpleJSONList());
            }
        });
    }

    /**
     * A record is valid only when latitude, longitude, timestamp and heading all read as non-null.
     * Loading drops and deletes records that fail this, and saving rejects them with
     * invalid_record.
     */
    private boolean isRecordValid(JSONMap record) {
        Double latitude = record.getDouble(FIELD_LATITUDE);
        Double longitude = record.getDouble(FIELD_LONGITUDE);
        Long timestamp = record.getLong(FIELD_TIMESTAMP);
        Integer heading = record.getInt(FIELD_HEADING);
        return (latitude != null) && (longitude != null) && (timestamp != null) && (heading != null);
    }

    /**
     * Splits a processed batch into records still pending for an enabled destination, which are
     * saved back with their current synced flags, and fully processed ones, which are deleted.
     * Example: both destinations enabled, a record posted only to the server API keeps
     * syncedToEvouala true and is saved, so the next pass posts it only to the gateway. The
     * callback runs after each storage outcome.
     */
    private void cleanUpLocalCache(JSONList recordsToSync, final DoneCallback doneCallback) {
        boolean canSyncToTraccar = canSyncToTraccarServer();
        boolean canSyncToEvouala = canSyncToEvoualaServer();
        List<OfflineRecord> recordsToSave = new ArrayList<>();
        List<String> recordsToDelete = new ArrayList<>();

        for (int i = 0; i < recordsToSync.size(); i++) {
            JSONMap record = recordsToSync.getMap(i);
            if ((canSyncToEvouala && !isSyncedToEvouala(record)) || (canSyncToTraccar && !isSyncedToTraccar(record))) {
                // the record has not been fully processed yet
                OfflineRecord offlineRecord = OfflineRecord.fromJSON(record, false);
                // Keeps the id the record was stored under, so the saved entry uses the same id as
                // the cached one.
                offlineRecord.setId(record.getString(FIELD_ID));
                recordsToSave.add(offlineRecord);
            } else {
                // the record has been fully processed for every destination meaning it can be removed from cache
                String id = record.getString(FIELD_ID);
                if (id == null) {
                    // Rebuilds the id from the record's fields in the same format as
                    // buildCacheRecordId; it matches the stored id only if those fields are
                    // unchanged.
                    id = buildCacheRecordId(record);
                }
                recordsToDelete.add(id);
            }
        }

        if (recordsToDelete.size() > 0) {
            // Deletion runs before saving; if it fails, the pending records are not saved back,
            // but the callback still runs.
            offlineDataStorage.deleteRecords(GPS_TRACKER_TENANT, recordsToDelete, new OfflineDataStorage.SaveCallback() {
                @Override
                public void handleSuccess() {
                    offlineDataStorage.save(GPS_TRACKER_TENANT, recordsToSave, false, true, new OfflineDataStorage.SaveCallback() {
                        @Override
                        public void handleSuccess() {
                            if (doneCallback != null) {
                                doneCallback.handleDone();
                            }
                        }

                        @Override
                        public void handleFailure(OndagoError e) {
                            if (doneCallback != null) {
                                doneCallback.handleDone();
                            }
                        }
                    });
                }

                @Override
                public void handleFailure(OndagoError e) {
                    if (doneCallback != null) {
                        doneCallback.handleDone();
                    }
                }
            });
        } else {
            offlineDataStorage.save(GPS_TRACKER_TENANT, recordsToSave, false, true, new OfflineDataStorage.SaveCallback() {
                @Override
                public void handleSuccess() {
                    if (doneCallback != null) {
                        doneCallback.handleDone();
                    }
                }

                @Override
                public void handleFailure(OndagoError e) {
                    if (doneCallback != null) {
                        doneCallback.handleDone();
                    }
                }
            });
        }
    }

    /**
     * Null locations are skipped. The filter is rebuilt before each check, so override or
     * configuration changes apply to this very point. The save's outcome is not awaited;
     * lastSavedPoint changes only when the save succeeds.
     */
    private void writeLocationLocally(final Location location, double heading) {
        if (location != null) {
            configureGPSFilter();
            if (gpsFilter.isValid(location, heading, clock.currentTimeMillis())) {
                long timestamp = clock.currentTimeMillis();
                // The start event goes on the first point written while lastSavedPoint is null,
                // which is the first point after construction or after a stop.
                JSONMap record = buildCacheRecord(settingsManager.getGPSTrackerDeviceClass(), timestamp, location, heading, lastSavedPoint == null ? EVENT_IGNITION_STARTED : null);
                saveRecordToOfflineStorage(record);
            }
        }
    }

    /**
     * Validates, stores the record under its own id in the tracker tenant and, on success, makes
     * it the last saved point; the promise rejects with the storage error or invalid_record.
     */
    private Promise<Void> saveRecordToOfflineStorage(final JSONMap record) {
        return new Promise<>(new Promise.PromiseRunnable<Void>() {
            @Override
            public void run(final Promise.PromiseCallback<Void> callback) {
                if (isRecordValid(record)) {
                    OfflineRecord offlineRecord = OfflineRecord.fromJSON(record, false);
                    offlineRecord.setId(record.getString(FIELD_ID));

                    offlineDataStorage.save(GPS_TRACKER_TENANT, ArrayUtils.newList(offlineRecord), false, true, new OfflineDataStorage.SaveCallback() {
                        @Override
                        public void handleSuccess() {
                            // The exact map is kept, so stop can later put the stop event on it
                            // and save it under the same id.
                            lastSavedPoint = record;
                            logRecordIsSavedLocally(record);
                            callback.resolve(null);
                        }

                        @Override
                        public void handleFailure(OndagoError e) {
                            logFailToSaveRecordLocally(e, record);
                            callback.reject(e);
                        }
                    });
                } else {
                    callback.reject(new OndagoError("invalid_record", null));
                }
            }
        });
    }

    /**
     * Mutates only the in-memory map; the flag reaches storage through cleanUpLocalCache, which
     * saves pending records back.
     */
    private void markAsSyncedToTraccar(JSONMap record) {
        record.put(FIELD_SYNCED_TO_TRACCAR, true);
    }

    private void markAsSyncedToEvouala(JSONMap record) {
        record.put(FIELD_SYNCED_TO_EVOUALA, true);
    }

    /**
     * A missing flag reads as false, so freshly written records count as unsynced for both
     * destinations.
     */
    private boolean isSyncedToTraccar(JSONMap record) {
        return record.getOptBoolean(FIELD_SYNCED_TO_TRACCAR, false);
    }

    private boolean isSyncedToEvouala(JSONMap record) {
        return record.getOptBoolean(FIELD_SYNCED_TO_EVOUALA, false);
    }

    /**
     * Builds the base fields, adds the event only when given, then puts every tracker state entry
     * after them; the record therefore reflects the state at write time, not at upload time.
     */
    private JSONMap buildCacheRecord(String classId, long timestamp, Location location, double heading, Integer event) {
        String recordId = buildCacheRecordId(classId, timestamp, location, heading);
        JSONMap record = new SimpleJSONMap(FIELD_ID, recordId, FIELD_CLASS_ID, classId, FIELD_TIMESTAMP, timestamp, FIELD_LATITUDE, location.getLatitude(), FIELD_LONGITUDE, location.getLongitude(), FIELD_HEADING, heading);
        if (event != null) {
            record.put(FIELD_EVENT, event);
        }
        JSONMap customData = currentState.toJSON();
        for (String key : customData.keySet()) {
            record.put(key, customData.get(key));
        }
        return record;
    }

    /**
     * Format classId_timestamp_location_heading. Example: class "car", timestamp 1000, heading
     * 90.0 gives "car_1000_" + location.toString() + "_90.0"; a null class id is appended as
     * "null" by StringBuilder.
     */
    private String buildCacheRecordId(String classId, long timestamp, Location location, double heading) {
        StringBuilder sb = new StringBuilder();
        sb.append(classId);
        sb.append("_");
        sb.append(timestamp);
        sb.append("_");
        sb.append(location.toString());
        sb.append("_");
        sb.append(heading);
        return sb.toString();
    }

    /**
     * Rebuilds the id from stored fields; heading is read back as a double so it prints like the
     * original id, such as 90.0.
     */
    private String buildCacheRecordId(JSONMap record) {
        String classId = record.getString(FIELD_CLASS_ID);
        Long timestamp = record.getLong(FIELD_TIMESTAMP);
        Double latitude = record.getDouble(FIELD_LATITUDE);
        Double longitude = record.getDouble(FIELD_LONGITUDE);
        Double heading = record.getDouble(FIELD_HEADING);
        Location l = new Location(latitude, longitude);
        return buildCacheRecordId(classId, timestamp, l, heading);
    }

    /**
     * Fixed parameters first, then every other non-null key such as event or state fields, each as
     * &key=value from toString. The id parameter is the device class, or nothing, followed by the
     * device id stored in settings, not getDeviceId(). Example: no class, stored id "abc_u1",
     * timestamp 1000, lon 2.5, lat 48.1, heading 90.0 and a state field note "x" give
     * "?id=abc_u1&timestamp=1000&lon=2.5&lat=48.1&heading=90.0&note=x".
     */
    private String buildTraccarRequestStringFromCacheRecord(JSONMap record) {
        String classId = settingsManager.getGPSTrackerDeviceClass();
        String deviceId = (classId != null ? classId : "") + settingsManager.getGPSTrackerDeviceId();
        String params = String.format("?id=%s&timestamp=%s&lon=%s&lat=%s&heading=%s", deviceId, record.get(FIELD_TIMESTAMP), record.get(FIELD_LONGITUDE), record.get(FIELD_LATITUDE), record.get(FIELD_HEADING));
        StringBuilder sb = new StringBuilder();
        for (String key : record.keySet()) {
            if (!(key.equals(FIELD_ID) || key.equals(FIELD_CLASS_ID) || key.equals(FIELD_TIMESTAMP) || key.equals(FIELD_LONGITUDE) || key.equals(FIELD_LATITUDE) || key.equals(FIELD_HEADING) || key.equals(FIELD_SYNCED_TO_TRACCAR) || key.equals(FIELD_SYNCED_TO_EVOUALA))) {
                Object value = record.get(key);
                if (value != null) {
                    sb.append("&");
                    sb.append(key);
                    sb.append("=");
                    sb.append(value.toString());
                }
            }
        }
        params += sb.toString();
        return params;
    }

    /**
     * Produces the same query string as the gateway builder; syncToEvouala wraps it in brackets as
     * a form parameter value.
     */
    private String buildEvoualaRequestStringFromCacheRecord(JSONMap record) {
        String classId = settingsManager.getGPSTrackerDeviceClass();
        String deviceId = (classId != null ? classId : "") + settingsManager.getGPSTrackerDeviceId();
        String params = String.format("?id=%s&timestamp=%s&lon=%s&lat=%s&heading=%s", deviceId, record.get(FIELD_TIMESTAMP), record.get(FIELD_LONGITUDE), record.get(FIELD_LATITUDE), record.get(FIELD_HEADING));
        StringBuilder sb = new StringBuilder();
        for (String key : record.keySet()) {
            if (!(key.equals(FIELD_ID) || key.equals(FIELD_CLASS_ID) || key.equals(FIELD_TIMESTAMP) || key.equals(FIELD_LONGITUDE) || key.equals(FIELD_LATITUDE) || key.equals(FIELD_HEADING) || key.equals(FIELD_SYNCED_TO_TRACCAR) || key.equals(FIELD_SYNCED_TO_EVOUALA))) {
                Object value = record.get(key);
                if (value != null) {
                    sb.append("&");
                    sb.append(key);
                    sb.append("=");
                    sb.append(value.toString());
                }
            }
        }
        params += sb.toString();
        return params;
    }

    /**
     * Creates one promise per record not yet marked for this destination, all posting to the same
     * server API URL. Each body has a single parameter whose name is the current getDeviceId() and
     * whose value is the query string in brackets. Success marks the in-memory record; failure
     * rejects with the network error.
     */
    private List<Promise<Void>> syncToEvouala(JSONList records) {
        List<Promise<Void>> promises = new ArrayList<>();
        String urlName = "https://" + getServerName() + "/api/fleet/device/send";
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        for (int i = 0; i < records.size(); i++) {
            JSONMap recordToSync = records.getMap(i);
            if (!isSyncedToEvouala(recordToSync)) {
                Promise<Void> promise = new Promise<>(false, new Promise.PromiseRunnable<Void>() {
                    @Override
                    public void run(final Promise.PromiseCallback<Void> promiseCallback) {
                        String params = buildEvoualaRequestStringFromCacheRecord(recordToSync);
                        Map<String, String> parameters = new HashMap<>();
                        parameters.put(getDeviceId(), "[" + params + "]");

                        networkManager.post(urlName, headers, parameters, new NetworkManager.NetworkManagerCallback() {
                            @Override
                            public void handleProgress(long progress, long total) {

                            }

                            @Override
                            public void handleSuccess(NetworkResponse response) {
                                markAsSyncedToEvouala(recordToSync);

                                logRecordSyncedToEvoualaSuccessfully(urlName, parameters);

                                promiseCallback.resolve(null);
                            }

                            @Override
                            public void handleFailure(OndagoError e, NetworkResponse response) {
                                logRecordFailedToSyncToEvouala(urlName, parameters, e);
                                promiseCallback.reject(e);
                            }
                        });
                    }
                });
                promises.add(promise);
            }
        }
        return promises;
    }

    /**
     * Stored gateway URL first, then the configuration's URL, then the app default; null when none
     * of them is set.
     */
    public String getTraccarServerUrl() {
        String url = settingsManager.getGPSTrackerTraccarServerUrl();
        if (url == null) {
            GPSTrackerConfig config = this.config;
            url = (config != null) ? config.getTraccarServerUrl() : null;
            if (url == null) {
                url = applicationConfig.getDefaultTraccarServer();
            }
        }
        return url;
    }

    /**
     * Returns an empty list when no URL resolves. One promise per record not yet marked for this
     * destination posts to the base URL with the record's query string appended, with no headers
     * and no body parameters.
     */
    private List<Promise<Void>> syncToTraccarServer(JSONList records) {
        List<Promise<Void>> promises = new ArrayList<>();

        String baseUrl = getTraccarServerUrl();
        if (baseUrl != null) {
            if (!baseUrl.startsWith("http")) {
                baseUrl = "https://" + baseUrl;
            }

            Map<String, String> headers = new HashMap<>();
            for (int i = 0; i < records.size(); i++) {
                JSONMap recordToSync = records.getMap(i);
                if (!isSyncedToTraccar(recordToSync)) {
                    // A separate variable is needed because baseUrl is reassigned above, so it is
                    // not effectively final and the anonymous class cannot capture it.
                    String finalBaseUrl = baseUrl;
                    Promise<Void> promise = new Promise<>(false, new Promise.PromiseRunnable<Void>() {
                        @Override
                        public void run(final Promise.PromiseCallback<Void> promiseCallback) {
                            final String params = buildTraccarRequestStringFromCacheRecord(recordToSync);
                            networkManager.post(finalBaseUrl + params, headers, null, new NetworkManager.NetworkManagerCallback() {
                                @Override
                                public void handleProgress(long progress, long total) {

                                }

                                @Override
                                public void handleSuccess(NetworkResponse response) {
                                    markAsSyncedToTraccar(recordToSync);
                                    logRecordSyncedToTraccarSuccessfully(finalBaseUrl + params);
                                    promiseCallback.resolve(null);
                                }

                                @Override
                                public void handleFailure(OndagoError e, NetworkResponse response) {
                                    logRecordFailedToSyncToTraccar(finalBaseUrl + params, e);
                                    promiseCallback.reject(e);
                                }
                            });
                        }
                    });
                    promises.add(promise);
                }
            }
        }
        return promises;
    }

    /**
     * Each log helper checks logActivated before building its payload, so nothing is allocated
     * when logging is off.
     */
    private void logTrackerIsStarted() {
        if (logActivated) {
            log(LOG_EVENT_GPS_TRACKER_STARTED, null);
        }
    }

    private void logTrackerIsStopped() {
        if (logActivated) {
            log(LOG_EVENT_GPS_TRACKER_STOPPED, null);
        }
    }

    private void logLoadDeviceInformationSucceeded(int status, JSONMap deviceI) {
        if (logActivated) {
            log(LOG_EVENT_LOAD_DEVICE_INFORMATION_SUCCEEDED, new SimpleJSONMap("status", status, "deviceInfo", deviceI));
        }
    }

    private void logLoadDeviceInformationFailed(OndagoError e, JSONMap deviceInfo) {
        if (logActivated) {
            log(LOG_EVENT_LOAD_DEVICE_INFORMATION_FAILED, new SimpleJSONMap("error", e != null ? e.getCode() : null, "deviceInfo", deviceInfo));
        }
    }

    /**
     * The location is converted with toJSONMap, so the caller must pass a non-null location when
     * logging is on.
     */
    private void logLocationReceivedFromGPS(Location location, double heading, double accuracy) {
        if (logActivated) {
            log(LOG_EVENT_LOCATION_RECEIVED_FROM_GPS, new SimpleJSONMap("location", location.toJSONMap(), "heading", heading, "accuracy", accuracy));
        }
    }

    private void logRecordIsSavedLocally(JSONMap record) {
        if (logActivated) {
            log(LOG_EVENT_GPS_LOCATION_SAVED_LOCALLY, new SimpleJSONMap("deviceId", settingsManager.getGPSTrackerDeviceId(), "savedRecord", record));
        }
    }

    private void logFailToSaveRecordLocally(OndagoError e, JSONMap record) {
        if (logActivated) {
            log(LOG_EVENT_GPS_LOCATION_FAILED_TO_SAVE_LOCALLY, new SimpleJSONMap("deviceId", settingsManager.getGPSTrackerDeviceId(), "error", e != null ? e.getCode() : null, "savedRecord", record));
        }
    }

    private void logFailToLoadLocalRecords(OndagoError e) {
        if (logActivated) {
            log(LOG_EVENT_FAILED_TO_LOAD_LOCAL_RECORDS, new SimpleJSONMap("error", e != null ? e.getCode() : null));
        }
    }

    private void logRecordSyncedToTraccarSuccessfully(String url) {
        if (logActivated) {
            log(LOG_EVENT_RECORD_SYNC_WITH_TRACCAR_SUCCEEDED, new SimpleJSONMap("url", url));
        }
    }

    private void logRecordSyncedToEvoualaSuccessfully(String url, Map<String, String> parameters) {
        if (logActivated) {
            log(LOG_EVENT_RECORD_SYNC_WITH_EVOUALA_SUCCEEDED, new SimpleJSONMap("url", url, "parameters", SimpleJSONMap.fromMap(parameters)));
        }
    }

    private void logRecordFailedToSyncToTraccar(String url, OndagoError e) {
        if (logActivated) {
            log(LOG_EVENT_RECORD_SYNC_WITH_TRACCAR_FAILED, new SimpleJSONMap("url", url, "error", e != null ? e.getCode() : null));
        }
    }

    private void logRecordFailedToSyncToEvouala(String url, Map<String, String> parameters, OndagoError e) {
        if (logActivated) {
            log(LOG_EVENT_RECORD_SYNC_WITH_EVOUALA_FAILED, new SimpleJSONMap("url", url, "parameters", SimpleJSONMap.fromMap(parameters), "error", e != null ? e.getCode() : null));
        }
    }

    /**
     * Writes one Firestore document per event under the current device id, keyed by the
     * millisecond timestamp; two events in the same millisecond for the same device share one
     * path.
     */
    private void log(String event, JSONMap data) {
        if (logActivated) {
            String deviceId = getDeviceId();
            long timestamp = clock.currentTimeMillis();
            firebaseManager.writeToFirestore("/gpsTrackerLogs/" + deviceId + "/logEntries/" + Long.toString(timestamp), new SimpleJSONMap("event", event, "eventTime", timestamp, "data", data), null);
        }
    }

    /**
     * Reads the state tenant and uses its content only when exactly one record comes back; the
     * state is then cleared and refilled without notifications, as the inline comment says. Zero
     * or several records, or a query failure, leave the state as it was.
     */
    private void loadOrCreateState(final GPSTrackerState state) {
        offlineDataStorage.query(GPS_TRACKER_STATE_TENANT, null, null, false, new OfflineDataStorage.LoadCallback() {
            @Override
            public void handleSuccess(List<OfflineRecord> loadedState) {
                if ((loadedState != null) && (loadedState.size() == 1)) {
                    JSONMap record = loadedState.get(0).toJSONMap(jsonParser);
                    if (record != null) {
                        state.clear();
                        for (String key : record.keySet()) {
                            state.set(key, record.get(key)); // do not use the notifying setter
                        }
                    }
                }
            }

            @Override
            public void handleFailure(OndagoError e) {

            }
        });
    }

    /**
     * Stores the whole state as one record whose id is the tenant name; with a null callback, a
     * failed save goes unreported.
     */
    private void saveState() {
        JSONMap sdata = currentState.toJSON();
        if (sdata != null) {
            OfflineRecord offlineRecord = OfflineRecord.fromJSON(sdata, false);
            offlineRecord.setId(GPS_TRACKER_STATE_TENANT);
            if (offlineRecord != null) {
                offlineDataStorage.save(GPS_TRACKER_STATE_TENANT, ArrayUtils.newList(offlineRecord), false, true, null);
            }
        }
    }

    /**
     * Picks the workflow for the hook from the loaded configuration; with no configuration or no
     * workflow for that hook, the completion block runs at once. A failing workflow completes the
     * block exactly like a successful one, so a workflow cannot keep start, stop or sync from
     * continuing.
     */
    private void executeWorkflowIfAvailable(WorkflowHook hook, final DoneCallback completionBlock) {
        Workflow workflow = null;
        GPSTrackerConfig config = this.config;
        if (config != null) {
            switch (hook) {
                case START:
                    workflow = config.getStartWorkflow();
                    break;
                case STOP:
                    workflow = config.getStopWorkflow();
                    break;
                case BEFORE_SYNC:
                    workflow = config.getBeforeSyncWorkflow();
                    break;
                case AFTER_SYNC:
                    workflow = config.getAfterSyncWorkflow();
                    break;
            }
        }
        if (workflow != null) {
            workflow.execute(null, new Workflow.WorkflowCallback() {
                @Override
                public void handleCompleted() {
                    if (completionBlock != null) {
                        completionBlock.handleDone();
                    }
                }

                @Override
                public void handleFailure(OndagoError e) {
                    if (completionBlock != null) {
                        completionBlock.handleDone();
                    }
                }
            });
        } else {
            if (completionBlock != null) {
                completionBlock.handleDone();
            }
        }
    }

    /**
     * Ignored unless running. Each accepted location is logged, passed through the filter with the
     * last bearing as heading, and followed by a non-forced sync attempt, which returns early
     * unless the sync interval has passed. Altitude and the cache flag are not used.
     */
    @Override
    public void handleNewLocationReceived(Location location, double altitude, double speed, boolean isUsingCache) {
        if (isCurrentlyRunning) {
            logLocationReceivedFromGPS(location, lastBearing, speed);
            writeLocationLocally(location, lastBearing);
            syncLocationIfRequired(false, null);
        }
    }

    @Override
    public void handleNewBearingReceived(double bearing, double accuracy) {
        // The bearing has to be saved locally since the handleNewLocationReceived(...) callback always uses
        // the last known bearing, so when it's time for writing the location to the cache, the last received
        // bearing will be used
        lastBearing = bearing;
    }

    @Override
    public void handleNewHeadingReceived(double heading, double accuracy) {
        // Nothing to do here since we use this.lastBearing:
        // See: the callback handleNewLocationReceived(...) uses this.lastBearing
    }

    /**
     * Availability changes are not acted on; permission and availability are checked only when
     * start runs.
     */
    @Override
    public void handleGPSAvailability(boolean available) {

    }

    /**
     * The eight form keys are computed from settings and the filter; any other key is read from
     * the tracker state. The casts are unchecked, so callers must ask for the matching type:
     * DeviceStatus for status, whatever settings return for expiration, Integer for the five
     * tuning keys.
     */
    @Override
    public <T> T get(String key) {
        if (FORM_FIELD_DEVICE_ID.equals(key)) {
            return (T)getDeviceId();
        } else if (FORM_FIELD_STATUS.equals(key)) {
            return (T)settingsManager.getGPSTrackerDeviceStatus();
        } else if (FORM_FIELD_EXPIRATION_DATE.equals(key)) {
            return (T)settingsManager.getGPSTrackerDeviceExpiration();
        } else if (FORM_FIELD_NETWORK_SYNC_INTEVAL.equals(key)) {
            return (T)(Integer)getNetworkSyncInterval();
        } else if (FORM_FIELD_MINIMUM_DISTANCE_INTERVAL.equals(key)) {
            return (T)(Integer)getFilterMinimumDistanceDelta();
        } else if (FORM_FIELD_MINIMUM_HEADING_INTERVAL.equals(key)) {
            return (T)(Integer)getFilterMinimumHeadingDelta();
        } else if (FORM_FIELD_MINIMUM_TIME_INTERVAL.equals(key)) {
            return (T)(Integer)getFilterMinimumTimeDelta();
        } else if (FORM_FIELD_MINIMUM_MILLISECONDS_BETWEEN_POINTS.equals(key)) {
            return (T)(Integer)getFilterMinimumMillisecondsBetweenPoints();
        }
        return (currentState != null ? (T) getStateField(key) : null);
    }

    /**
     * Writes to device id, status and expiration are ignored without error. The tuning keys
     * require an Integer value, which the cast enforces at run time, and go through the override
     * methods; any other key is stored in the tracker state with persistence and notification.
     */
    @Override
    public <T> void set(String key, T value) {
        if (FORM_FIELD_DEVICE_ID.equals(key)) {

        } else if (FORM_FIELD_STATUS.equals(key)) {

        } else if (FORM_FIELD_EXPIRATION_DATE.equals(key)) {

        } else if (FORM_FIELD_NETWORK_SYNC_INTEVAL.equals(key)) {
            overrideNetworkSyncInterval((Integer)value);
        } else if (FORM_FIELD_MINIMUM_DISTANCE_INTERVAL.equals(key)) {
            overrideFilterMinimumDistanceDelta((Integer)value);
        } else if (FORM_FIELD_MINIMUM_HEADING_INTERVAL.equals(key)) {
            overrideFilterMinimumHeadingDelta((Integer)value);
        } else if (FORM_FIELD_MINIMUM_TIME_INTERVAL.equals(key)) {
            overrideFilterMinimumTimeDelta((Integer)value);
        } else if (FORM_FIELD_MINIMUM_MILLISECONDS_BETWEEN_POINTS.equals(key)) {
            overrideFilterMinimumMillisecondsBetweenPoints((Integer)value);
        } else {
            if (currentState != null) {
                setStateField(key, value);
            }
        }
    }

    @Override
    public boolean hasField(String key) {
        // The eight computed keys always count as present, whatever the state holds.
        if (FORM_FIELD_DEVICE_ID.equals(key) || FORM_FIELD_STATUS.equals(key) || FORM_FIELD_EXPIRATION_DATE.equals(key) || FORM_FIELD_NETWORK_SYNC_INTEVAL.equals(key) || FORM_FIELD_MINIMUM_DISTANCE_INTERVAL.equals(key) || FORM_FIELD_MINIMUM_HEADING_INTERVAL.equals(key) || FORM_FIELD_MINIMUM_TIME_INTERVAL.equals(key) || FORM_FIELD_MINIMUM_MILLISECONDS_BETWEEN_POINTS.equals(key)) {
            return true;
        }
        return currentState != null ? currentState.hasField(key) : false;
    }

    /**
     * No date formats are supplied for this form model.
     */
    @Override
    public List<SimpleDateFormat> getDateFormats() {
        return null;
    }
}
