/*
 * Declares a single conversion to a value meant for JSON storage.
 */
package com.zaltavik.models.json

interface JSONable {
    fun toJSONCompatibleValue(): Any?
}
