/*
 * Carries one field change: its owner, name, and old and new values.
 */
package com.zaltavik.models.reactive

data class ObjectData<OBJECT, DATA>(val dataObject: OBJECT, val fieldName: String, val oldValue: DATA, val newValue: DATA) {

}
