/*
 * A horizontal cell shows a widget item either as plain content or wrapped in a native ad view,
 * and can switch between the two at runtime. init sizes the cell and finds the outer container,
 * the ad container and the inner group of views. Each accessor finds its child view on first use,
 * registers it with controlManager under its id, and returns the control wrapper for that id.
 * applyStyle moves the inner views group: in the default style it sits directly in the container,
 * and in the ad style it sits inside the NativeAdView, where a MediaView replaces the main icon.
 * init has to run before applyStyle or setNativeAd, because both use the containers that init
 * finds.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.LinearLayoutCompat

import com.airbnb.paris.extensions.style
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.zaltavik.models.adMob.NativeAd
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.admob.NativeAdMobile
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.ui.control.ImageControl
import com.zaltavik.shared.mobile.ui.control.LabelControl
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager
import com.zaltavik.shared.mobile.ui.control.PictogramListControl
import com.zaltavik.shared.screen.item.WidgetItem

internal class SmallFullHorizontalWidgetItemCellImpl : LinearLayoutCompat, SmallFullHorizontalWidgetItemCell {

    /**
     * Outer group holding either the views group directly or the ad container, depending on the
     * last style applied.
     */
    private var container: LinearLayoutCompat? = null
    /**
     * Native ad wrapper; it is visible and holds the views group only while the ad style is
     * active.
     */
    private var adContainer: NativeAdView? = null
    /**
     * One MediaView is created per cell and moved in and out of the tree, so the default style can
     * find it by its parent and put the main icon back.
     */
    private val media: MediaView = MediaView(context)

    //View
    private var views: LinearLayoutCompat? = null
    private var listBottomIcons: LinearLayout? = null
    private var mainIcon: ImageView? = null
    private var titleTextView: TextView? = null
    private var summaryTextView: TextView? = null
    private var extraTextView: TextView? = null
    private var edgeIcon: ImageView? = null
    /**
     * Registry of control wrappers keyed by view id; each accessor registers its view here once
     * and then reads the control back from it.
     */
    private val controlManager = NativeControlImplManager()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * A null listener still installs a lambda that does nothing, so the cell stays clickable and
     * simply ignores taps.
     */
    override fun setOnClickListener(listener: SmallFullHorizontalWidgetItemCell.OnClickListener?) {
        super.setOnClickListener { listener?.onClick() }
    }

    /**
     * A null viewSize keeps the current size. Otherwise the existing layoutParams are changed in
     * place, so the cell must already have them, for example from inflation into a parent. The
     * finds are guarded, so repeated calls reuse the views already found.
     */
    override fun init(viewSize: ViewSize?) {
        viewSize?.let {
            val layoutParams = layoutParams
            layoutParams.width = it.widthPx
            layoutParams.height = it.heightPx
        }
        if (container == null) {
            container =
                this.findViewById(R.id.small_full_horizontal_card_container)
        }
        if (adContainer == null) {
            adContainer =
                this.findViewById(R.id.small_full_horizontal_card_ad_container)
        }
        if (this.views == null) {
            this.views = this.findViewById(R.id.small_full_horizontal_card_views)
        }
    }

    /**
     * Finds and registers the view only while the field is null; later calls return the control
     * already registered.
     */
    override fun titleLabel(): LabelControl {
        if (titleTextView == null) {
            titleTextView = this.findViewById(R.id.small_full_horizontal_title)
            controlManager.addControl(R.id.small_full_horizontal_title, titleTextView)
        }
        return controlManager.labelControl(R.id.small_full_horizontal_title)
    }

    override fun summaryLabel(): LabelControl {
        if (summaryTextView == null) {
            summaryTextView = this.findViewById(R.id.small_full_horizontal_summary)
            controlManager.addControl(R.id.small_full_horizontal_summary, summaryTextView)
        }
        return controlManager.labelControl(R.id.small_full_horizontal_summary)
    }

    override fun mainIcon(): ImageControl {
        if (mainIcon == null) {
            mainIcon = this.findViewById(R.id.small_full_horizontal_main_icon)
            controlManager.addControl(R.id.small_full_horizontal_main_icon, mainIcon)
        }
        return controlManager.imageControl(R.id.small_full_horizontal_main_icon)
    }

    /**
     * The bottom icons are a LinearLayout, so they are registered as a pictogram list rather than
     * as a single control.
     */
    override fun pictograms(): PictogramListControl {
        if (listBottomIcons == null) {
            listBottomIcons = this.findViewById(R.id.small_full_horizontal_list_icons)
            controlManager.addPictogramListControl(
                R.id.small_full_horizontal_list_icons,
                listBottomIcons
            )
        }
        return controlManager.pictogramListControl(R.id.small_full_horizontal_list_icons)
    }

    override fun extraLabel(): LabelControl {
        if (extraTextView == null) {
            extraTextView = this.findViewById(R.id.small_full_horizontal_extra)
            controlManager.addControl(R.id.small_full_horizontal_extra, extraTextView)
        }
        return controlManager.labelControl(R.id.small_full_horizontal_extra)
    }

    override fun edgeIcon(): ImageControl {
        if (edgeIcon == null) {
            edgeIcon = this.findViewById(R.id.small_full_horizontal_edge_icon)
            controlManager.addControl(R.id.small_full_horizontal_edge_icon, edgeIcon)
        }
        return controlManager.imageControl(R.id.small_full_horizontal_edge_icon)
    }

    /**
     * Any style other than NATIVE_AD falls back to the default layout.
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
     * Ads that are not NativeAdMobile are ignored, and nothing happens if init has not found
     * adContainer yet.
     */
    override fun setNativeAd(nativeAd: NativeAd) {
        (nativeAd as? NativeAdMobile)?.let { adContainer?.setNativeAd(it.nativeAd) }
    }

    private fun applyDefaultStyle() {
        titleTextView = this.findViewById(R.id.small_full_horizontal_title)
        titleTextView?.style(R.style.TitleSmallFullHorizontalWidgetItem)

        summaryTextView = this.findViewById(R.id.small_full_horizontal_summary)
        summaryTextView?.style(R.style.SummarySmallFullHorizontalWidgetItem)

        // media has a parent only if the ad style was applied earlier. Reinserting the icon at
        // media's index keeps the child order; for example, media at index 0 puts the icon back at
        // 0.
        val parentViews = media.parent as? ViewGroup
        parentViews?.let {
            val mediaIndex = it.indexOfChild(media)
            if (mediaIndex >= 0) {
                it.removeView(media)
                it.addView(this.mainIcon, mediaIndex)
            }
        }

        // Both containers are cleared first so that views has no parent when it is added, since a
        // view that already has a parent cannot be added again.
        adContainer?.removeAllViews()
        container?.removeAllViews()
        container?.addView(views)
        // The ad container is hidden because the default layout no longer uses it.
        adContainer?.visibility = View.GONE
    }

    private fun applyAdmobStyle() {
        titleTextView = this.findViewById(R.id.small_full_horizontal_title)
        titleTextView?.style(R.style.TitleSmallFullHorizontalAdMobWidgetItem)

        summaryTextView = this.findViewById(R.id.small_full_horizontal_summary)
        summaryTextView?.style(R.style.SummarySmallFullHorizontalAdMobWidgetItem)

        extraTextView = this.findViewById(R.id.small_full_horizontal_extra)
        extraTextView?.style(R.style.ExtraSmallFullHorizontalAdMobWidgetItem)

        // Calling the accessor makes sure the mainIcon field is found and registered before it is
        // swapped out.
        mainIcon()
        // The icon's layout params are captured before removal so media gets the same size and
        // position.
        val layoutParams = mainIcon?.layoutParams
        val parentMainIcon = mainIcon?.parent as? ViewGroup

        // media takes the icon's id, so a lookup of the main icon id now finds the MediaView.
        mainIcon?.let { media.id = it.id }
        // mediaContent can be null before an ad is bound, and then this line does nothing.
        media.mediaContent?.mainImage = mainIcon?.drawable

        // On a repeated call the icon has already been removed and has no parent, so the swap is
        // skipped and media stays in place.
        parentMainIcon?.let {
            val mainIconIndex = it.indexOfChild(mainIcon)
            if (mainIconIndex >= 0) {
                it.removeView(mainIcon)
                it.addView(media, mainIconIndex, layoutParams)
            }
        }

        // These bindings tell the NativeAdView which views hold the headline, body, media and
        // icon. listBottomIcons is set only after pictograms() has run.
        adContainer?.headlineView = titleTextView
        adContainer?.bodyView = summaryTextView
        adContainer?.mediaView = media
        adContainer?.iconView = listBottomIcons

        // The views group is detached from container before it goes into adContainer; then
        // adContainer itself becomes the container's only child.
        container?.removeAllViews()

        adContainer?.removeAllViews()

        adContainer?.addView(views)
        container?.addView(adContainer)
        adContainer?.visibility = View.VISIBLE
    }
}
