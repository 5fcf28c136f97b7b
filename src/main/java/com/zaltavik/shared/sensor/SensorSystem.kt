/*
 * Platform accelerometer abstraction: start with a raw x, y, z listener, stop it, or ask whether
 * it runs.
 */
package com.zaltavik.shared.sensor

interface SensorSystem {
    interface AccelerometerListener {
        fun handleData(x: Double, y: Double, z: Double)
    }

    fun startAccelerometer(listener: AccelerometerListener)
    fun stopAccelerometer()
    fun isAccelerometerStarted(): Boolean
}
