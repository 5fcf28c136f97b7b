/*
 * Fans accelerometer readings from one SensorSystem out to any number of registered listeners. One
 * internal adapter is handed to the sensor system, and it wraps each raw x, y, z reading in a
 * single AccelerometerData shared by all listeners. Each add or remove re-checks state, so the
 * accelerometer runs only while the list is non-empty.
 */
package com.zaltavik.shared.sensor

class SensorManager(private val sensorSystem: SensorSystem) {

    data class AccelerometerData(val x: Double, val y: Double, val z: Double)

    interface AccelerometerDataListener {
        fun handleNewData (data: AccelerometerData)
    }

    private val accelerometerDataListeners: MutableList<AccelerometerDataListener>
    private val accelerometerListener: SensorSystem.AccelerometerListener

    init {
        accelerometerDataListeners = mutableListOf()

        accelerometerListener = object : SensorSystem.AccelerometerListener {
            override fun handleData(x: Double, y: Double, z: Double) {
                val data = AccelerometerData(x, y, z)
                // Iterates over a copy so a listener may add or remove listeners during delivery
                // without disturbing the loop.
                for (listener in accelerometerDataListeners.toList()) {
                    listener.handleNewData(data)
                }
            }
        }
    }

    fun addAccelerometerListener(listener: AccelerometerDataListener) {
        // The list accepts duplicates, so a listener added twice gets each reading twice and needs
        // two removals.
        accelerometerDataListeners.add(listener)
        adjustState()
    }

    fun removeAccelerometerListener(listener: AccelerometerDataListener) {
        accelerometerDataListeners.remove(listener)
        adjustState()
    }

    // Starts the accelerometer while there are listeners and stops it once there are none
    private fun adjustState () {
        if (accelerometerDataListeners.size > 0) {
            if (!sensorSystem.isAccelerometerStarted()) {
                sensorSystem.startAccelerometer(accelerometerListener)
            }
        } else {
            if (sensorSystem.isAccelerometerStarted()) {
                sensorSystem.stopAccelerometer()
            }
        }
    }
}
