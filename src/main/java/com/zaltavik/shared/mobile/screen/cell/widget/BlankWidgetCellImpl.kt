/*
 * Spacer cell that inflates blank_widget and sets its own height, either from a dp value or from
 * the space taken by the search bar.
 */
package com.zaltavik.shared.mobile.screen.cell.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.zaltavik.shared.mobile.R
import kotlin.math.roundToInt

class BlankWidgetCellImpl: LinearLayout, BlankWidgetCell {
    constructor(context: Context) : super(context) {
        val view = LayoutInflater.from(context).inflate(R.layout.blank_widget, null)
        addView(view)
    }
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
    }

    /**
     * An Int argument picks the private pixel overload and skips the dp conversion. For example, a
     * 48 px bar with a 15 px margin gives 48 + 15 + 7 = 70 px, because the half margin is
     * truncated.
     */
    override fun setupHeightToFillSearchSpace() = setupHeight(resources.getDimensionPixelSize(R.dimen.search_bar_height) + resources.getDimensionPixelSize(R.dimen.search_bar_margin) + (resources.getDimensionPixelSize(R.dimen.search_bar_margin) / 2))
    // height is given in dp and converted to pixels
    override fun setupHeight(height: Float) = setupHeight((height * resources.displayMetrics.density).roundToInt())

    private fun setupHeight(height: Int) {
        layoutParams.height = height
    }
}
