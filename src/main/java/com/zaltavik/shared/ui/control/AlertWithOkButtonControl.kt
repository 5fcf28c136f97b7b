/*
 * Declares a one-button alert with a title and a message. Its close is reported through
 * handleClose, which carries no result.
 */
package com.zaltavik.shared.ui.control

interface AlertWithOkButtonControl {
    fun reset()
    fun show(title: String?, message: String?)

    fun setOnCloseListener(listener: OnCloseListener)
    fun addOnCloseListener(listener: OnCloseListener)

    interface OnCloseListener {
        fun handleClose()
    }
}
