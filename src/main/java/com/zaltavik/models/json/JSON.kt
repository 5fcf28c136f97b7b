/*
 * Shared base for JSON lists and maps, reporting their kind, emptiness and compact text form.
 */
package com.zaltavik.models.json

interface JSON {
    fun isList(): Boolean
    fun isMap(): Boolean
    fun isEmpty(): Boolean

    fun toCompactString(): String
}
