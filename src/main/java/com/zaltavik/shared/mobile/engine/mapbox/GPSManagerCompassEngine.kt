/*
 * Turns device orientation sensors and GPS fixes into two streams of degrees for a DeviceGPSSystem
 * listener. The first is a screen-relative compass heading; the second is a bearing that blends
 * that heading with the GPS course. setup must run first: it picks the rotation-vector sensor, or
 * else the accelerometer and magnetometer, and subscribes to local location broadcasts. Sensor
 * events feed updateHeading, which yields at most one result per 100 ms. Each accepted heading,
 * and each GPS broadcast, triggers updateBearing, and both paths share lastHeading, lastBearing,
 * the GPS fields and the sensor accuracy status.
 */
package com.zaltavik.shared.mobile.engine.mapbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.WindowManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.mapbox.mapboxsdk.log.Logger
import com.zaltavik.models.LowPassFilter
import com.zaltavik.shared.gps.DeviceGPSSystem

import kotlin.math.abs
import kotlin.math.absoluteValue

class GPSManagerCompassEngine(private val gpsListener: DeviceGPSSystem.DeviceGPSSystemListener) : SensorEventListener {
    companion object {
        const val TAG = "GPSManagerCompassEngine"

        const val LOW_PASS_FILTER_ALPHA = 0.45f
        /**
         * COMPASS_UPDATE_RATE_MS throttles updateHeading, and SENSOR_DELAY_MICROS (100 000 µs) is
         * the sampling period requested from SensorManager, so both aim at ten updates per second.
         */
        const val COMPASS_UPDATE_RATE_MS = 100L
        const val SENSOR_DELAY_MICROS = 100 * 1000

        /**
         * Compared in km/h by speedThresholdReached.
         */
        const val SPEED_THRESHOLD = 1.5f

        /**
         * Subtracts the speed error from the speed, converts m/s to km/h with 3.6 and requires
         * more than 1.5. For example, speed 1.0 with accuracy 0.5 gives 1.8 (true), and speed 0.8
         * with accuracy 0.5 gives 1.08 (false). A negative accuracy counts as its absolute value.
         */
        @JvmStatic
        fun speedThresholdReached(speed: Float, speedAccuracyMetersPerSecond: Float): Boolean {
            return (speed - speedAccuracyMetersPerSecond.absoluteValue) * 3.6f > SPEED_THRESHOLD
        }
    }

    /**
     * Latest compass heading in degrees, normalized to [0, 360) by updateHeading and read by
     * updateBearing.
     */
    var lastHeading: Float = 0f
        private set

    /**
     * Values from the most recent command-1 broadcast; they keep their old values until the next
     * one arrives.
     */
    private var lastGPSBearing: Float = 0f
    private var lastGPSBearingAccuracy: Float = 0f
    private var lastGPSSpeed: Float = 0f
    private var lastGPSSpeedAccuracy: Float = 0f

    /**
     * Latest value sent to handleNewBearing, and also the previous value that
     * smoothBearingTranslation filters against.
     */
    var lastBearing: Float = 0f
        private set
    /**
     * Last accuracy from onAccuracyChanged, forwarded as the accuracy of both headings and
     * bearings.
     */
    private var lastAccuracySensorStatus = 0

    private lateinit var sensorManager: SensorManager
    private lateinit var windowManager: WindowManager

    /**
     * Set only by rotation-vector events, and when non-null updateHeading uses it instead of the
     * gravity and magnetic arrays. It may alias truncatedRotationVectorValue, which the next long
     * event overwrites.
     */
    private var rotationVectorValue: FloatArray? = null
    private val truncatedRotationVectorValue = FloatArray(4)
    private val rotationMatrix = FloatArray(9)

    private var gravitySensor: Sensor? = null
    private var magneticFieldSensor: Sensor? = null
    private var compassSensor: Sensor? = null

    /**
     * isListeningToSensors keeps start and stop from registering or unregistering twice. isSetup
     * keeps start from running before setup has looked up the managers and sensors.
     */
    private var isListeningToSensors = false
    private var isSetup = false

    /**
     * One filter instance serves both the three-axis sensor arrays and the scalar bearing
     * smoothing.
     */
    private val lowPassFilter = LowPassFilter(LOW_PASS_FILTER_ALPHA)

    private var gravityValues = FloatArray(3)
    private var magneticValues = FloatArray(3)

    /**
     * Earliest elapsedRealtime at which updateHeading computes again; it is advanced only after a
     * successful computation.
     */
    private var compassUpdateNextTimestamp: Long = 0

    /**
     * Runs handleLocationServiceMessage for each broadcast that matches the filter registered in
     * setup.
     */
    private val locationServiceReceiver = object :  BroadcastReceiver() {
        override fun onReceive(context: Context, message: Intent) {
           handleLocationServiceMessage(message)
        }
    }

