/*
 * Fills a category card cell from a CategoryCardWidgetItem. init sizes the cell with the viewSize
 * given to the controller. update sets the label in the content display language, the background
 * image and the style, then rebuilds the click handler from the item's interactions. A touch
 * interaction on the MAIN element installs a listener that logs the touch to analytics and runs
 * the matching workflow.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem.controller

import com.zaltavik.shared.mobile.graphics.GenericBitmapMobileFactory
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.screen.cell.widgetItem.CategoryCardWidgetItemCell
import com.zaltavik.shared.mobile.screen.searchWorkflow
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.definition.Interaction
import com.zaltavik.shared.screen.item.CategoryCardWidgetItem
import com.zaltavik.shared.screen.item.WidgetItemPackage
import com.zaltavik.shared.settings.SettingsManager

class CategoryCardItemWidgetCellController(
    val settingsManager: SettingsManager,
    private val genericBitmapFactory: GenericBitmapMobileFactory,
    private val viewSize: ViewSize
) : ListControl.ListControlCellController<WidgetItemPackage, CategoryCardWidgetItemCell> {

    override fun init(cell: CategoryCardWidgetItemCell?, data: WidgetItemPackage?) {
        cell?.init(viewSize)
    }

    override fun update(cell: CategoryCardWidgetItemCell?, data: WidgetItemPackage?) {
        // A null package returns at once, and a model of another type throws a ClassCastException.
        val categoryCardWidgetItem = (data ?: return).model as CategoryCardWidgetItem

        (categoryCardWidgetItem.title
            ?.get(settingsManager.contentDisplayLanguage) as? String)?.let {
            // A title that is blank after trimming hides the label, just as a missing title or a
            // non-String value for the language does.
            if (it.trim() != "") {
                cell?.label()?.setText(it)
                cell?.label()?.show(false)
            } else {
                cell?.label()?.hide(false)
            }
        } ?: run {
            cell?.label()?.hide(false)
        }

        if (categoryCardWidgetItem.imageUrl != null) {
            cell?.backgroundImage()?.setSource(categoryCardWidgetItem.imageUrl)
        } else {
            cell?.backgroundImage()?.setDefaultImage()
        }

        cell?.applyStyle(categoryCardWidgetItem.style)

        // A recycled cell must not keep a previous item's click handling.
        cell?.setOnClickListener(null)

        categoryCardWidgetItem.interactions?.let { interactions ->
            for (interaction in interactions) {
                // The workflow may be null. In that case a click still logs analytics but runs
                // nothing.
                val workflow = searchWorkflow(interaction, data.workflows)
                when (interaction.type) {
                    // Only touch interactions are handled, and all other types are skipped.
                    Interaction.InteractionType.ON_TOUCH -> {
                        // Unknown or missing element ids are skipped
                        (try { CategoryCardWidgetItem.InteractiveElement.valueOf(interaction.id?.uppercase()!!) } catch (e: Exception) { null } ?: continue).let { interactiveElement ->
                            when (interactiveElement) {
                                // An id such as "main" is upper-cased to MAIN and arrives here. If
                                // several MAIN interactions are present, the last listener set
                                // replaces the earlier ones.
                                CategoryCardWidgetItem.InteractiveElement.MAIN -> {
                                    cell?.setOnClickListener(object : CategoryCardWidgetItemCell.OnClickListener {
                                        override fun onClick() {
                                            // The title passed to analytics is read when the click
                                            // happens, in the display language current at that
                                            // time.
                                            EngineMobile.analyticsManager.logScreenEngineElementTouched(
                                                categoryCardWidgetItem.id,
                                                "categoryCardWidgetItem",
                                                categoryCardWidgetItem.title?.get(settingsManager.contentDisplayLanguage),
                                                categoryCardWidgetItem.style.name
                                            )
                                            workflow?.execute(interaction.params, null)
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
        }
    }

    /**
     * Nothing is released here. The next update clears the click listener before setting a new
     * one.
     */
    override fun release(cell: CategoryCardWidgetItemCell?, data: WidgetItemPackage?) {}
}
