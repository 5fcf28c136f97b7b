/*
 * Null-tolerant equality helpers and a Boolean-to-Int conversion; two values count as equal when
 * both are null or equal by equals.
 */
package com.zaltavik.models.utils

fun areValuesEqual(value1: Any?, value2: Any?): Boolean {
    return value1 == null && value2 == null || value1 != null && value1 == value2
}

fun Boolean.toInt(): Int {
    return if (this) {
        1
    } else {
        0
    }
}

/**
 * Extension form of areValuesEqual(value1, value2).
 */
@JvmName("areValuesEqualTo")
fun Any?.areValuesEqual(value: Any?): Boolean = areValuesEqual(this, value)
