/*
 * Nullable, mutable label and link of one landing page action, compared and hashed through those
 * two properties.
 */
package com.zaltavik.models.landingpage

import com.zaltavik.models.MultiValue

/**
 * A button of the landing page: its label and the link it opens.
 */
class LandingPageAction {
    var label: MultiValue<String>? = null
    var actionLink: MultiValue<String>? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || this::class != other::class) return false

        other as LandingPageAction

        if (label != other.label) return false
        if (actionLink != other.actionLink) return false

        return true
    }

    /**
     * With both properties null the hash is 31 * 0 + 0 = 0, so all fresh actions hash alike and,
     * by equals, are also equal.
     */
    override fun hashCode(): Int {
        var result = label?.hashCode() ?: 0
        result = 31 * result + (actionLink?.hashCode() ?: 0)
        return result
    }
}
