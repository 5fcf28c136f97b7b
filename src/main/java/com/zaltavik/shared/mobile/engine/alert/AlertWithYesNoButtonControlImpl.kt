/*
 * Shows a blocking alert with localized Yes and No buttons on the current activity and passes the
 * button press on to every registered close listener. Listeners sit in one list:
 * addOnCloseListener appends without duplicates, setOnCloseListener replaces them all with one,
 * and reset empties it. The list is read when a button is tapped, not when show is called, so
 * changes made after show still affect a dialog that is already open.
 */
package com.zaltavik.shared.mobile.engine.alert

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.ui.alert.AlertManagerResources
import com.zaltavik.shared.ui.control.AlertWithYesNoButtonControl

/**
 * @brief Yes and No Button control mobile implementation
 *
 * This class contains the code to display the alert with Yes and No buttons and manages the button events
 */
class AlertWithYesNoButtonControlImpl : AlertWithYesNoButtonControl {

    /**
     * Order of registration is the order in which onYes or onNo are called.
     */
    private val onCloseListeners = mutableListOf<AlertWithYesNoButtonControl.OnCloseListener>()

    override fun reset() {
        onCloseListeners.clear()
    }

    override fun addOnCloseListener(listener: AlertWithYesNoButtonControl.OnCloseListener) {
        // contains compares with equals, so registering an equal listener twice keeps a single
        // entry.
        if (!onCloseListeners.contains(listener)) {
            onCloseListeners.add(listener)
        }
    }

    override fun setOnCloseListener(listener: AlertWithYesNoButtonControl.OnCloseListener) {
        // Clearing first makes the given listener the only one notified.
        reset()
        addOnCloseListener(listener)
    }

    override fun show(title: String?, message: String?) {
        executeOnMainThread {
            val context = ApplicationEx.sharedInstance()?.currentActivity
            // With no current activity the call does nothing, and no listener ever receives onYes
            // or onNo.
            if (context != null) {
                val dialogBuilder = MaterialAlertDialogBuilder(context)
                dialogBuilder.setTitle(title)
                dialogBuilder.setMessage(message)
                // Back press and outside taps cannot close the dialog, so it closes only through a
                // button, which always notifies the listeners.
                dialogBuilder.setCancelable(false)
                val yesButtonText = EngineMobile.resourceManager.getString(AlertManagerResources.YES_BUTTON).toString()
                dialogBuilder.setPositiveButton(yesButtonText) { dialog, _ ->
                    for (listener in onCloseListeners) {
                        listener.onYes()
                    }
                    dialog.dismiss()
                }
                val noButtonText = EngineMobile.resourceManager.getString(AlertManagerResources.NO_BUTTON).toString()
                dialogBuilder.setNegativeButton(noButtonText) { dialog, _ ->
                    for (listener in onCloseListeners) {
                        listener.onNo()
                    }
                    dialog.dismiss()
                }
                dialogBuilder.show()
            }
        }
    }
}
