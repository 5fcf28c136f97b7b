/*
 * Renders a form field whose possible values appear as a three-column grid of toggle buttons, in
 * single or multiple selection mode. bind builds one PossibleValueButton per possible value, marks
 * those matching the row's current value and hands the list to SegmentedFieldAdapter. Taps come
 * back through OnItemClickListener to handlePossibleValueClick, which updates both the buttons and
 * the row value and then refreshes the grid. In single mode the row value is one value or null; in
 * multi mode it is an ArrayList of the selected values.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.raldelio.ondagocommon.graphics.GenericBitmap
import com.raldelio.ondagocommon.model.form.FormFieldPossibleValue
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLSegmentedFieldRow
import com.zaltavik.ondago.R

class VSLSegmentedFieldViewHolder(private val view: View) : VSLAdapter.VSLRowViewHolder<VSLSegmentedFieldRow<Any, Any>>(view) {

    private val labelTextView: TextView = view.findViewById(R.id.name_label)
    private val recyclerView: RecyclerView = view.findViewById(R.id.segmented_field_recycler)

    /**
     * Replaced by a fresh list on each bind, so it is never the adapter's own list, which
     * updateData clears before copying. The button objects are shared with the adapter, so
     * selection flags changed here show in the grid.
     */
    private var myData: ArrayList<PossibleValueButton> = ArrayList()
    private val adapter = SegmentedFieldAdapter(myData)

    class PossibleValueButton {
        var icon: GenericBitmap? = null
        var isSelected = false
        var value: Any? = null
        var displayValue = ""
        var isEditable = true
    }

    override fun bind(row: VSLSegmentedFieldRow<Any, Any>) {
        labelTextView.text = row.label

        if (row.isMandatory()) {
            addMandatoryCharactere(labelTextView)
        }
        recyclerView.layoutManager = GridLayoutManager(view.context, 3)

        // Set again on each bind so clicks update the row currently bound rather than an earlier
        // one.
        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClicked(button: PossibleValueButton) {
                handlePossibleValueClick(row, button)
            }
        })
        recyclerView.adapter = adapter
        myData = createFromPossibleValue(row)
        adapter.updateData(myData)
    }


    private fun handlePossibleValueClick(row: VSLSegmentedFieldRow<Any, Any>, button: PossibleValueButton) {
        // In single mode, tapping the selected button clears everything and sets the value to
        // null, and tapping another button selects only that one. With A selected, tapping B gives
        // B, and tapping B again gives null.
        if (!row.isMultiselected) {
            if (button.isSelected) {
                for (pos in myData) {
                    pos.isSelected = false
                }
                row.value = null
            }
            else {
                for (pos in myData) {
                    pos.isSelected = false
                }
                row.value = button.value
                button.isSelected = true
            }
        } else {
            // Multi mode toggles only the tapped button, then rebuilds the value from all selected
            // buttons in grid order, so with A and C on, tapping B gives [A, B, C].
            val listValue = ArrayList<Any?>()
            button.isSelected = !button.isSelected

            for (pos in myData) {
                if (pos.isSelected) { listValue.add(pos.value) }
            }

            row.value = listValue
        }
        adapter.updateData(myData)
    }


    private fun createFromPossibleValue(row: VSLSegmentedFieldRow<Any, Any>?): ArrayList<PossibleValueButton> {
        val newData = ArrayList<PossibleValueButton>()
        if (row?.possibleValues != null) {
            for (o in row.possibleValues) {
                val button = PossibleValueButton()
                // One converter gives the label and the other the stored value; the display
                // converter must return a String.
                button.displayValue = row.possibleValueToDisplayValueConverter.toValue(o) as String
                val value = row.possibleValueToValueConverter.toValue(o)
                button.value = value

                if (!row.isMultiselected) {
                    // Compared with equals against the converted value, not against the raw
                    // possible value.
                    if (value == row.value) {
                        button.isSelected = true
                    }
                } else {
                    if (row.value != null) {
                        // In multi mode a non-null row value must be an ArrayList.
                        if ((row.value as ArrayList<*>).contains(value)) {
                            button.isSelected = true
                        }
                    }
                }

                // Only possible values that are FormFieldPossibleValue supply an icon; the others
                // get none.
                val possibleValue = o as? FormFieldPossibleValue<*>
                if (possibleValue != null) {
                    button.icon = possibleValue.getIcon()
                }

                newData.add(button)
            }
        }
        return newData
    }
}
