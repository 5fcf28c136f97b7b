/*
 * Declares a yes/no alert with a title and a message. The answer reaches the listener through
 * onYes or onNo.
 */
package com.zaltavik.shared.ui.control

interface AlertWithYesNoButtonControl {
    fun reset()
    fun show(title: String?, message: String?)

    fun setOnCloseListener(listener: OnCloseListener)
    fun addOnCloseListener(listener: OnCloseListener)

    interface OnCloseListener {
        fun onYes()
        fun onNo()
    }
}
