/*
 * Declares an alert that offers a list of choices of a generic value type. Each choice pairs the
 * text shown with its value. The listener receives the chosen value, or onCancel.
 */
package com.zaltavik.shared.ui.control

interface AlertWithSingleSelectorControl<VALUE_TYPE> {
    fun reset()
    fun show(title: String?, possibleValues: List<PossibleValue<VALUE_TYPE>>, fromButtonId: String)
    fun setOnCloseListener(listener: OnCloseListener<VALUE_TYPE>)
    fun addOnCloseListener(listener: OnCloseListener<VALUE_TYPE>)

    interface OnCloseListener<VALUE_TYPE> {
        fun onValueSelected(selectedValue: VALUE_TYPE)
        fun onCancel()
    }

    class PossibleValue<VALUE_TYPE>(
        val stringRepresentation: String,
        val value: VALUE_TYPE
    )
}
