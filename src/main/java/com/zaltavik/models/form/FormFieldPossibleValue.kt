/*
 * One selectable option of a form field: an id, display text, an optional icon and the typed
 * value. Equality and hashing cover id, displayValue and value, but not icon, so options differing
 * only by icon are equal.
 */
package com.zaltavik.models.form

import com.zaltavik.models.MultiValue
import com.zaltavik.models.graphics.GenericBitmap

class FormFieldPossibleValue<VALUE_TYPE> {
    var id: String? = null

    var displayValue: MultiValue<String>? = null

    var icon: GenericBitmap? = null

    var value: VALUE_TYPE? = null

    constructor() {

    }

    /**
     * Leaves icon null.
     */
    constructor(id: String?, displayValue: MultiValue<String>?, value: VALUE_TYPE?) {
        this.id = id
        this.displayValue = displayValue
        this.value = value
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o == null || javaClass != o.javaClass) return false

        // The type argument is erased at runtime, so only the field values decide equality, not
        // VALUE_TYPE.
        val that = o as FormFieldPossibleValue<*>

        if (if (id != null) id != that.id else that.id != null) return false
        if (if (displayValue != null) displayValue != that.displayValue else that.displayValue != null) return false
        return if (value != null) value == that.value else that.value == null
    }

    override fun hashCode(): Int {
        var result = if (id != null) id!!.hashCode() else 0
        result = 31 * result + if (displayValue != null) displayValue!!.hashCode() else 0
        result = 31 * result + if (value != null) value!!.hashCode() else 0
        return result
    }
}
