/*
 * A MaterialCardView that shows a widget item (title, summary, extra text, background image, edge
 * icon and a bottom pictogram row) and can switch between a plain card and a Google Mobile Ads
 * native ad layout. Child views are found by id on first use and registered once with a
 * NativeControlImplManager, which hands out the controls callers use. init should run first so the
 * container views are found. applyStyle then moves the shared views layout either straight under
 * the card container or inside the NativeAdView, swapping the background image and the media view
 * in the same slot.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.airbnb.paris.extensions.style
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.card.MaterialCardView
import com.zaltavik.models.adMob.NativeAd
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.admob.NativeAdMobile
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager
import com.zaltavik.shared.mobile.ui.control.PictogramListControl
import com.zaltavik.shared.screen.item.WidgetItem

class NormalCardWidgetItemCellImpl : MaterialCardView, NormalCardWidgetItemCell {

    /**
     * Card-level holder; it holds either views directly (default style) or adContainer (native ad
     * style), never both.
     */
    private var container: MaterialCardView? = null
    /**
     * Ad wrapper; it is set to GONE in the default style and VISIBLE in the ad style.
     */
    private var adContainer: NativeAdView? = null
    /**
     * All the card content, moved as one block between container and adContainer.
     */
    private var views: ConstraintLayout? = null

    private var summaryTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var extraTextView: TextView? = null
    private var backgroundImageView: ImageView? = null
    private var edgeIconView: ImageView? = null

    private var listBottomIcons: LinearLayout? = null
    /**
     * Created in code rather than found in the layout; it takes the background image's place only
     * while the ad style is applied.
     */
    private val media: MediaView = MediaView(context)

    /**
     * Maps view ids to controls; the null checks in the accessors make sure each id is registered
     * only once.
     */
    private val controlManager = NativeControlImplManager()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Wraps the cell's own listener in a platform click handler; with a null listener a handler is
     * still set, but it does nothing.
     */
    override fun setOnClickListener(listener: NormalCardWidgetItemCell.OnClickListener?) {
        super.setOnClickListener {
            listener?.onClick()
        }
    }

    /**
     * Size is applied only when given and assumes the card already has layout params. Lookups skip
     * views already found, so calling init again is harmless.
     */
    override fun init(viewSize: ViewSize?) {
        if (viewSize != null) {
            layoutParams.width = viewSize.widthPx
            layoutParams.height = viewSize.heightPx
        }
        if (container == null) container = findViewById(R.id.normal_card_container)
        if (adContainer == null) adContainer = findViewById(R.id.normal_card_ad_container)
        if (views == null) views = findViewById(R.id.normal_card_views)

    }

    /**
     * The first call finds the TextView and registers it; later calls just return the manager's
     * control for the same id.
     */
    override fun titleLabel(): LabelControl {
        if (titleTextView == null) {
            titleTextView = findViewById(R.id.normal_card_title)
            controlManager.addControl(R.id.normal_card_title, titleTextView)
        }
        return controlManager.labelControl(R.id.normal_card_title)
    }

    override fun summaryLabel(): LabelControl {
        if (summaryTextView == null) {
            summaryTextView = findViewById(R.id.normal_card_summary)
            controlManager.addControl(R.id.normal_card_summary, summaryTextView)
        }
        return controlManager.labelControl(R.id.normal_card_summary)
    }

    override fun extraLabel(): LabelControl {
        if (extraTextView == null) {
            extraTextView = findViewById(R.id.normal_card_extra)
            controlManager.addControl(R.id.normal_card_extra, extraTextView)
        }
        return controlManager.labelControl(R.id.normal_card_extra)
    }

    override fun backgroundImage(): ImageControl {

        if (backgroundImageView == null) {
            backgroundImageView = findViewById(R.id.normal_card_background_image)
            controlManager.addControl(R.id.normal_card_background_image, backgroundImageView)
        }
        return controlManager.imageControl(R.id.normal_card_background_image)
    }

    override fun edgeIcon(): ImageControl {
        if (edgeIconView == null) {
            edgeIconView = findViewById(R.id.normal_card_edge_icon)
            controlManager.addControl(R.id.normal_card_edge_icon, edgeIconView)
        }
        return controlManager.imageControl(R.id.normal_card_edge_icon)
    }

    override fun pictograms(): PictogramListControl {
        if (listBottomIcons == null) {
            listBottomIcons = findViewById(R.id.normal_card_list_icons_bottom)
            controlManager.addPictogramListControl(
                R.id.normal_card_list_icons_bottom,
                listBottomIcons
            )
        }
        return controlManager.pictogramListControl(R.id.normal_card_list_icons_bottom)

    }

    /**
     * Any style other than NATIVE_AD ends up with the default layout.
     */
    override fun applyStyle(style: WidgetItem.Style) {
        when (style) {
            WidgetItem.Style.DEFAULT -> this.apply { applyDefaultStyle() }
            WidgetItem.Style.NATIVE_AD -> this.apply { applyAdmobStyle() }
            else -> this.apply { applyDefaultStyle() }
        }
    }

    /**
     * Only a NativeAdMobile with a non-null inner ad is bound; any other NativeAd is silently
     * ignored.
     */
    override fun setNativeAd(nativeAd: NativeAd) {
        (nativeAd as? NativeAdMobile)?.nativeAd?.let { adContainer?.setNativeAd(it) }
    }

    /**
     * Sets title and summary to 29% and 13% of the constrained height. It then anchors the edge
     * icon to the bottom-start of the background image, whose id the media view also carries while
     * the ad style is applied.
     */
    private fun applyDefaultStyle() {
        titleTextView = findViewById(R.id.normal_card_title)
        titleTextView?.style(R.style.TitleNormalCardWidgetItem)
        var constraintLayoutParams = titleTextView?.layoutParams as ConstraintLayout.LayoutParams
        constraintLayoutParams.matchConstraintPercentHeight = 0.29f
        titleTextView?.layoutParams = constraintLayoutParams

        summaryTextView = findViewById(R.id.normal_card_summary)
        summaryTextView?.style(R.style.SummaryNormalCardWidgetItem)
        constraintLayoutParams = summaryTextView?.layoutParams as ConstraintLayout.LayoutParams
        constraintLayoutParams.matchConstraintPercentHeight = 0.13f
        summaryTextView?.layoutParams = constraintLayoutParams

        edgeIconView = findViewById(R.id.normal_card_edge_icon)
        constraintLayoutParams = edgeIconView?.layoutParams as ConstraintLayout.LayoutParams
        constraintLayoutParams.topToTop = ConstraintSet.UNSET
        constraintLayoutParams.bottomToBottom = R.id.normal_card_background_image
        constraintLayoutParams.startToStart = R.id.normal_card_background_image
        edgeIconView?.layoutParams = constraintLayoutParams

        // Put the background image back in place of the ad media view
        val mediaParent = media.parent as? ViewGroup
        // The swap happens only if media is attached; before any ad style has run, media has no
        // parent and nothing moves.
        if (mediaParent != null) {
            val index = mediaParent.indexOfChild(media)
            if (index >= 0) {
                mediaParent.removeView(media)
                mediaParent.addView(backgroundImageView, index)
            }
        }
        // The ad container is emptied before views is added back to container, since a view can
        // have only one parent and addView fails otherwise.
        adContainer?.removeAllViews()
        container?.removeAllViews()
        container?.addView(views)
        adContainer?.visibility = View.GONE
    }

    /**
     * Restyles the text views for an ad, detaches the edge icon's top, start and bottom
     * constraints, puts the media view in place of the background image and registers the asset
     * views on the NativeAdView.
     */
    private fun applyAdmobStyle() {

        titleTextView = findViewById(R.id.normal_card_title)
        titleTextView?.style(R.style.TitleCardAdMobWidgetItem)
        var constraintLayoutParams = titleTextView?.layoutParams as ConstraintLayout.LayoutParams
        constraintLayoutParams.matchConstraintPercentHeight = 0.22f
        titleTextView?.layoutParams = constraintLayoutParams

        summaryTextView = findViewById(R.id.normal_card_summary)
        constraintLayoutParams = summaryTextView?.layoutParams as ConstraintLayout.LayoutParams
        constraintLayoutParams.matchConstraintPercentHeight = 0.20f
        summaryTextView?.layoutParams = constraintLayoutParams
        summaryTextView?.style(R.style.SummaryCardAdMobWidgetItem)

        extraTextView = findViewById<TextView?>(R.id.normal_card_extra)
        extraTextView?.style(R.style.ExtraCardAdMobWidgetItem)

        edgeIconView = findViewById(R.id.normal_card_edge_icon)
        constraintLayoutParams = edgeIconView?.layoutParams as ConstraintLayout.LayoutParams
        constraintLayoutParams.topToTop = ConstraintSet.UNSET
        constraintLayoutParams.startToStart = ConstraintSet.UNSET
        constraintLayoutParams.bottomToBottom = ConstraintSet.UNSET
        edgeIconView?.layoutParams = constraintLayoutParams

        val backImageLayoutParams = backgroundImageView?.layoutParams
        val backImageParent = backgroundImageView?.parent as? ViewGroup
        // Giving media the image's id keeps working any constraints that point at
        // normal_card_background_image.
        backgroundImageView?.let { media.id = it.id }
        // Called with a safe call because mediaContent may be null, in which case no drawable is
        // copied.
        media.mediaContent?.setMainImage(backgroundImageView?.getDrawable())

        // Swap the background image for the ad media view at the same position
        if (backImageParent != null) {
            val index = backImageParent.indexOfChild(backgroundImageView)
            if (index >= 0) {
                backImageParent.removeView(backgroundImageView)
                // Reuses the image's saved layout params so the media view keeps its constraints
                // and size.
                backImageParent.addView(
                    media,
                    index,
                    backImageLayoutParams
                )
            }
        }

        // Tells the ad view which views show the headline, body, media and icon. listBottomIcons
        // stays null unless pictograms() has been called.
        adContainer?.headlineView = titleTextView
        adContainer?.bodyView = summaryTextView
        adContainer?.mediaView = media
        adContainer?.iconView = listBottomIcons


        // Clearing container first detaches views or adContainer from it, so views can move into
        // adContainer and adContainer can be added back without a second parent.
        container?.removeAllViews()
        adContainer?.removeAllViews()
        adContainer?.addView(views)
        container?.addView(adContainer)
        adContainer?.visibility = View.VISIBLE
    }
}
