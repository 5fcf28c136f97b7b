/*
 * Describes a resource by a kind code and per-locale string values, and resolves the string for a
 * locale. Filename kinds are prefixed with basePath, while other kinds return the stored value.
 * Equality and hashing use type, value and basePath together.
 */
package com.zaltavik.models.resource

import com.zaltavik.models.MultiValue

class ExternalResource {
    var type = 0
    var value: MultiValue<String>? = null
    var basePath: String? = null

    constructor()

    constructor(type: Int, defaultValue: String?) {
        this.type = type
        // A null default yields an empty MultiValue instead of a null value, so getUrl still
        // enters its lookup branch.
        this.value = if (defaultValue != null) MultiValue(defaultValue) else MultiValue()
    }

    val isAppDefault: Boolean
        get() = type == TYPE_APP_DEFAULT
    val isUrl: Boolean
        get() = type == TYPE_URL
    val isFilename: Boolean
        get() = type == TYPE_FILENAME

    fun getFullPath(locale: String): String? {
        return basePath + value?.get(locale)
    }

    /**
     * Returns null when value is unset. For TYPE_FILENAME it delegates to getFullPath, and for the
     * other kinds it returns the locale's stored string directly.
     */
    fun getUrl(locale: String): String? {
        var url: String? = null
        if (value != null) {
            if (isFilename) {
                url = getFullPath(locale)
            } else if (value != null) {
                url = value!!.get(locale)
            }
        }
        return url
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as ExternalResource
        if (type != that.type) return false
        if (if (value != null) value != that.value else that.value != null) return false
        return if (basePath != null) basePath == that.basePath else that.basePath == null
    }

    /**
     * Combines the same three fields that equals compares, so equal instances hash alike. For
     * example, type 1 with null value and basePath gives 31*(31*1) = 961.
     */
    override fun hashCode(): Int {
        var result = type
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + (basePath?.hashCode() ?: 0)
        return result
    }

    companion object {
        /**
         * Kind codes stored in type, each with a matching is-check property.
         */
        const val TYPE_APP_DEFAULT = -1
        const val TYPE_URL = 0
        const val TYPE_FILENAME = 1
    }
}
