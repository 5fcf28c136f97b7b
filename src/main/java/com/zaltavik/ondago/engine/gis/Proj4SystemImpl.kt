/*
 * Converts locations between named projections by running the proj4 JavaScript library inside an
 * embedded JavaScriptCore context. The script is read from a raw resource and evaluated once in
 * init. Every later convertLocation call reuses that same context and the proj4 function it
 * defines.
 */
package com.zaltavik.ondago.engine.gis

import com.raldelio.ondagocommon.gis.Proj4System
import com.raldelio.ondagocommon.model.Location
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.R

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.StringWriter

import org.liquidplayer.webkit.javascriptcore.JSContext

class Proj4SystemImpl : Proj4System {
    private val jsContext = JSContext()

    init {
        jsContext.evaluateScript(loadProj4JavascriptFile())
    }

    private fun loadProj4JavascriptFile(): String {
        val inputStream = OndagoApplication.sharedInstance().applicationContext.resources.openRawResource(R.raw.proj4)
        val writer = StringWriter()
        val buffer = CharArray(1024)
        try {
            val reader = BufferedReader(InputStreamReader(inputStream, "UTF-8"))
            var n: Int
            // Copies the stream in 1024-char chunks until read returns -1. A read failure is
            // swallowed, so whatever was copied up to that point is what gets evaluated.
            while (reader.read(buffer).also { n = it } != -1) {
                writer.write(buffer, 0, n)
            }
        } catch (ignored: Exception) {
        } finally {
            try {
                inputStream.close()
            } catch (ignored: IOException) {
            }
        }

        return writer.toString()
    }

    override fun convertLocation(location: Location, sourceProjectionName: String, destinationProjectionName: String): Location? {
        // Coordinates go in as [longitude, latitude], the x,y order proj4 expects.
        val script = "proj4(\"$sourceProjectionName\", \"$destinationProjectionName\", [${location.longitude},${location.latitude}])"
        val result = jsContext.evaluateScript(script)
        result ?: return null
        // The result array turns into text such as "x,y". Any other number of parts, or a part
        // that won't parse as a double, yields null. The two parts are swapped when passed to
        // Location.
        val resultText = result.toString().split(",")
        if (2 != resultText.size) return null
        return try {
            Location(resultText[1].toDouble(), resultText[0].toDouble())
        } catch (numberFormatException: NumberFormatException) {
            null
        }

    }
}
