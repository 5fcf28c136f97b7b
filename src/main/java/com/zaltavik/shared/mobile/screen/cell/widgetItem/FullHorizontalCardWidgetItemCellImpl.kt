/*
 * Android card view implementing that contract. Each accessor looks up its child view by id on the
 * first call and registers it with controlManager. It then returns the control that the manager
 * gives for that id, and later calls reuse that registration.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager

class FullHorizontalCardWidgetItemCellImpl : MaterialCardView, FullHorizontalCardWidgetItemCell {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    // Managers
    val controlManager = NativeControlImplManager()

    private var titleTextView: TextView? = null
    private var summaryTextView: TextView? = null
    private var backgroundImageView: ShapeableImageView? = null

    /**
     * The listener is wrapped in a lambda, so a null listener still installs a click handler that
     * does nothing.
     */
    override fun setOnClickListener(listener: FullHorizontalCardWidgetItemCell.OnClickListener?) {
        super.setOnClickListener {
            listener?.onClick()
        }
    }

    /**
     * Writes into the existing layoutParams, so the view must already have them; a null viewSize
     * keeps the current size.
     */
    override fun init(viewSize: ViewSize?) {
        if(viewSize != null) {
            layoutParams.width = viewSize.widthPx
            layoutParams.height = viewSize.heightPx
        }
    }

    override fun titleLabel(): LabelControl {
        if (titleTextView == null) {
            // The inflated layout must contain this id, or the !! on the next line throws.
            titleTextView = findViewById(R.id.full_horizontal_card_title)
            controlManager.addControl(R.id.full_horizontal_card_title, titleTextView!!)
        }
        return controlManager.labelControl(R.id.full_horizontal_card_title)
    }

    override fun summaryLabel(): LabelControl {
        if (summaryTextView == null) {
            summaryTextView = findViewById(R.id.full_horizontal_card_summary)
            controlManager.addControl(R.id.full_horizontal_card_summary, summaryTextView!!)
        }
        return controlManager.labelControl(R.id.full_horizontal_card_summary)
    }

    override fun backgroundImage(): ImageControl {
        if(backgroundImageView == null) {
            backgroundImageView = findViewById(R.id.full_horizontal_card_background)
            controlManager.addControl(R.id.full_horizontal_card_background, backgroundImageView!!)
        }
        return controlManager.imageControl(R.id.full_horizontal_card_background)
    }
}
