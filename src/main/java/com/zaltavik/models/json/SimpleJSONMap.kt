/*
 * Keeps a string-keyed map of JSON-like values that can be built from plain maps, alternating
 * key/value arguments, another JSONMap or a kotlinx JsonObject, and wraps nested lists and maps as
 * SimpleJSONList and SimpleJSONMap. Reads go through get, which unwraps any raw JsonPrimitive, and
 * the typed getters coerce that result into numbers, strings, booleans, dates or nested
 * containers. Writes go through put, which reports each change through notifyChanges, inherited
 * from ObservableObjectImpl. The map can be written back out either as indented or compact text,
 * or as a JsonObject.
 */
package com.zaltavik.models.json

import com.zaltavik.models.reactive.ObservableObjectImpl
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

class SimpleJSONMap() : ObservableObjectImpl(), JSONMap {
    
    /**
     * Holds the stored values, where nested containers are usually SimpleJSONList or SimpleJSONMap
     * but put can also store raw JsonPrimitive or other objects as given.
     */
    private val values = mutableMapOf<String, Any?>()
    
    companion object {
        fun fromMap(map: Map<String, Any?>): JSONMap =
            SimpleJSONMap(map)
        
        fun fromJSONMap(map: JSONMap): JSONMap =
            SimpleJSONMap(map)
    }
    
    constructor(map: Map<String, Any?>) : this() {
        for (key in map.keys) {
            val element = map[key]
            values[key] = convertElement(element)
        }
    }
    
    /**
     * Copies through the source's toMap, and the Map constructor then rewraps any plain List or
     * Map that toMap returns.
     */
    constructor(jsonMap: JSONMap) : this(jsonMap.toMap())
    
    /**
     * Accepts either one Map, read the same way as the Map constructor, or alternating key and
     * value arguments such as ("a", 1, "b", listOf(2)).
     */
    constructor(vararg keyValues: Any?) : this() {
        
        if (keyValues.isEmpty()) return
        
        // Check if single Map argument
        if (keyValues.size == 1 && keyValues[0] is Map<*, *>) {
            val map = keyValues[0] as Map<*, *>
            for (key in map.keys) {
                values[key as String] = convertElement(map[key])
            }
            return
        }
        
        var i = 0
        while (i < keyValues.size) {
            // A position that is not a String has its pair skipped as a whole, because i still
            // advances by two.
            val field = keyValues[i] as? String
            
            if (field != null) {
                val value = keyValues[i + 1]
                when (value) {
                    is List<*> -> values[field] = SimpleJSONList(value)
                    is Map<*, *> -> values[field] = SimpleJSONMap(value)
                    else -> values[field] = value
                }
            }
            i += 2
        }
    }
    
    /**
     * A string primitive keeps its text, and any other primitive is tried as Boolean, then Int,
     * then Double, so 3000000000 is too large for Int and is stored as the Double 3.0E9, while a
     * JSON null ends up stored as null.
     */
    constructor(jsonObject: JsonObject) : this(emptyMap()) {
        for ((key, element) in jsonObject) {
            when (element) {
                is JsonPrimitive -> {
                    if (element.isString) {
                        values[key] = element.content
                    } else {
                        values[key] = element.booleanOrNull
                            ?: element.intOrNull
                            ?: element.doubleOrNull
                    }
                }
                is JsonArray -> {
                    values[key] = SimpleJSONList(element)
                }
                is JsonObject -> {
                    values[key] = SimpleJSONMap(element)
                }
            }
        }
    }
    
    /**
     * Converts one level only; a list or array becomes a SimpleJSONList and a map becomes a
     * SimpleJSONMap, and the cast assumes its keys are strings.
     */
    private fun convertElement(value: Any?): Any? {
        return when (value) {
            is List<*> -> SimpleJSONList(value)
            is Map<*, *> -> SimpleJSONMap(value as Map<String, Any?>)
            is Array<*> -> SimpleJSONList(value.toList())
            else -> value
        }
    }
    
    override fun keySet(): Set<String> = values.keys
    
    /**
     * Notifies on every call, even when the new value equals the old one.
     */
    override fun put(key: String, value: Any?) {
        val oldValue = values[key]
        values[key] = value
        notifyChanges(key, oldValue, value)
    }
    
    /**
     * Only a key that held a non-null value triggers a notification, so removing an absent key or
     * a null entry is silent.
     */
    override fun remove(key: String) {
        val oldValue = values.remove(key)
        if (oldValue != null) {
            notifyChanges(key, oldValue, null)
        }
    }
    
    override fun removeAll() {
        // The keys are copied first because remove changes the same key set while the loop runs.
        val keys = values.keys.toList()
        for (key in keys) {
            remove(key)
        }
    }
    
    override fun get(key: String): Any? {
        val rawValue = values[key]
        // A string primitive is read as text, and any other primitive is tried as Int, Double,
        // Boolean and finally its raw content.
        return if (rawValue is JsonPrimitive) {
            if (rawValue.isString) {
                rawValue.contentOrNull
            } else {
                rawValue.intOrNull
                    ?: rawValue.doubleOrNull
                    ?: rawValue.booleanOrNull
                    ?: rawValue.contentOrNull
            }
        } else {
            rawValue
        }
    }
    
    override fun <T> set(key: String, value: T) {
        put(key, value)
    }
    
    override fun getNumber(key: String): Number? {
        val value = get(key)
        
        return when (value) {
            null -> null
            is Number -> value
            is String -> {
                try {
                    value.toInt()
                } catch (e1: Exception) {
                    try {
                        value.toDouble()
                    } catch (e2: Exception) {
                        0
                    }
                }
            }
            else -> null
        }
    }
    
