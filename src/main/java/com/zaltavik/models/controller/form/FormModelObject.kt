/*
 * Declares keyed get and set access, a field presence check and optional date formats.
 */
package com.zaltavik.models.controller.form

interface FormModelObject {
    fun getDateFormats(): List<String>?

    fun hasField(fieldName: String): Boolean
    operator fun get(key: String): Any?
    operator fun <T> set(key: String, value: T)
}
