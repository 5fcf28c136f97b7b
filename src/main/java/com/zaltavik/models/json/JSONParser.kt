/*
 * Converts between JSON text and the SimpleJSONList and SimpleJSONMap wrappers. Parsing decodes
 * the text into a kotlinx tree first and then wraps that tree. Printing goes the other way,
 * through the wrapper's kotlinx tree, rather than through the wrappers' own toString.
 */
package com.zaltavik.models.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class JSONParser {

    /**
     * Returns null when decoding throws SerializationException, for example on malformed text; any
     * other exception propagates to the caller.
     */
    fun parseArray(jsonString: String) : JSONList? {
        var list: JSONList? = null

        try {
            val array = Json.decodeFromString<JsonArray>(jsonString)
            list = SimpleJSONList(array)
        } catch (e: SerializationException) {

        }
        return list
    }

    fun parseObject(jsonString: String) : JSONMap? {
        var obj: JSONMap? = null

        try {
            val array = Json.decodeFromString<JsonObject>(jsonString)
            obj = SimpleJSONMap(array)
        } catch (e: SerializationException) {

        }
        return obj
    }

    /**
     * Any element that createJsonElement cannot map makes toJsonArray throw an Error, and that
     * Error escapes from here.
     */
    fun toString(list: JSONList): String {
        return list.toJsonArray().toString()
    }

    fun toString(map: JSONMap): String {
        return map.toJsonObject().toString()
    }
}
