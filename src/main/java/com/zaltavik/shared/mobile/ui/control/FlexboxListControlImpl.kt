/*
 * Fills a flexbox layout with one cell view per data item, on the main thread. For each item, the
 * provider picks a cell definition and a controller. The definition creates the view, the
 * controller initialises and updates it with the item, and the view is appended.
 */
package com.zaltavik.shared.mobile.ui.control

import android.view.View

import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.zaltavik.models.utils.executeOnMainThread

class FlexboxListControlImpl<DATA>(control: FlexboxLayout?) : ListControl<DATA>(control) {
    var control: FlexboxLayout? = control

    override fun setData(data: List<DATA>?) {
        executeOnMainThread {
            // Null or empty data just clears the layout and stops.
            if (data.isNullOrEmpty()) {
                control?.removeAllViews()
                return@executeOnMainThread
            }

            control?.removeAllViews()

            data.forEach {
                // The definition is chosen per item from the registered definitions and then bound
                // to this layout before it creates a view.
                val impl = getCellDefinitionProvider()?.chooseCellDefinition(it, getCellDefinitions()) as ListControlCellDefinitionImpl
                impl.setup(control)
                val view = impl.cellInstance(0, 0) as View?
                val vc = getCellControllerProvider()?.chooseController<View?>(it)

                // Init and update both receive the same freshly created view and item, in that
                // order.
                vc?.init(view, it)
                vc?.update(view, it)

                control?.addView(view as View)

                // A single cell is aligned to the start, several cells are centered
                if (control?.childCount == 1) {
                    control?.justifyContent = JustifyContent.FLEX_START
                } else {
                    control?.justifyContent = JustifyContent.CENTER
                }
            }
        }
    }
}
