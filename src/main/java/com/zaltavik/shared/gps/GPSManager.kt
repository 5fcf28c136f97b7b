/*
 * Sits between the app and a DeviceGPSSystem. It decides which location update mode the device
 * runs in, caches the latest fix and fans device callbacks out to location, orientation and
 * geofence listeners. Every add or remove of a listener goes through updateState. updateState
 * starts updates for the most precise accuracy bucket that has listeners and stops them when no
 * bucket has any. Geofences live in one list that is kept sorted by distance to the last fix; the
 * nearest ones are registered with the device and the rest wait on standby. launch() must run
 * first, since it makes this object the device system's listener; without it no location, heading
 * or geofence callback reaches the listeners. Permission prompts and background-usage alerts go
 * through the Engine singleton's alert manager.
 */
package com.zaltavik.shared.gps

import com.zaltavik.models.async.AsyncTask
import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.gps.GPSLocation
import com.zaltavik.models.gps.GPSManagerEvent
import com.zaltavik.models.gps.Geofence
import com.zaltavik.models.gps.Location
import com.zaltavik.models.utils.currentTimeMillis
import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.models.utils.executeOnce
import com.zaltavik.models.utils.getDistanceInMeters
import com.zaltavik.models.utils.isWithinRadius
import com.zaltavik.shared.datasource.converter.GeofenceConverter
import com.zaltavik.shared.system.Engine
import com.zaltavik.shared.ui.control.AlertWithButtonsControl
import com.zaltavik.shared.ui.control.AlertWithOkButtonControl
import kotlinx.coroutines.delay

/**
 * Receives raw device callbacks through DeviceGPSSystemListener and redistributes them. The same
 * object also turns listener registrations into start and stop calls on gpsSystem.
 */
