/*
 * Contract for the device GPS layer, covering permission state and requests, enabling GPS,
 * location and orientation updates, and geofence registration. Continuous results (locations,
 * heading, bearing, geofence transitions, availability) go to the single listener given to
 * setListener. One-shot operations report through their own nullable callbacks. Permission levels
 * and accuracy are expressed with GPSManager's nested types.
 */
package com.zaltavik.shared.gps

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.gps.GPSLocation
import com.zaltavik.models.gps.Geofence
import com.zaltavik.models.gps.Location
import com.zaltavik.shared.gps.GPSManager.GPSAccessPermission
import com.zaltavik.shared.gps.GPSManager.GPSAccuracy

interface DeviceGPSSystem {

    interface DeviceGPSSystemListener {
        /**
         * Each location update comes with altitude, accuracy in meters, and a flag telling whether
         * it came from GPS.
         */
        fun handleNewLocation(
            location: Location,
            altitude: Double,
            accuracyInMeter: Double,
            fromGPS: Boolean
        )

        fun handleNewHeading(heading: Double, accuracyInDegree: Double)
        fun handleNewBearing(bearing: Double, accuracyInDegree: Double)
        fun handleEnteringGeofence(id: String)
        fun handleExitingGeofence(id: String)
        /**
         * Reports changes in whether GPS is available, separately from individual location
         * updates.
         */
        fun handleGPSAvailability(available: Boolean)
    }

    interface DoneCallback {
        fun handleDone()
    }

    interface AskForPermissionCallback {
        fun handleSuccess(grantedPermission: GPSAccessPermission)
        fun handleFailure(error: OndagoError)
    }

    interface GpsStartedCallback {
        fun handleSuccess()
        fun handleFailure()
    }

    /**
     * Returns the permission level currently granted, which can be compared with the minimum level
     * passed to startListeningForLocationUpdates.
     */
    fun currentPermission(): GPSAccessPermission
    fun isGPSUsageAllowed(): Boolean

    /**
     * The "always" permission level is checked separately from general usage; the rationale text
     * in GPSResources ties that level to geofences.
     */
    fun isGPSAlwaysUsageAllowed(): Boolean

    fun setListener(listener: DeviceGPSSystemListener)

    /**
     * The callback is nullable, so callers can start the GPS settings flow without waiting for its
     * outcome.
     */
    fun startGPSSettings(callback: GpsStartedCallback?)
    fun isGPSEnabled(): Boolean
    fun isGPSStarted(): Boolean

    fun askForGPSAccessPermission(callback: AskForPermissionCallback?)

    /**
     * The caller states the accuracy it wants, the minimum permission it needs, and whether
     * permission has already been asked for.
     */
    fun startListeningForLocationUpdates(
        gpsAccuracy: GPSAccuracy,
        minimumRightsNeeded: GPSAccessPermission,
        permissionAlreadyRequested: Boolean
    )

    fun startListeningForOrientationUpdates()

    fun stopListeningForLocationUpdates()

    fun stopListeningForOrientationUpdates()

    /**
     * Returns null when no location is known.
     */
    fun shared_getLastKnownLocation(): GPSLocation?

    fun registerGeofences(geofences: List<Geofence>)
    /**
     * Geofences are registered in batches but removed one id at a time.
     */
    fun shared_unregisterGeofence(id: String)

    fun startListeningForGeofencingTransitions()

    fun stopListeningForGeofencingTransitions()
}
