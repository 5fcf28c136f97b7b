/*
 * Renders a category card as a Material card whose title text view and background image view are
 * found on first use and registered with a per-card control manager by view id. Callers size the
 * card through init, reach the views through label() and backgroundImage(), and pick a look with
 * applyStyle. Both style routines call those two accessors first, so the view fields are filled
 * before they are changed. Both also cast the views' layout params to RelativeLayout ones, so the
 * views must sit in a RelativeLayout.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.TextView

import com.airbnb.paris.extensions.style
import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.RelativeCornerSize
import com.google.android.material.shape.ShapeAppearanceModel
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.screen.Dimens
import com.zaltavik.shared.mobile.screen.DimensStrategy
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager
import com.zaltavik.shared.screen.item.WidgetItem

class CategoryCardWidgetItemCellImpl: MaterialCardView, CategoryCardWidgetItemCell {
    val controlManager = NativeControlImplManager()
    private var backgroundImageView: ShapeableImageView? = null
    private var titleTextView: TextView? = null
    private var align: RelativeLayout.LayoutParams? = null

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)


    /**
     * Wraps the cell listener in a platform click listener, so a null listener still makes the
     * card clickable but the click does nothing.
     */
    override fun setOnClickListener(listener: CategoryCardWidgetItemCell.OnClickListener?) {
        super.setOnClickListener {
            listener?.onClick()
        }
    }

    /**
     * A null size keeps whatever layout size the card already has; otherwise layoutParams must
     * already be set, because it is read without a null check.
     */
    override fun init(viewSize: ViewSize?) {
        if (viewSize != null) {
            layoutParams.width = viewSize.widthPx
            layoutParams.height = viewSize.heightPx
        }
    }

    /**
     * The view is looked up only while the field is null, so after a successful lookup later calls
     * go straight to the manager lookup by the same id.
     */
    override fun label(): LabelControl {
        if (titleTextView == null) {
            titleTextView = findViewById(R.id.category_card_title)
            controlManager.addControl(R.id.category_card_title, titleTextView)
        }
        return controlManager.labelControl(R.id.category_card_title)
    }

    override fun backgroundImage(): ImageControl {
        if (backgroundImageView == null) {
            backgroundImageView = findViewById(R.id.category_card_background)
            controlManager.addControl(R.id.category_card_background, backgroundImageView)
        }
        return controlManager.imageControl(R.id.category_card_background)
    }

    /**
     * Styles only add to the views' current attributes and layout rules; nothing is reset before a
     * style is applied.
     */
    override fun applyStyle(style: WidgetItem.Style) {
        when(style) {
            WidgetItem.Style.DEFAULT -> {
                this.applyDefaultStyle()
            }
            WidgetItem.Style.CATEGORY_ILLUSTRATION -> {
                this.applyCategoryIllustrationStyle()
            }
            else -> {
                // other styles are left unchanged
            }
        }
    }

    private fun applyDefaultStyle() {
       // These calls are made to fill titleTextView and backgroundImageView; the returned controls
       // are not used.
       label()
        backgroundImage()
        if (this.titleTextView != null) {
            this.titleTextView?.setTextAppearance(R.style.Theme_Zaltavik_Title_Category_Card_Widget_Item)
        }
        this.titleTextView?.setBackgroundColor(Color.parseColor("#59000000"))
        // The cast needs the title's parent to be a RelativeLayout, and the !! needs the
        // background image view to have been found. Aligning the title's bottom with the image's
        // bottom lays the title over the lower edge of the image.
        this.align = this.titleTextView?.layoutParams as RelativeLayout.LayoutParams
        this.align?.addRule(RelativeLayout.ALIGN_BOTTOM, this.backgroundImageView?.id!!)
        this.titleTextView?.layoutParams = this.align
    }

    private fun applyCategoryIllustrationStyle() {
        val resources = EngineMobile.context.resources
        val strategyDimens = DimensStrategy()

        val dimens = Dimens(resources, strategyDimens)
        // The card takes the illustration card size from Dimens, which replaces any size set
        // earlier by init.
        this.layoutParams?.height = dimens.illustrationCard.heightPx
        this.layoutParams?.width = dimens.illustrationCard.widthPx
        // Color 0 is fully transparent. The spot shadow colour setter exists only from API 28, so
        // older devices keep their default shadow colour.
        setBackgroundColor(0)
        if (Build.VERSION.SDK_INT >= 28) {
            outlineSpotShadowColor = 0
        } 

        // set CORNERS rounding
        val shapeAppearanceModel = ShapeAppearanceModel().toBuilder()
            .setAllCornerSizes(RelativeCornerSize(0.5f))
            .build()
        label()
        backgroundImage()
        // A relative corner size of 0.5 rounds each corner by half the shape's size, so the square
        // image set up below is drawn as a circle.
        backgroundImageView?.shapeAppearanceModel = shapeAppearanceModel
        // The image side and the title height are 55% and 45% of the card height, so together they
        // fill it. For a 200 px card, the image is 110 x 110 px and the title is 90 px tall.
        backgroundImageView?.layoutParams?.height =  (dimens.illustrationCard.heightPx * 0.55).toInt()
        backgroundImageView?.layoutParams?.width =  (dimens.illustrationCard.heightPx * 0.55).toInt()
        this.titleTextView?.height =  (dimens.illustrationCard.heightPx * 0.45).toInt()
        this.titleTextView?.style(R.style.ForIllustrationsImage)
        // Padding is cleared after the Paris style is applied, so the padding ends up zero
        // whatever padding the style sets.
        this.titleTextView?.setPadding(0, 0, 0, 0)
        // Placing the title BELOW the image again needs a RelativeLayout parent and a found image
        // view.
        this.align = this.titleTextView?.layoutParams as RelativeLayout.LayoutParams
        this.align?.addRule(RelativeLayout.BELOW, backgroundImageView?.id!!)
        this.titleTextView?.layoutParams = this.align

        // Centering the image horizontally keeps the circle in the middle of its parent's width,
        // above the title.
        this.align = this.backgroundImageView?.layoutParams as RelativeLayout.LayoutParams
        this.align?.addRule(RelativeLayout.CENTER_HORIZONTAL)
        this.backgroundImageView?.layoutParams = this.align
    }
}
