/*
 * Binds a WidgetItemPackage whose model is a SmallFullHorizontalWidgetItem to a reused list cell,
 * choosing between content and native-ad rendering by the item's style. The list control calls
 * init to size the cell with the shared ViewSize, then update on each bind; release does nothing.
 * In the default style, update localizes text through settingsManager.contentDisplayLanguage,
 * loads the main image and up to MAX_PICTOGRAMS pictograms, and wires an ON_TOUCH interaction on
 * MAIN to a listener that logs analytics and runs the matching workflow. The native-ad style fills
 * the same views from the package's ad and hands the ad object to the cell.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem.controller

import com.zaltavik.shared.mobile.admob.AdMobResources
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.graphics.GenericBitmapMobileFactory
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.screen.cell.widgetItem.SmallFullHorizontalWidgetItemCell
import com.zaltavik.shared.mobile.screen.searchWorkflow
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.definition.Interaction
import com.zaltavik.shared.screen.item.SmallFullHorizontalWidgetItem
import com.zaltavik.shared.screen.item.WidgetItem
import com.zaltavik.shared.screen.item.WidgetItemPackage
import com.zaltavik.shared.settings.SettingsManager

/**
 * Small full horizontal Widget item cell controller.
 */
class SmallFullHorizontalWidgetItemCellController(
    private val settingsManager: SettingsManager,
    private val genericBitmapFactory: GenericBitmapMobileFactory,
    private val viewSize: ViewSize
) :
    ListControl.ListControlCellController<WidgetItemPackage, SmallFullHorizontalWidgetItemCell> {

    /**
     * Caps the pictograms added to one cell; only bitmaps that were created count toward the cap.
     */
    companion object {
        const val MAX_PICTOGRAMS = 5
    }

    /**
     * Only sizes the cell; the data argument is ignored, and all content is set in update.
     */
    override fun init(cell: SmallFullHorizontalWidgetItemCell?, data: WidgetItemPackage?) {
        cell?.init(viewSize)
    }

    override fun update(
        cell: SmallFullHorizontalWidgetItemCell?,
        data: WidgetItemPackage?
    ) {
        // With null data the cell keeps whatever a previous bind left, including its click
        // listener.
        data ?: return

        // Throws ClassCastException if the package holds another model type, so this controller
        // must only be registered for this item type.
        val item = data.model as SmallFullHorizontalWidgetItem
        when (item.style) {
            WidgetItem.Style.DEFAULT -> {
                if (item.title != null) {
                    cell?.titleLabel()?.setText(item.title?.get(settingsManager.contentDisplayLanguage)) ?: run {
                        cell?.titleLabel()?.hide(animated = false)
                    }
                } else {
                    cell?.titleLabel()?.hide(animated = false)
                }

                if (item.summary != null) {
                    cell?.summaryLabel()
                        ?.setText(item.summary?.get(settingsManager.contentDisplayLanguage)) ?: run {
                        cell?.summaryLabel()?.hide(animated = false)
                    }
                } else {
                    cell?.summaryLabel()?.hide(animated = false)
                }

                // The extra label and edge icon are filled only for native ads, so they are hidden
                // here in case the reused cell last showed an ad.
                cell?.extraLabel()?.hide(animated = false)

                if (item.imageUrl != null) {
                    cell?.mainIcon()?.show(animated = false)
                    cell?.mainIcon()?.setSource(item.imageUrl) ?: run {
                        cell?.mainIcon()?.hide(animated = false)
                    }
                } else {
                    cell?.mainIcon()?.hide(animated = false)
                }

                cell?.edgeIcon()?.hide(animated = false)

                // Cleared on every default bind so pictograms from an earlier bind do not pile up.
                cell?.pictograms()?.clearPictograms()

                // Counts successes, not URLs: with seven URLs where the second fails, URLs 1, 3,
                // 4, 5 and 6 are added, and the loop stops before the seventh.
                var pictogramsCount = 0
                if (item.pictogramsUrl != null) {
                    cell?.pictograms()?.show(animated = false)
                    for (pictogramUrl in item.pictogramsUrl) {
                        val pictogram = genericBitmapFactory.createFromUrl(pictogramUrl, null, null, false, true, null)
                        if (pictogram != null) {
                            cell?.pictograms()?.addPictogram(pictogram)
                            ++pictogramsCount
                            if (pictogramsCount >= MAX_PICTOGRAMS) {
                                break
                            }
                        }
                    }
                } else {
                    cell?.pictograms()?.hide(animated = false)
                }

                // Reset before scanning interactions so a reused cell without a MAIN touch keeps
                // no listener from an earlier item.
                cell?.setOnClickListener(null)

                if (item.interactions != null) {
                    for (interaction in item.interactions) {
                        // Looked up for every interaction before its type is checked; a null
                        // result only matters when the click runs.
                        val workflow = searchWorkflow(interaction, data.workflows)

                        when (interaction.type) {
                            Interaction.InteractionType.ON_TOUCH -> {
                                // Ids are matched by upper-casing; a null id becomes an empty
                                // name, which valueOf rejects, and any unknown name throws, so the
                                // catch turns both into null and the interaction is skipped.
                                val element = try {
                                    SmallFullHorizontalWidgetItem.InteractiveElement.valueOf(
                                        interaction.id?.uppercase() ?: ""
                                    )
                                } catch (e: Exception) {
                                    null
                                } ?: continue

                                when (element) {
                                    SmallFullHorizontalWidgetItem.InteractiveElement.MAIN -> {
                                        // Each MAIN touch replaces the listener, so if several are
                                        // present the last one wins.
                                        cell?.setOnClickListener(object :
                                            SmallFullHorizontalWidgetItemCell.OnClickListener {
                                            override fun onClick() {
                                                // The title is resolved when the click happens,
                                                // using the display language at that moment, and the
                                                // event is logged before the workflow runs.
                                                EngineMobile.analyticsManager.logScreenEngineElementTouched(
                                                    id = item.id,
                                                    type = "smallFullHorizontalCardWidgetItem",
                                                    title = item.title?.get(settingsManager.contentDisplayLanguage),
                                                    null
                                                )
                                                workflow?.execute(interaction.params, null)
                                            }
                                        })
                                    }
                                    else -> {}
                                }
                            }
                            else -> {}
                        }
                    }
                }

                // The style is applied after every view has its content.
                cell?.applyStyle(style = item.style)
            }

            // If the package has no ad, nothing is changed and the cell keeps its previous
            // content.
            WidgetItem.Style.NATIVE_AD -> {
                if (data.nativeAd != null) {
                    cell?.titleLabel()?.setText(data.nativeAd.headline)
                    cell?.summaryLabel()?.setText(data.nativeAd.body)
                    cell?.mainIcon()?.setSource(data.nativeAd.mainImage)
                    cell?.mainIcon()?.show(animated = false)
                    // The edge icon carries the ad badge and the extra label the localized
                    // sponsored text, the two views the default style hides.
                    cell?.edgeIcon()?.setSource(genericBitmapFactory.createFromResource(AdMobResources.IMAGE_AD_BADGE))
                    cell?.edgeIcon()?.show(animated = false)
                    cell?.extraLabel()?.setText(AdMobResources.SPONSORED_TEXT.get(settingsManager.contentDisplayLanguage))
                    cell?.extraLabel()?.show(animated = false)
                    cell?.pictograms()?.clearPictograms()
                    // Ad cells get no listener from this controller; the ad object is handed to
                    // the cell after the style is applied.
                    cell?.setOnClickListener(null)

                    cell?.applyStyle(style = WidgetItem.Style.NATIVE_AD)
                    cell?.setNativeAd(data.nativeAd)
                }
            }
            else -> {
                // do nothing
            }
        }
    }

    /**
     * Nothing to undo: no listener or resource is released here.
     */
    override fun release(cell: SmallFullHorizontalWidgetItemCell?, data: WidgetItemPackage?) {

    }
}
