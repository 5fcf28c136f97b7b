/*
 * Turns device orientation sensors and location broadcasts into a heading and a bearing for a
 * DeviceGPSSystemListener. Sensor events arrive through onSensorChanged, which feeds
 * updateHeading. updateHeading runs at most once per COMPASS_UPDATE_RATE_MS, derives a
 * screen-corrected azimuth and stores it in lastHeading. Location messages reach a
 * LocalBroadcastManager receiver, which stores the latest GPS bearing, speed and their accuracies.
 * Every location message and every successful heading update ends in updateBearing, which combines
 * heading and GPS bearing into lastBearing. startUpdatingOrientations and stopUpdatingOrientations
 * switch sensor listening on and off, while the receiver registered at construction stays active
 * until release is called.
 */
package com.zaltavik.ondago.engine.ui.control.mapbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.WindowManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.raldelio.ondagocommon.gps.DeviceGPSSystem
import com.mapbox.mapboxsdk.log.Logger
import com.zaltavik.models.LowPassFilter

/**
 * Compass engine that combines the GPS bearing with the heading from the device sensors.
 */
open class GPSManagerCompassEngine(
        context: Context,
        private val windowManager: WindowManager,
        private val sensorManager: SensorManager,
        private val gpsListener: DeviceGPSSystem.DeviceGPSSystemListener
) : SensorEventListener {

    /**
     * Shared by the bearing smoothing and by the accelerometer and magnetic field readings.
     */
    private val lowPassFilter = LowPassFilter(LOW_PASS_FILTER_ALPHA)
    /**
     * The rotation vector sensor. When the device has none this is null, and init picks the
     * accelerometer and magnetic field sensors instead.
     */
    private val compassSensor: Sensor?
    private val rotationMatrix: FloatArray
    /**
     * Set only by rotation vector events. While it stays null, updateHeading builds the rotation
     * matrix from gravityValues and magneticValues.
     */
    private var rotationVectorValue: FloatArray? = null
    private var gravityValues: FloatArray
    private var magneticValues: FloatArray
    /**
     * Reused four-element buffer for events with more than four values. rotationVectorValue may
     * point at it, so its contents change with the next such event.
     */
    private var truncatedRotationVectorValue: FloatArray
    /**
     * Becomes true only when the first sensor event arrives after registration, not when
     * registerSensorListeners runs.
     */
    private var isListeningToSensors = false
    /**
     * Elapsed-realtime milliseconds before which updateHeading skips its work. The start value 0
     * lets the first event compute at once.
     */
    private var compassUpdateNextTimestamp: Long = 0
    /**
     * Starts at 0, the value of SENSOR_STATUS_UNRELIABLE, so the calibration message is logged on
     * each event until onAccuracyChanged reports another status. Also passed to the listener with
     * every heading and bearing.
     */
    private var lastAccuracySensorStatus: Int = 0
    var lastBearing: Float = 0.toFloat()
        private set
    var lastHeading: Float = 0.toFloat()
        private set
    private var gravitySensor: Sensor? = null
    private var magneticFieldSensor: Sensor? = null
    /**
     * Latest values from a command 1 location message. They are kept so that heading updates can
     * recompute the bearing between GPS fixes.
     */
    private var lastGPSBearing: Float = 0.toFloat()
    private var lastGPSBearingAccuracy: Float = 0.toFloat()
    private var lastGPSSpeed: Float = 0.toFloat()
    private var lastGPSSpeedAccuracy: Float = 0.toFloat()
    private val locationServiceReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
                context: Context,
                message: Intent
        ) {
            handleLocationServiceMessage(message)
        }
    }

    init {
        compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        truncatedRotationVectorValue = FloatArray(4)
        rotationMatrix = FloatArray(9)
        gravityValues = FloatArray(3)
        magneticValues = FloatArray(3)

        Logger.d(TAG, "GPS Manager compass engine started.")

        if (compassSensor == null) {
            Logger.d(TAG, "Rotation vector sensor not supported on device, falling back to accelerometer and magnetic field.")
            gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        }

        // Registered on the application context and independent of sensor start and stop. It stays
        // registered until release is called.
        LocalBroadcastManager.getInstance(context.applicationContext).registerReceiver(
                locationServiceReceiver,
                IntentFilter("com.raldelio.ondago.engine.gps.LocationService")
        )
    }

    /**
     * Skips registration only after a sensor event has set isListeningToSensors.
     */
    fun startUpdatingOrientations() {
        if (!isListeningToSensors) {
            registerSensorListeners()
        }
    }

    /**
     * Unregisters whichever sensors init chose and clears the flag, so a later start registers
     * again. The location receiver stays registered.
     */
    fun stopUpdatingOrientations() {
        unregisterSensorListeners()
        isListeningToSensors = false
    }

    fun isEngineRunning(): Boolean {
        return isListeningToSensors
    }

    /**
     * Unregisters the location broadcast receiver, so an engine that is being discarded no longer
     * feeds its listener.
     */
    fun release(context: Context) {
        // Must reach the same application-context LocalBroadcastManager used in init. Sensor
        // listeners are not touched here, so stopUpdatingOrientations is needed separately.
        LocalBroadcastManager.getInstance(context.applicationContext).unregisterReceiver(locationServiceReceiver)
    }

    /**
     * Expects extras holding an int "command". Value 1 stores the GPS fields and recomputes the
     * bearing, 2 only logs, and any other value is ignored. Missing extras throw at the !!, while
     * a missing float key reads as 0.
     */
    private fun handleLocationServiceMessage(message: Intent) {
        val extras = message.getExtras()
        when (extras!!.getInt("command")) {
            1 -> {
                lastGPSBearing = extras.getFloat("locationServiceBearing")
                lastGPSBearingAccuracy = extras.getFloat("locationServiceBearingAccuracy")
                lastGPSSpeed = extras.getFloat("locationServiceSpeed")
                lastGPSSpeedAccuracy = extras.getFloat("locationServiceSpeedAccuracy")

                updateBearing()
            }
            2 -> {
                Log.d(TAG, "ERROR: No location provider available.")
            }
            else -> {
            }
        }
    }

    /**
     * Above the speed threshold, the GPS bearing, possibly averaged with the sensor heading, is
     * smoothed into lastBearing. Below it, lastBearing takes lastHeading directly with no
     * smoothing. Either way the listener receives the result together with the last sensor
     * accuracy status.
     */
    private fun updateBearing() {
        var gpsBearing = lastGPSBearing
        val bearingAccuracy = lastGPSBearingAccuracy
        val speed = lastGPSSpeed
        val speedAccuracy = lastGPSSpeedAccuracy

        if (speedThresholdReached(speed, speedAccuracy)) {
            // Mixes in the sensor heading only when it lies strictly between the GPS bearing minus
            // and plus its accuracy, measured across the 0/360 boundary. For example, bearing 90 with
            // accuracy 10 requires 80 < heading < 100.
            if (Math.abs((lastHeading - gpsBearing + 540f) % 360f - 180f) < bearingAccuracy) {
                // Average the sensor heading with the GPS bearing, across the 0/360 boundary if needed.
                if (Math.abs(lastHeading - gpsBearing) > 180f)
                    // Example: heading 350 and GPS bearing 10 differ by 340, so (350 + 10 + 360) /
                    // 2 % 360 gives 0 rather than the plain average 180.
                    gpsBearing = ((lastHeading + gpsBearing + 360) / 2 % 360).toFloat()
                else
                    gpsBearing = (lastHeading + gpsBearing) / 2
            }

            // The previous lastBearing is the filter's second input, so each result feeds the next
            // call.
            lastBearing = smoothBearingTranslation(gpsBearing, lastBearing)
        } else {
            lastBearing = lastHeading
        }

        gpsListener.handleNewBearing(lastBearing.toDouble(), lastAccuracySensorStatus.toDouble())
    }

    /**
     * When the two angles differ by more than 180, the smaller one is raised by 360 so both lie on
     * the same turn before filtering. For example, new 5 and old 355 are filtered as 365 and 355.
     * A result above 360 is reduced modulo 360, while exactly 360 is kept.
     */
    private fun smoothBearingTranslation(
            newBearingValue: Float,
            oldBearing: Float
    ): Float {
        var bearing: Float

        if (Math.abs(newBearingValue - oldBearing) > 180f) {
            if (newBearingValue > oldBearing)
                bearing = lowPassFilter.filter(newBearingValue, (oldBearing + 360f).toFloat())
            else
                bearing = lowPassFilter.filter((newBearingValue + 360f).toFloat(), oldBearing)

            if (bearing > 360f)
                bearing %= 360f
        } else {
            bearing = lowPassFilter.filter(newBearingValue, oldBearing)
        }

        return bearing
    }

    /**
     * Returns false without side effects when called inside the throttle window, or when the
     * accelerometer and magnetic readings yield no rotation matrix. On success it reports and
     * stores the heading and moves the window forward. That true result is what makes
     * onSensorChanged call updateBearing.
     */
    private fun updateHeading(): Boolean {
        val currentTimestamp = SystemClock.elapsedRealtime()

        if (currentTimestamp < compassUpdateNextTimestamp) {
            return false
        }

        val rotationVectorValue = this.rotationVectorValue
        if (rotationVectorValue != null) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVectorValue)
        } else {
            if (!SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, magneticValues)) {
                return false
            }
        }

        // The first remap aligns the device axes with the current screen rotation, so the azimuth
        // follows the displayed orientation.
        var newAxisX = SensorManager.AXIS_X
        var newAxisY = SensorManager.AXIS_Y

        when (windowManager.getDefaultDisplay().getRotation()) {
            Surface.ROTATION_90 -> {
                newAxisX = SensorManager.AXIS_Y
                newAxisY = SensorManager.AXIS_MINUS_X
            }
            Surface.ROTATION_180 -> {
                newAxisX = SensorManager.AXIS_MINUS_X
                newAxisY = SensorManager.AXIS_MINUS_Y
            }
            Surface.ROTATION_270 -> {
                newAxisX = SensorManager.AXIS_MINUS_Y
                newAxisY = SensorManager.AXIS_X
            }
            Surface.ROTATION_0 -> {
            }
        }

        val adjustedRotationMatrix = FloatArray(9)
        SensorManager.remapCoordinateSystem(rotationMatrix, newAxisX, newAxisY, adjustedRotationMatrix)

        val orientation = FloatArray(3)
        SensorManager.getOrientation(adjustedRotationMatrix, orientation)

        // This remap is used to read pitch and roll. When pitch passes 45 degrees either way, or
        // roll passes 90, a second axis pair replaces the screen-only pair for the current screen
        // rotation; it is built on Z, or on a flipped Y for the upside-down case.
        val pitch = orientation[1]
        if (pitch < -Math.PI / 4) {
            // Tilt above 45 up.
            when (windowManager.getDefaultDisplay().getRotation()) {
                Surface.ROTATION_90 -> {
                    newAxisX = SensorManager.AXIS_Z
                    newAxisY = SensorManager.AXIS_MINUS_X
                }
                Surface.ROTATION_180 -> {
                    newAxisX = SensorManager.AXIS_MINUS_X
                    newAxisY = SensorManager.AXIS_MINUS_Z
                }
                Surface.ROTATION_270 -> {
                    newAxisX = SensorManager.AXIS_MINUS_Z
                    newAxisY = SensorManager.AXIS_X
                }
                else -> {
                    newAxisX = SensorManager.AXIS_X
                    newAxisY = SensorManager.AXIS_Z
                }
            }
        } else if (pitch > Math.PI / 4) {
            // Tilt above 45 down.
            when (windowManager.getDefaultDisplay().getRotation()) {
                Surface.ROTATION_90 -> {
                    newAxisX = SensorManager.AXIS_MINUS_Z
                    newAxisY = SensorManager.AXIS_MINUS_X
                }
                Surface.ROTATION_180 -> {
                    newAxisX = SensorManager.AXIS_MINUS_X
                    newAxisY = SensorManager.AXIS_Z
                }
                Surface.ROTATION_270 -> {
                    newAxisX = SensorManager.AXIS_Z
                    newAxisY = SensorManager.AXIS_X
                }
                else -> {
                    newAxisX = SensorManager.AXIS_X
                    newAxisY = SensorManager.AXIS_MINUS_Z
                }
            }
        } else if (Math.abs(orientation[2]) > Math.PI / 2) {
            // Compass is upside down.
            when (windowManager.getDefaultDisplay().getRotation()) {
                Surface.ROTATION_90 -> {
                    newAxisX = SensorManager.AXIS_MINUS_Y
                    newAxisY = SensorManager.AXIS_MINUS_X
                }
                Surface.ROTATION_180 -> {
                    newAxisX = SensorManager.AXIS_MINUS_X
                    newAxisY = SensorManager.AXIS_Y
                }
                Surface.ROTATION_270 -> {
                    newAxisX = SensorManager.AXIS_Y
                    newAxisY = SensorManager.AXIS_X
                }
                else -> {
                    newAxisX = SensorManager.AXIS_X
                    newAxisY = SensorManager.AXIS_MINUS_Y
                }
            }
        }

        // Starts again from the unremapped rotationMatrix. When no tilt case matched, it repeats
        // the screen-only remap and gives the same orientation.
        SensorManager.remapCoordinateSystem(rotationMatrix, newAxisX, newAxisY, adjustedRotationMatrix)
        SensorManager.getOrientation(adjustedRotationMatrix, orientation)

        // Converts the azimuth from radians to degrees in [0, 360). For example, -π/2 gives -90 +
        // 360 = 270, and 270 % 360 stays 270.
        val rotation = (((orientation[0] * 180.0f / Math.PI.toFloat()) + 360) % 360).toFloat()

        // The listener receives the heading before lastHeading and the throttle timestamp are
        // updated.
        gpsListener.handleNewHeading(rotation.toDouble(), lastAccuracySensorStatus.toDouble())

        lastHeading = rotation
        compassUpdateNextTimestamp = currentTimestamp + COMPASS_UPDATE_RATE_MS

        return true
    }

    /**
     * Uses the same availability check as unregisterSensorListeners, so start and stop address the
     * same sensors.
     */
    private fun registerSensorListeners() {
        if (isCompassSensorAvailable()) {
            sensorManager.registerListener(this, compassSensor, SENSOR_DELAY_MICROS)
        } else {
            sensorManager.registerListener(this, gravitySensor, SENSOR_DELAY_MICROS)
            sensorManager.registerListener(this, magneticFieldSensor, SENSOR_DELAY_MICROS)
        }
    }

    private fun unregisterSensorListeners() {
        if (isCompassSensorAvailable()) {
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
     * Some events carry more than four values; only the first four are copied into the shared
     * buffer, which is then returned. Otherwise the event's own array is returned, so three-value
     * accelerometer and magnetic readings pass through unchanged.
     */
    private fun getRotationVectorFromSensorEvent(sensorEvent: SensorEvent): FloatArray {
        val rotationVectorValue: FloatArray
        if (sensorEvent.values.size > 4) {
            System.arraycopy(sensorEvent.values, 0, truncatedRotationVectorValue, 0, 4)
            rotationVectorValue = truncatedRotationVectorValue
        } else {
            rotationVectorValue = sensorEvent.values
        }
        return rotationVectorValue
    }

    /**
     * Every event marks the engine as running and may recompute the heading. The bearing is
     * recomputed only when updateHeading produced a new heading, so throttled events change
     * nothing.
     */
    override fun onSensorChanged(event: SensorEvent) {
        isListeningToSensors = true
        if (lastAccuracySensorStatus == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            Logger.d(TAG, "Compass sensor is unreliable, device calibration is needed.")
        }
        var compassUpdated = false
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                rotationVectorValue = getRotationVectorFromSensorEvent(event)
                compassUpdated = updateHeading()
            }
            Sensor.TYPE_ACCELEROMETER -> {
                // Each reading goes through lowPassFilter together with the previous array before
                // updateHeading combines both.
                gravityValues = lowPassFilter.filter(getRotationVectorFromSensorEvent(event), gravityValues)
                compassUpdated = updateHeading()
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                magneticValues = lowPassFilter.filter(getRotationVectorFromSensorEvent(event), magneticValues)
                compassUpdated = updateHeading()
            }
        }
        if (compassUpdated) {
            updateBearing()
        }
    }

    /**
     * Stores the status of whichever sensor reported it. Statuses are not tracked per sensor, so
     * the latest report wins.
     */
    override fun onAccuracyChanged(
            sensor: Sensor,
            accuracy: Int
    ) {
        lastAccuracySensorStatus = accuracy
    }

    companion object {

        const val LOW_PASS_FILTER_ALPHA = 0.45f
        const val COMPASS_UPDATE_RATE_MS = 100L
        const val SENSOR_DELAY_MICROS = 100 * 1000 // 100ms
        const val SPEED_THRESHOLD = 1.5f
        const val TAG = "GPSManagerCompassEngine"

        /**
         * Treats both values as m/s. It subtracts the absolute accuracy from the speed, converts
         * to km/h by multiplying by 3.6 and compares the result with 1.5. For example, speed 1.0
         * with accuracy 0.3 gives 0.7 * 3.6 = 2.52, which passes; speed 0.5 with accuracy 0.2
         * gives 1.08, which fails.
         */
        @JvmStatic
        fun speedThresholdReached(
                speed: Float,
                speedAccuracyMetersPerSecond: Float
        ): Boolean {
            val minSpeed = speed - Math.abs(speedAccuracyMetersPerSecond)
            return minSpeed * 3.6f > SPEED_THRESHOLD
        }
    }

}
