/*
 * A Material card implements the square card cell. Each accessor finds its child view on first
 * use, registers it with controlManager under its view id, and returns the matching control from
 * the manager. Later calls skip the lookup and return the control already registered.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.GroupControl
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager

internal class SquareCardWidgetItemCellImpl : MaterialCardView, SquareCardWidgetItemCell {

    private var titleTextView: TextView? = null
    private var titleContainerView: View? = null
    private var summaryTextView: TextView? = null
    private var backgroundImageView: ShapeableImageView? = null

    /**
     * Holds the wrappers registered by the accessors; it is public, so callers can reach controls
     * directly by id.
     */
    val controlManager = NativeControlImplManager()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)


    /**
     * The cell listener is wrapped in a View listener. A null listener still leaves the card
     * clickable, with a handler that does nothing.
     */
    override fun setOnClickListener(listener: SquareCardWidgetItemCell.OnClickListener?) {
        super.setOnClickListener { listener?.onClick() }
    }

    /**
     * A null viewSize leaves the size unchanged. Otherwise the existing layoutParams are changed
     * in place, so they must already be set.
     */
    override fun init(viewSize: ViewSize?) {
        viewSize?.let {
            val layoutParams = layoutParams
            layoutParams.width = it.widthPx
            layoutParams.height = it.heightPx
        }
    }

    /**
     * The title container is registered as a group control, unlike the label and image views,
     * which use addControl.
     */
    override fun titleContainer(): GroupControl {
        if (titleContainerView == null) {
            titleContainerView = this.findViewById(R.id.square_card_title_container)
            controlManager.addGroupControl(R.id.square_card_title_container, titleContainerView)
        }
        return controlManager.groupControl(R.id.square_card_title_container)
    }

    override fun titleLabel(): LabelControl {
        if (titleTextView == null) {
            titleTextView = this.findViewById(R.id.square_card_title)
            controlManager.addControl(R.id.square_card_title, titleTextView)
        }
        return controlManager.labelControl(R.id.square_card_title)
    }

    override fun summaryLabel(): LabelControl {
        if (summaryTextView == null) {
            summaryTextView = this.findViewById(R.id.square_card_summary)
            controlManager.addControl(R.id.square_card_summary, summaryTextView)
        }
        return controlManager.labelControl(R.id.square_card_summary)
    }

    /**
     * The background is a ShapeableImageView, but it is exposed only through the generic image
     * control.
     */
    override fun backgroundImage(): ImageControl {
        if (backgroundImageView == null) {
            backgroundImageView = this.findViewById(R.id.square_card_background)
            controlManager.addControl(R.id.square_card_background, backgroundImageView)
        }
        return controlManager.imageControl(R.id.square_card_background)
    }
}
