/*
 * Declares an alert with a positive and a cancel button, and optionally a neutral one. Closing is
 * reported through OnCloseListener, with one method for each button.
 */
package com.zaltavik.shared.ui.control

interface AlertWithButtonsControl {
    fun reset()
    fun show(
        title: String?,
        message: String?,
        positiveActionButton: String?,
        cancelButton: String?
    )

    /**
     * This overload adds a neutral button, which is reported through
     * onCloseWithNeutralActionButton.
     */
    fun show(
        title: String?,
        message: String?,
        positiveActionButton: String?,
        neutralActionButton: String?,
        cancelButton: String?
    )

    fun setOnCloseListener(listener: OnCloseListener)
    fun addOnCloseListener(listener: OnCloseListener)

    interface OnCloseListener {
        fun onCloseWithPositiveActionButton()
        fun onCloseWithNeutralActionButton()
        fun onCloseWithCancelButton()
    }
}
