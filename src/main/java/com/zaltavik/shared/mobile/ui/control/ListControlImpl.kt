/*
 * Binds a ListView to the ListControl contract. setData fills a lazily created ArrayAdapter on the
 * main thread, and every other method reads items back from that adapter, so selection, scrolling
 * and lookups return null or do nothing until setData has run with a non-null view. Row clicks and
 * selectRow pass the position and item to the row-selected listener. When the view is a
 * SlideAndDragListView, drag callbacks reorder adapter items and report the drop. The inner
 * adapter picks a cell definition and controller per item to build each row.
 */
package com.zaltavik.shared.mobile.ui.control

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zaltavik.models.utils.executeOnMainThread
import com.yydcdut.sdlv.Menu
import com.yydcdut.sdlv.SlideAndDragListView

class ListControlImpl<DATA>(control: ListView?) : ListControl<DATA>(control) {

    var listView: ListView? = null
    private var onRowSelectedListener: ListControl.OnRowSelectedListener? = null
    private var onDragAndDropListener: ListControl.OnDragAndDropListener? = null
    private var dragAndDropEnabled = false

    var adapter: ListControlArrayAdapter? = null
    private var draggedData: DATA? = null

    init {

        this.listView = control
        // The item comes from the adapter, so it is null before setData. notifyDataSetChanged runs
        // after the listener so every visible row is rebound through getView.
        listView?.onItemClickListener = AdapterView.OnItemClickListener {
            parent: AdapterView<*>, view: View, position: Int, id: Long ->

            if (onRowSelectedListener != null) {
                val data: DATA? = adapter?.getItem(position)
                onRowSelectedListener?.handleRowSelected(position, data)
            }

            adapter?.notifyDataSetChanged()

        }

        // Only the sliding list takes a menu; a plain ListView skips this.
        if (listView is SlideAndDragListView) {
            (listView as SlideAndDragListView).setMenu(Menu(true, 0))
        }

    }

    override fun setData(data: List<DATA>?) {
        Log.d("ListControlImpl", "setting data")

        // The adapter is created once and attached to the list. clear runs before the null check,
        // so null data leaves the list empty rather than keeping old rows.
        executeOnMainThread {
            if (adapter == null) {
                // With no list view the adapter stays null, and every later adapter call becomes a
                // no-op.
                adapter = listView?.getContext()?.let { ListControlArrayAdapter(it, android.R.layout.simple_list_item_1) }
                listView?.adapter = adapter
            }

            adapter?.clear()
            if (data != null) {
                adapter?.addAll(data)
            }

        }


    }

    override fun setOnRowSelectedListener(listener: ListControl.OnRowSelectedListener?) {
        onRowSelectedListener = listener

    }

    override fun setOnDragAndDropListener(listener: ListControl.OnDragAndDropListener?) {
        onDragAndDropListener = listener

    }

    /**
     * The listener is called directly here after moving the selection, without the
     * notifyDataSetChanged that a click triggers.
     */
    override fun selectRow(rowIndex: Int) {
        listView?.setSelection(rowIndex)

        if (onRowSelectedListener != null) {
            val data: DATA? = adapter?.getItem(rowIndex)
            onRowSelectedListener?.handleRowSelected(rowIndex, data)
        }
    }


    private var manualListScrollInitiated = false


    /**
     * getPosition finds the first equal item, and returns -1 when none is found, which skips the
     * scroll.
     */
    override fun scrollTo(data: DATA, animate: Boolean) {

        adapter?.also { adapter ->
            val position = adapter.getPosition(data)
            if (position >= 0) {
                listView?.smoothScrollToPosition(position)

            }
        }
    }

    private fun scrollToPosition(position: Int) {
        listView?.smoothScrollToPositionFromTop(position, 5)
    }

    /**
     * selectedItemPosition is negative when nothing is selected, so that case returns null.
     */
    override fun getSelectedData(): DATA? {

        val rowIndex = listView?.selectedItemPosition
        return if (rowIndex != null && rowIndex >= 0) {
            adapter?.getItem(rowIndex)
        } else {
            null
        }

    }

    /**
     * Only the listeners are cleared; the adapter and its items stay.
     */
    override fun reset() {
        onRowSelectedListener = null
        onDragAndDropListener = null
    }

