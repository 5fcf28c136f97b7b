/*
 * Loading placeholder cell: the one-argument constructor inflates loading_widget as its only
 * child, and setupCell does nothing.
 */
package com.zaltavik.shared.mobile.screen.cell.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.zaltavik.shared.mobile.R

class LoadingWidgetCellImpl: LinearLayout, LoadingWidgetCell {
    constructor(context: Context) : super(context) {
        // Because the parent is null, the layout attributes on the inflated root in XML are not
        // applied.
        val view = LayoutInflater.from(context).inflate(R.layout.loading_widget, null)
        addView(view)
    }
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
    }

    override fun setupCell() {

    }
}
