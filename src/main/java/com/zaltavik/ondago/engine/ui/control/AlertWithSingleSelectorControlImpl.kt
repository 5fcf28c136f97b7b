package com.zaltavik.ondago.engine.ui.control

import androidx.appcompat.app.AlertDialog

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.raldelio.ondagocommon.ui.control.AlertWithSingleSelectorControl
import com.raldelio.ondagocommon.ui.control.ButtonControl
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.ondago.engine.utils.AsyncUtils
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.ui.alert.AlertManagerResources

/**
 * The implementation to show an alert with a list of possible values.
 * The alert is a [AlertDialog] with a single choice list, each item representing a possible value.
 * Only one of these can be selected; when 'OK' is pressed, the close listeners are called with the selected value.
 */
@Suppress("DEPRECATION")

@Deprecated("Moved to shared mobile")
class AlertWithSingleSelectorControlImpl<VALUE_TYPE>
    : AlertWithSingleSelectorControl<VALUE_TYPE> {
    /**
     * Close listeners, notified in insertion order. reset() empties the list and
     * setOnCloseListener replaces it with one entry.
     */
    private val listeners = ArrayList<AlertWithSingleSelectorControl.OnCloseListener<VALUE_TYPE>>()
    /**
     * Kept between shows, so show() resets it on every call before the dialog can report a choice.
     */
    private var selectedIndex = 0

    override fun show(title: String?, possibleValues: List<AlertWithSingleSelectorControl.PossibleValue<VALUE_TYPE>>, fromButton: ButtonControl?) {
        // The dialog is built on the main thread. With no current activity nothing is shown and no
        // listener is ever called.
        AsyncUtils.runOnMainThread({
            val activity = OndagoApplication.sharedInstance().currentActivity
            if(activity != null) {
                val builder = MaterialAlertDialogBuilder(activity)
                builder.setTitle(title)
    
                // Initialize the values in a array of CharSequence for setSingleChoiceItems
                val possibleValuesArraySize = possibleValues.size
                // Built in list order, so the index the dialog reports is also an index into
                // possibleValues.
                val possibleValuesArray = arrayOfNulls<CharSequence>(possibleValuesArraySize)
    
                for (i in 0 until possibleValuesArraySize) {
                    possibleValuesArray[i] = possibleValues[i].stringRepresentation
                }
    
                // Set selectedIndex only if we have possible values
                if (possibleValues.size > 0) {
                    // Set first item of list selected by default
                    selectedIndex = 0
                } else {
                    // -1 marks an empty list, so OK reports a cancel instead of indexing into
                    // nothing.
                    selectedIndex = -1
                }
    
                // The initially checked item 0 matches the default selectedIndex, so OK without a
                // tap selects the first value.
                builder.setSingleChoiceItems(possibleValuesArray, 0) { _, which -> selectedIndex = which }
    
                builder.setPositiveButton(EngineMobile.resourceManager.getString(AlertManagerResources.OK_BUTTON)) { _, _ ->
                    if (selectedIndex > -1) {
                        callListenersForSelectedValue(possibleValues[selectedIndex].value)
                    } else {
                        callListenersForCancel()
                    }
                }
    
                builder.setNegativeButton(EngineMobile.resourceManager.getString(AlertManagerResources.CANCEL_BUTTON)) { _, _ -> callListenersForCancel() }
    
                // Dismissing by back or an outside touch is reported the same way as the Cancel
                // button.
                builder.setOnCancelListener { callListenersForCancel() }
    
                val alert = builder.create()
                alert.show()

            }

        }, OndagoApplication.sharedInstance().applicationContext)
    }

    override fun addOnCloseListener(listener: AlertWithSingleSelectorControl.OnCloseListener<VALUE_TYPE>) {
        listeners.add(listener)
    }

    override fun reset() {
        listeners.clear()
    }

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
