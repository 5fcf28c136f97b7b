/*
 * Shows a non-cancelable dialog with up to three optional buttons over the application's current
 * activity, and tells every registered close listener which button closed it. The listeners live
 * in one list that add, set and reset change. show builds the dialog on the main thread, and each
 * button reads the list only when it is clicked, so listeners added or removed after show still
 * count. When there is no current activity, nothing is shown and no listener is called.
 */
package com.zaltavik.shared.mobile.engine.alert

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity
import com.zaltavik.shared.ui.control.AlertWithButtonsControl

class AlertWithButtonsControlImpl : AlertWithButtonsControl {

    /**
     * addOnCloseListener keeps duplicates out of this list by comparing with equals.
     */
    val onCloseListeners: MutableList<AlertWithButtonsControl.OnCloseListener> = mutableListOf()

    override fun addOnCloseListener(listener: AlertWithButtonsControl.OnCloseListener) {

        if (!onCloseListeners.contains(listener)) {
            onCloseListeners.add(listener)
        }
    }

    override fun setOnCloseListener(listener: AlertWithButtonsControl.OnCloseListener) {
        // Clearing first makes the given listener the only one.
        reset()
        addOnCloseListener(listener)
    }

    override fun show(
        title: String?,
        message: String?,
        positiveActionButton: String?,
        neutralActionButton: String?,
        cancelButton: String?,
    ) {
        executeOnMainThread {
            val currentActivity: BaseActivity? = ApplicationEx.sharedInstance()?.currentActivity

            if (currentActivity != null) {
                val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(currentActivity)
                builder.setTitle(title)
                builder.setMessage(message)
                builder.setCancelable(false)

                positiveActionButton?.let {
                    builder.setPositiveButton(it) { _, _ ->
                        for (listener in onCloseListeners) {
                            listener.onCloseWithPositiveActionButton()
                        }
                    }
                }


                // The neutral action label goes in the dialog's negative button slot, and the
                // cancel label goes in its neutral slot below. Each button still calls its own
                // callback.
                neutralActionButton?.let {
                    builder.setNegativeButton(it) { _, _ ->
                        for (listener in onCloseListeners) {
                            listener.onCloseWithNeutralActionButton()
                        }
                    }
                }

                cancelButton?.let {
                    builder.setNeutralButton(it) { _, _ ->
                        for (listener in onCloseListeners) {
                            listener.onCloseWithCancelButton()
                        }
                    }
                }


                builder.show()
            }

        }

    }

    override fun show(
        title: String?,
        message: String?,
        positiveActionButton: String?,
        cancelButton: String?,
    ) {
        // Passing null for the neutral action leaves only the positive and cancel buttons.
        show(title, message, positiveActionButton, null, cancelButton)
    }

    override fun reset() {
        onCloseListeners.clear()
    }

}
