/*
 * Presents a list of widget items inside a RecyclerView that also serves as its own list control.
 * Each constructor registers the view with its own NativeControlImplManager under one id. Every
 * other method reaches the list control by looking that id up again through listWidgetItems.
 * initCell adds the item layouts the list can inflate, and setupScrollDirection installs the
 * layout manager. getData and setData pass item lists straight through to the list control with
 * unchecked casts.
 */
package com.zaltavik.shared.mobile.screen.cell.widget

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager
import com.zaltavik.shared.screen.item.WidgetItemPackage
import com.zaltavik.shared.screen.widget.ScrollableWidget
import com.zaltavik.shared.screen.widget.Widget

/**
 * [RecyclerView] acting as a scrollable widget cell; it registers itself as the list control
 * holding the widget items.
 */
class ScrollableWidgetCellImpl : RecyclerView, ScrollableWidgetCell {
    /**
     * Created per instance as a property initializer, so it already exists when any secondary
     * constructor body runs its registration.
     */
    val controlManager: NativeControlImplManager = NativeControlImplManager()

    constructor(context: Context) : super(context) {
        // All three constructors register the view the same way, so the list control is available
        // whether the view is inflated from XML or built in code.
        controlManager.addListControl<WidgetItemPackage>(R.id.scrollable_widget_recyclerView, this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        controlManager.addListControl<WidgetItemPackage>(R.id.scrollable_widget_recyclerView, this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        controlManager.addListControl<WidgetItemPackage>(R.id.scrollable_widget_recyclerView, this)
    }

    /**
     * Adds eleven layout definitions, each pairing a layout resource with a string name. Every
     * call goes through the nullable listWidgetItems, so nothing is added if no list control is
     * registered under the id. Definitions are kept in the order added, so a provider that picks
     * them by index depends on this order.
     */
    override fun initCell() {
        listWidgetItems()?.addCellDefinition(
            ListControl.ListControlCellDefinitionImpl(
                context,
                R.layout.normal_card_widget_item,
                "normal_card_widget_item"
            )
        )
        listWidgetItems()?.addCellDefinition(
            ListControl.ListControlCellDefinitionImpl(
                context,
                R.layout.category_card_widget_item,
                "category_card_widget_item"
            )
        )
        listWidgetItems()?.addCellDefinition(
            ListControl.ListControlCellDefinitionImpl(
                context,
                R.layout.full_horizontal_card_widget_item,
                "full_horizontal_card_widget_item"
            )
        )
        listWidgetItems()?.addCellDefinition(
            ListControl.ListControlCellDefinitionImpl(
                context,
                R.layout.square_card_widget_item,
                "square_card_widget_item"
            )
        )
        listWidgetItems()?.addCellDefinition(
            ListControl.ListControlCellDefinitionImpl(
                context,
                R.layout.wild_card_widget_item,
                "wild_card_widget_item"
            )
        )
        listWidgetItems()?.addCellDefinition(
            ListControl.ListControlCellDefinitionImpl(
                context,
                R.layout.small_full_horizontal_widget_item,
                "small_full_horizontal_widget_item"
            )
        )
        listWidgetItems()?.addCellDefinition(
            ListControl.ListControlCellDefinitionImpl(
                context,
                R.layout.text_widget_item,
                "text_widget_item"
            )
        )
        listWidgetItems()?.addCellDefinition(
            ListControl.ListControlCellDefinitionImpl(
                context,
                R.layout.banner_carousel_widget_item,
                "banner_carousel_widget_item"
            )
        )
        listWidgetItems()?.addCellDefinition(
            ListControl.ListControlCellDefinitionImpl(
                context,
                R.layout.loading_widget_item,
                "loading_widget_item"
            )
        )
        listWidgetItems()?.addCellDefinition(
            ListControl.ListControlCellDefinitionImpl(
                context,
                R.layout.compact_widget_item,
                "compact_widget_item"
            )
        )
        listWidgetItems()?.addCellDefinition(
            ListControl.ListControlCellDefinitionImpl(
                context,
                R.layout.wild_full_horizontal_card_widget_item,
                "wild_full_horizontal_card_widget_item"
            )
        )
    }

    /**
     * Looks the control up by the same id the constructors registered it under, so both places
     * must use the same id.
     */
    override fun listWidgetItems(): ListControl<WidgetItemPackage>? {
        return controlManager.listControl(R.id.scrollable_widget_recyclerView)
    }

    /**
     * Both cases use a single-span StaggeredGridLayoutManager, so items form one row or one
     * column. Any other ScrollType leaves the current layout manager as it is, which may be none,
     * and then the RecyclerView lays out nothing.
     */
    override fun setupScrollDirection(type: Widget.ScrollType) {
        when (type) {
            Widget.ScrollType.HORIZONTAL -> {
                layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL)
            }
            Widget.ScrollType.VERTICAL -> {
                layoutManager = StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL)
            }
            else -> {
            }
        }
    }

    /**
     * Reads the list control's current items and casts them to the caller's element type without
     * checking that type.
     */
    override fun <DATA> getData(): List<DATA> {
        return listWidgetItems()?.getData() as List<DATA>
    }

    /**
     * The scrollableWidget argument is not used here; the list is handed to the list control as
     * widget item packages.
     */
    override fun <DATA> setData(scrollableWidget: ScrollableWidget, data: List<DATA>?) {
        listWidgetItems()?.setData(data as List<WidgetItemPackage>?)
    }
}
