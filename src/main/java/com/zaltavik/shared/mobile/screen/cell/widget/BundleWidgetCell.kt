/*
 * Contract for a cell hosting a list of widget packages: it sets up cell types, nested-scroll mode
 * and scroll axis, and passes typed data through.
 */
package com.zaltavik.shared.mobile.screen.cell.widget

import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.screen.widget.BundleWidget
import com.zaltavik.shared.screen.widget.Widget
import com.zaltavik.shared.screen.widget.WidgetPackage

interface BundleWidgetCell {
    fun init(root:Boolean)
    fun listWidget(): ListControl<WidgetPackage>?
    fun setupScrollDirection(type: Widget.ScrollType)
    fun <DATA>setData(bundleWidget: BundleWidget, data: List<DATA>?)
    fun <DATA>getData(): List<DATA>?
}
