/*
 * Renders a compact widget item as a ConstraintLayout that holds a title, a summary and a
 * background image from its inflated layout. Each accessor finds its view on first use, registers
 * it with the cell's own control manager under the view id, and returns the control the manager
 * holds for that id. The init method optionally resizes the cell.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager

class CompactWidgetItemCellImpl: ConstraintLayout, CompactWidgetItemCell {
    val controlManager = NativeControlImplManager()
    var titleTextView: TextView? = null
    var summaryTextView: TextView? = null
    var backgroundImageView: ImageView? = null

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)

    /**
     * The cell's listener is wrapped, so a null listener leaves a click handler that does nothing.
     */
    override fun setOnClickListener(listener: CompactWidgetItemCell.OnClickListener?) {
        super.setOnClickListener { listener?.onClick() }
    }

    /**
     * Without a size, the current layout size stays. With one, layoutParams must already exist,
     * because it is read without a null check.
     */
    override fun init(viewSize: ViewSize?) {
        if (viewSize != null) {
            layoutParams.width = viewSize.widthPx
            layoutParams.height = viewSize.heightPx
        }
    }

    override fun titleLabel(): LabelControl {
        if (titleTextView == null) {
            titleTextView = findViewById(R.id.compact_title)
            controlManager.addControl(R.id.compact_title, titleTextView)
        }
        return controlManager.labelControl(R.id.compact_title)
    }

    /**
     * As with the labels, a failed lookup leaves the field null, so the next call searches and
     * registers again.
     */
    override fun backgroundImage(): ImageControl {
        if (backgroundImageView == null) {
            backgroundImageView = findViewById(R.id.compact_background_image)
            controlManager.addControl(R.id.compact_background_image, backgroundImageView)
        }
        return controlManager.imageControl(R.id.compact_background_image)
    }

    override fun summaryLabel(): LabelControl {
        if (summaryTextView == null) {
            summaryTextView = findViewById(R.id.compact_summary)
            controlManager.addControl(R.id.compact_summary, summaryTextView)
        }
        return controlManager.labelControl(R.id.compact_summary)
    }
}
