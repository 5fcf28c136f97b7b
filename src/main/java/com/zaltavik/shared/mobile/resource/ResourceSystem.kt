/*
 * Loads Android raw resources by name and returns their contents as UTF-8 text, or null when none
 * exists. setup must run first, because context is lateinit.
 */
package com.zaltavik.shared.mobile.resource

import android.content.Context
import android.content.res.Resources

import java.io.InputStream

class ResourceSystem {
    lateinit var context: Context

    fun setup(context: Context) {
        this.context = context
    }

    fun loadRawFile(resourceName: String, type: String?): String? {
        var inputStream: InputStream? = null

        try {
            // An unknown name makes getIdentifier return 0; openRawResource then throws
            // NotFoundException, which is caught, so null is returned.
            inputStream = context.resources.openRawResource(context.resources.getIdentifier(resourceName, "raw", context.packageName))
        } catch (e: Resources.NotFoundException) {
        }

        var resource: String? = null

        inputStream?.let {
            val byteArray = it.readBytes()
            it.close()

            // decode the raw byte array to a UTF-8 string
            resource = byteArray.decodeToString()
        }

        return resource
    }
}
