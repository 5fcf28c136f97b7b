/*
 * Callback through which a segmented field row reports a tapped possible-value button.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout

interface OnItemClickListener {
    fun onItemClicked(button: VSLSegmentedFieldViewHolder.PossibleValueButton)
}
