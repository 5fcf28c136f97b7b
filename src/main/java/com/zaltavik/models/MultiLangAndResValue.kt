/*
 * Stores values keyed by locale and then by resolution strings such as "2x", in nested MultiValue
 * maps that set creates lazily. Reads step down to lower resolutions when one is missing.
 */
package com.zaltavik.models

class MultiLangAndResValue<TYPE> {

    private var values: MultiValue<MultiValue<TYPE>>? = null

    operator fun get(locale: String, resolution: String): TYPE? {
        // An unknown locale still returns a map here: MultiValue.get gives the "default", then
        // "en", then the first locale's map, so this is null only when no locale is stored.
        val resourceValue = values?.get(locale) ?: return null
        // Falls back to the next lower resolution ("3x" -> "2x" -> "1x")
        return resourceValue[resolution, object : MultiValue.NotFoundFallback<TYPE> {
            override fun getValue(notFoundKey: String?, multiValue: MultiValue<TYPE>?): TYPE? {
                // Keys are read as "<number>x", e.g. "3x" gives 3.
                val nb = notFoundKey?.substring(0, notFoundKey.indexOf("x"))?.toInt()
                if (nb != null && nb > 1) {
                    // Passing this same fallback makes each miss step down again, "3x" to "2x" to
                    // "1x"; at 1 it returns null and the plain lookup decides.
                    return multiValue?.get("${nb - 1}x", this)
                }
                return null
            }
        }] ?: resourceValue[resolution]
    }

    operator fun set(locale: String, resolution: String, value: TYPE?) {
        if (values == null) {
            values = MultiValue()
        }
        // rawGet alone would return the "default" locale's map for a new locale.
        var resValues = if (locale in values!!.keySet()) values!!.rawGet(locale) else null
        if (resValues == null) {
            resValues = MultiValue()
            values!![locale] = resValues
        }
        resValues[resolution] = value
    }

    fun getValuesForLocale(locale: String): MultiValue<TYPE>? = values?.get(locale)

    fun localeSet(): Set<String>? = values?.keySet()
}
