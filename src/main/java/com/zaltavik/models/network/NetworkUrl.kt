/*
 * Pairs a URL string with a target for where it opens; equality and hashing use both fields.
 */
package com.zaltavik.models.network

import com.zaltavik.models.json.JSONable

class NetworkUrl @JvmOverloads constructor(
    var urlString: String,
    var target: Target? = Target.INTERNAL_BROWSER
) : JSONable {

    enum class Target {
        INTERNAL_BROWSER, EXTERNAL_BROWSER, STATIC_APP_UI
    }

    override fun toString(): String {
        return urlString ?: ""
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as NetworkUrl

        if (urlString != other.urlString) return false
        if (target != other.target) return false

        return true
    }

    override fun hashCode(): Int {
        var result = urlString.hashCode()
        // Hashes the enum's name string, so a null target contributes 0.
        result = 31 * result + (target?.toString()?.hashCode() ?: 0)
        return result
    }

    /**
     * Only the string is serialized; the target is dropped.
     */
    override fun toJSONCompatibleValue(): Any? {
        return urlString
    }
}
