/*
 * Builds and keeps the scrollable root cell of a page and routes search filtering to the data
 * streams in a list. The list is handed to the bundle controller by reference, so both see the
 * same streams. The first setup asks the view for a cell and has the controller init it and then
 * update it. Later setups reuse the stored cell, push it again and prune zombie streams.
 */
package com.zaltavik.shared.mobile.screen.controller

import com.zaltavik.shared.mobile.screen.Dimens
import com.zaltavik.shared.mobile.screen.PageView
import com.zaltavik.shared.mobile.screen.cell.widget.BundleWidgetCell
import com.zaltavik.shared.mobile.screen.cell.widget.controller.BundleWidgetCellController
import com.zaltavik.shared.screen.datastream.CustomScreenDataStream
import com.zaltavik.shared.screen.page.ScrollablePage
import com.zaltavik.shared.screen.widget.WidgetPackage

class ScrollablePageController(
    private val scrollablePage: ScrollablePage,
    private val scrollablePageView: ScrollablePageView,
    private val widgetPackage: WidgetPackage,
    val dimens: Dimens
) : PageController(scrollablePage, scrollablePageView) {

    interface ScrollablePageView : PageView {
        fun createCell(): BundleWidgetCell
        fun pushCell(cell: BundleWidgetCell)
        fun emptyCell()
        fun setupOffsetForSearchBar()
    }

    companion object {
        const val ROOT_BLANK_WIDGET_FOR_SEARCH_SPACE_ID = "root_blank_for_search_view"
        const val ROOT_BUNDLE_WIDGET_DATA_STREAM_ID = "root_data_stream"
        const val ROOT_BUNDLE_WIDGET_ID = "root"
    }

    var cell: BundleWidgetCell? = null

    val childrenDataStreams = mutableListOf<CustomScreenDataStream<*>>()
    val controller = BundleWidgetCellController(
        scrollablePage,
        childrenDataStreams,
        dimens
    )

    override fun setup(forceReload: Boolean) {
        if(scrollablePage.searchable)
            scrollablePageView.setupOffsetForSearchBar()

        // already created, push again
        if(cell != null) {
            // A non-null cell means setup already ran; forceReload only decides whether the
            // widgets are refreshed before the same cell is pushed.
            if(forceReload)
                controller.update(cell, widgetPackage)
            scrollablePageView.pushCell(cell!!)
            cleanupZombiesInDataStreams()
            // new page, create the root cell
        } else {
            cell = scrollablePageView.createCell()
            controller.init(cell, widgetPackage)
            controller.update(cell, widgetPackage)
        }
    }

    override fun filter(searchKeywords: String?) {
        // Iterating a copy lets the stream list change during the loop; null or empty keywords
        // clear each stream's filter instead of filtering.
        childrenDataStreams.toList().forEach {
            if (searchKeywords.isNullOrEmpty())
                it.emptyFilter()
            else
                it.filter(searchKeywords)
        }
    }

    override fun notifySearchIsDone() {
        // Cleanup...Clean it up... CLEANUPPPPP
        cleanupZombiesInDataStreams()
    }

    /**
     * The cell field stays set, so a later setup takes the reuse path with this same cell.
     */
    override fun destroy() {
        controller.release(cell, widgetPackage)
        scrollablePageView.emptyCell()
    }

    private fun cleanupZombiesInDataStreams() {
        // Looping over a copy matters because removing from childrenDataStreams while iterating it
        // directly would throw ConcurrentModificationException.
        val toBeCleaned = childrenDataStreams.toMutableList()
        toBeCleaned.forEach {
            if(it.isZombie)
                childrenDataStreams.remove(it)
        }
    }
}
