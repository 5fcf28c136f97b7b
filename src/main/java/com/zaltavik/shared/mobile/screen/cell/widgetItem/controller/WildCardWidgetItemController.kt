/*
 * Binds a wild-card widget item to its list cell. Update reads the WildCardWidgetItem from the
 * package model and fills the title, background image and button, choosing localized text by the
 * settings' content display language. Each ON_TOUCH interaction is matched to a workflow from the
 * package's workflows. It is attached to the whole cell or to the button, so a tap logs an
 * analytics touch event and then runs that workflow with the interaction params. Init only hands
 * the view size to the cell, and release does nothing.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem.controller

import com.zaltavik.models.MultiValue
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.screen.ViewSize
import com.zaltavik.shared.mobile.screen.cell.widgetItem.WildCardWidgetItemCell
import com.zaltavik.shared.mobile.screen.searchWorkflow
import com.zaltavik.shared.mobile.ui.control.ButtonControl
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.definition.Interaction
import com.zaltavik.shared.screen.item.WidgetItemPackage
import com.zaltavik.shared.screen.item.WildCardWidgetItem
import com.zaltavik.shared.settings.SettingsManager

class WildCardWidgetItemController(
    private val settingsManager: SettingsManager,
    private val viewSize: ViewSize
) : ListControl.ListControlCellController<WidgetItemPackage, WildCardWidgetItemCell> {

    /**
     * Does nothing when data is null. A null cell is tolerated by safe calls throughout, so the
     * item is still read and its interactions still walked. The model cast throws if the package
     * holds a different item type.
     */
    override fun update(cell: WildCardWidgetItemCell?, data: WidgetItemPackage?) {
        data?.let { packageData ->

            val wildCardItem: WildCardWidgetItem = packageData.model as WildCardWidgetItem

            cell?.run {
                titleLabel()?.setText(wildCardItem
                    .title
                    ?.get(settingsManager.getContentDisplayLanguage()))
            }

            // Without an image URL the cell falls back to its default image instead of keeping
            // whatever it showed before.
            if(wildCardItem.imageUrl != null){
                cell?.run {
                    backgroundImage()?.setSource(wildCardItem.imageUrl)
                }
            }else{
                cell?.run {
                    backgroundImage()?.setDefaultImage()
                }
            }

            val buttonLabel = wildCardItem.buttonLabel
            // The button is shown whenever a label map exists. The localized lookup can still
            // return null, and then the button is shown with a null title.
            if(buttonLabel != null && cell != null) {
                with(buttonLabel.get(settingsManager.getContentDisplayLanguage())) {
                    cell.run {
                        button()?.setTitle(this@with)
                        button()?.show(false)
                    }
                }
            }else{
                cell?.run {
                    button()?.hide(false)
                }
            }

            // Clears any listener from an earlier update, so the cell is clickable only when a
            // MAIN ON_TOUCH interaction below sets one again.
            cell?.setOnClickListener(null)
            wildCardItem.interactions?.forEach { interactionPackage ->

                val targetWorkflow = searchWorkflow(interactionPackage, packageData.workflows)

                when(interactionPackage.type) {
                    Interaction.InteractionType.ON_TOUCH -> {

                        // Missing or unknown element ids are ignored
                        val interactiveElement = try {
                            // The id is matched case-insensitively by uppercasing it, so "button"
                            // becomes BUTTON. A null id skips this interaction through
                            // return@forEach.
                            WildCardWidgetItem.InteractiveElement.valueOf(
                                    interactionPackage.id?.uppercase() ?: return@forEach)
                        } catch (e: Exception) {
                            return@forEach
                        }

                        val onClickListener = object : WildCardWidgetItemCell.OnClickListener {

                            override fun onClick() {
                                // A cell tap logs only when the title resolves in the current
                                // language, but the workflow runs either way. If no workflow
                                // matched, nothing executes.
                                wildCardItem.title?.get(settingsManager.getContentDisplayLanguage())?.let {
                                    EngineMobile.analyticsManager.logScreenEngineElementTouched(wildCardItem.id,
                                            "wildCardWidgetItem", it, null)
                                }
                                targetWorkflow?.execute(interactionPackage.params as Map<String, MultiValue<String>>?, null)
                            }

                        }

                        when(interactiveElement) {
                            WildCardWidgetItem.InteractiveElement.MAIN -> {
                                cell?.setOnClickListener(onClickListener)
                            }
                            WildCardWidgetItem.InteractiveElement.BUTTON -> {
                                cell?.button()?.setClickListener(object : ButtonControl.OnClickListener {
                                    override fun onClick(button: ButtonControl) {
                                        // Unlike the cell tap, the button tap always logs, passing
                                        // the localized title even when it is null.
                                        EngineMobile.analyticsManager.logScreenEngineElementTouched(wildCardItem.id,
                                                "wildCardWidgetItem",
                                                wildCardItem.title?.get(settingsManager.getContentDisplayLanguage()), null)
                                        targetWorkflow?.execute(interactionPackage.params as Map<String, MultiValue<String>>?, null)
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

    override fun release(cell: WildCardWidgetItemCell?, data: WidgetItemPackage?) {

    }

    /**
     * Only forwards the view size given at construction to the cell.
     */
    override fun init(cell: WildCardWidgetItemCell?, data: WidgetItemPackage?) {
        cell?.init(viewSize)
    }
}
