/*
 * Holds one labelled value for a form, with a type string, an id and a hidden flag. name and value
 * are lateinit, so equals and hashCode test isInitialized before reading them. The companion lists
 * string constants for type.
 */
package com.zaltavik.models.form

import com.zaltavik.models.MultiValue

class Info {

    /**
     * Reading this before it is assigned throws; check this::name.isInitialized first.
     */
    lateinit var name: MultiValue<String>

    lateinit var value: MultiValue<String>

    /**
     * Plain string: the companion constants are not enforced, so any value is accepted.
     */
    var type: String? = null

    var id: String? = null

    var hidden: Boolean = false

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val info = o as Info

        // Uninitialized fields compare equal only to other uninitialized fields
        if (this::name.isInitialized != info::name.isInitialized) return false
        if (this::name.isInitialized && name != info.name) return false
        if (this::value.isInitialized != info::value.isInitialized) return false
        if (this::value.isInitialized && value != info.value) return false
        if (if (type != null) type != info.type else info.type != null) return false
        if (if (id != null) id != info.id else info.id != null) return false
        return hidden == info.hidden
    }

    override fun hashCode(): Int {
        // An uninitialized field adds 0, so objects that equals treats as equal also hash equally.
        var result = if (this::name.isInitialized) name.hashCode() else 0
        result = 31 * result + if (this::value.isInitialized) value.hashCode() else 0
        result = 31 * result + if (type != null) type!!.hashCode() else 0
        result = 31 * result + if (id != null) id!!.hashCode() else 0
        result = 31 * result + hidden.hashCode()
        return result
    }

    companion object {
        const val TEXT = "text"
        const val NUMBER = "number"
        const val EMAIL = "email"
        const val PHONE = "phone"
        const val FAX = "fax"
        const val MOBILE = "mobile"
        const val URL = "url"
        const val BOOLEAN = "boolean"
        const val IMAGES = "images"
        const val DATE = "date"
        const val TIME = "time"
        const val DATE_TIME = "date_time"
        const val POSITION = "position"
        const val CHART = "chart"
        const val PAYMENT_METHOD = "payment_method"
        const val TRAIL_STATUS = "trailStatus"
        const val ADDRESS = "address"
        const val ELEVATION = "elevation"
        const val DISTANCE = "distance"
        const val WEIGHT = "weight"
        const val DURATION = "duration"
        const val FACEBOOK = "facebook"
        const val TWITTER = "twitter"
    }
}
