/*
 * Shows a single-choice list dialog over the current activity and reports either the chosen value
 * or a cancellation to every registered close listener. Each row shows a value's string
 * representation. A tap only stores the row index in selectedIndex, and the OK button turns that
 * index back into a value. The dialog stays cancelable, so OK, the Cancel button and a back-press
 * cancel each lead to one listener call. Nothing is shown when there is no current activity.
 */
package com.zaltavik.shared.mobile.engine.alert

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.application.base.activity.BaseActivity
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.ui.alert.AlertManagerResources
import com.zaltavik.shared.ui.control.AlertWithSingleSelectorControl

class AlertWithSingleSelectorControlImpl<VALUE_TYPE>(
) : AlertWithSingleSelectorControl<VALUE_TYPE> {


    /**
     * addOnCloseListener does not check for duplicates, so a listener added twice is notified
     * twice per close.
     */
    private val listeners: MutableList<AlertWithSingleSelectorControl.OnCloseListener<VALUE_TYPE>> = mutableListOf()

    /**
     * This field is shared by every show on this instance. It holds the last tapped row and starts
     * from the preselected row 0.
     */
    var selectedIndex: Int = 0


    override fun show(
        title: String?,
        possibleValues: List<AlertWithSingleSelectorControl.PossibleValue<VALUE_TYPE>>,
        fromButtonId: String
    ) {
        executeOnMainThread {
            val currentActivity: BaseActivity? = ApplicationEx.sharedInstance()?.currentActivity

            if (currentActivity != null) {
                val builder = MaterialAlertDialogBuilder(currentActivity)
                builder.setTitle(title)

                val stringContent: Array<CharSequence> = Array(possibleValues.size) {
                    possibleValues[it].stringRepresentation
                }

                // Row 0 is preselected below, so the index is reset to match. With an empty list
                // it keeps its old value, but the range check on OK then fails and listeners get
                // onCancel instead.
                if (possibleValues.isNotEmpty()) {
                    selectedIndex = 0
                }

                builder.setSingleChoiceItems(
                    stringContent,
                    0,
                    { dialogInterface, i -> selectedIndex = i }
                )

                builder.setPositiveButton(EngineMobile.resourceManager.getString(AlertManagerResources.OK_BUTTON)) { dialog, which ->

                    if (selectedIndex in possibleValues.indices) {
                        val selection = possibleValues[selectedIndex]
                        callListenersForSelectedValue(selection.value)
                    } else {
                        callListenersForCancel()
                    }

                }

                builder.setNegativeButton(EngineMobile.resourceManager.getString(AlertManagerResources.CANCEL_BUTTON)) { dialog, which ->
                    callListenersForCancel()
                }

                // This covers a back press and other cancellation. Button clicks dismiss rather
                // than cancel, so this does not fire a second time after Cancel.
                builder.setOnCancelListener {
                    callListenersForCancel()
                }

                val dialog = builder.create()
                dialog.show()

            }
        }
    }


    override fun addOnCloseListener(listener: AlertWithSingleSelectorControl.OnCloseListener<VALUE_TYPE>) {
        listeners.add(listener)
    }

    override fun reset() {
        listeners.clear()
    }

    /**
     * Clears directly rather than through reset, with the same effect: the given listener becomes
     * the only one.
     */
    override fun setOnCloseListener(listener: AlertWithSingleSelectorControl.OnCloseListener<VALUE_TYPE>) {
        listeners.clear()
        listeners.add(listener)
    }

    private fun callListenersForSelectedValue(selectedValue: VALUE_TYPE) {
        for (listener in listeners) {
            listener.onValueSelected(selectedValue)
        }
    }

    private fun callListenersForCancel() {
        for (listener in listeners) {
            listener.onCancel()
        }
    }

}
