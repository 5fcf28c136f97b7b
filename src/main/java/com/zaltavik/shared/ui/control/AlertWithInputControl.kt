/*
 * Declares an alert with a text field, a placeholder and a default value. On close, the listener
 * gets the entered value, which may be null, through onClose, or gets onCancel.
 */
package com.zaltavik.shared.ui.control

interface AlertWithInputControl {
    fun show(
        title: String?,
        message: String?,
        placeHolder: String?,
        defaultValue: String?,
        actionButtonLabel: String?,
        cancelButtonLabel: String?
    )

    fun setOnCloseListener(listener: OnCloseListener)
    fun addOnCloseListener(listener: OnCloseListener)

    interface OnCloseListener {
        fun onClose(value: String?)
        fun onCancel()
    }
}
