/*
 * A Material card implements the wild card cell. Its accessors find each child view on first use,
 * register it with controlManager under its view id, and return the control from the manager. init
 * only resizes the card, using the existing layoutParams, and does not look up any views.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView

import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.ButtonControl
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager

internal class WildCardWidgetItemCellImpl : MaterialCardView, WildCardWidgetItemCell {

    private var titleTextView: TextView? = null
    private var backgroundImageView: ShapeableImageView? = null
    private var button: Button? = null


    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    val controlManager = NativeControlImplManager()

    /**
     * A null listener still installs a handler that does nothing, so taps on the card are
     * consumed.
     */
    override fun setOnClickListener(listener: WildCardWidgetItemCell.OnClickListener?) {
        super.setOnClickListener { listener?.onClick() }
    }

    override fun init(viewSize: ViewSize?) {
        viewSize?.let {
            val layoutParams = layoutParams
            layoutParams.width = it.widthPx
            layoutParams.height = it.heightPx
        }
    }

    /**
     * The guard on the field makes sure the view is registered only once, however many times the
     * accessor is called.
     */
    override fun titleLabel(): LabelControl {
        if (titleTextView == null) {
            titleTextView = this.findViewById(R.id.wild_card_title)
            controlManager.addControl(R.id.wild_card_title, titleTextView)
        }
        return controlManager.labelControl(R.id.wild_card_title)
    }

    /**
     * The background image uses an id from the wild horizontal card layout, so that id must exist
     * in this card's inflated layout or the lookup finds nothing.
     */
    override fun backgroundImage(): ImageControl {
        if (backgroundImageView == null) {
            backgroundImageView = this.findViewById(R.id.wild_full_horizontal_card_main_image)
            controlManager.addControl(
                R.id.wild_full_horizontal_card_main_image,
                backgroundImageView
            )
        }
        return controlManager.imageControl(R.id.wild_full_horizontal_card_main_image)
    }

    /**
     * The button is registered and read back as a button control, distinct from the label and
     * image controls.
     */
    override fun button(): ButtonControl {
        if (button == null) {
            button = this.findViewById(R.id.wild_card_button)
            controlManager.addControl(R.id.wild_card_button, button)
        }
        return controlManager.buttonControl(R.id.wild_card_button)
    }
}
