/*
 * Binds a compact widget item from a WidgetItemPackage onto a reused list cell. init sizes the
 * cell with the shared ViewSize, and update refills the title, summary, background image and click
 * handler. Each localized text is picked using the content display language from the settings. A
 * touch interaction whose id names MAIN becomes the click listener, which logs an analytics event
 * and then runs the workflow found for that interaction in the package.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem.controller

import com.zaltavik.shared.mobile.graphics.GenericBitmapMobileFactory
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.screen.cell.widgetItem.CompactWidgetItemCell
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.screen.searchWorkflow
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.definition.Interaction
import com.zaltavik.shared.screen.item.CompactWidgetItem
import com.zaltavik.shared.screen.item.WidgetItemPackage
import com.zaltavik.shared.settings.SettingsManager

class CompactWidgetItemCellController(private val settingsManager: SettingsManager,
                                      private val genericBitmapFactory: GenericBitmapMobileFactory,
                                      private val viewSize: ViewSize)
    : ListControl.ListControlCellController<WidgetItemPackage, CompactWidgetItemCell> {

    override fun init(cell: CompactWidgetItemCell?, data: WidgetItemPackage?) {
        cell?.init(viewSize)
    }

    override fun release(cell: CompactWidgetItemCell?, data: WidgetItemPackage?) {
    }

    /**
     * A null data leaves the cell showing its previous content, and a null cell makes every step a
     * no-op.
     */
    override fun update(cell: CompactWidgetItemCell?, data: WidgetItemPackage?) {
        data?.let { itemPackage ->
            val item = itemPackage.model as CompactWidgetItem
            cell?.titleLabel()?.setText(item.title?.get(settingsManager.contentDisplayLanguage))
            // Clears the previous item's source before the new URL or the default image is set.
            cell?.backgroundImage()?.setSource(null as String?)
            item.imageUrl?.let { imageUrl ->
                cell?.backgroundImage()?.setSource(imageUrl)
            } ?: cell?.backgroundImage()?.setDefaultImage()
            cell?.summaryLabel()?.setText(item.summary?.get(settingsManager.contentDisplayLanguage))
            // Cleared first, so a reused cell keeps no old click action when this item has no MAIN
            // touch interaction.
            cell?.setOnClickListener(null)
            if (item.interactions.isNotEmpty()) {
                for (interaction in item.interactions) {
                    // Looked up for every interaction; if it is null, the listener below still
                    // logs the touch but runs nothing.
                    val workflow = searchWorkflow(interaction, itemPackage.workflows)
                    when (interaction.type) {
                        Interaction.InteractionType.ON_TOUCH -> {
                            // Interactions with an unknown element id are ignored
                            val element = interaction.id?.let {
                                try {
                                    // Upper-casing makes the match case-insensitive, so "main"
                                    // maps to MAIN; an unmatched name throws and yields null.
                                    CompactWidgetItem.InteractiveElement.valueOf(it.uppercase())
                                } catch (e: Exception) {
                                    null
                                }
                            } ?: continue
                            when (element) {
                                CompactWidgetItem.InteractiveElement.MAIN -> {
                                    // Each MAIN touch interaction replaces the listener, so the
                                    // last one in the list wins.
                                    cell?.setOnClickListener(object : CompactWidgetItemCell.OnClickListener {
                                        override fun onClick() {
                                            EngineMobile.analyticsManager.logScreenEngineElementTouched(item.id,
                                                    "compactWidgetItem",
                                                    item.title?.get(settingsManager.contentDisplayLanguage), null)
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
        }
    }
}