    override fun bindWithTabControl(tabControl: TabControl?, comparator: ListItemTabComparator?) {
        TODO("To be implemented")
    }

    /**
     * Enabling installs the drag callbacks and disabling removes them. Either way the flag is
     * kept, and startDraggingRow checks it.
     */
    override fun setDragAndDropEnabled(enabled: Boolean) {
        dragAndDropEnabled = enabled

        if (enabled) {

            if (listView is SlideAndDragListView) {
                (listView as SlideAndDragListView).setOnDragDropListener(object : SlideAndDragListView.OnDragDropListener {

                    // The item is captured at drag start so the drop handler can reinsert and
                    // report it.
                    override fun onDragViewStart(beginPosition: Int) {
                        draggedData = adapter?.getItem(beginPosition)

                    }

                    // Each move shifts the item live. For example, moving from 2 to 3 removes the
                    // item at index 2 and inserts it at index 3.
                    override fun onDragDropViewMoved(fromPosition: Int, toPosition: Int) {

                        val data: DATA? = adapter?.getItem(fromPosition)
                        adapter?.remove(data)
                        adapter?.insert(data, toPosition)
                    }

                    // The captured item is removed by equality and reinserted at the final index.
                    // The listener is notified, then the capture is cleared for the next drag.
                    override fun onDragViewDown(finalPosition: Int) {
                        adapter?.remove(draggedData)
                        adapter?.insert(draggedData, finalPosition)

                        onDragAndDropListener?.handleDropped(finalPosition, draggedData)
                        draggedData = null
                    }
                })
            }

        } else {
            if (listView is SlideAndDragListView) {
                (listView as SlideAndDragListView).setOnDragDropListener(null)
            }
        }
    }

    override fun startDraggingRow(rowIndex: Int) {
        if (dragAndDropEnabled && listView is SlideAndDragListView) {
            (listView as SlideAndDragListView).startDrag(rowIndex)
            Log.d("ListControlImpl", "starting drag " + rowIndex)
        }
    }


    private class ViewHolder(var view: View) {

        var lastTouchedX: Float = 0.toFloat()
        var lastTouchedY: Float = 0.toFloat()
    }

    inner class ListControlArrayAdapter(context: Context, resourceId: Int) : ArrayAdapter<DATA>(context, resourceId) {

        /**
         * The view type is the chosen definition's index in getCellDefinitions. For example, with
         * definitions [A, B], if B is chosen the type is 1. Without a definition, ArrayAdapter's
         * default type is used.
         */
        override fun getItemViewType(position: Int): Int {
            val data = getItem(position)
            val cellDefinition = getCellDefinitionProvider()?.chooseCellDefinition(data, getCellDefinitions())
            return if (cellDefinition != null && getCellDefinitions().isNotEmpty()) {
                getCellDefinitions().indexOf(cellDefinition)
            } else {
                super.getItemViewType(position)
            }
        }

        /**
         * The count must exceed every index that getItemViewType can return, so it equals the
         * number of definitions.
         */
        override fun getViewTypeCount(): Int {
            return if (getCellDefinitions().isNotEmpty()) {
                getCellDefinitions().size
            } else {
                1
            }
        }


        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            val data = getItem(position)

            val cellDefinition = getCellDefinitionProvider()?.chooseCellDefinition(data, getCellDefinitions())
            if (cellDefinition != null) {


                (cellDefinition as ListControlCellDefinitionImpl).setup(parent)
                // A fresh cell is built on every call, even when convertView is later reused,
                // because its class decides reuse.
                val instantiatedCell = cellDefinition.cellInstance(0, position) as View?

                // Reuse the recycled view only when it has the same type as a fresh cell
                var resultView: View? = convertView
                if (convertView == null || instantiatedCell?.javaClass != convertView.javaClass) {
                    resultView = instantiatedCell
                }


                // A controller is looked up only for non-null items and binds the item into the
                // chosen view.
                var controller: ListControlCellController<DATA, View?>? = null
                if (data != null) {
                    controller = getCellControllerProvider()?.chooseController<View?>(data)
                }

                controller?.init(resultView, data)

                resultView?.invalidate()
                return resultView!!

            } else {

                // Without a cell definition, ArrayAdapter renders the row with simple_list_item_1.
                val view: View = super.getView(position, convertView, parent)
                return view
            }



        }
    }

}
