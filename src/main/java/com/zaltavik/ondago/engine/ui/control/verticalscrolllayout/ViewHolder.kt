/*
 * Binds one selectable option to a material button. It sets the label, the icon when the bitmap is
 * a GenericBitmapImpl, the enabled state, and blue-on-white or white-on-blue colors depending on
 * selection. Clicks pass the item to the supplied listener.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout

import android.graphics.Color
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.zaltavik.ondago.R
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl

class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val textButton: MaterialButton = view.findViewById(R.id.segmented_row_button)


    fun bind(item: VSLSegmentedFieldViewHolder.PossibleValueButton, clickListener: OnItemClickListener) {
        textButton.text = item.displayValue
        // Any other bitmap type gives a null icon, which also clears an icon left over on a
        // recycled holder.
        textButton.icon = (item.icon as? GenericBitmapImpl)?.drawable
        textButton.isEnabled = item.isEditable

        // Both branches set text and background colors, so a reused button never keeps the
        // previous item's styling.
        if (item.isSelected) {
            textButton.setTextColor(Color.WHITE)
            textButton.setBackgroundColor(Color.parseColor("#147efb"))
        } else {
            textButton.setTextColor(Color.parseColor("#147efb"))
            textButton.setBackgroundColor(Color.WHITE)
        }
        textButton.setOnClickListener {
            clickListener.onItemClicked(item)
        }
    }
}
