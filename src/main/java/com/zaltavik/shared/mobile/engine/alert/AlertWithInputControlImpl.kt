/*
 * Shows a non-cancelable dialog with one text field over the current activity, then gives the
 * typed text, or a cancellation, to every registered close listener. forPassword is read each time
 * show runs, so set it before calling show for it to affect that dialog. The work runs on the main
 * thread. With no current activity, nothing is shown and no listener is told. Listeners are
 * deduplicated when added, and setOnCloseListener clears them before adding its own.
 */
package com.zaltavik.shared.mobile.engine.alert

import android.text.InputType
import android.widget.EditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.ui.control.AlertWithInputControl
import com.zaltavik.shared.ui.control.AlertWithInputControl.OnCloseListener

class AlertWithInputControlImpl : AlertWithInputControl {

    private val onCloseListeners: MutableList<OnCloseListener> = mutableListOf()

    /**
     * When true, the field uses the password text variation, so typed characters are masked.
     */
    var forPassword: Boolean = false

    override fun show(
        title: String?,
        message: String?,
        placeHolder: String?,
        defaultValue: String?,
        actionButtonLabel: String?,
        cancelButtonLabel: String?
    ) {
        executeOnMainThread {
            val currentActivity: BaseActivity? = ApplicationEx.sharedInstance()?.currentActivity

            // The dialog and field are built from the current activity.
            if (currentActivity != null) {
                val builder = MaterialAlertDialogBuilder(currentActivity)
                builder.setTitle(title)
                builder.setMessage(message)
                builder.setCancelable(false)

                val input: EditText = EditText(currentActivity)

                if (forPassword) {
                    input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                } else {
                    input.inputType = InputType.TYPE_CLASS_TEXT
                }
                // defaultValue is the starting editable text. placeHolder only shows as a hint
                // while the field is empty.
                input.setText(defaultValue)
                input.setHint(placeHolder)

                builder.setView(input)

                // The text is read when the action button is clicked, not when show runs, so it
                // holds whatever the user typed.
                builder.setPositiveButton(actionButtonLabel)
                { dialog, _ ->
                    notifyOnCloseListener(input.text.toString())
                    dialog.dismiss()
                }

                // The cancel button passes no value and calls onCancel on each listener instead of
                // onClose.
                builder.setNegativeButton(cancelButtonLabel) { dialog, _ ->
                    notifyOnCancelListener()
                    dialog.cancel()
                }

                builder.show()
            }
        }
    }

    override fun addOnCloseListener(listener: OnCloseListener) {
        if (!onCloseListeners.contains(listener)) {
            onCloseListeners.add(listener)
        }
    }

    override fun setOnCloseListener(listener: OnCloseListener) {
        reset()
        addOnCloseListener(listener)
    }

    fun reset() {
        onCloseListeners.clear()
    }

    /**
     * The close and cancel paths both go through the same listener list, so every listener gets
     * exactly one of the two calls per button press.
     */
    fun notifyOnCloseListener(value: String?) {
        for (listener in onCloseListeners) {
            listener.onClose(value)
        }
    }

    fun notifyOnCancelListener() {
        for (listener in onCloseListeners) {
            listener.onCancel()
        }
    }

}
