/*
 * Declares a bitmap type that exposes its content as bytes.
 */
package com.zaltavik.models.graphics

interface GenericBitmap {
    /**
     * Returns null when no bytes are available, so callers must check.
     */
    fun toByteArray(): ByteArray?
}
