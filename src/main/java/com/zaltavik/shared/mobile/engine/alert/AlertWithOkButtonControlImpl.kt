/*
 * Shows a non-cancelable dialog with a single OK button, labelled from the resource manager, and
 * tells every registered close listener when OK is pressed. The dialog is built on the main thread
 * over the application's current activity. If there is none, it falls back to the engine context
 * when that context is an activity. With neither, nothing is shown.
 */
package com.zaltavik.shared.mobile.engine.alert

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.ui.alert.AlertManagerResources
import com.zaltavik.shared.ui.control.AlertWithOkButtonControl

class AlertWithOkButtonControlImpl : AlertWithOkButtonControl {

    val onCloseListeners: MutableList<AlertWithOkButtonControl.OnCloseListener> = mutableListOf()

    override fun addOnCloseListener(listener: AlertWithOkButtonControl.OnCloseListener) {

        if (!onCloseListeners.contains(listener)) {
            onCloseListeners.add(listener)
        }
    }

    override fun setOnCloseListener(listener: AlertWithOkButtonControl.OnCloseListener) {
        reset()
        addOnCloseListener(listener)
    }

    override fun show(title: String?, message: String?) {
        executeOnMainThread {
            var currentActivity: BaseActivity? = ApplicationEx.sharedInstance()?.currentActivity

            if (currentActivity == null && EngineMobile.context is Activity) {
                currentActivity = EngineMobile.context as BaseActivity
            }

            if (currentActivity != null) {
                val builder = MaterialAlertDialogBuilder(currentActivity)
                builder.setTitle(title)
                builder.setMessage(message)
                // Back press and outside taps do not close the dialog, so handleClose is reached
                // only through the OK button.
                builder.setCancelable(false)

                val ok = EngineMobile.resourceManager.getString(AlertManagerResources.OK_BUTTON)
                builder.setPositiveButton(ok) { dialog, _ ->
                    dialog.dismiss()

                    for (listener in onCloseListeners) {
                        listener.handleClose()
                    }
                }

                builder.show()
            }
        }
    }


    override fun reset() {
        onCloseListeners.clear()
    }


}
