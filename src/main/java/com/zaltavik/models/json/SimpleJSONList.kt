/*
 * Implements JSONList over a private ArrayList, which may hold Kotlin primitives, Strings, nested
 * SimpleJSONList or SimpleJSONMap, kotlinx JsonPrimitive values or other objects. Reads go through
 * get(), which turns stored JsonPrimitive values into Kotlin values, and each typed getter then
 * narrows that result. Text comes from two separate paths: toString builds its own formatted text,
 * while toJsonArray builds a kotlinx tree from the raw stored elements. The kotlinx path throws
 * for element types it cannot map.
 */
package com.zaltavik.models.json

import com.zaltavik.models.reactive.ObservableObjectImpl
import com.zaltavik.models.utils.areValuesEqual
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

// Equality and hashing consider the stored elements.
data class SimpleJSONList(private val list: List<Any?>) : ObservableObjectImpl(), JSONList {
    /**
     * Working storage, filled from the constructor list. equals and hashCode compare this storage.
     */
    private val values: MutableList<Any?> = arrayListOf()

    /**
     * Because this is a data class, copy() rebuilds from the constructor list and not from later
     * additions to values.
     */
    override fun equals(other: Any?): Boolean = other is SimpleJSONList && values == other.values

    override fun hashCode(): Int = values.hashCode()

    /**
     * The values field is declared above this block, so it already exists when the constructor
     * list is copied in.
     */
    init {
        values.addAll(list)
    }

    constructor() : this(emptyList())

    /**
     * Every secondary constructor delegates with an empty list and then appends its own input
     * after init.
     */
    constructor(vararg values: Any?) : this() {
        for (value in values) {
            this.values.add(value)
        }
    }

    constructor(jsonList: JSONList) : this() {
        values.addAll(jsonList)
    }

    /**
     * Primitives become Kotlin values, tried as Boolean, then Int, then Double. For example, true
     * gives true, 5 gives 5, 5000000000 overflows Int and gives 5.0E9, and JsonNull gives null.
     * Nested arrays and objects become SimpleJSONList and SimpleJSONMap.
     */
    constructor(jsonArray: JsonArray) : this(emptyList()) {
        jsonArray.forEach {
            when (it) {
                is JsonPrimitive -> if (it.isString) {
                    values.add(it.content)
                } else {
                    val value : Any? = it.booleanOrNull ?: it.intOrNull ?: it.doubleOrNull
                    values.add(value)
                }
                is JsonArray ->
                    values.add(SimpleJSONList(jsonArray = it))
                is JsonObject ->
                    values.add(SimpleJSONMap(it))
            }
        }
    }

    /**
     * JsonObject is a Map and JsonArray is a List, so their branches must come before the Map and
     * List branches, or they would be wrapped again.
     */
    private fun createJsonElement(value: Any?): JsonElement {
        return when(value) {
            null -> JsonNull
            is Boolean -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is String -> JsonPrimitive(value)
            is JsonPrimitive -> value
            is JsonObject -> value
            is JsonArray -> value
            is JSONMap -> value.toJsonObject()
            is JSONList -> value.toJsonArray()
            is List<*> -> SimpleJSONList(value).toJsonArray()
            is Map<*,*> -> SimpleJSONMap(value).toJsonObject()
            is Array<*> -> SimpleJSONList(value.toList()).toJsonArray()
            else -> throw Error("invalid type for JSON")
        }
    }
    override fun size(): Int {
        return values.size
    }
    /**
     * Returns null for an index out of range, which every typed getter inherits. A stored
     * JsonPrimitive is unwrapped in the order Int, Double, Boolean, then raw content, so "7" gives
     * 7 and true gives true.
     */
    override operator fun get(index: Int): Any? {
        var value = values.getOrNull(index)
        if (value is JsonPrimitive) {
            if (value.isString) {
                value = value.contentOrNull
            } else {
                value = value.intOrNull ?:
                        value.doubleOrNull ?:
                        value.booleanOrNull ?:
                        value.contentOrNull
            }
        }
        return value
    }

    /**
     * A nested map yields its "default" entry only when that entry is a String, and a number
     * yields its decimal text.
     */
    override fun getString(index: Int): String? {
        val value = get(index)
        return if (value is String) {
            value
        } else if (value is JSONMap) {
            value.get("default") as? String
        } else if (value is Number){
            value.toString()
        } else {
            null
        }
    }

