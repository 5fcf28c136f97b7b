/*
 * Contract for a cell that exposes its text content as a web control.
 */
package com.zaltavik.shared.mobile.screen.cell.widgetItem

import com.zaltavik.shared.mobile.ui.control.WebControl

interface TextWidgetItemCell {

    fun text(): WebControl
}
