/*
 * Single-method callback receiving a changed value as a nullable string.
 */
package com.zaltavik.shared.mobile.ui.control.event

@FunctionalInterface
interface OnValueChangedListener {

    fun handleValueChanged(value: String?)
}
