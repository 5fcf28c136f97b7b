/*
 * Hosts one bundle widget cell inside a pull-to-refresh layout and acts as the scrollable page
 * view for its controller. The single-context constructor inflates the page layout itself, but the
 * attribute constructor does not. Both constructors record the default progress offsets, so the
 * search-bar adjustment always starts from them. createCell and pushCell put cells into the
 * scrollable_page_container frame, and emptyCell clears it.
 */
package com.zaltavik.shared.mobile.screen

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.screen.cell.widget.BundleWidgetCell
import com.zaltavik.shared.mobile.screen.cell.widget.BundleWidgetCellImpl
import com.zaltavik.shared.mobile.screen.controller.ScrollablePageController
import com.zaltavik.shared.mobile.ui.control.RecyclerViewListControlImpl

class ScrollablePageViewImpl : SwipeRefreshLayout, ScrollablePageController.ScrollablePageView {
    private val startOffset: Int
    private val endOffset: Int

    constructor(context: Context) : super(context) {
        val view = LayoutInflater.from(context).inflate(R.layout.scrollable_page, null)
        // Passing -1 for both dimensions is MATCH_PARENT, so the inflated page fills this layout.
        view.layoutParams = ViewGroup.LayoutParams(-1, -1)
        addView(view)

        // The offsets are captured once, so repeated setupOffsetForSearchBar calls do not add up:
        // with start 0, bar 56 and margin 8, the start is always 64.
        startOffset = progressViewStartOffset
        endOffset = progressViewEndOffset
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        startOffset = progressViewStartOffset
        endOffset = progressViewEndOffset
    }

    override fun setupOffsetForSearchBar() {
        val toolBarHeight = resources.getDimensionPixelSize(R.dimen.search_bar_height)
        val margin = resources.getDimensionPixelSize(R.dimen.search_bar_margin)
        setProgressViewOffset(false, startOffset + toolBarHeight + margin, endOffset + toolBarHeight + margin)
    }

    override fun createCell(): BundleWidgetCell {
        val cell = BundleWidgetCellImpl(context)
        (cell.listWidget() as? RecyclerViewListControlImpl)?.recycleViews(false)

        // The cell is added next to any children already there, unlike pushCell, and the !! throws
        // when no container view is found.
        findViewById<FrameLayout>(R.id.scrollable_page_container)!!.addView(cell as View)
        return cell
    }

    override fun pushCell(cell: BundleWidgetCell) {
        emptyCell()
        (cell as? BundleWidgetCellImpl)?. let {
            findViewById<FrameLayout>(R.id.scrollable_page_container)!!.addView(it as View)
        }
    }

    override fun emptyCell() {
        findViewById<FrameLayout>(R.id.scrollable_page_container)!!.removeAllViews()
    }

    override fun setOnrefreshListener(listener: PageView.OnRefreshListener) {
        setOnRefreshListener {
            listener.onRefreshListener()
        }
    }
}
