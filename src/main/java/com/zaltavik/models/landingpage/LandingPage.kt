/*
 * Nullable, mutable message and action list of the startup page, compared and hashed through those
 * two properties.
 */
package com.zaltavik.models.landingpage

import com.zaltavik.models.MultiValue

/**
 * Page shown at startup: a message and the actions offered below it.
 */
class LandingPage {
    var message: MultiValue<String>? = null
    var actions: List<LandingPageAction>? = null

    /**
     * Equal when message and actions both match, with null matching null; list equality makes the
     * order of the actions matter.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as LandingPage

        if (message != other.message) return false
        if (actions != other.actions) return false

        return true
    }

    override fun hashCode(): Int {
        var result = message?.hashCode() ?: 0
        result = 31 * result + (actions?.hashCode() ?: 0)
        return result
    }
}
