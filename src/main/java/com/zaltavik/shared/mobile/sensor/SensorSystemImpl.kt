/*
 * Wraps the Android accelerometer. Starting registers this object with the system sensor manager
 * and stores the caller's listener. Each event is turned into linear acceleration by subtracting a
 * running gravity estimate, and the result is forwarded to the listener. Stopping unregisters and
 * clears both fields, but the gravity estimate carries over to the next start.
 */
package com.zaltavik.shared.mobile.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.sensor.SensorSystem

class SensorSystemImpl : SensorSystem, SensorEventListener {

    private var accelerometerSensor: Sensor? = null
    private var accelerometerListener: SensorSystem.AccelerometerListener? = null

    // Gravity estimate kept across events by the low-pass filter
    private val gravity = DoubleArray(3)

    /**
     * True only after a start that found a default accelerometer; on a device without one the
     * field stays null.
     */
    override fun isAccelerometerStarted(): Boolean {
        return accelerometerSensor != null
    }

    override fun startAccelerometer(listener: SensorSystem.AccelerometerListener) {
        // With no shared application instance, nothing is registered and the listener is not
        // stored.
        val application = ApplicationEx.sharedInstance() ?: return
        val sensorManager = application.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        accelerometerSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL) }
        accelerometerListener = listener
    }

    override fun stopAccelerometer() {
        val application = ApplicationEx.sharedInstance() ?: return
        val sensorManager = application.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        if(accelerometerSensor != null)
            sensorManager.unregisterListener(this)
        accelerometerSensor = null
        accelerometerListener = null
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if(event == null) return

        // Drops events from any other sensor, including any that arrive after stop has set the
        // field to null.
        if(event.sensor != accelerometerSensor) return

        // Each event moves gravity 20% of the way toward the raw reading: starting from 0 with a
        // reading of 9.8, gravity becomes 1.96 and linear acceleration 7.84.
        val alpha = 0.8f

        // Isolate the force of gravity with the low-pass filter.
        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0]
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1]
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2]

        // Remove the gravity contribution with the high-pass filter.
        val linear_acceleration = DoubleArray(3)
        linear_acceleration[0] = event.values[0] - gravity[0]
        linear_acceleration[1] = event.values[1] - gravity[1]
        linear_acceleration[2] = event.values[2] - gravity[2]

        accelerometerListener?.handleData(linear_acceleration[0], linear_acceleration[1], linear_acceleration[2])
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) { }
}
