/*
 * A card view that shows one widget item either as a plain card or as a native ad. Its child views
 * are found by id on first use and registered with controlManager, which returns label and image
 * controls keyed by the same ids. applyStyle switches the layout in both directions. The ad style
 * moves the views group inside the NativeAdView, assigns its headline, body, star rating and media
 * views, and puts a MediaView in the main image's slot. The default style undoes that swap and
 * puts the views group straight back into the container. setNativeAd has an effect only after init
 * has found the ad container, and only for NativeAdMobile instances.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.paris.extensions.style
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.imageview.ShapeableImageView
import com.zaltavik.models.adMob.NativeAd
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.admob.NativeAdMobile
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager
import com.zaltavik.shared.screen.item.WidgetItem

/**
 * The class is itself the MaterialCardView, so the card is what receives clicks and what init
 * resizes.
 */
class WildFullHorizontalCardWidgetItemCellImpl : MaterialCardView, WildFullHorizontalCardWidgetItemCell {

    /**
     * Holds the controls registered by the accessor methods below, keyed by view id.
     */
    val controlManager = NativeControlImplManager()

    /**
     * Wraps the cell's listener in a platform click listener. A null listener still installs a
     * handler, so the card stays clickable and the click does nothing.
     */
    override fun setOnClickListener(listener: WildFullHorizontalCardWidgetItemCell.OnClickListener?) {
        super.setOnClickListener {
            listener?.onClick()
        }
    }

    constructor(context: Context) : super(context)

    /**
     * The constructor that takes attributes is the one used when the card is inflated from XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * Set by init. Until init runs, these stay null and every use of them below is skipped through
     * safe calls.
     */
    private var container: MaterialCardView? = null
    private var adContainer: NativeAdView? = null
    private var views: ConstraintLayout? = null
    /**
     * Created once with the cell, so every style change moves this same MediaView in and out of
     * the layout.
     */
    private val media = MediaView(this.context)

    /**
     * Relies on layoutParams already being set, as it is once the card has a parent. Each holder
     * is looked up only once, so repeated calls only reapply the size.
     */
    override fun init(viewSize: ViewSize?) {
        if (viewSize != null) {
            layoutParams.width = viewSize.widthPx
            layoutParams.height = viewSize.heightPx
        }
        if (container == null) {
            container = findViewById(R.id.wild_full_horizontal_card_container)
        }
        if (adContainer == null) {
            adContainer = findViewById(R.id.wild_full_horizontal_card_ad_container)
        }
        if (views == null) {
            views = findViewById(R.id.wild_full_horizontal_card_views)
        }
    }

    private var titleTextView: TextView? = null
    /**
     * The first call finds the view and registers it with controlManager, and later calls return
     * the control without a new lookup. The other accessors below follow the same pattern.
     */
    override fun titleLabel(): LabelControl {
        if (titleTextView == null) {
            titleTextView = findViewById(R.id.wild_full_horizontal_card_title)
            controlManager.addControl(R.id.wild_full_horizontal_card_title, titleTextView)
        }
        return controlManager.labelControl(R.id.wild_full_horizontal_card_title)
    }

    private var summaryTextView: TextView? = null
    override fun summaryLabel(): LabelControl {
        if (summaryTextView == null) {
            summaryTextView = findViewById(R.id.wild_full_horizontal_card_summary)
            controlManager.addControl(R.id.wild_full_horizontal_card_summary, summaryTextView)
        }
        return controlManager.labelControl(R.id.wild_full_horizontal_card_summary)
    }

    private var extraLeftTextView: TextView? = null
    override fun extraLabelLeft(): LabelControl {
        if (extraLeftTextView == null) {
            extraLeftTextView = findViewById(R.id.wild_full_horizontal_card_extra_left)
            controlManager.addControl(R.id.wild_full_horizontal_card_extra_left, extraLeftTextView)
        }
        return controlManager.labelControl(R.id.wild_full_horizontal_card_extra_left)
    }

    private var edgeIconRightImageView: ImageView? = null
    override fun edgeIconRight(): ImageControl {
        if (edgeIconRightImageView == null) {
            edgeIconRightImageView = findViewById(R.id.wild_full_horizontal_card_edge_icon_right)
            controlManager.addControl(R.id.wild_full_horizontal_card_edge_icon_right, edgeIconRightImageView)
        }
        return controlManager.imageControl(R.id.wild_full_horizontal_card_edge_icon_right)
    }

    private var extraRightTextView: TextView? = null
    override fun extraLabelRight(): LabelControl {
        if (extraRightTextView == null) {
            extraRightTextView = findViewById(R.id.wild_full_horizontal_card_extra_right)
            controlManager.addControl(R.id.wild_full_horizontal_card_extra_right, extraRightTextView)
        }
        return controlManager.labelControl(R.id.wild_full_horizontal_card_extra_right)
    }