    /**
     * Parses the string as an ISO date-time; any parse failure gives null.
     */
    override fun getDate(index: Int, dateFormat: String?): LocalDateTime? {
        return getString(index)?.let { dateString ->
            return try {
                 LocalDateTime.parse(dateString)
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Strings are tried as Int first and then as Double, so "12" gives 12, "1.5" gives 1.5, and
     * "abc" gives null.
     */
    override fun getNumber(index: Int): Number? {
        val value = get(index)
        if (value != null) {
            if (value is Number) {
                return value
            } else if (value is String) {
                return try {
                    value.toInt()
                } catch (e: Exception) {
                    try {
                        value.toDouble()
                    } catch (e: Exception) {
                        null
                    }
                }
            }
        }
        return null
    }

    override fun getMap(index: Int): JSONMap? {
        val value = get(index)
        return if (value is JSONMap) {
            value
        } else {
            null
        }
    }

    override fun getList(index: Int): JSONList? {
        val value = get(index)
        return if (value is JSONList) {
            value
        } else {
            null
        }
    }

    override fun add(value: Any?) {
        values.add(value)
    }

    override fun addAll(values: Collection<Any?>) {
        this.values.addAll(values)
    }

    override fun addAll(values: Array<Any?>) {
        this.addAll(values.toList())
    }

    override fun addAll(values: JSONList) {
        this.addAll(values.toList())
    }

    /**
     * An index at or past the end returns null instead of removing anything.
     */
    override fun remove(index: Int) =
        if (index < values.size) {
            values.removeAt(index)
        }
        else {
            null
        }

    /**
     * Only the first equal element is removed.
     */
    override fun remove(value: Any) {
        val i = values.indexOf(value)
        if (i >= 0)
            remove(i)
    }

    override fun toString(): String {
        return toString("", false)
    }

    /**
     * In the non-compact form, elements go on separate lines and each nesting level adds four
     * spaces to the indent passed down.
     */
    fun toString(indent: String, compact: Boolean): String {

        val componentsJoined = StringBuilder()

        componentsJoined.append("[")
        if (!compact)
            componentsJoined.append("\n")

        for (i in 0 until values.size) {
            componentsJoined.append(indent)
            when (val value = this[i]) {
                is Number -> {
                    componentsJoined.append(value)
                }
                is String -> {
                    componentsJoined.append("\"")
                    // Backslashes are escaped first, so the backslashes added by the later quote
                    // and newline escapes are not doubled again; for example, a"b becomes a\"b.
                    componentsJoined.append(value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n"))
                    componentsJoined.append("\"")
                }
                is Boolean -> {
                    componentsJoined.append(value.let {
                        if (it)
                            "true"
                        else
                            "false"
                    })
                }
                is SimpleJSONList -> {
                    componentsJoined.append(value.toString(indent + (if (compact) "" else "    "), compact))
                }
                is SimpleJSONMap -> {
                    componentsJoined.append(value.toString(indent + (if (compact) "" else "    "), compact))
                }
                null -> {
                    componentsJoined.append("null")
                }
                else -> {
                    componentsJoined.append(value.toString())
                }
            }

            if (i < values.size - 1) {
                componentsJoined.append(",")
                if (!compact)
                    componentsJoined.append("\n")
            }
            else {
                if (!compact)
                    componentsJoined.append("\n")
            }
        }

        // An empty non-compact list prints as "[", a newline, then "]".
        return componentsJoined.append(indent).append("]").toString()
    }

    override fun toCompactString(): String {
        return toString("", true)
    }

    /**
     * Elements that getString cannot convert are left out, so the result may be shorter than
     * size().
     */
    override fun toStringList(): List<String> {
        val result = arrayListOf<String>()
        for (i in 0 until size()) {
            val value = getString(i)
            if (value != null) {
                result.add(value)
            }
        }
        return result
    }

    override fun toArray(): Array<Any?> {
        val result = arrayListOf<Any?>()
        for (i in 0 until size()) {
            result.add(get(i))
        }
        return result.toTypedArray()
    }

    /**
     * Reads the raw storage, not get(), so stored kotlinx elements pass through unchanged.
     */
    override fun toJsonArray(): JsonArray {
        val jsonList = this
        val array = buildJsonArray {
            for (element in jsonList.values) {
                this.add(createJsonElement(element))
            }
        }
        return array
    }

    /**
     * Converts deeply, so nested maps and lists become plain Kotlin maps and lists.
     */
    override fun toList(): List<Any?> {
        val result: MutableList<Any?> = arrayListOf()
        for (i in 0 until size()) {
            when (val value = get(i)) {
                is JSONMap -> {
                    result.add(value.toMap())
                }
                is JSONList -> {
                    result.add(value.toList())
                }
                else -> {
                    result.add(value)
                }
            }
        }
        return result
    }

    override fun isList(): Boolean {
        return true
    }

    override fun isMap(): Boolean {
        return false
    }

    override fun isEmpty(): Boolean {
        return values.size == 0
    }

    /**
     * Compares the converted get() values, so a stored JsonPrimitive 5 matches 5.
     */
    override fun contains(value: Any?): Boolean {
        for (i in 0 until size()) {
            if (get(i).areValuesEqual(value)) {
                return true
            }
        }
        return false
    }

    override fun clear() {
        values.clear()
    }

    /**
     * Yields raw stored elements, without the JsonPrimitive conversion that get() performs.
     */
    override fun iterator(): Iterator<Any?> {
        return values.iterator()
    }
}
