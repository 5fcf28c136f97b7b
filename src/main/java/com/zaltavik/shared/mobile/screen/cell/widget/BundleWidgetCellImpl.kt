/*
 * A RecyclerView that lists widget packages, with each row drawn by one of six registered layouts.
 * Every constructor registers this view in its own control manager under
 * bundle_widget_recyclerView, and listWidget fetches it back by that id. As a result, init, data
 * access and scroll setup all act on one shared list control. Data goes in and out through
 * unchecked casts.
 */
package com.zaltavik.shared.mobile.screen.cell.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.mobile.ui.control.ListControl.ListControlCellDefinitionImpl
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager
import com.zaltavik.shared.screen.widget.BundleWidget
import com.zaltavik.shared.screen.widget.Widget.ScrollType
import com.zaltavik.shared.screen.widget.WidgetPackage

class BundleWidgetCellImpl : RecyclerView, BundleWidgetCell {

    /**
     * Owned per instance; it holds the list control registered for this view.
     */
    val controlManager:NativeControlImplManager = NativeControlImplManager()

    constructor(context: Context) : super(context) {
        controlManager.addListControl<WidgetPackage>(R.id.bundle_widget_recyclerView, this)
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        controlManager.addListControl<WidgetPackage>(R.id.bundle_widget_recyclerView, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        controlManager.addListControl<WidgetPackage>(R.id.bundle_widget_recyclerView, this)
    }

    override fun init(root:Boolean) {
        // Each registration queries listWidget again, so a null result turns the call into a
        // no-op. Every key matches its layout name.
        listWidget()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.header, "header"))
        listWidget()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.flexbox_widget, "flexbox_widget"))
        listWidget()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.scrollable_widget, "scrollable_widget"))
        listWidget()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.bundle_widget, "bundle_widget"))
        listWidget()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.blank_widget, "blank_widget"))
        listWidget()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.loading_widget, "loading_widget"))
        // Only a non-root bundle turns off nested scrolling, so it does not take part in nested
        // scroll dispatch with its parent.
        if (!root) isNestedScrollingEnabled = false
    }

    override fun listWidget(): ListControl<WidgetPackage>? {
        return controlManager.listControl(R.id.bundle_widget_recyclerView)
    }

    override fun setupScrollDirection(type: ScrollType) {
        // Both axes use a one-span staggered grid; any other ScrollType leaves the current layout
        // manager unchanged.
        when(type) {
            ScrollType.HORIZONTAL -> layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL)
            ScrollType.VERTICAL -> layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
            else -> {}
        }
    }

    /**
     * Because DATA is erased, as? only checks that the value is a List and never checks its
     * elements; a null list control yields null.
     */
    override fun <DATA> getData(): List<DATA>? = (listWidget()?.getData()) as? List<DATA>
    override fun <DATA> setData(bundleWidget: BundleWidget, data: List<DATA>?) {
        // bundleWidget is unused here, and a null list passes through the cast as null.
        listWidget()?.setData(data as List<WidgetPackage>?)
    }
}
