/*
 * Finds enum constants by name after uppercasing, returning null or a default instead of throwing.
 */
package com.zaltavik.models.utils

inline fun <reified T : Enum<T>> safeValueOf(value: String?): T? {
    return value?.run {
        try {
            // For example, "low" finds LOW, but a constant with lowercase letters in its name can
            // never match.
            enumValueOf<T>(value.uppercase())
        } catch (exc: Exception) {
            null
        }
    }
}

inline fun <reified T : Enum<T>> safeValueOf(value: String?, defaultValue: T): T {
    return value?.run {
        try {
            enumValueOf<T>(value.uppercase())
        } catch (exc: Exception) {
            defaultValue
        }
    } ?: defaultValue
}
