/*
 * Error value whose fields are fixed at construction: an optional code, event, detail, arbitrary
 * data and a list of nested errors. Each constructor fills a different subset and sets the rest to
 * null. equals, hashCode and toString all read the stored list rather than the subErrors copy.
 */
package com.zaltavik.models.error

class OndagoError {
    val code: String?
    val detail: String?
    val event:String?
    val data: Any?

    private val rawSubErrors: List<OndagoError>?

    val subErrors: List<OndagoError>
        get() = rawSubErrors?.toList() ?: listOf()

    /**
     * Leaves data and the nested list null.
     */
    constructor(code: String?,event: String?, detail: String?) {
        this.code = code
        this.event = event
        this.detail = detail
        this.rawSubErrors = null
        this.data = null
    }

    constructor(code: String?, detail: String?) {
        this.code = code
        this.event = null
        this.detail = detail
        this.rawSubErrors = null
        this.data = null
    }
    /**
     * For intrinsic data to error.
     */
    constructor(code: String?, event: String?, detail: String?, data: Any?) {
        this.code = code
        this.event = event
        this.detail = detail
        this.data = data
        this.rawSubErrors = null
    }

    /**
     * event stays null here. A null list and an empty list both read back as an empty subErrors,
     * but the two errors are unequal because equality compares the stored list.
     */
    constructor(code: String?, detail: String?, subErrors: List<OndagoError>?) {
        this.code = code
        this.event = null
        this.detail = detail
        this.rawSubErrors = subErrors
        this.data = null
    }
    /**
     * For intrinsic data to error.
     */
    constructor(code: String?, detail: String?, subErrors: List<OndagoError>?,  data: Any?) {
        this.code = code
        this.event = null
        this.detail = detail
        this.data = data
        this.rawSubErrors = subErrors
    }

    /**
     * Only overload that sets every field.
     */
    constructor(code: String?, event: String?, detail: String?, subErrors: List<OndagoError>?, data: Any?) {
        this.code = code
        this.event = event
        this.detail = detail
        this.data = data
        this.rawSubErrors = subErrors
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        val that = o as OndagoError

        if (code != that.code) return false
        if (event != that.event) return false
        if (detail != that.detail) return false
        // A null stored list matches only another null list. Non-null lists compare element by
        // element through this same equals.
        if (if (rawSubErrors != null) rawSubErrors != that.rawSubErrors else that.rawSubErrors != null)
            return false
        return if (data != null) data == that.data else that.data == null
    }

    override fun hashCode(): Int {
        // Combines the same five fields that equals compares, with multiplier 31, so equal errors
        // share a hash.
        var result = code?.hashCode() ?: 0
        // event is nullable, and Kotlin's Any?.hashCode() gives 0 for null, like the other fields.
        result = 31 * result + event.hashCode()
        result = 31 * result + if (detail != null) detail.hashCode() else 0
        result = 31 * result + if (rawSubErrors != null) rawSubErrors.hashCode() else 0
        result = 31 * result + if (data != null) data.hashCode() else 0
        return result
    }

    override fun toString(): String {
        // Prints the stored list, so a missing list shows as null rather than [].
        return "OndagoError(" +
                "code=" + code +
                ", event=" + event +
                ", detail=" + detail +
                ", subErrors=" + rawSubErrors +
                ", data=" + data +
                ")"
    }
}
