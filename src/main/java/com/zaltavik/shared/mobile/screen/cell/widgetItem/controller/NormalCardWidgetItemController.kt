/*
 * Fills a NormalCardWidgetItemCell from a WidgetItemPackage whose model is a NormalCardWidgetItem,
 * for use as a list cell controller. init passes the view size to the cell once, and update
 * rewrites the cell's labels, images, pictograms and click handler according to the item's style.
 * All localized text is read in the language given by the settings manager. The only state kept
 * between calls is maxPictograms, which update sets from the extra text before it loads
 * pictograms. release does nothing.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem.controller

import com.zaltavik.models.graphics.GenericBitmap
import com.zaltavik.shared.mobile.admob.AdMobResources
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.graphics.GenericBitmapMobileFactory
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.screen.cell.widgetItem.NormalCardWidgetItemCell
import com.zaltavik.shared.mobile.screen.cell.widgetItem.NormalCardWidgetItemCell.OnClickListener
import com.zaltavik.shared.mobile.screen.searchWorkflow
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.definition.Interaction.InteractionType
import com.zaltavik.shared.screen.item.NormalCardWidgetItem
import com.zaltavik.shared.screen.item.NormalCardWidgetItem.InteractiveElement
import com.zaltavik.shared.screen.item.WidgetItem.Style
import com.zaltavik.shared.screen.item.WidgetItemPackage
import com.zaltavik.shared.settings.SettingsManager
import java.util.Locale

/**
 * The bitmap factory loads pictograms by URL and the ad badge from a resource, and viewSize
 * reaches the cell only through init.
 */
