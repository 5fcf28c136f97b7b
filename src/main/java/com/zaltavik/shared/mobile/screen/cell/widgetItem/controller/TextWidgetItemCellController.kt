/*
 * Renders a TextWidgetItem's text, localized by settingsManager.contentDisplayLanguage, as HTML in
 * the cell's web control, with links set to open in the internal browser. init and release do
 * nothing, so all work happens in update.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem.controller

import com.zaltavik.shared.mobile.screen.cell.widgetItem.TextWidgetItemCell
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.mobile.ui.control.WebControl
import com.zaltavik.shared.screen.item.TextWidgetItem
import com.zaltavik.shared.screen.item.WidgetItemPackage
import com.zaltavik.shared.settings.SettingsManager

class TextWidgetItemCellController(
    private val settingsManager: SettingsManager
) : ListControl.ListControlCellController<WidgetItemPackage, TextWidgetItemCell> {

    override fun init(cell: TextWidgetItemCell?, data: WidgetItemPackage?) {
    }

    override fun update(
        cell: TextWidgetItemCell?,
        data: WidgetItemPackage?
    ) {
        // With null data nothing is touched.
        data ?: return
        val item = data.model as TextWidgetItem

        // When the text or its entry for the display language is null, nothing is set and the cell
        // keeps its earlier HTML.
        item.text?.get(settingsManager.contentDisplayLanguage)?.let {
            // The target is set on every bind, before the HTML is loaded.
            cell?.text()?.setTarget(WebControl.Target.InternalBrowser)
            cell?.text()?.setHTML(it)
        }
    }

    override fun release(cell: TextWidgetItemCell?, data: WidgetItemPackage?) {

    }
}
