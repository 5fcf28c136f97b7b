/*
 * Single-method callback for a keyboard action button press, carrying no data.
 */
package com.zaltavik.shared.mobile.ui.control.event

@FunctionalInterface
interface OnKeyboardActionButtonPressedListener {

    fun handleActionButtonPressed()
}