    /**
     * Can be called again at any time. It stops listening, resolves the managers and sensors again
     * from the context, re-registers the receiver, and restarts only if it was running before. The
     * fallback sensors are looked up only when no rotation-vector sensor exists, and either may
     * still be null.
     */
    fun setup(context: Context) {
        val wasRunning = stopUpdatingOrientations()

        isSetup = false

        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        if (compassSensor == null) {
            Logger.d(TAG, "Rotation vector sensor not supported on device, falling back to accelerometer and magnetic field.")
            gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        }

        // We want to listen to gps service to get bearing info
        LocalBroadcastManager.getInstance(context.applicationContext).unregisterReceiver(locationServiceReceiver)
        // The unregister just above keeps repeated setup calls from leaving the receiver
        // registered twice.
        LocalBroadcastManager.getInstance(context.applicationContext)
                .registerReceiver(locationServiceReceiver, IntentFilter("com.raldelio.ondago.engine.gps.LocationService"))

        isSetup = true

        if (wasRunning) {
            startUpdatingOrientations()
        }
    }

    /**
     * Returns true only when it actually registered listeners; it returns false if already running
     * or if setup has not completed.
     */
    fun startUpdatingOrientations(): Boolean {
        if (!isListeningToSensors && isSetup) {
            registerSensorListeners()
            isListeningToSensors = true
            Logger.d(TAG, "GPS Manager compass engine started.")
            return true
        }
        return false
    }

    /**
     * Returns whether it was running, which setup uses to decide whether to restart.
     */
    fun stopUpdatingOrientations(): Boolean {
        if (isListeningToSensors) {
            unregisterSensorListeners()
            isListeningToSensors = false
            Logger.d(TAG, "GPS Manager compass engine stopped.")
            return true
        }
        return false
    }

    fun isEngineRunning(): Boolean {
        return isListeningToSensors
    }

    /**
     * Unregisters the location broadcast receiver that setup registered, so an engine that is
     * being discarded no longer feeds its listener.
     */
    fun release(context: Context) {
        LocalBroadcastManager.getInstance(context.applicationContext).unregisterReceiver(locationServiceReceiver)
    }

    /**
     * Command 1 stores the GPS values and recomputes the bearing at once, command 2 only logs, and
     * any other command is ignored. A broadcast without extras throws on the non-null assertion.
     */
    private fun handleLocationServiceMessage(message: Intent) {
        val bundle: Bundle = message.extras!!
        when (bundle.getInt("command")) {
            1 -> {
                lastGPSBearing = bundle.getFloat("locationServiceBearing")
                lastGPSBearingAccuracy = bundle.getFloat("locationServiceBearingAccuracy")
                lastGPSSpeed = bundle.getFloat("locationServiceSpeed")
                lastGPSSpeedAccuracy = bundle.getFloat("locationServiceSpeedAccuracy")
                updateBearing()
            }

            2 -> {
                Log.d(TAG, "ERROR: No location provider available.")
            }
        }
    }

    /**
     * Below the speed threshold the GPS course is ignored and the bearing is simply the compass
     * heading. Above it, a heading that lies inside the GPS bearing ± accuracy is averaged with
     * that bearing, and the result is then low-pass filtered against the previous bearing.
     */
    private fun updateBearing() {
        var resultBearing = lastGPSBearing
        val resultBearingAccuracy = lastGPSBearingAccuracy
        val speed = lastGPSSpeed
        val speedAccuracy = lastGPSSpeedAccuracy
        if (speedThresholdReached(speed, speedAccuracy)) {

            // If compass heading is between two gps bearing, we assume the walker has side stepped back in forth, and we filter out noise
            val windowStart = (resultBearing - resultBearingAccuracy + 360) % 360
            val windowEnd = (resultBearing + resultBearingAccuracy) % 360
            // With bearing 10 and accuracy 20, windowStart is 350 and windowEnd is 30. Because
            // start > end the window wraps, so a heading counts as inside when it is above 350 or
            // below 30. Bearing 90 with accuracy 10 gives 80..100, which is tested with plain
            // bounds.
            if (if (windowStart <= windowEnd) lastHeading > windowStart && lastHeading < windowEnd else lastHeading > windowStart || lastHeading < windowEnd) {
                // If the compass and gps are both exactly opposite side on the x axis (i.e 359 vs 1), then we add extra to one of the value in order to have a correct average
                if ((lastHeading - resultBearing).absoluteValue > 180) {
                    // Example: heading 355 and bearing 10 differ by 345, so (355 + 10 + 360) / 2 =
                    // 362.5, and % 360 gives 2.5, the midpoint across north. A plain average would
                    // give 182.5.
                    resultBearing = (lastHeading + resultBearing + 360) / 2 % 360

                } else {
                    // Example: heading 95 inside the window 80..100 and bearing 90 average to
                    // 92.5.
                    resultBearing = (lastHeading + resultBearing) / 2

                }
            }

            lastBearing = smoothBearingTranslation(resultBearing, lastBearing)
        } else {
            lastBearing = lastHeading
        }


        // Reached on every updateBearing call, whether or not the speed threshold is met.
        gpsListener.handleNewBearing(lastBearing.toDouble(), lastAccuracySensorStatus.toDouble())
    }

