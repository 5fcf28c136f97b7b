/*
 * Stores localized strings keyed by locale, built from vararg locale/value pairs or from a
 * MultiValue, and looks them up with fallbacks. Only the vararg constructor can set the
 * replacement group id.
 */
package com.zaltavik.models.resource

import com.zaltavik.models.MultiValue

import kotlinx.serialization.Serializable

@Serializable
class TextResource {
    private var valueByLocales: HashMap<String, String>
    var stringReplacementGroupId: String? = null
        private set

    // An odd count means the first value is the replacement group id, followed by locale/value pairs.
    constructor(vararg keyValues: String) {
        valueByLocales = HashMap()
        var i = 0
        if (keyValues.size % 2 == 1) {
            stringReplacementGroupId = keyValues[i++]
        }
        while (i < keyValues.size) {
            // A repeated locale overwrites its earlier value. For example, ("g", "en", "Hi") sets
            // group id "g" and maps en to Hi.
            valueByLocales[keyValues[i]] = keyValues[i + 1]
            i += 2
        }
    }

    constructor(values: MultiValue<String>?) {
        valueByLocales = HashMap()
        if (values != null) {
            for (locale in values.keySet()) {
                val value: String? = values[locale]
                // Null entries are dropped, so get's fallbacks apply for those locales.
                if (value != null) {
                    valueByLocales[locale] = value
                }
            }
        }
    }


    /**
     * Falls back from the requested locale to "en", then to "default", then to whichever key the
     * hash map iterates first. It returns null only when the map is empty.
     */
    operator fun get(locale: String): String? {
        var value: String? = valueByLocales[locale]
        if (value == null) {
            value = valueByLocales["en"]
            if (value == null) {
                value = valueByLocales["default"]
                if (value == null && valueByLocales.keys.iterator().hasNext()) {
                    value = valueByLocales[valueByLocales.keys.iterator().next()]
                }
            }
        }
        return value
    }

    fun toMultiValue(): MultiValue<String> {
        val multiValue: MultiValue<String> = MultiValue<String>(valueByLocales)
        // Writes every entry again after construction, so the result holds each stored locale.
        for (key in valueByLocales.keys) {
            multiValue[key] = valueByLocales[key]
        }
        return multiValue
    }
}