class GPSManager(private val gpsSystem: DeviceGPSSystem) :
        DeviceGPSSystem.DeviceGPSSystemListener {
    /**
     * Precision a location listener subscribes with. UNCHANGED is passed to the device only when
     * geofences are registered; it has no listener bucket of its own.
     */
    enum class GPSAccuracy {
        UNCHANGED,
        ONLY_SIGNIFICANT_CHANGES,
        LOW,
        MEDIUM,
        HIGH,
    }

    /**
     * Permission levels reported by the device and requested when updates start. Only ONCE,
     * WHEN_APP_IS_ACTIVE and ALWAYS count as granted in askForGPSAccessPermission.
     */
    enum class GPSAccessPermission {
        NOT_SPECIFIED_YET_BY_USER,
        NEVER,
        ONCE,
        WHEN_APP_IS_ACTIVE,
        ALWAYS,
    }

    /**
     * Result of askForGPSAccessPermission. Exactly one of the two methods is called per completed
     * flow, and only after the user leaves any alert shown on the way.
     */
    interface AskForGpsEnabledCallback {
        fun handleDone(available: Boolean, grantedPermission: GPSAccessPermission?)
        fun handleNavigateToAppSettings()
    }

    interface GPSManagerLocationListener {
        /**
         * Handle new location received
         * @param location new location
         * @param altitude altitude in meter
         * @param accuracyInMeters accuracy in meter
         * @param fromGPS true if new location is from GPS, false if it is from another source
         */
        fun handleNewLocationReceived(
                location: Location,
                altitude: Double,
                accuracyInMeters: Double,
                fromGPS: Boolean
        )
        /**
         * Forwarded from the device's availability callback to every location listener, whatever
         * precision it subscribed with.
         */
        fun handleGPSAvailability(available: Boolean)
    }

    interface GPSManagerOrientationListener {
        fun handleNewHeadingReceived(heading: Double, accuracyInDegree: Double)
        fun handleNewBearingReceived(bearing: Double, accuracyInDegree: Double)
    }

    interface GPSManagerGeofenceListener {
        fun handleEnteringGeofence(id: String)
        fun handleExitingGeofence(id: String)
        /**
         * Called when a geofence is registered while the user is already within its radius.
         *
         * @param id the id of the geofence registered at the current location
         */
        fun handleRegisterGeofenceAtCurrentLocation(id: String)
    }

    interface GPSManagerLiveLocationListener {
        fun handleNewGPSLocation(lastKnownLocation: GPSLocation?)
        /**
         * Called when the live location on the map changes.
         */
        fun handleLiveLocationUpdate()
    }

    /**
     * Replaced on every device fix, together with its altitude and accuracy. It is read by
     * geofence activation, by distance queries and by the replay to newly added location
     * listeners.
     */
    var lastKnownLocation: GPSLocation? = null
    /**
     * Every assignment notifies the live-location listener, even when the same value is assigned
     * again.
     */
    var liveLocationOnMapBox: GPSLocation? = null
        set(value) {
            field = value
            liveLocationListener?.handleLiveLocationUpdate()
        }

    /**
     * Whether the cached fix came from GPS; it is passed on when the cached fix is replayed to a
     * new location listener.
     */
    private var lastKnownLocationFromGPS = false
    /**
     * True while updateLastKnownLocation waits for a fix of 100 m or better. While it is set,
     * updateState restarts updates even in the mode already running, and updateRegisteredGeofences
     * waits for it to clear.
     */
    internal var updatingLastKnownLocation = false
    private var updatingLastKnownLocationTask: AsyncTask? = null
    private var liveLocationListener: GPSManagerLiveLocationListener? = null
    /**
     * One listener list per precision, created for the four keys shown. The insertion order of
     * mutableMapOf makes handleNewLocation notify ONLY_SIGNIFICANT_CHANGES listeners first and
     * HIGH listeners last.
     */
    private val locationListeners =
            mutableMapOf<GPSAccuracy, MutableList<GPSManagerLocationListener>>(
                    GPSAccuracy.ONLY_SIGNIFICANT_CHANGES to arrayListOf(),
                    GPSAccuracy.LOW to arrayListOf(),
                    GPSAccuracy.MEDIUM to arrayListOf(),
                    GPSAccuracy.HIGH to arrayListOf(),
            )
    private val orientationListeners = arrayListOf<GPSManagerOrientationListener>()
    private val geofenceListeners = arrayListOf<GPSManagerGeofenceListener>()
    /**
     * Geofence id mapped to the last time the user was found inside that geofence at registration.
     * It throttles handleRegisterGeofenceAtCurrentLocation and is dropped on unregister.
     */
    private val lastEnteredGeofencesTimestamp = mutableMapOf<String, Long>()
    /**
     * The mode most recently requested by updateState. It is set even when the start is deferred
     * behind a permission alert, so it may run ahead of the device.
     */
    private var locationUpdateState: GPSSystemState = GPSSystemState.STOPPED
    /**
     * True from the start of location updates until a fix flags the signal as acquired or the
     * updates are stopped.
     */
    private var acquiringGPSSignal: Boolean = false
    private var startAcquiringGPSSignalTask: AsyncTask? = null
    private var gpsAcquisitionTimeoutTask: AsyncTask? = null
    /**
     * Guards against starting or stopping heading updates twice when the orientation listener
     * count changes.
     */
    private var headingUpdatesStarted: Boolean = false
    /**
     * True while a background-usage alert is on screen. Callbacks that arrive meanwhile are queued
     * rather than raising a second alert.
     */
    private var gpsPermissionAlertDisplayed: Boolean = false

    /**
     * Callbacks waiting for the open background-usage alert to close; all of them run in arrival
     * order when it closes.
     */
    private val notifyUserForGPSBackgroundUsageCallbacks = arrayListOf<DoneCallback>()

    /**
     * Same guard as headingUpdatesStarted, applied to geofence transition listening.
     */
    private var geofenceUpdatesStarted: Boolean = false

    /**
     * Subscribed under ONLY_SIGNIFICANT_CHANGES only while more than MAX_REGISTERED_GEOFENCES
     * geofences exist. Each such fix re-sorts and rebalances the active set.
     */
    private val geofenceListener = object : GPSManagerLocationListener {
        override fun handleNewLocationReceived(
                location: Location,
                altitude: Double,
                accuracyInMeters: Double,
                fromGPS: Boolean
        ) {
            manageRegisteredGeofences()
        }

        // Availability changes do not affect which geofences are active.
        override fun handleGPSAvailability(available: Boolean) {
        }
    }

    /*******************************
     * Constants
     ******************************/
    companion object {
        /**
         * Maximum number of geofences registered with the device at the same time.
         * The remaining geofences are kept on standby.
         */
        const val MAX_REGISTERED_GEOFENCES = 20

        /**
         * Minimum delay (ms) between two "registered at current location" notifications
         * for the same geofence.
         */
        private const val TRIGGER_THRESHOLD_WHEN_REGISTERING_GEOFENCE = 5000

        /**
         * Milliseconds after updates start before GPS_SIGNAL_ACQUISITION_STARTED is posted.
         */
        private const val START_ACQUIRING_GPS_SIGNAL_DELAY = 2000
        /**
         * Milliseconds, two minutes, without any fix before UNABLE_TO_ACQUIRE_GPS_SIGNAL is
         * posted.
         */
        private const val GPS_SIGNAL_ACQUISITION_TIMEOUT = 120000
        /**
         * Used twice: as the wait for an accurate fix in updateLastKnownLocation, and as the delay
         * before an imprecise fix still marks the signal as acquired.
         */
        private const val BETTER_GPS_ACCURACY_TIMEOUT = 5000
        val DEFAULT_GPS_ACCURACY = GPSAccuracy.MEDIUM
    }

    /**
     * After manageRegisteredGeofences runs with a known location, the list is ordered from nearest
     * to farthest. A geofence's position then decides whether it is active.
     */
    val registeredGeofences = mutableListOf<Geofence>()

    /**
     * Computed on every read: the active geofences whose radius contains the cached fix. It is
     * empty when there is no fix yet.
     */
    val geofencesUserIsCurrentlyIn: List<Any>
        get() {
            val geofencesUserIsCurrentlyIn = arrayListOf<Any>()

            val location = lastKnownLocation?.location

            if (location != null) {
                for (geofence in registeredGeofences) {
                    // Standby geofences are skipped even when the user is inside them, because the
                    // device is not watching them.
                    if (geofence.active && location.isWithinRadius(geofence.location, geofence.radiusInMeters)) {
                        geofencesUserIsCurrentlyIn.add(geofence)
                    }
                }
            }

            return geofencesUserIsCurrentlyIn
        }

    /**
     * Read from the device on every access; it is not cached.
     */
    val currentPermission: GPSAccessPermission
        get() = gpsSystem.currentPermission()


    /**
     * Which precision the device was last started with, mirroring the GPSAccuracy buckets except
     * UNCHANGED.
     */
    private enum class GPSSystemState {
        STOPPED,
        STARTED_FOR_ONLY_SIGNIFICANT_CHANGES,
        STARTED_FOR_LOW_PRECISION,
        STARTED_FOR_MEDIUM_PRECISION,
        STARTED_FOR_HIGH_PRECISION,
    }

    val isGPSAvailable: Boolean
        get() = gpsSystem.isGPSEnabled()

    val isGPSUsageAllowed: Boolean
        get() = gpsSystem.isGPSUsageAllowed()

    val isGPSAlwaysUsageAllowed: Boolean
        get() = gpsSystem.isGPSAlwaysUsageAllowed()

    /**
     * Must precede any expectation of callbacks; without it the device never reports locations or
     * transitions to this manager.
     */
    fun launch() {
        gpsSystem.setListener(this)
    }

    /**
     * Asks the device for permission. If permission is not granted, it offers the app settings. If
     * permission is granted but GPS is off, it tries the system GPS settings on non-iOS platforms
     * and offers the app settings on iOS or when that attempt fails. A device failure shows an
     * informational alert and reports right away.
     */
    fun askForGPSAccessPermission(callback: AskForGpsEnabledCallback) {
        gpsSystem.askForGPSAccessPermission(object :
                DeviceGPSSystem.AskForPermissionCallback {
            override fun handleSuccess(grantedPermission: GPSAccessPermission) {
                // NEVER and NOT_SPECIFIED_YET_BY_USER fall into this branch and get the settings
                // alert.
                if (grantedPermission == null
                    || (grantedPermission != GPSAccessPermission.ALWAYS
                    && grantedPermission != GPSAccessPermission.WHEN_APP_IS_ACTIVE
                    && grantedPermission != GPSAccessPermission.ONCE)
                ) {
                    // No neutral button title is passed, so only the settings and not-now choices
                    // reach the user.
                    Engine.instance().alertManager.showAlertWithButtons(
                            GPSResources.GPS_ACCESS_PERMISSIONS_NOT_AVAILABLE_TITLE,
                            GPSResources.GPS_ACCESS_PERMISSIONS_NOT_AVAILABLE_MESSAGE,
                            GPSResources.GO_TO_SETTINGS_BUTTON,
                            null,
                            GPSResources.NOT_NOW_BUTTON,
                            object : AlertWithButtonsControl.OnCloseListener {
                                // The callback is told about the navigation; handleDone is not
                                // called on this path.
                                override fun onCloseWithPositiveActionButton() {
                                    Engine.instance().navigationManager.navigateToApplicationPermissions()
                                    callback.handleNavigateToAppSettings()
                                }

                                override fun onCloseWithNeutralActionButton() { }

                                // Reports the availability at the moment the alert closes,
                                // together with the permission that was actually granted.
                                override fun onCloseWithCancelButton() {
                                    callback.handleDone(
                                            isGPSAvailable,
                                            grantedPermission
                                    )
                                }
                            }
                    )
                } else {
                    // Shared by the iOS path and the failure of the system GPS settings prompt, so
                    // both show the same alert.
                    fun alertSettings() {
                        Engine.instance().alertManager.showAlertWithButtons(
                                GPSResources.GPS_NOT_AVAILABLE_TITLE,
                                GPSResources.GPS_NOT_AVAILABLE_MESSAGE,
                                GPSResources.GO_TO_SETTINGS_BUTTON,
                                null,
                                GPSResources.NOT_NOW_BUTTON,
                                object : AlertWithButtonsControl.OnCloseListener {
                                    override fun onCloseWithPositiveActionButton() {
                                        Engine.instance().navigationManager.navigateToApplicationPermissions()
                                        callback.handleNavigateToAppSettings()
                                    }

                                    override fun onCloseWithNeutralActionButton() { }

                                    override fun onCloseWithCancelButton() {
                                        callback.handleDone(
                                                isGPSAvailable,
                                                grantedPermission
                                        )
                                    }
                                }
                        )
                    }
                    // Permission is granted here; a GPS that is already enabled finishes the flow
                    // without any UI.
                    if (isGPSAvailable) {
                        callback.handleDone(true, grantedPermission)
                    } else if (Engine.instance().environment.operatingSystem.isiOS) {
                        alertSettings()
                    } else {
                        gpsSystem.startGPSSettings(object : DeviceGPSSystem.GpsStartedCallback {
                            override fun handleSuccess() {
                                // Success of the settings prompt does not guarantee GPS is on, so
                                // availability is read again rather than assumed true.
                                callback.handleDone(
                                        isGPSAvailable,
                                        grantedPermission
                                )
                            }

                            override fun handleFailure() {
                                alertSettings()
                            }
                        })
                    }
                }
            }

            // The alert's close listener is null, so handleDone runs right away with a null
            // permission, without waiting for the user.
            override fun handleFailure(error: OndagoError) {
                Engine.instance().alertManager.showAlertWithOKButton(
                        GPSResources.GPS_NOT_AVAILABLE_TITLE,
                        GPSResources.GPS_NOT_AVAILABLE_MESSAGE,
                        null
                )
                callback.handleDone(isGPSAvailable, null)
            }
        })
    }

    /**
     * Returns the same listener so callers can keep it for removal. Only the four keyed precisions
     * are accepted, because the !! throws for UNCHANGED. Duplicate detection is per bucket, so the
     * same listener can sit in two buckets.
     */
    fun addLocationListener(
            listener: GPSManagerLocationListener?,
            precision: GPSAccuracy
    ): GPSManagerLocationListener? {
        val listeners = locationListeners[precision]!!

        // A null or already-present listener changes nothing and does not call updateState.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener)
            updateState()

            // A listener added while updates run gets the cached fix at once, with altitude 0.0
            // and accuracy 1000.0. At 1000 m, the listener of updateLastKnownLocation, which needs
            // 100 m or better, ignores this replay.
            if (locationUpdateState != GPSSystemState.STOPPED) {
                val location = lastKnownLocation?.location
                if (location != null) {
                    listener.handleNewLocationReceived(
                            location,
                            0.0,
                            1000.0,
                            lastKnownLocationFromGPS
                    )
                }
            }
        }
        return listener
    }

    /**
     * Returns true only if the listener was found. updateState runs either way, so the mode is
     * re-evaluated even on a miss.
     */
    fun removeLocationListener(listener: GPSManagerLocationListener?): Boolean {
        if (listener == null) return false

        var removed = false

        // Removal stops at the first bucket that held the listener. A listener added under two
        // precisions needs one remove call per bucket.
        for (key in locationListeners.keys) {
            val listeners = locationListeners[key]
            removed = listeners!!.remove(listener)
            if (removed) break
        }

        updateState()
        return removed
    }

    /**
     * Orientation listeners share one list; the first one added makes updateState start heading
     * updates.
     */
    fun addOrientationListener(listener: GPSManagerOrientationListener?): GPSManagerOrientationListener? {
        if (listener != null && !orientationListeners.contains(listener)) {
            orientationListeners.add(listener)
            updateState()
        }
        return listener
    }

    fun removeOrientationListener(listener: GPSManagerOrientationListener?): Boolean {
        if (listener == null) return false

        val removed = orientationListeners.remove(listener)
        updateState()

        return removed
    }

    /**
     * The first geofence listener added makes updateState start listening for geofence
     * transitions.
     */
    fun addGeofenceListener(listener: GPSManagerGeofenceListener?): GPSManagerGeofenceListener? {
        if (listener != null && !geofenceListeners.contains(listener)) {
            geofenceListeners.add(listener)
            updateState()
        }
        return listener
    }

    /**
     * Removing the last geofence listener makes updateState stop transition listening.
     */
    fun removeGeofenceListener(listener: GPSManagerGeofenceListener?): Boolean {
        if (listener == null) return false

        val removed = geofenceListeners.remove(listener)
        updateState()
        return removed
    }

    /**
     * Waits for one fix with accuracy of 100 m or better and hands only that fix to the callback.
     * A second call while one is pending is ignored, and its callback is never invoked. If no such
     * fix arrives in time, the callback is never called.
     */
    fun updateLastKnownLocation(callback: GPSManagerLocationListener?) {
        if (updatingLastKnownLocation) {
            // an update of the last known location is already in progress
            return
        }
        // Set before the listener is added, so the updateState inside addLocationListener sees it
        // and restarts the device even when it already runs in LOW or a higher mode.
        updatingLastKnownLocation = true
        // Subscribed at LOW precision. An existing higher-precision listener keeps the device in
        // that higher mode, so fixes may come at better accuracy.
        val listener: GPSManagerLocationListener = object : GPSManagerLocationListener {
            override fun handleNewLocationReceived(
                    location: Location,
                    altitude: Double,
                    accuracyInMeters: Double,
                    fromGPS: Boolean
            ) {
                // An 80 m fix passes and ends the wait; a 120 m fix is ignored and the wait goes
                // on.
                if (accuracyInMeters <= 100.0) {
                    // Removal runs while the flag is still set, so the updateState it triggers
                    // still takes the restart path; the flag is cleared just after.
                    removeLocationListener(this)
                    updatingLastKnownLocation = false
                    callback?.handleNewLocationReceived(
                            location,
                            altitude,
                            accuracyInMeters,
                            fromGPS
                    )
                }
            }

            override fun handleGPSAvailability(available: Boolean) {
            }
        }

        addLocationListener(listener, GPSAccuracy.LOW)
        // An earlier timeout task that has not completed is marked completed and dropped, so only
        // the new task handles this wait.
        updatingLastKnownLocationTask?.let {
            if (!it.isCompleted) {
                it.setCompleted(true)
                updatingLastKnownLocationTask = null
            }
        }

        // This clears the flag and the listener after 5000 ms if no accurate fix arrived. The flag
        // cannot stay set longer than this, which bounds the wait in updateRegisteredGeofences.
        // The clearing runs on the main thread, where the listener lists and the state are changed.
        updatingLastKnownLocationTask = executeOnce(object : AsyncTask() {
            override suspend fun doExecute() {
                executeOnMainThread {
                    if (updatingLastKnownLocation) {
                        updatingLastKnownLocation = false
                        updatingLastKnownLocationTask = null
                        removeLocationListener(listener)
                    }
                }
            }
        }, BETTER_GPS_ACCURACY_TIMEOUT.toLong())
    }

    /**
     * Returns -1 when no fix has been received yet; any real distance is zero or more.
     */
    fun getDistanceTo(location: Location): Float {
        val lastKnownLocationAsLocation = lastKnownLocation?.location ?: return -1f
        return lastKnownLocationAsLocation.getDistanceInMeters(location)
    }

    /**
     * Adds or replaces geofences by id, fires the already-inside notification for new ones, starts
     * always-mode location updates and then rebalances which ones are active. An empty list
     * returns before any of this, including the permission alert.
     */
    fun registerGeofences(geofences: List<Geofence>) {
        if (geofences.isEmpty()) {
            return
        }

        for (geofence in geofences) {
            // Starting inactive lets manageRegisteredGeofences decide whether this geofence gets
            // one of the active slots.
            geofence.active = false
            // A geofence with the same id is replaced. The old entry is unregistered from the
            // device even if it was on standby. A later duplicate in the same input replaces an
            // earlier one.
            val existingGeofence = findGeofence(geofence.id, null)
            if (existingGeofence != null) {
                registeredGeofences.remove(existingGeofence)
                gpsSystem.shared_unregisterGeofence(geofence.id)
            }
            registeredGeofences.add(geofence)
            // Uses the cached fix; with no fix yet, no at-current-location notification is sent.
            registerGeofence(lastKnownLocation?.location, geofence)
        }

        // keep location updates running in always mode while geofences are registered
        notifyUserForGPSBackgroundUsage(object : DoneCallback {
            // UNCHANGED keeps the device's current precision while asking for the ALWAYS
            // permission level.
            override fun handleDone() {
                gpsSystem.startListeningForLocationUpdates(
                        GPSAccuracy.UNCHANGED,
                        GPSAccessPermission.ALWAYS,
                        Engine.instance().appStateManager.isGPSAlwaysUsageAlertShown()
                )
            }
        })
        // Runs after all additions, so the new geofences are sorted in with the old ones before
        // slots are assigned.
        manageRegisteredGeofences()
    }

    /**
     * Tells geofence listeners when the user already stands inside a geofence being registered.
     * Nothing happens when the location is null or outside the radius.
     */
    internal fun registerGeofence(userLocation: Location?, geofence: Geofence) {
        if (userLocation != null && userLocation.isWithinRadius(
                        geofence.location,
                        geofence.radiusInMeters
                )
        ) {
            val lastEnteredGeofenceTimestamp = lastEnteredGeofencesTimestamp[geofence.id]
            val diff = if (lastEnteredGeofenceTimestamp != null) {
                currentTimeMillis() - lastEnteredGeofenceTimestamp
            } else {
                0L
            }
            // The timestamp is refreshed on every inside check, notified or not. Checks at t=0,
            // 3000 and 7000 ms notify only at 0: 3000-0 and 7000-3000 both stay within 5000.
            if (lastEnteredGeofenceTimestamp == null || diff > TRIGGER_THRESHOLD_WHEN_REGISTERING_GEOFENCE) {
                for (listener in geofenceListeners) {
                    listener.handleRegisterGeofenceAtCurrentLocation(geofence.id)
                }
            }
            lastEnteredGeofencesTimestamp[geofence.id] = currentTimeMillis()
        }
    }

    fun unregisterGeofence(geofenceId: String) {
        val geofence = findGeofence(geofenceId, null)

        if (geofence != null) {
            registeredGeofences.remove(geofence)
            if (geofence.active) {
                gpsSystem.shared_unregisterGeofence(geofenceId)
            }
        }

        // Cleared even when no geofence had this id, so a later registration with the id notifies
        // again.
        lastEnteredGeofencesTimestamp.remove(geofenceId)
        // Freeing a slot lets the nearest standby geofence become active.
        manageRegisteredGeofences()
    }

    /**
     * Re-checks every registered geofence against the freshest fix and rebalances the active set.
     * It does nothing when the list is empty.
     */
    fun updateRegisteredGeofences() {
        // wait for any pending last known location update before re-registering the geofences
        if (areGeofencesPresent()) {
            executeOnce(object : AsyncTask() {
                override suspend fun doExecute() {
                    // Polls every 100 ms. The updateLastKnownLocation timeout limits this wait to
                    // about 5000 ms.
                    while (updatingLastKnownLocation) {
                        delay(100)
                    }

                    // The geofences are rechecked on the main thread, where the list and the
                    // listener state are changed.
                    executeOnMainThread {
                        // Each geofence may send its at-current-location notification again,
                        // subject to the 5000 ms throttle in registerGeofence.
                        for (geofence in registeredGeofences) {
                            registerGeofence(lastKnownLocation?.location, geofence)
                        }

                        manageRegisteredGeofences()
                    }
                }
            })
        }
    }

    /**
     * Keeps the geofences closest to the user active (up to MAX_REGISTERED_GEOFENCES) and the others
     * on standby. Active geofences are registered with the device, standby geofences are only kept
     * in the list until they get close enough to be activated.
     *
     * When more geofences than the maximum are registered, significant location changes are listened to
     * so the active set can be updated as the user moves.
     */
    internal fun manageRegisteredGeofences() {
        // Without a cached fix, no sorting, activation or save happens; only the
        // significant-change subscription below is adjusted.
        val userLocation: Location? = lastKnownLocation?.location

        userLocation?.let {
            sortGeofenceByProximity(it)

            var geofenceActiveCount = 0
            val inactiveGeofences = mutableListOf<Geofence>()

            // The walk follows distance order, and the counter counts both kept and newly
            // activated geofences. With 25 geofences, the first 20 end active and the last 5 on
            // standby, whatever their earlier state.
            for (geofence in registeredGeofences.toList()) {
                if (geofence.active) {
                    // An active geofence that has drifted out of the nearest 20 is unregistered
                    // one by one.
                    if (geofenceActiveCount >= MAX_REGISTERED_GEOFENCES) {
                        gpsSystem.shared_unregisterGeofence(geofence.id)
                        geofence.active = false
                    } else {
                        geofenceActiveCount++
                    }
                } else {
                    // Newly activated geofences are gathered and sent to the device in one batch
                    // after the loop.
                    if (geofenceActiveCount < MAX_REGISTERED_GEOFENCES) {
                        geofenceActiveCount++
                        inactiveGeofences.add(geofence)
                        geofence.active = true
                    }
                }
            }

            if (inactiveGeofences.size > 0) {
                gpsSystem.registerGeofences(inactiveGeofences)
            }

            // The list is persisted only after a rebalance based on a known location.
            saveRegisteredGeofences()
        }

        // Adding the listener replays the cached fix into this method once more. The contains
        // check in addLocationListener stops that second call from recursing further.
        if (registeredGeofences.size > MAX_REGISTERED_GEOFENCES) {
            addLocationListener(geofenceListener, GPSAccuracy.ONLY_SIGNIFICANT_CHANGES)
        } else {
            removeLocationListener(geofenceListener)
        }
    }

    /**
     * Sorts in place by ascending distance; sortWith is stable, so geofences at equal distance
     * keep their relative order.
     */
    private fun sortGeofenceByProximity(userLocation: Location) {
        registeredGeofences.sortWith { geofence, geofence2 ->
            val distance1 = userLocation.getDistanceInMeters(geofence.location)
            val distance2 = userLocation.getDistanceInMeters(geofence2.location)

            if (distance1 < distance2) {
                -1
            } else if (distance1 > distance2) {
                1
            } else {
                0
            }
        }
    }

    /**
     * Turns the listener registrations into device calls. The most precise non-empty bucket wins:
     * HIGH, then MEDIUM, LOW and ONLY_SIGNIFICANT_CHANGES. With no listeners, updates stop.
     */
    private fun updateState() {
        // With GPS off, updates stop and the method returns early, so heading and geofence
        // transition listening are not adjusted on this call. GPS_STOPPED is posted even if
        // updates were already stopped.
        if (!gpsSystem.isGPSEnabled()) {
            stopLocationUpdates()
            locationUpdateState = GPSSystemState.STOPPED
            return
        }
        var newAccuracy: GPSAccuracy? = null
        var newState: GPSSystemState? = null

        // If the winning mode already runs and no last-known-location refresh is pending, both
        // values stay null and nothing restarts. Removing the only MEDIUM listener while a LOW one
        // remains moves the device from MEDIUM to LOW.
        when {
            locationListeners[GPSAccuracy.HIGH]!!.size > 0 -> {
                // Don't restart in HIGH mode if already started in it, unless updating the last known location
                if (locationUpdateState != GPSSystemState.STARTED_FOR_HIGH_PRECISION || updatingLastKnownLocation) {
                    newAccuracy = GPSAccuracy.HIGH
                    newState = GPSSystemState.STARTED_FOR_HIGH_PRECISION
                }
            }

            locationListeners[GPSAccuracy.MEDIUM]!!.size > 0 -> {
                // Don't restart in Medium mode if already started in it, unless updating the last known location
                if (locationUpdateState != GPSSystemState.STARTED_FOR_MEDIUM_PRECISION || updatingLastKnownLocation) {
                    newAccuracy = GPSAccuracy.MEDIUM
                    newState = GPSSystemState.STARTED_FOR_MEDIUM_PRECISION
                }
            }

            locationListeners[GPSAccuracy.LOW]!!.size > 0 -> {
                // Don't restart in Low mode if already started in it, unless updating the last known location
                if (locationUpdateState != GPSSystemState.STARTED_FOR_LOW_PRECISION || updatingLastKnownLocation) {
                    newAccuracy = GPSAccuracy.LOW
                    newState = GPSSystemState.STARTED_FOR_LOW_PRECISION
                }
            }

            locationListeners[GPSAccuracy.ONLY_SIGNIFICANT_CHANGES]!!.size > 0 -> {
                // Don't restart in ONLY_SIGNIFICANT_CHANGES mode if already started in it, unless updating the last known location
                if (locationUpdateState != GPSSystemState.STARTED_FOR_ONLY_SIGNIFICANT_CHANGES || updatingLastKnownLocation) {
                    newAccuracy = GPSAccuracy.ONLY_SIGNIFICANT_CHANGES
                    newState = GPSSystemState.STARTED_FOR_ONLY_SIGNIFICANT_CHANGES
                }
            }

            else -> {
                newAccuracy = GPSAccuracy.ONLY_SIGNIFICANT_CHANGES
                newState = GPSSystemState.STOPPED
            }
        }

        // A change always stops the old mode before starting the new one. When state and target
        // are both STOPPED, only the state is rewritten.
        if (newAccuracy != null && newState != null) {
            if (locationUpdateState != GPSSystemState.STOPPED) {
                stopLocationUpdates()
            }

            // The ONLY_SIGNIFICANT_CHANGES accuracy set in the empty branch is never used, because
            // a STOPPED target starts nothing.
            if (newState != GPSSystemState.STOPPED) {
                startLocationUpdates(newAccuracy)
            }

            // Recorded right away, even though startLocationUpdates may wait for a permission
            // alert to close.
            locationUpdateState = newState
        }

        // Heading updates follow the orientation listener count with one start and one stop per
        // transition between zero and non-zero.
        if (orientationListeners.size > 0 && !headingUpdatesStarted) {
            gpsSystem.startListeningForOrientationUpdates()
            headingUpdatesStarted = true
        } else if (orientationListeners.size == 0 && headingUpdatesStarted) {
            gpsSystem.stopListeningForOrientationUpdates()
            headingUpdatesStarted = false
        }

        if (geofenceListeners.size > 0 && !geofenceUpdatesStarted) {
            gpsSystem.startListeningForGeofencingTransitions()
            geofenceUpdatesStarted = true
        } else if (geofenceListeners.size == 0 && geofenceUpdatesStarted) {
            gpsSystem.stopListeningForGeofencingTransitions()
            geofenceUpdatesStarted = false
        }
    }

    /**
     * Starting may wait until a background-usage alert is dismissed; the accuracy is captured for
     * that later start.
     */
    private fun startLocationUpdates(accuracy: GPSAccuracy) {
        notifyUserForGPSBackgroundUsage(object : DoneCallback {
            override fun handleDone() {
                internalStartLocationUpdates(accuracy)
            }
        })
    }

    interface DoneCallback {
        fun handleDone()
    }

    /**
     * On Android, shows at most one background-usage alert at a time and runs the callback when it
     * closes. The callback runs at once when no alert applies. On iOS the callback always runs
     * immediately, and the matching shown flag is set without displaying anything.
     */
    fun notifyUserForGPSBackgroundUsage(doneCallback: DoneCallback?) {
        // The first alert applies with no geofences and no GPS usage allowed. The second applies
        // with geofences present and no always permission. Each is skipped once its shown flag is
        // set.
        if (Engine.instance().environment.operatingSystem.isAndroid) {
            // background usage alert
            if (!gpsPermissionAlertDisplayed && !Engine.instance().appStateManager.isGPSBackgroundUsageAlertShown() && !areGeofencesPresent() && !isGPSUsageAllowed) {
                gpsPermissionAlertDisplayed = true
                if (doneCallback != null) {
                    notifyUserForGPSBackgroundUsageCallbacks.add(doneCallback)
                }
                Engine.instance().alertManager.showAlertWithOKButton(
                        GPSResources.GPS_BACKGROUND_USAGE_TITLE,
                        GPSResources.GPS_BACKGROUND_USAGE_MESSAGE,
                        object : AlertWithOkButtonControl.OnCloseListener {
                            override fun handleClose() {
                                // Callbacks run from a copy, so the queue may change during the
                                // calls; the shown flag and the displayed flag are updated only
                                // after every queued callback has run.
                                for (callback in ArrayList(notifyUserForGPSBackgroundUsageCallbacks)) {
                                    callback.handleDone()
                                }
                                notifyUserForGPSBackgroundUsageCallbacks.clear()
                                Engine.instance().appStateManager.setGPSBackgroundUsageAlertShown(true)
                                gpsPermissionAlertDisplayed = false
                            }
                        }
                )
            } else if (!gpsPermissionAlertDisplayed && !Engine.instance().appStateManager.isGPSAlwaysUsageAlertShown() && areGeofencesPresent() && !isGPSAlwaysUsageAllowed) {
                // background usage always alert for geofencing
                gpsPermissionAlertDisplayed = true
                if (doneCallback != null) {
                    notifyUserForGPSBackgroundUsageCallbacks.add(doneCallback)
                }

                Engine.instance().alertManager.showAlertWithOKButton(
                        GPSResources.GPS_ALWAYS_USAGE_TITLE,
                        GPSResources.GPS_ALWAYS_USAGE_MESSAGE,
                        object : AlertWithOkButtonControl.OnCloseListener {
                            override fun handleClose() {
                                for (callback in ArrayList(notifyUserForGPSBackgroundUsageCallbacks)) {
                                    callback.handleDone()
                                }
                                notifyUserForGPSBackgroundUsageCallbacks.clear()
                                Engine.instance().appStateManager.setGPSAlwaysUsageAlertShown(true)
                                gpsPermissionAlertDisplayed = false
                            }
                        }
                )
            } else if (gpsPermissionAlertDisplayed) {
                // An alert is already open, so this caller joins the queue and runs when that
                // alert closes.
                if (doneCallback != null) {
                    notifyUserForGPSBackgroundUsageCallbacks.add(doneCallback)
                }
            } else if (doneCallback != null) {
                doneCallback.handleDone()
            }
        } else { // iOS
            // A null callback on iOS skips the flag updates as well.
            if (doneCallback != null) {
                doneCallback.handleDone()
                if (!Engine.instance().appStateManager.isGPSBackgroundUsageAlertShown() && !areGeofencesPresent() && !isGPSUsageAllowed) {
                    Engine.instance().appStateManager.setGPSBackgroundUsageAlertShown(true)
                } else if (!Engine.instance().appStateManager.isGPSAlwaysUsageAlertShown() && areGeofencesPresent() && !isGPSAlwaysUsageAllowed) {
                    Engine.instance().appStateManager.setGPSAlwaysUsageAlertShown(true)
                }
            }
        }
    }

    /**
     * Only the device updates stop; locationUpdateState, the timers and the listener lists stay as
     * they are.
     */
    fun unSetup() {
        gpsSystem.stopListeningForLocationUpdates()
    }

    /**
     * Runs after any permission alert, so GPS may have been switched off meanwhile; in that case
     * GPS_DISABLED is posted and no timers start.
     */
    private fun internalStartLocationUpdates(accuracy: GPSAccuracy) {
        // The third argument tells the device whether the matching usage alert has already been
        // shown for the permission level requested.
        if (gpsSystem.isGPSEnabled()) {
            if (areGeofencesPresent()) {
                // Geofences require the always permission.
                gpsSystem.startListeningForLocationUpdates(
                        accuracy,
                        GPSAccessPermission.ALWAYS,
                        Engine.instance().appStateManager.isGPSAlwaysUsageAlertShown()
                )
            } else {
                // Otherwise only while the app is active.
                gpsSystem.startListeningForLocationUpdates(
                        accuracy,
                        GPSAccessPermission.WHEN_APP_IS_ACTIVE,
                        Engine.instance().appStateManager.isGPSBackgroundUsageAlertShown()
                )
            }

            // Both timers restart from zero on every start: acquisition-started after 2000 ms,
            // unable-to-acquire after 120000 ms unless a fix comes first.
            acquiringGPSSignal = true
            startAcquiringGPSSignalTimer()
            startGPSAcquisitionTimeoutTimer()
        } else {
            Engine.instance().eventBus.post(
                    GPSManagerEvent(
                            GPSManagerEvent.Type.GPS_DISABLED,
                            false
                    )
            )
        }
    }

    private fun areGeofencesPresent(): Boolean {
        return registeredGeofences.size > 0
    }

    /**
     * Stops both timers before the device, and posts GPS_STOPPED whether or not updates were
     * running.
     */
    private fun stopLocationUpdates() {
        stopAcquiringGPSSignalTimer()
        stopGPSAcquisitionTimeoutTimer()
        gpsSystem.stopListeningForLocationUpdates()
        acquiringGPSSignal = false
        Engine.instance().eventBus.post(
                GPSManagerEvent(
                        GPSManagerEvent.Type.GPS_STOPPED,
                        false
                )
        )
    }

    /**
     * Marks the pending acquisition-started task completed through stopAcquiringGPSSignalTimer
     * before posting GPS_SIGNAL_ACQUIRED.
     */
    private fun flagGPSSignalAsAcquired() {
        stopAcquiringGPSSignalTimer()
        acquiringGPSSignal = false
        Engine.instance().eventBus.post(
                GPSManagerEvent(
                        GPSManagerEvent.Type.GPS_SIGNAL_ACQUIRED,
                        false
                )
        )
    }

    /**
     * Replaces any earlier task, so repeated starts leave a single pending acquisition-started
     * event.
     */
    private fun startAcquiringGPSSignalTimer() {
        stopAcquiringGPSSignalTimer()
        startAcquiringGPSSignalTask = executeOnce(object : AsyncTask() {
            override suspend fun doExecute() {
                Engine.instance().eventBus.post(
                        GPSManagerEvent(
                                GPSManagerEvent.Type.GPS_SIGNAL_ACQUISITION_STARTED,
                                false
                        )
                )
            }
        }, START_ACQUIRING_GPS_SIGNAL_DELAY.toLong())
    }

    /**
     * A task that has already completed keeps its reference until the next start overwrites it.
     */
    private fun stopAcquiringGPSSignalTimer() {
        startAcquiringGPSSignalTask?.let {
            if (!it.isCompleted) {
                it.setCompleted(true)
                startAcquiringGPSSignalTask = null
            }
        }
    }

    /*
     * Reports that no GPS signal could be acquired when no location is received before the timeout.
     */
    private fun startGPSAcquisitionTimeoutTimer() {
        // Any fix received calls stopGPSAcquisitionTimeoutTimer in handleNewLocation, so this
        // event fires only after 120000 ms of silence.
        stopGPSAcquisitionTimeoutTimer()
        gpsAcquisitionTimeoutTask = executeOnce(object : AsyncTask() {
            override suspend fun doExecute() {
                Engine.instance().eventBus.post(
                        GPSManagerEvent(
                                GPSManagerEvent.Type.UNABLE_TO_ACQUIRE_GPS_SIGNAL,
                                false
                        )
                )
            }
        }, GPS_SIGNAL_ACQUISITION_TIMEOUT.toLong())
    }

    /**
     * Same pattern as stopAcquiringGPSSignalTimer: only a task that has not completed is marked
     * completed and dropped.
     */
    private fun stopGPSAcquisitionTimeoutTimer() {
        gpsAcquisitionTimeoutTask?.let {
            if (!it.isCompleted) {
                it.setCompleted(true)
                gpsAcquisitionTimeoutTask = null
            }
        }
    }

    /**
     * Appends the stored geofences to whatever is already in memory, removes same-id duplicates,
     * assigns the active slots, then hands the whole list to the device.
     */
    private fun loadRegisteredGeofences() {
        val jsonList = Engine.instance().fileManager.loadRegisteredGeofencesFile()
        jsonList?.let {
            // A missing file gives a null list, and the in-memory list is left as is before
            // clean-up.
            registeredGeofences.addAll(GeofenceConverter().convert(jsonList))
        }
        cleanUpRegisteredGeofences()
        manageRegisteredGeofences()
        // Passes every registered geofence, standby ones included, to gpsSystem.registerGeofences.
        registerActiveGeofences()
    }

    private fun saveRegisteredGeofences() {
        Engine.instance().fileManager.saveRegisterdGeofencesFile(GeofenceConverter().convert(registeredGeofences))
    }

    /**
     * Returns the first geofence with the id, skipping the given instance by equality when one is
     * passed; every caller shown passes null.
     */
    private fun findGeofence(id: String, geofenceToExclude: Geofence?): Geofence? {
        for (geofence in registeredGeofences) {
            if (id == geofence.id) {
                if (geofenceToExclude == null) {
                    return geofence
                } else if (geofenceToExclude != geofence) {
                    return geofence
                }
            }
        }
        return null
    }

    private fun cleanUpRegisteredGeofences() {
        // Removes duplicated geofences, keeping only the last one registered for each id.
        val duplicatedGeofences = mutableListOf<Geofence>()
        // Groups geofences by id in list order, so the last element of each group is the most
        // recent entry.
        val geofenceById = mutableMapOf<String, MutableList<Geofence>>()
        for (geofence in registeredGeofences) {
            var geofencesWithSameId = geofenceById[geofence.id]
            if (geofencesWithSameId == null) {
                geofencesWithSameId = mutableListOf()
                geofenceById[geofence.id] = geofencesWithSameId
            }
            geofencesWithSameId.add(geofence)
        }
        for (geofencesWithSameId in geofenceById.values) {
            if (geofencesWithSameId.size > 1) {
                // For ids a, b, a in that order, the first a is removed and b and the second a
                // stay.
                for (i in 0 until geofencesWithSameId.size - 1) {
                    duplicatedGeofences.add(geofencesWithSameId[i])
                }
            }
        }

        for (duplicatedGeofence in duplicatedGeofences) {
            registeredGeofences.remove(duplicatedGeofence)
        }
    }

    private fun registerActiveGeofences() {
        gpsSystem.registerGeofences(registeredGeofences)
    }

    /*******************************************
     * Implementing DeviceGPSSystemListener
     */
    override fun handleGPSAvailability(available: Boolean) {
        // Availability does not call updateState, so the running mode and the timers are unchanged
        // here.
        if (!available) {
            Engine.instance().eventBus.post(
                    GPSManagerEvent(
                            GPSManagerEvent.Type.GPS_DISABLED,
                            false
                    )
            )
        }

        // Reaches every bucket, including the internal geofence and last-known-location listeners,
        // whose handlers do nothing.
        for (listeners in locationListeners.values) {
            for (listener in listeners) {
                listener.handleGPSAvailability(available)
            }
        }
    }

    /**
     * Updates the acquisition state, caches the fix and passes it to every location listener,
     * whatever precision each subscribed with.
     */
    override fun handleNewLocation(location: Location, altitude: Double, accuracyInMeter: Double, fromGPS: Boolean) {
        // The signal is flagged as acquired right away when accurate enough, otherwise after 5 sec.
        if (acquiringGPSSignal && accuracyInMeter < 50.0) {
            // The threshold is strict: a 49 m fix flags the signal at once, while a 50 m or 80 m
            // fix waits 5000 ms and flags it then only if no better fix came first.
            flagGPSSignalAsAcquired()
        } else {
            // Scheduled for every fix that does not flag at once, even when acquisition has
            // already ended; the task then finds acquiringGPSSignal false and does nothing.
            executeOnce(object : AsyncTask() {
                override suspend fun doExecute() {
                    if (acquiringGPSSignal) {
                        flagGPSSignalAsAcquired()
                    }
                }
            }, BETTER_GPS_ACCURACY_TIMEOUT.toLong())
        }

        // Any fix, however imprecise, cancels the unable-to-acquire timeout.
        stopGPSAcquisitionTimeoutTimer()

        // The cache is updated before listeners run, so listeners that read lastKnownLocation see
        // this fix.
        lastKnownLocation = GPSLocation(location, altitude, accuracyInMeter)
        liveLocationListener?.handleNewGPSLocation(lastKnownLocation)

        this.lastKnownLocationFromGPS = fromGPS

        // Dispatch goes over a copy, because listeners such as the one from
        // updateLastKnownLocation remove themselves during the call.
        val allLocationListeners = mutableListOf<GPSManagerLocationListener>()

        for (accuracy in locationListeners.keys) {
            allLocationListeners.addAll(locationListeners[accuracy]!!)
        }
        for (listener in allLocationListeners) {
            listener.handleNewLocationReceived(location, altitude, accuracyInMeter, fromGPS)
        }
    }

    /**
     * Heading and bearing go to every orientation listener in the order they were added.
     */
    override fun handleNewHeading(heading: Double, accuracyInDegree: Double) {
        for (listener in orientationListeners) {
            listener.handleNewHeadingReceived(heading, accuracyInDegree)
        }
    }

    override fun handleNewBearing(bearing: Double, accuracyInDegree: Double) {
        for (listener in orientationListeners) {
            listener.handleNewBearingReceived(bearing, accuracyInDegree)
        }
    }

    /**
     * Transitions come straight from the device and are passed on without consulting
     * registeredGeofences.
     */
    override fun handleEnteringGeofence(id: String) {
        for (listener in geofenceListeners) {
            listener.handleEnteringGeofence(id)
        }
    }

    override fun handleExitingGeofence(id: String) {
        for (listener in geofenceListeners) {
            listener.handleExitingGeofence(id)
        }
    }
}
