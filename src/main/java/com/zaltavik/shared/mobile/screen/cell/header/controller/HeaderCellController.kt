/*
 * Binds a header widget package to a header cell, taking the texts from the package's header model
 * and turning touch interactions into a click handler. Only update does any work, since init and
 * release are empty. Each update first clears the click listener and then walks the interactions.
 * It resolves a workflow for every interaction but wires only ON_TOUCH on the MAIN element.
 */
package com.zaltavik.shared.mobile.screen.cell.header.controller

import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.graphics.GenericBitmapMobileFactory
import com.zaltavik.shared.mobile.screen.cell.header.HeaderCell
import com.zaltavik.shared.mobile.screen.searchWorkflow
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.definition.Interaction
import com.zaltavik.shared.screen.widget.Header
import com.zaltavik.shared.screen.widget.WidgetPackage
import com.zaltavik.shared.settings.SettingsManager

import java.util.Locale

class HeaderCellController(val settingsManager: SettingsManager, private val genericBitmapFactory: GenericBitmapMobileFactory) : ListControl.ListControlCellController<WidgetPackage, HeaderCell> {
    override fun init(cell: HeaderCell?, data: WidgetPackage?) {
    }

    override fun update(cell: HeaderCell?, data: WidgetPackage?) {
        if (data != null) {
            // The !! throws when the package has no header model, even when cell is null.
            val header = data.model.header!!

            val headerTitle = header.title
            val title = cell?.title()
            if (headerTitle != null)  {
                // The title uses the content display language, while the subtitle below uses the
                // application language.
                title?.setText(headerTitle.get(settingsManager.contentDisplayLanguage))
                title?.show(false)
            }
            else {
                title?.hide(false)
            }

            val headerSubTitle = header.subTitle
            val subTitle = cell?.subTitle()
            if (headerSubTitle != null)  {
                subTitle?.setText(headerSubTitle.get(settingsManager.applicationLanguage))
                subTitle?.show(false)
            }
            else {
                subTitle?.hide(false)
            }

            // The listener is cleared first, so a reused cell keeps no handler from earlier data
            // when there is no MAIN touch interaction.
            cell?.setOnClickListener(null)
            header.interactions?.forEach { interaction ->
                val workflow = searchWorkflow(interaction, data.workflows)
                when (interaction.type) {
                    Interaction.InteractionType.ON_TOUCH -> {
                        // Unknown or missing element ids are ignored
                        val element : Header.InteractiveElement? = try {
                            // Matching ignores case, so "main" maps to MAIN. valueOf throws for
                            // unknown names, and the catch turns that into null.
                            interaction.id?.uppercase(Locale.ROOT)?.let { Header.InteractiveElement.valueOf(it) }
                        } catch (e : Exception) {
                            null
                        }

                        when (element) {
                            Header.InteractiveElement.MAIN -> {
                                // Each match replaces the listener, so when there are several MAIN
                                // touch interactions the last one wins.
                                cell?.setOnClickListener(object : HeaderCell.OnClickListener {
                                    override fun onClick() {
                                        EngineMobile.analyticsManager.logScreenEngineElementTouched(header.id,
                                            "header", header.title?.get(settingsManager.contentDisplayLanguage), null)
                                        // When no workflow matched, a click only logs the
                                        // analytics event.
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

    override fun release(cell: HeaderCell?, data: WidgetPackage?) {
    }

}