    override fun getFloat(key: String): Float? = getNumber(key)?.toFloat()
    
    override fun getDouble(key: String): Double? = getNumber(key)?.toDouble()
    
    override fun getInt(key: String): Int? = getNumber(key)?.toInt()
    
    override fun getLong(key: String): Long? = getNumber(key)?.toLong()
    
    override fun getString(key: String): String? {
        val value = get(key)
        
        return when (value) {
            is String -> value
            is JSONMap -> value.get("default") as? String
            is Number -> value.toString()
            else -> null
        }
    }
    
    override fun getDate(key: String, dateFormat: String?): LocalDateTime? {
        val value = getString(key)
        
        return value?.let {
            try {
                // Parses only the ISO form that LocalDateTime.parse accepts, and any parse failure
                // gives null.
                LocalDateTime.parse(it)
            } catch (e: Exception) {
                null
            }
        }
    }
    
    override fun getList(key: String): JSONList? {
        val value = get(key)
        return if (value is JSONList) value else null
    }
    
    override fun getMap(key: String): JSONMap? {
        val value = get(key)
        return if (value is JSONMap) value else null
    }
    
    override fun getBoolean(key: String): Boolean? {
        val value = get(key)
        
        return when (value) {
            null -> null
            is String -> value == "true" || value == "1"
            is Boolean -> value
            else -> null
        }
    }
    
    /**
     * A key that is present but holds null counts as a field but not as a value.
     */
    override fun hasValue(key: String): Boolean = get(key) != null
    
    override fun hasField(fieldName: String): Boolean = values.containsKey(fieldName)
    
    override fun getDateFormats(): List<String>? = null
    
    override fun isList(): Boolean = false
    
    override fun isMap(): Boolean = true
    
    override fun toString(): String = toString("", false)
    
    override fun toCompactString(): String = toString("", true)
    
    /**
     * Builds a fresh plain map that holds unwrapped primitives, with nested maps and lists
     * converted recursively.
     */
    override fun toMap(): MutableMap<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        
        for (key in values.keys) {
            val value = get(key)
            result[key] = when (value) {
                is JSONList -> value.toList()
                is JSONMap -> value.toMap()
                else -> value
            }
        }
        
        return result
    }
    
    override fun getOptBoolean(key: String, defaultValue: Boolean): Boolean {
        return if (getBoolean(key) != null) {
            getBoolean(key)!!
        } else {
            defaultValue
        }
    }
    
    /**
     * Key lines and the closing brace use the given indent, while nested containers are written
     * with four more spaces, or none in compact mode, and the opening brace is never indented
     * because it follows a key or starts the output.
     */
    fun toString(indent: String, compact: Boolean): String {
        val builder = StringBuilder()
        builder.append("{")
        if (!compact) builder.append("\n")
        var i = 0
        
        for (key in keySet()) {
            builder.append(indent).append("\"").append(key).append("\":")
            val v = get(key)
            
            when (v) {
                is Number -> builder.append(v)
                is String -> {
                    // Wrap with quotes for string values
                    builder.append("\"").append(v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append("\"")
                }
                is Boolean -> builder.append(if (v) "true" else "false")
                is SimpleJSONList -> {
                    val tab = if (compact) "" else "    "
                    v.toString(indent + tab, compact).let { builder.append(it) }
                }
                is SimpleJSONMap -> {
                    val tab = if (compact) "" else "    "
                    v.toString(indent + tab, compact).let { builder.append(it) }
                }
                else -> {
                    if (v == null) builder.append("null") else builder.append(v.toString())
                }
            }
            
            // i counts the entries written so far, so a comma follows every entry except the last.
            i += 1
            if (i < keySet().size) {
                builder.append(",")
                if (!compact) builder.append("\n")
            } else {
                if (!compact) builder.append("\n")
            }
        }
        
        return builder.append(indent).append("}").toString()
    }
    
    /**
     * Serializes the stored values directly rather than through get, so a raw JsonElement stored
     * by put is passed through unchanged.
     */
    override fun toJsonObject(): JsonObject = buildJsonObjectFromMap(values)
    
    private fun buildJsonObjectFromMap(map: Map<String, Any?>): JsonObject {
        val builder = mutableMapOf<String, JsonElement>()
        for ((key, value) in map) {
            builder[key] = createJsonElement(value)
        }
        return JsonObject(builder)
    }
    
    private fun createJsonElement(value: Any?): JsonElement {
        return when (value) {
            null -> JsonNull
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is String -> JsonPrimitive(value)
            is JsonElement -> value
            is JSONMap -> value.toJsonObject()
            is JSONList -> value.toJsonArray()
            is List<*> -> SimpleJSONList(value).toJsonArray()
            is Map<*, *> -> SimpleJSONMap(value as Map<String, Any?>).toJsonObject()
            is Array<*> -> SimpleJSONList(value.toList()).toJsonArray()
            is Enum<*> -> JsonPrimitive(value.toString().lowercase())
            else -> throw Error("invalid type for JSON")
        }
    }
    
    override fun isEmpty(): Boolean = values.isEmpty()
    
    /**
     * Each incoming key is written through put, so each one sends its own notification, and keys
     * that are missing from json are kept.
     */
    override fun mergeJSONMap(json: JSONMap) {
        for (key in json.keySet()) {
            put(key, json.get(key))
        }
    }
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same class, so instances of a subclass are never equal to this one,
        // and nested maps are compared through their own equals.
        if (javaClass != other?.javaClass) return false
        
        other as SimpleJSONMap
        if (values != other.values) return false
        
        return true
    }
    
    override fun hashCode(): Int = values.hashCode()
}
