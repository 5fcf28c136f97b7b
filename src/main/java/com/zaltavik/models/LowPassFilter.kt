package com.zaltavik.models

open class LowPassFilter(var ALPHA: Float) {

    // Update the current value with the new value and return the update value
    fun filter(newValues: FloatArray, smoothedValues: FloatArray?): FloatArray {
        // The first call returns newValues itself rather than a copy, so the next call writes into
        // the caller's array.
        if (smoothedValues == null) {
            return newValues
        }
        for (i in 0 until newValues.size) {
            // Updates in place and needs smoothedValues at least as long as newValues. With ALPHA
            // 0.2, old 10 and new 20, the result is 12.
            smoothedValues[i] = smoothedValues[i] + ALPHA * (newValues[i] - smoothedValues[i])
        }
        return smoothedValues
    }

    // Update the current value with the new value and return the update value
    fun filter(newValue: Float, smoothedValue: Float?): Float {
        var ret = newValue
        if (smoothedValue != null) {
            ret = smoothedValue + ALPHA * (newValue - smoothedValue)
        }
        return ret
    }
}
