/*
 * Flexbox-based cell that shows widget items through a list control. Each constructor registers
 * this layout in the instance's own control manager under flexbox_widget, and listWidgetItems
 * retrieves it by that same id. initCell and outside callers therefore work on one shared control.
 * initCell adds eleven item cell definitions to that control, one for each item layout.
 */
package com.zaltavik.shared.mobile.screen.cell.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.flexbox.FlexboxLayout
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.ui.control.ListControl
import com.zaltavik.shared.mobile.ui.control.ListControl.ListControlCellDefinitionImpl
import com.zaltavik.shared.mobile.ui.control.NativeControlImplManager
import com.zaltavik.shared.screen.item.WidgetItemPackage

class FlexBoxWidgetCellImpl: FlexboxLayout, FlexBoxWidgetCell  {

    /**
     * Per-instance manager; its list control is keyed by flexbox_widget, the same id that
     * listWidgetItems reads.
     */
    val controlManager:NativeControlImplManager = NativeControlImplManager()

    constructor(context: Context) : super(context) {
        // Registers this view itself, not a child, as the list control.
        controlManager.addListControl<WidgetItemPackage>(R.id.flexbox_widget, this)
    }
    constructor(context: Context, attributeSet: AttributeSet):super(context, attributeSet){
        controlManager.addListControl<WidgetItemPackage>(R.id.flexbox_widget, this)
    }
    /**
     * The style-attribute constructor registers the control in the same way as the other two, so
     * the three constructors behave alike.
     */
    constructor(
        context: Context,
        attributeSet: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attributeSet, defStyleAttr) {
        controlManager.addListControl<WidgetItemPackage>(R.id.flexbox_widget, this)
    }

    /**
     * Registers one cell definition per item layout, each keyed by a string. Every key equals its
     * layout name.
     */
    override fun initCell() {

        // Each line looks the control up again; if the lookup returns null, every registration is
        // silently skipped.
        listWidgetItems()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.normal_card_widget_item, "normal_card_widget_item"))
        listWidgetItems()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.category_card_widget_item, "category_card_widget_item"))
        listWidgetItems()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.full_horizontal_card_widget_item, "full_horizontal_card_widget_item"))
        listWidgetItems()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.square_card_widget_item, "square_card_widget_item"))
        listWidgetItems()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.wild_card_widget_item, "wild_card_widget_item"))
        listWidgetItems()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.small_full_horizontal_widget_item, "small_full_horizontal_widget_item"))
        listWidgetItems()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.text_widget_item, "text_widget_item"))
        listWidgetItems()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.banner_carousel_widget_item, "banner_carousel_widget_item"))
        listWidgetItems()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.loading_widget_item, "loading_widget_item"))
        listWidgetItems()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.compact_widget_item, "compact_widget_item"))
        listWidgetItems()?.addCellDefinition(ListControlCellDefinitionImpl(context, R.layout.wild_full_horizontal_card_widget_item, "wild_full_horizontal_card_widget_item"))

    }

    /**
     * The result is nullable, and the calls in this class guard it with a safe call.
     */
    override fun listWidgetItems(): ListControl<WidgetItemPackage>? {
        return controlManager.listControl(R.id.flexbox_widget)
    }
}