    /**
     * Filters the new bearing towards the old one. When the two lie more than 180° apart, the
     * smaller one is raised by 360 so the filter sees neighbouring values across north; for
     * example, new 5 and old 355 are passed as 365 and 355. A result above 360 is wrapped back
     * with % 360.
     */
    private fun smoothBearingTranslation(newBearingValue: Float, oldBearing: Float): Float {

        if ((newBearingValue - oldBearing).absoluteValue > 180) {
            val compareValue = if (newBearingValue > oldBearing)
                                 lowPassFilter.filter( newBearingValue, oldBearing + 360)
                                else
                                 lowPassFilter.filter( newBearingValue + 360, oldBearing)


            if (compareValue > 360) {
                return compareValue % 360
            }

            return compareValue
        }

        return lowPassFilter.filter( newBearingValue, oldBearing)
    }

    /**
     * Returns true only when a new heading was produced. It returns false while throttled, or when
     * getRotationMatrix cannot build a matrix from the gravity and magnetic arrays. It maps the
     * device axes to the display rotation, checks pitch and roll, remaps again for a steep tilt or
     * an upside-down device, and then converts the azimuth to degrees.
     */
    private fun updateHeading(): Boolean {
        val now = SystemClock.elapsedRealtime()

        if (now < compassUpdateNextTimestamp) {
            return false
        }

        if (rotationVectorValue != null) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVectorValue)
        } else if (!SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, magneticValues)) {
            return false
        }

        // Remaps so the azimuth follows the screen's current orientation; for example, ROTATION_90
        // uses device Y as X and −X as Y.
        val rotation = windowManager.defaultDisplay.rotation
        var x = SensorManager.AXIS_X
        var y = SensorManager.AXIS_Y
        when (rotation) {
            Surface.ROTATION_0 -> {
                x = SensorManager.AXIS_X
                y = SensorManager.AXIS_Y
            }

            Surface.ROTATION_90 -> {
                x = SensorManager.AXIS_Y
                y = SensorManager.AXIS_MINUS_X
            }

            Surface.ROTATION_180 -> {
                x = SensorManager.AXIS_MINUS_X
                y = SensorManager.AXIS_MINUS_Y
            }

            Surface.ROTATION_270 -> {
                x = SensorManager.AXIS_MINUS_Y
                y = SensorManager.AXIS_X
            }
        }
        // This first pass only serves to read pitch (orientation[1]) and roll (orientation[2]),
        // which choose the final remapping below.
        val adjustedRotationMatrix = FloatArray(9)
        SensorManager.remapCoordinateSystem(rotationMatrix, x, y, adjustedRotationMatrix)
        val orientation = FloatArray(3)
        SensorManager.getOrientation(adjustedRotationMatrix, orientation)

        // Handle flipped rotation matrix if phone is flat on table, determined by screen tilt
        if (orientation[1] < -Math.PI / 4) {
            // Tilt is below -45 degrees
            when (windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_0 -> {
                    x = SensorManager.AXIS_X
                    y = SensorManager.AXIS_Z
                }

                Surface.ROTATION_90 -> {
                    x = SensorManager.AXIS_Z
                    y = SensorManager.AXIS_MINUS_X
                }

                Surface.ROTATION_180 -> {
                    x = SensorManager.AXIS_MINUS_X
                    y = SensorManager.AXIS_MINUS_Z
                }

                Surface.ROTATION_270 -> {
                    x = SensorManager.AXIS_MINUS_Z
                    y = SensorManager.AXIS_X
                }
            }
        } else if (orientation[1] > Math.PI / 4) {
            // Tilt is over 45 degrees
            when (windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_0 -> {
                    x = SensorManager.AXIS_X
                    y = SensorManager.AXIS_MINUS_Z
                }

                Surface.ROTATION_90 -> {
                    x = SensorManager.AXIS_MINUS_Z
                    y = SensorManager.AXIS_MINUS_X
                }

                Surface.ROTATION_180 -> {
                    x = SensorManager.AXIS_MINUS_X
                    y = SensorManager.AXIS_Z
                }

                Surface.ROTATION_270 -> {
                    x = SensorManager.AXIS_Z
                    y = SensorManager.AXIS_X
                }
            }
        } else if (abs(orientation[2]) > Math.PI / 2) {
            // Handle flipped rotation matrix if phone is upside down
            when (windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_0 -> {
                    x = SensorManager.AXIS_X
                    y = SensorManager.AXIS_MINUS_Y
                }

                Surface.ROTATION_90 -> {
                    x = SensorManager.AXIS_MINUS_Y
                    y = SensorManager.AXIS_MINUS_X
                }

                Surface.ROTATION_180 -> {
                    x = SensorManager.AXIS_MINUS_X
                    y = SensorManager.AXIS_Y
                }

                Surface.ROTATION_270 -> {
                    x = SensorManager.AXIS_Y
                    y = SensorManager.AXIS_X
                }
            }
        }
        // Remaps from the original rotationMatrix. When none of the three conditions holds, x and
        // y still hold the display-rotation mapping, so this repeats the first pass.
        SensorManager.remapCoordinateSystem(rotationMatrix, x, y, adjustedRotationMatrix)
        SensorManager.getOrientation(adjustedRotationMatrix, orientation)
        // orientation[0] is the azimuth in radians within [-π, π]; for example, -π/2 becomes -90,
        // and (-90 + 360) % 360 gives 270.
        var compassValue = orientation[0] * 180f / Math.PI.toFloat()
        compassValue = (compassValue + 360) % 360
        // The listener is notified before lastHeading changes, and the throttle moves forward only
        // on this successful path.
        gpsListener.handleNewHeading(compassValue.toDouble(), lastAccuracySensorStatus.toDouble())
        lastHeading = compassValue
        compassUpdateNextTimestamp = now + COMPASS_UPDATE_RATE_MS
        return true
    }

    /**
     * Registers either the rotation-vector sensor alone or the accelerometer and magnetometer
     * pair, matching the choice made in setup.
     */
    private fun registerSensorListeners() {
        val isSupported = isCompassSensorAvailable()

        if (isSupported) {
            sensorManager.registerListener(this, compassSensor, SENSOR_DELAY_MICROS)
        } else {
            sensorManager.registerListener(this, gravitySensor, SENSOR_DELAY_MICROS)
            sensorManager.registerListener(this, magneticFieldSensor, SENSOR_DELAY_MICROS)
        }
    }

    /**
     * Uses the same sensor check as registerSensorListeners, so it removes the same sensors that
     * were registered.
     */
    private fun unregisterSensorListeners() {
        val isSupported = isCompassSensorAvailable()
        if (isSupported) {
            sensorManager.unregisterListener(this, compassSensor)
        } else {
            sensorManager.unregisterListener(this, gravitySensor)
            sensorManager.unregisterListener(this, magneticFieldSensor)
        }
    }

    private fun isCompassSensorAvailable(): Boolean {
        return compassSensor != null
    }


    /**
     * Arrays longer than four entries are copied into a shared buffer. Shorter arrays, including
     * three-axis accelerometer and magnetometer readings, are returned as the event's own array.
     */
    private fun getRotationVectorFromSensorEvent(event: SensorEvent): FloatArray {
        return if (event.values.size > 4) {
            // Only the first 4 values of the rotation vector are kept
            System.arraycopy(event.values, 0, truncatedRotationVectorValue, 0, 4)
            truncatedRotationVectorValue
        } else {
            event.values!!
        }
    }

    /**
     * The unreliable-accuracy log repeats on every event until the accuracy status changes. Each
     * sensor type refreshes its own input and calls updateHeading. A bearing is recomputed only
     * when that call produced a new heading, and events of any other type return early.
     */
    override fun onSensorChanged(event: SensorEvent) {
        // The running flag is set on registration and again by each sensor event.
        isListeningToSensors = true
        if (lastAccuracySensorStatus == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            Logger.d(
                    TAG,
                    "Compass sensor is unreliable, device calibration is needed."
            )
        }


        val shouldUpdate = when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                gravityValues = lowPassFilter.filter(
                        getRotationVectorFromSensorEvent(event), gravityValues)
                updateHeading()
            }

            Sensor.TYPE_MAGNETIC_FIELD -> {
                magneticValues = lowPassFilter.filter(
                        getRotationVectorFromSensorEvent(event), magneticValues)
                updateHeading()
            }

            Sensor.TYPE_ROTATION_VECTOR -> {
                rotationVectorValue = getRotationVectorFromSensorEvent(event)
                updateHeading()
            }

            else -> {
                return
            }
        }

        if (shouldUpdate) {
            updateBearing()
        }
    }

    /**
     * The stored status is only forwarded with later headings and bearings and does not trigger an
     * update by itself.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        lastAccuracySensorStatus = accuracy
    }
}
