/*
 * Contract for a cell that exposes a list control of widget items.
 */
package com.zaltavik.shared.mobile.screen.cell.widget

import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.item.WidgetItemPackage

interface FlexBoxWidgetCell {
    fun initCell()
    fun listWidgetItems() : ListControl<WidgetItemPackage>?
}
