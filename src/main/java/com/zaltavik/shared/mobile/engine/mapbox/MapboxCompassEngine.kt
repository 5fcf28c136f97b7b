/*
 * Relays headings and bearings from the shared GPSManager to Mapbox CompassEngine listeners,
 * subscribing as soon as it is constructed. followBearing decides whether bearing or heading
 * callbacks reach the listeners, though both values are always stored. Before dispatch, each value
 * is rotated by the projection's offset from north at the last known location.
 */
package com.zaltavik.shared.mobile.engine.mapbox

import com.mapbox.mapboxsdk.location.CompassEngine
import com.mapbox.mapboxsdk.location.CompassListener
import com.mapbox.mapboxsdk.log.Logger
import com.zaltavik.models.gis.ProjectionProxy
import com.zaltavik.models.gps.GPSLocation
import com.zaltavik.shared.gps.GPSManager
import com.zaltavik.shared.mobile.engine.EngineMobile

class MapboxCompassEngine(
    private val projectionProxy: ProjectionProxy
): CompassEngine
{
    companion object {
        const val TAG = "MapboxCompassEngine"
    }

    // Can be switched at any time; it only affects which of the following callbacks are forwarded.
    var followBearing = true

    private var isCompassEngineStarted = false

    private val gpsManager: GPSManager = EngineMobile.gpsManager
    private var lastBearing = 0f
    private var lastHeading = 0f
    private var lastAccuracySensorStatus = 0
    private val compassListeners: MutableList<CompassListener> = ArrayList()

    private val orientationListener =
        object : GPSManager.GPSManagerOrientationListener {
            override fun handleNewHeadingReceived(heading: Double, accuracy: Double) {
                lastHeading = heading.toFloat()

                // Handle heading apart from bearing
                if (!followBearing) {
                    notifyCompassChangeListeners(lastHeading, accuracy.toInt())
                }
            }

            override fun handleNewBearingReceived(bearing: Double, accuracy: Double) {
                lastBearing = bearing.toFloat()
                if (followBearing) {
                    notifyCompassChangeListeners(lastBearing, accuracy.toInt())
                }
            }
        }

    init {
        startCompassEngine()
        Logger.d(TAG, "Mapbox compass engine started.")
    }

    // Guarded by isCompassEngineStarted so the listener is never added twice, and stop can be
    // followed by start again.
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

    // Example: compass 350 with a projection rotation of 20 gives 370, and (370 + 360) % 360 = 10.
    // Without a known location the value is passed on unrotated.
    private fun notifyCompassChangeListeners(compassValue: Float, accuracy: Int) {
        var adjustedCompassValue: Float = compassValue

        // If on projection with rotation from North, rotate the compass value
        val lastLocation: GPSLocation? = gpsManager.lastKnownLocation
        if (lastLocation != null) {
            adjustedCompassValue += projectionProxy.rotationFromNorthAtLocation(lastLocation.location).toFloat()

            // Keep the compass value within [0 ; 360[
            adjustedCompassValue = (adjustedCompassValue + 360) % 360
        }

        // Send the event to every CompassListener
        for (listener in compassListeners) {
            listener.onCompassChanged(adjustedCompassValue)

            // Notify when the accuracy has changed
            if (lastAccuracySensorStatus != accuracy) {
                listener.onCompassAccuracyChange(accuracy)
            }
        }

        // Updated only after the loop, so every listener sees the same accuracy change.
        lastAccuracySensorStatus = accuracy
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

    // Returns the raw heading, without projection rotation, even while followBearing is true.
    override fun getLastHeading(): Float {
        return lastHeading
    }
}
