/*
 * Holds one named binary attachment payload with an optional content type.
 */
package com.zaltavik.models.network

class NetworkRequestAttachment(val name: String, val bytes: ByteArray, val contentType: String?)
