/*
 * Binds a full horizontal wild-card item to its list cell, and update branches on the model's
 * style. DEFAULT fills the title, summary, main image and left slots from the
 * WildFullHorizontalCardWidgetItem, hides the right slots, and wires a MAIN ON_TOUCH interaction
 * to log a touch and run its workflow. NATIVE_AD fills the same slots from the package's native
 * ad, adds the star rating, ad badge and sponsored text, and hands the ad to the cell. Each branch
 * applies the style to the cell, while other styles leave the cell unchanged.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem.controller

import com.zaltavik.models.MultiValue
import com.zaltavik.shared.mobile.admob.AdMobResources
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.graphics.GenericBitmapMobileFactory
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.screen.cell.widgetItem.WildFullHorizontalCardWidgetItemCell
import com.zaltavik.shared.mobile.screen.searchWorkflow
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.definition.Interaction
import com.zaltavik.shared.screen.item.WidgetItem
import com.zaltavik.shared.screen.item.WidgetItemPackage
import com.zaltavik.shared.screen.item.WildFullHorizontalCardWidgetItem
import com.zaltavik.shared.settings.SettingsManager

class WildFullHorizontalCardWidgetItemCellController(private val settingsManager: SettingsManager,
                                                     private val genericBitmapFactory: GenericBitmapMobileFactory,
                                                     private val viewSize: ViewSize)
    : ListControl.ListControlCellController<WidgetItemPackage, WildFullHorizontalCardWidgetItemCell> {

    override fun update(cell: WildFullHorizontalCardWidgetItemCell?, data: WidgetItemPackage?) {

        // A null package is ignored. The model cast throws if the model is not a
        // WildFullHorizontalCardWidgetItem, even for NATIVE_AD, which otherwise reads only
        // data.nativeAd.
        if (data != null) {

            val model = data.model as WildFullHorizontalCardWidgetItem

            when (model.style) {

                WidgetItem.Style.DEFAULT -> {
                    cell?.titleLabel()?.setText(model.title?.get(settingsManager.getContentDisplayLanguage()))

                    val extraLeftText = model.extraLeft?.get(settingsManager.getContentDisplayLanguage())
                    // The left extra label is shown only when text exists for the current content
                    // display language and is hidden otherwise.
                    if (extraLeftText != null) {
                        cell?.extraLabelLeft()?.setText(extraLeftText)

                        cell?.extraLabelLeft()?.show(false)
                    } else {
                        cell?.extraLabelLeft()?.hide(false)
                    }

                    cell?.summaryLabel()?.setText(model.summary?.get(settingsManager.getContentDisplayLanguage()))
                    cell?.summaryLabel()?.show(false)

                    // Clears the cell's earlier source before choosing between the URL and the
                    // default image.
                    cell?.mainImage()?.setSource(null as String?)
                    // A URL equal to the literal string "null" counts as missing and gets the
                    // default image.
                    if (model.imageUrl != null && model.imageUrl != "null") {
                        cell?.mainImage()?.setSource(model.imageUrl)
                    } else {
                        cell?.mainImage()?.setDefaultImage()
                    }


                    // Only the native ad branch fills the right icon and label, so a DEFAULT item
                    // hides them.
                    cell?.edgeIconRight()?.hide(false)
                    cell?.extraLabelRight()?.hide(false)

                    if (model.edgeIconUrlLeft != null) {
                        cell?.edgeIconLeft()?.setSource(model.edgeIconUrlLeft)
                        cell?.edgeIconLeft()?.show(false)
                    } else {
                        cell?.edgeIconLeft()?.hide(false)
                    }

                    // check interaction
                    cell?.setOnClickListener(null)
                    model.interactions.forEach { interaction ->

                        val workflow = searchWorkflow(interaction, data.workflows)

                        when (interaction.type) {

                            Interaction.InteractionType.ON_TOUCH -> {
                                val interactiveElement =
                                        try {
                                            // A null id becomes "", which valueOf rejects, so it
                                            // lands in the catch like any unknown name. For
                                            // example, "main" uppercases to MAIN.
                                            WildFullHorizontalCardWidgetItem.InteractiveElement.valueOf(interaction.id?.uppercase() ?: "")
                                        } catch (e: Exception) {
                                            // Not a valid interactive element
                                            null
                                        }

                                if (interactiveElement != null) {
                                    when (interactiveElement) {

                                        // Only MAIN is acted on. Any other element leaves the cell
                                        // without a listener after the reset above.
                                        WildFullHorizontalCardWidgetItem.InteractiveElement.MAIN -> {
                                            cell?.setOnClickListener(object: WildFullHorizontalCardWidgetItemCell.OnClickListener {
                                                override fun onClick() {
                                                    val analyticsManager = EngineMobile.analyticsManager

                                                    // Logs under the same element tag as the wild-card
                                                    // cell, using the localized title or null. It then
                                                    // runs the matched workflow, if there is one, with
                                                    // the interaction params.
                                                    analyticsManager.logScreenEngineElementTouched(model.id,
                                                            "wildCardWidgetItem", model.title?.get(settingsManager.getContentDisplayLanguage()), null)

                                                    workflow?.execute(interaction.params as Map<String, MultiValue<String>>?, null)
                                                }
                                            })

                                        }

                                        else -> {}
                                    }
                                }
                            }

                            else -> {}
                        }
                    }

                    cell?.applyStyle(model.style)

                }

                WidgetItem.Style.NATIVE_AD -> {

                    // With no native ad in the package nothing is bound, so the cell keeps its
                    // earlier content and style.
                    data.nativeAd?.let { nativeAd ->

                        cell?.titleLabel()?.setText(nativeAd.headline)
                        cell?.titleLabel()?.show(false)

                        cell?.summaryLabel()?.setText(nativeAd.body)
                        cell?.summaryLabel()?.show(false)

                        cell?.mainImage()?.setSource(nativeAd.mainImage)

                        // The rating text and the star icon are shown together, and both are
                        // hidden when the ad has no star rating.
                        if (nativeAd.starRating != null) {
                            cell?.extraLabelLeft()?.setText(nativeAd.starRating.toString())

                            cell?.edgeIconLeft()?.setSource(genericBitmapFactory.createFromResource(AdMobResources.IMAGE_STAR_RATING))

                            cell?.edgeIconLeft()?.show(false)
                            cell?.extraLabelLeft()?.show(false)
                        } else {
                            cell?.extraLabelLeft()?.hide(false)
                            cell?.edgeIconLeft()?.hide(false)
                        }

                        cell?.edgeIconRight()?.setSource(genericBitmapFactory.createFromResource(AdMobResources.IMAGE_AD_BADGE))
                        cell?.edgeIconRight()?.show(false)
                        // The sponsored text is looked up with the content display language and
                        // may come back null for a language it lacks.
                        cell?.extraLabelRight()?.setText(AdMobResources.SPONSORED_TEXT[settingsManager.getContentDisplayLanguage()])
                        cell?.extraLabelRight()?.show(false)
                        // Removes a listener left by an earlier DEFAULT update, so a tap on the ad
                        // cell does not run a workflow.
                        cell?.setOnClickListener(null)
                        cell?.applyStyle(WidgetItem.Style.NATIVE_AD)

                        cell?.setNativeAd(nativeAd)
                    }
                }

                else -> {}
            }

        }
    }

    override fun release(cell: WildFullHorizontalCardWidgetItemCell?, data: WidgetItemPackage?) {
        TODO("Not yet implemented")
    }

    /**
     * Only forwards the view size given at construction to the cell.
     */
    override fun init(cell: WildFullHorizontalCardWidgetItemCell?, data: WidgetItemPackage?) {
        cell?.init(viewSize)
    }

}
