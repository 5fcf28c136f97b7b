package com.zaltavik.models

import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.JSONable
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.resource.TextResource
import kotlinx.serialization.json.JsonObject

/**
 * Contains values for one or more keys.
 *
 * This can be used to avoid maintaining two resources (french and english) separately, simply provide
 * two keys: "fr" and "en", and maybe a "default" key, which will be used as fallback.
 *
 */
class MultiValue<TYPE> {

    /**
     * Create a MultiValue from the specified map.
     */
    constructor(values: Map<String, TYPE?>) {
        // putAll keeps keys whose value is null, unlike set, which removes them.
        valuesByKey.putAll(values)
    }

    constructor(json: JsonObject) {
        val jsonMap = SimpleJSONMap(json)
        for (key in jsonMap.keySet()) {
            // The cast is unchecked because of erasure, so it never filters by type. A null entry
            // is stored under its key.
            valuesByKey[key] = jsonMap[key] as? TYPE
        }
    }

    /**
     * Create a MultiValue with the "default" key set on the specified value.
     */
    constructor(defaultValue: TYPE?) {
        this.defaultValue = defaultValue
    }

    constructor(fromValue: MultiValue<TYPE>) {
        // A key holding null reads back as the fallback value, so the copy fills it in. Values
        // themselves are shared, not copied.
        for (key in fromValue.keySet()) {
            set(key, fromValue[key])
        }
    }

    @Suppress("UNCHECKED_CAST")// Unchecked cast but so be it..
    constructor(values: JSONMap) {
        for (key in values.keySet()) {
            set(key, values[key] as TYPE)
        }
    }

    /**
     * Only "en" and "fr" are taken.
     */
    constructor(textResource: TextResource) {
        set("en", textResource["en"] as TYPE)
        set("fr", textResource["fr"] as TYPE)
    }

    constructor() {
    }

    /**
     * Initialized before any constructor body runs, even though it is declared after the
     * constructors.
     */
    private val valuesByKey: MutableMap<String, TYPE?> = mutableMapOf()

    /**
     * Set the value for the given key. A null value removes the key.
     */
    operator fun set(key: String, value: TYPE?) {
        if (value != null) {
            valuesByKey.put(key, value)
        } else {
            valuesByKey.remove(key)
        }
    }

    /**
     * Set the value for the default key.
     */
    var defaultValue: TYPE?
        set(value) {
            // Writes directly, so assigning null keeps a null DEFAULT entry instead of removing
            // the key.
            valuesByKey[DEFAULT] = value
        }
        get() = get(DEFAULT)

    /**
     * Retrieve the value for the given key. If the key was not found, the value is return by
     * the given [NotFoundFallback]. If the fallback is null, the value for the default
     * key is returned. If the default key is not present, an arbitrary value is retrieved, with
     * preference to english if present.
     */
    operator fun get(key: String, fallback: NotFoundFallback<TYPE>? = null): TYPE? {
        var ret: TYPE? = valuesByKey[key]

        if (ret == null) {
            // A supplied fallback fully replaces the default, "en", first-key chain.
            ret = if (fallback != null) fallback.getValue(key, this) else defaultFallbackValue
        }

        return ret
    }

    fun keySet(): Set<String> = valuesByKey.keys

    fun values(): Collection<TYPE?> {
        // DEFAULT is hidden unless it is the only key. {default:a, en:b} gives [b], and
        // {default:a} gives [a].
        return if (valuesByKey[DEFAULT] != null && valuesByKey.size == 1) {
            valuesByKey.values
        } else {
            valuesByKey.filterKeys { key -> DEFAULT != key }.values
        }
    }

    override fun toString(): String {
        return valuesByKey.toString()
    }

    /**
     * Convert the values such that we can pass then to JSONObject.
     */
    fun toJSONMap(): JSONMap {
        val values: MutableMap<String, Any?> = HashMap()
        for (key in valuesByKey.keys) {
            val value: TYPE? = valuesByKey[key]
            if (value is JSONable) {
                values[key] = (value as JSONable).toJSONCompatibleValue()
            } else {
                values[key] = value
            }
        }

        // Same rule as values(): DEFAULT is dropped whenever any other key exists.
        if (values.keys.size > 1) {
            values.remove(DEFAULT)
        }
        return SimpleJSONMap(values)
    }

    /**
     * True when every value is null or an empty string, so {"en": ""} counts as empty.
     */
    val isEmpty: Boolean get() = valuesByKey.isEmpty() || valuesByKey.values.none { it != null && !(it is String && it.isEmpty()) }

    fun rawGet(key: String): TYPE?  {
        // Falls back only to DEFAULT, never to "en" or the first key.
        return valuesByKey[key] ?: valuesByKey[DEFAULT] // does not use the default fallback value
    }

    interface NotFoundFallback<TYPE>{
      fun getValue(notFoundKey: String?, multiValue: MultiValue<TYPE>?): TYPE?
    }

    interface MultiValueUpdater<TYPE> {
        fun update(key: String, oldValue: TYPE?): TYPE?
    }

    fun updateAllValues(updater: MultiValueUpdater<TYPE>?) {
        updater?.let { update ->
            keySet().toList().forEach { key ->
                set(key, update.update(key, get(key)))
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (javaClass != other?.javaClass) return false

        other as MultiValue<*>

        if (valuesByKey != other.valuesByKey) return false
        // These checks derive from valuesByKey, so the map alone decides equality, matching
        // hashCode.
        if (defaultValue != other.defaultValue) return false
        if (isEmpty != other.isEmpty) return false
        if (defaultFallbackValue != other.defaultFallbackValue) return false

        return true
    }

    override fun hashCode(): Int {
        return valuesByKey.hashCode()
    }

    /**
     * Return value from the default key, else from "en", else from the first key.
     */
    private val defaultFallbackValue: TYPE? get() = valuesByKey[DEFAULT] ?: valuesByKey["en"] ?: valuesByKey.keys.firstOrNull()?.let { valuesByKey[it] }

    companion object {
        const val DEFAULT = "default"
    }
}
