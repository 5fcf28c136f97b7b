/*
 * Adapts the app's GPS manager orientation callbacks to Mapbox's CompassEngine interface. The
 * engine subscribes when it is constructed and records every heading and bearing it receives. It
 * forwards only one of the two to the registered compass listeners, chosen by followBearing.
 * Before forwarding, the value is shifted by the map's rotation from north at the last known
 * location and wrapped into the 0..360 range. Accuracy changes reach listeners only when the
 * accuracy differs from the previous notification.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import com.raldelio.ondagocommon.gps.GPSManager
import com.raldelio.ondagocommon.ui.control.newmap.ProjectionProxy
import com.mapbox.mapboxsdk.location.CompassEngine
import com.mapbox.mapboxsdk.location.CompassListener
import com.mapbox.mapboxsdk.log.Logger
import com.zaltavik.ondago.OndagoApplication

open class MapboxCompassEngine(
    private val projectionProxy: ProjectionProxy
) : CompassEngine {

    /**
     * Resolved once from the application's shared engine, so start and stop always register and
     * remove on the same manager.
     */
    private val gpsManager: GPSManager = OndagoApplication.sharedInstance().engine.gpsManager()
    private var isCompassEngineStarted = false
    private var lastBearing: Float = 0F
    private var lastHeading: Float = 0F

    /**
     * Starts at 0, so a first notification with accuracy 0 does not trigger
     * onCompassAccuracyChange, while any other value does.
     */
    private var lastAccuracySensorStatus = 0
    private val orientationListener = object : GPSManager.GPSManagerOrientationListener {
        override fun handleNewHeadingReceived(heading: Double, accuracy: Double) {
            lastHeading = heading.toFloat()
            // lastHeading is stored even when it is not forwarded, so getLastHeading stays current
            // while bearing is followed.
            if(!followBearing) {
                notifyCompassChangeListeners(lastHeading, accuracy.toInt())
            }
        }

        override fun handleNewBearingReceived(bearing: Double, accuracy: Double) {
            lastBearing = bearing.toFloat()
            if(followBearing) {
                notifyCompassChangeListeners(lastBearing, accuracy.toInt())
            }
        }

    }

    private val compassListeners = mutableListOf<CompassListener>()

    /**
     * Decides which callback is forwarded to listeners; a change takes effect on the next incoming
     * callback, not immediately.
     */
    var followBearing = true

    /**
     * Runs after the property initializers above, so orientationListener and compassListeners
     * already exist when the subscription happens.
     */
    init {
        startCompassEngine()
        Logger.d(TAG, "Mapbox compass engine started.")
    }


    /**
     * The started flag keeps repeated calls from registering the same listener twice.
     */
    fun startCompassEngine() {
        if (!isStarted()) {
            gpsManager.addOrientationListener(orientationListener)
            isCompassEngineStarted = true
        }
    }

    fun stopCompassEngine() {
        if (isStarted()) {
            gpsManager.removeOrientationListener(orientationListener)
            isCompassEngineStarted = false
        }
    }

    fun isStarted(): Boolean {
        return isCompassEngineStarted
    }


    private fun notifyCompassChangeListeners(value: Float, accuracy: Int) {
        // Without a last known location, the raw value is passed on unrotated.
        var correctedValue = value

        // Adjust the value by the map's rotation from north at the last known location
        gpsManager.getLastKnownLocation()?.let { gpsLoc ->
            val displayRotation: Float = projectionProxy.rotationFromNorthAtLocation(
                gpsLoc.location
            ).toFloat()
            // Example: value 350 with displayRotation 20 gives (350+20+360)%360 = 10. Adding 360
            // keeps the result nonnegative for sums down to -360, e.g. 10-30 gives 340.
            correctedValue = (correctedValue + displayRotation + 360F) % 360F
        }

        for (compassListener in compassListeners) {
            compassListener.onCompassChanged(correctedValue)
            // Every listener compares against the previous notification's accuracy, because the
            // stored status is updated only after the loop.
            if (lastAccuracySensorStatus != accuracy) {
                compassListener.onCompassAccuracyChange(accuracy)
            }
        }
        this.lastAccuracySensorStatus = accuracy
    }


    override fun addCompassListener(compassListener: CompassListener) {
        compassListeners.add(compassListener)
    }

    override fun removeCompassListener(compassListener: CompassListener) {
        compassListeners.remove(compassListener)
    }

    override fun getLastAccuracySensorStatus(): Int {
        return lastAccuracySensorStatus
    }

    /**
     * Returns the raw heading, without the map-rotation correction applied to notifications.
     */
    override fun getLastHeading(): Float {
        return lastHeading
    }


    companion object {
        const val TAG = "MapboxCompassEngine"
    }
}