    private var mainImageView: ShapeableImageView? = null
    /**
     * applyAdmobStyle can swap the main image out only after this method has found mainImageView;
     * before that, the swap is skipped.
     */
    override fun mainImage(): ImageControl {
        if (mainImageView == null) {
            mainImageView = findViewById(R.id.wild_full_horizontal_card_main_image)
            controlManager.addControl(R.id.wild_full_horizontal_card_main_image, mainImageView)
        }
        return controlManager.imageControl(R.id.wild_full_horizontal_card_main_image)
    }

    private var edgeIconLeftImageView: ImageView? = null
    override fun edgeIconLeft(): ImageControl {
        if (edgeIconLeftImageView == null) {
            edgeIconLeftImageView = findViewById(R.id.wild_full_horizontal_card_edge_icon_left)
            controlManager.addControl(R.id.wild_full_horizontal_card_edge_icon_left, edgeIconLeftImageView)
        }
        return controlManager.imageControl(R.id.wild_full_horizontal_card_edge_icon_left)
    }


    /**
     * Every style other than NATIVE_AD gets the default layout.
     */
    override fun applyStyle(style: WidgetItem.Style) {
        when (style) {
            WidgetItem.Style.DEFAULT -> {
                applyDefaultStyle()
            }
            WidgetItem.Style.NATIVE_AD -> {
                applyAdmobStyle()
            }
            else -> {
                applyDefaultStyle()
            }
        }
    }

    /**
     * The ad is bound to the NativeAdView, which uses the asset views assigned in applyAdmobStyle.
     * Other NativeAd implementations are ignored.
     */
    override fun setNativeAd(nativeAd: NativeAd) {
        (nativeAd as? NativeAdMobile)?.let {
            adContainer?.setNativeAd(it.nativeAd)
        }
    }

    /**
     * Title and summary are found again by id, so the default text styles also reach views whose
     * accessors have not been called yet.
     */
    private fun applyDefaultStyle() {
        titleTextView = findViewById(R.id.wild_full_horizontal_card_title)
        titleTextView?.style(R.style.TitleWildFullHorizontalWidgetItem)
        summaryTextView = findViewById(R.id.wild_full_horizontal_card_summary)
        summaryTextView?.style(R.style.SummaryWildFullHorizontalWidgetItem)

        // Put the main image back where the ad media view was
        (media.parent as? ViewGroup)?.let {
            val index = it.indexOfChild(media)
            if( index >= 0 ) {
                it.removeView(media)
                it.addView(mainImageView, index)
            }
        }
        // A view can have only one parent. Emptying both holders first detaches the views group
        // from wherever it is, and also removes adContainer from the container, before the views
        // group is added back to the container.
        adContainer?.removeAllViews()
        container?.removeAllViews()
        container?.addView(views)
        adContainer?.visibility = GONE
    }

    /**
     * Restyles the title, summary and extra left label with the ad variants, then turns the plain
     * card into a NativeAdView layout.
     */
    private fun applyAdmobStyle() {
        titleTextView = findViewById(R.id.wild_full_horizontal_card_title)
        titleTextView?.style(R.style.TitleWildFullHorizontalAdMobWidgetItem)
        summaryTextView = findViewById(R.id.wild_full_horizontal_card_summary)
        summaryTextView?.style(R.style.SummaryWildFullHorizontalAdMobWidgetItem)
        extraLeftTextView = findViewById(R.id.wild_full_horizontal_card_extra_left)
        extraLeftTextView?.style(R.style.ExtraWildFullHorizontalAdMobWidgetItem)

        val params = mainImageView?.layoutParams
        val parent = mainImageView?.parent as? ViewGroup
        // The media view takes over the main image's id and, below, its layout params, so it fills
        // the same place in the layout.
        mainImageView?.let { media.id = it.id }
        // mediaContent is read through a safe call, so nothing is copied while the media view has
        // no content.
        media.mediaContent?.mainImage = mainImageView?.drawable

        // Swap the main image for the ad media view at the same position
        parent?.let {
            // The media view goes in at the same child index, which keeps the order of the
            // siblings unchanged.
            val index = it.indexOfChild(mainImageView)
            if( index >= 0 ) {
                it.removeView(mainImageView)
                it.addView(media, index, params)
            }
        }
        // These assignments tell the NativeAdView which views show the ad's headline, body, rating
        // and media when setNativeAd binds an ad.
        adContainer?.apply {
            headlineView = titleTextView
            bodyView = summaryTextView
            starRatingView = extraLeftTextView
            mediaView = media
        }
        // Both holders are emptied first so that the views group has no parent when it moves under
        // adContainer, whichever layout was active before.
        container?.removeAllViews()
        adContainer?.removeAllViews()
        adContainer?.addView(views)
        container?.addView(adContainer)
        adContainer?.visibility = VISIBLE
    }

}
