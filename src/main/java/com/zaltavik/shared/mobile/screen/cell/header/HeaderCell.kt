/*
 * Header cell contract, with title and subtitle labels and a nullable click callback.
 */
package com.zaltavik.shared.mobile.screen.cell.header

import com.zaltavik.shared.mobile.ui.control.LabelControl

interface HeaderCell {
    fun title() : LabelControl
    fun subTitle() : LabelControl

    fun setOnClickListener(listener: OnClickListener?)

    interface OnClickListener {
        fun onClick()
    }
}