class NormalCardWidgetItemController(
    private val settingsManager: SettingsManager,
    private val genericBitmapFactory: GenericBitmapMobileFactory,
    private val viewSize: ViewSize
) : ListControl.ListControlCellController<WidgetItemPackage, NormalCardWidgetItemCell> {

    /**
     * The DEFAULT branch sets this before the pictogram loop reads it, so the starting value of 5
     * never takes effect there; the NATIVE_AD branch neither reads nor writes it.
     */
    private var maxPictograms: Int = 5

    override fun init(cell: NormalCardWidgetItemCell?, data: WidgetItemPackage?) {
        cell?.init(viewSize)
    }

    override fun update(cell: NormalCardWidgetItemCell?, data: WidgetItemPackage?) {
        // With null data the cell keeps whatever it showed before.
        data ?: return

        // A model of any other type makes this cast throw a ClassCastException.
        val item = data.model as NormalCardWidgetItem

        // Any style other than DEFAULT or NATIVE_AD leaves the cell unchanged.
        when (item.style) {
            Style.DEFAULT -> {
                // title
                cell?.titleLabel()?.setText(item.title?.get(settingsManager.contentDisplayLanguage))

                // extra
                val extraText: String? = item.extra?.get(settingsManager.contentDisplayLanguage)

                if (extraText != null) {
                    cell?.extraLabel()?.setText(extraText)
                    cell?.extraLabel()?.show(animated = false)
                    maxPictograms = 3
                } else {
                    cell?.extraLabel()?.hide(animated = false)
                    maxPictograms = 5
                }

                // summary
                cell?.summaryLabel()?.setText(item.summary?.get(settingsManager.contentDisplayLanguage))
                cell?.summaryLabel()?.show(animated = false)

                // image
                cell?.backgroundImage()?.setSource(null as String?)
                // The literal text "null" counts as a missing URL, so such an item gets the
                // default image.
                if (item.imageUrl != null && item.imageUrl != "null") {
                    cell?.backgroundImage()?.setSource(item.imageUrl)
                } else {
                    cell?.backgroundImage()?.setDefaultImage()
                }

                if (item.iconAttachedToImageUrl != null) {
                    cell?.edgeIcon()?.setSource(item.iconAttachedToImageUrl)
                    cell?.edgeIcon()?.show(animated = false)
                } else {
                    cell?.edgeIcon()?.hide(animated = false)
                }

                // pictograms, at most maxPictograms loaded ones
                cell?.pictograms()?.clearPictograms()
                var i = 0
                // Pictograms that fail to load are skipped and do not count toward the cap (5, or 3 with extra text).
                // With 7 URLs where the 2nd fails and no extra text, URLs 1 and 3 to 6 are shown.
                for (pictogramUrl in item.pictogramsUrl.orEmpty()) {
                    // A null result means the pictogram could not be created, and the check below
                    // skips it.
                    val pictogram: GenericBitmap? = genericBitmapFactory.createFromUrl(
                            url = pictogramUrl, width = null, height = null, roundMask = false, keepLocalCopy = true, fallbackBitmap = null
                    )
                    if (pictogram != null) {
                        cell?.pictograms()?.addPictogram(pictogram)
                        i++
                        if (i >= maxPictograms) {
                            break
                        }
                    }
                }
                // interaction
                cell?.setOnClickListener(null)
                item.interactions?.forEach { interaction ->
                    val workflow = searchWorkflow(interaction, data.workflows)
                    when (interaction.type) {
                        InteractionType.ON_TOUCH -> {
                            // The id is upper-cased with Locale.ROOT to match the enum constant
                            // names, so "main" becomes MAIN. A null id or a name with no matching
                            // constant skips only this interaction.
                            val element = try {
                                InteractiveElement.valueOf(
                                        interaction.id
                                                ?.uppercase(Locale.ROOT) ?: return@forEach
                                )
                            } catch (ignored: Exception) {
                                return@forEach
                            }
                            when (element) {
                                InteractiveElement.MAIN -> {
                                    cell?.setOnClickListener(object : OnClickListener {
                                        override fun onClick() {
                                            EngineMobile.analyticsManager.logScreenEngineElementTouched(id = item.id,
                                                    type = "normalCardWidgetItem",
                                                    title = item.title?.get(settingsManager.contentDisplayLanguage),
                                                    style = null)

                                            // The params and workflow captured when the cell was
                                            // bound are used at tap time, with null as the second
                                            // argument.
                                            workflow?.execute(interaction.params, null)
                                        }
                                    })
                                }
                                else -> Unit
                            }
                        }
                        else -> Unit
                    }
                }

                cell?.applyStyle(item.style)
            }
            // If the package has no native ad, the cell is left exactly as it was.
            Style.NATIVE_AD -> {
                data.nativeAd?.let { nativeAd ->
                    cell?.titleLabel()?.setText(nativeAd.headline)
                    cell?.titleLabel()?.show(animated = false)

                    cell?.summaryLabel()?.setText(nativeAd.body)
                    cell?.summaryLabel()?.show(animated = false)

                    cell?.backgroundImage()?.setSource(nativeAd.mainImage)

                    // The edge icon is always the ad badge, and the extra label always shows the
                    // localized sponsored text, so both are shown without any check.
                    cell?.edgeIcon()?.setSource(genericBitmapFactory.createFromResource(AdMobResources.IMAGE_AD_BADGE))
                    cell?.edgeIcon()?.show(animated = false)

                    cell?.extraLabel()?.setText(AdMobResources.SPONSORED_TEXT.get(settingsManager.contentDisplayLanguage))
                    cell?.extraLabel()?.show(animated = false)

                    // At most one pictogram appears here, the ad's icon, and the cap is not
                    // involved.
                    cell?.pictograms()?.clearPictograms()
                    nativeAd.icon?.let { nativeAdIcon -> cell?.pictograms()?.addPictogram(nativeAdIcon) }
                    // The cell keeps no click listener of its own for an ad.
                    cell?.setOnClickListener(null)

                    cell?.applyStyle(Style.NATIVE_AD)
                    // The ad object is handed to the cell after the style is applied, as the last
                    // step.
                    cell?.setNativeAd(nativeAd)
                }
            }
            else -> Unit
        }
    }

    /**
     * Nothing is freed, so cleaning up the cell's images or listener is left to update's resets.
     */
    override fun release(cell: NormalCardWidgetItemCell?, data: WidgetItemPackage?) = Unit

}
