/*
 * Binds a full horizontal card widget item from a WidgetItemPackage onto a reused list cell, after
 * init has sized the cell with the shared ViewSize. update shows or hides the title and summary
 * labels, sets the background image, and rebuilds the click handler. A touch interaction whose id
 * names MAIN installs a listener that logs an analytics event and then runs the matching workflow
 * from the package. All text is localized with the settings' content display language.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem.controller

import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.screen.cell.widgetItem.FullHorizontalCardWidgetItemCell
import com.zaltavik.shared.mobile.screen.searchWorkflow
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.definition.Interaction
import com.zaltavik.shared.screen.item.FullHorizontalCardWidgetItem
import com.zaltavik.shared.screen.item.WidgetItemPackage
import com.zaltavik.shared.settings.SettingsManager

class FullHorizontalCardWidgetItemCellController(private val settingsManager: SettingsManager,
                                                 private val viewSize: ViewSize)
    : ListControl.ListControlCellController<WidgetItemPackage, FullHorizontalCardWidgetItemCell> {

    override fun init(cell: FullHorizontalCardWidgetItemCell?, data: WidgetItemPackage?) {
        cell?.init(viewSize)
    }

    override fun release(cell: FullHorizontalCardWidgetItemCell?, data: WidgetItemPackage?) {
    }

    /**
     * With null data the cell keeps its earlier content; a null cell turns each call into a no-op.
     */
    override fun update(cell: FullHorizontalCardWidgetItemCell?, data: WidgetItemPackage?) {
        data?.let { itemPackage ->
            val item = itemPackage.model as FullHorizontalCardWidgetItem
            // A missing title or summary hides its label. A present one sets the text and shows
            // the label again, as a recycled cell may have hidden it.
            item.title?.let { title ->
                cell?.titleLabel()?.setText(title.get(settingsManager.contentDisplayLanguage))
                cell?.titleLabel()?.show(false)
            } ?: cell?.titleLabel()?.hide(false)
            item.summary?.let { summary ->
                cell?.summaryLabel()?.setText(summary.get(settingsManager.contentDisplayLanguage))
                cell?.summaryLabel()?.show(false)
            } ?: cell?.summaryLabel()?.hide(false)
            // The URL or the default image directly replaces whatever a previous item left.
            item.imageUrl?.let { imageUrl ->
                cell?.backgroundImage()?.setSource(imageUrl)
            } ?: cell?.backgroundImage()?.setDefaultImage()
            // Interactions may be null here; then the cell has no click listener.
            cell?.setOnClickListener(null)
            // Touch interactions are matched by element id; other interaction types are skipped.
            item.interactions?.let { interactions ->
                for (interaction in interactions) {
                    // A missing workflow still installs the listener, and a click then only logs.
                    val workflow = searchWorkflow(interaction, itemPackage.workflows)
                    when (interaction.type) {
                        Interaction.InteractionType.ON_TOUCH -> {
                            // Interactions with an unknown element id are ignored
                            val element = interaction.id?.let {
                                try {
                                    // The id is upper-cased, so "Main" becomes MAIN; names with no
                                    // constant throw and are mapped to null.
                                    FullHorizontalCardWidgetItem.InteractiveElement.valueOf(it.uppercase())
                                } catch (e: Exception) {
                                    null
                                }
                            } ?: continue
                            when (element) {
                                FullHorizontalCardWidgetItem.InteractiveElement.MAIN -> {
                                    // Later MAIN interactions overwrite earlier listeners; the
                                    // last one wins.
                                    cell?.setOnClickListener(object : FullHorizontalCardWidgetItemCell.OnClickListener {
                                        override fun onClick() {
                                            // The title is resolved at click time and is null when
                                            // the item has no title.
                                            EngineMobile.analyticsManager.logScreenEngineElementTouched(item.id,
                                                    "fullHorizontalCardWidgetItem",
                                                    item.title?.get(settingsManager.contentDisplayLanguage), null)
                                            workflow?.execute(interaction.params, null)
                                        }
                                    })
                                }
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
    }
}
