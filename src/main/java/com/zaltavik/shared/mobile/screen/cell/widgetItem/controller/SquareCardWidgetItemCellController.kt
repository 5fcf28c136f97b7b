/*
 * Binds a WidgetItemPackage whose model is a SquareCardWidgetItem to a square card cell. After
 * init sizes the cell with the shared ViewSize, each update sets the localized title and summary,
 * picks the background from the image URL or the cell's default, and installs a click listener for
 * an ON_TOUCH interaction on MAIN that logs analytics and runs the matching workflow. Each view is
 * shown or reset explicitly because cells are reused across items; release does nothing.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem.controller

import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.screen.cell.widgetItem.SquareCardWidgetItemCell
import com.zaltavik.shared.mobile.screen.searchWorkflow
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.definition.Interaction
import com.zaltavik.shared.screen.item.SquareCardWidgetItem
import com.zaltavik.shared.screen.item.WidgetItemPackage
import com.zaltavik.shared.settings.SettingsManager

/**
 * Square card Widget item cell controller.
 */
class SquareCardWidgetItemCellController(
    private val settingsManager: SettingsManager,
    private val viewSize: ViewSize
) : ListControl.ListControlCellController<WidgetItemPackage, SquareCardWidgetItemCell> {

    /**
     * Only sizes the cell; content is set in update.
     */
    override fun init(cell: SquareCardWidgetItemCell?, data: WidgetItemPackage?) {
        cell?.init(viewSize)
    }

    override fun update(
        cell: SquareCardWidgetItemCell?,
        data: WidgetItemPackage?
    ) {
        // With null data the cell keeps whatever a previous bind left.
        data ?: return
        // Throws ClassCastException if the package holds another model type.
        val item = data.model as SquareCardWidgetItem

        if (item.title != null) {
            // The == true check keeps a null result from counting as empty; an empty title hides
            // the whole container, not just the label.
            if (item.title?.isEmpty == true) {
                cell?.titleContainer()?.hide(false) ?: run {
                    cell?.titleContainer()?.hide(animated = false)
                }
            } else {
                // Shown first because a reused cell may have hidden the container for an earlier
                // item.
                cell?.titleContainer()?.show(false)
                cell?.titleLabel()
                    ?.setText(item.title?.get(settingsManager.contentDisplayLanguage)) ?: run {
                    cell?.titleContainer()?.hide(animated = false)
                }
            }
        } else {
            cell?.titleContainer()?.hide(animated = false)
        }

        if (item.summary != null) {
            // Shown before the text is set for the same reuse reason.
            cell?.summaryLabel()?.show(false)
            cell?.summaryLabel()
                ?.setText(item.summary?.get(settingsManager.contentDisplayLanguage)) ?: run {
                cell?.summaryLabel()?.hide(animated = false)
            }
        } else {
            cell?.summaryLabel()?.hide(animated = false)
        }

        if (item.imageUrl != null) {
            cell?.backgroundImage()?.setSource(item.imageUrl)
        } else {
            // Falls back to the default image so a reused cell does not keep an earlier item's
            // background.
            cell?.backgroundImage()?.setDefaultImage()
        }

        // Start with no listener; a MAIN interaction below sets one.
        cell?.setOnClickListener(null)

        if (item.interactions != null) {
            for (interaction in item.interactions) {
                // Looked up for every interaction; a null workflow means the click only logs.
                val workflow = searchWorkflow(interaction, data.workflows)

                when (interaction.type) {
                    Interaction.InteractionType.ON_TOUCH -> {
                        // Ids are matched by upper-casing; a null or unknown id makes valueOf
                        // throw, and the interaction is skipped.
                        val element = try {
                            SquareCardWidgetItem.InteractiveElement.valueOf(
                                interaction.id?.uppercase() ?: ""
                            )
                        } catch (e: Exception) {
                            null
                        } ?: continue

                        when (element) {
                            SquareCardWidgetItem.InteractiveElement.MAIN -> {
                                // Each MAIN touch replaces the listener, so the last one wins.
                                cell?.setOnClickListener(object :
                                    SquareCardWidgetItemCell.OnClickListener {
                                    override fun onClick() {
                                        // The title is resolved when the click happens, in the
                                        // display language current then.
                                        EngineMobile.analyticsManager.logScreenEngineElementTouched(
                                            id = item.id,
                                            type = "squareCardWidgetItem",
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

    }

    /**
     * Nothing to release.
     */
    override fun release(cell: SquareCardWidgetItemCell?, data: WidgetItemPackage?) {

    }
}
