/*
 * Connects a RecyclerView to the ListControl contract through a ListAdapter that diffs rows by
 * `sameEntity` for identity and by equality for content. Cell views come from the cell definition
 * the provider picks for each item, and a per-row controller is chosen, initialised and updated on
 * bind, then released on recycle. The outer class keeps the selected index, and the adapter reads
 * it when binding. Before `setData` or `addData` submits a new list, it stores a snapshot of the
 * old one. On the next bind, the adapter uses that snapshot to move its position-keyed controller
 * and nested-scroll maps to the rows' new positions.
 */
package com.zaltavik.shared.mobile.ui.control

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.shared.ui.control.RecyclableElement

/**
 * When `recycleViews` is false, `setData` sets the view cache size to the list size, or to
 * `DEFAULT_CACHE_SIZE` for a null or empty list.
 */
class RecyclerViewListControlImpl<DATA : RecyclableElement<DATA>>(
    private val recyclerView: RecyclerView,
    private var recycleViews: Boolean = true
) :
    ListControl<DATA>(recyclerView) {
    val adapter = Adapter()
    private var onRowSelectedListener: OnRowSelectedListener? = null
    /**
     * An index into `adapter.currentList`, where -1 means nothing is selected. The adapter
     * compares against it when binding to set each row's `isSelected`.
     */
    private var selectedItemPosition = -1
    private var positionReachedListener: OnPositionReachedListener? = null
    /**
     * On every scroll-state change, reports the end of the list if the view can scroll neither
     * right nor down. It can therefore fire more than once while the list stays at its end.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            if (!recyclerView.canScrollHorizontally(1)
                && !recyclerView.canScrollVertically(1)
            ) {
                this@RecyclerViewListControlImpl.positionReachedListener?.handleEndOfListReached()
            }
        }
    }

    init {
        executeOnMainThread { recyclerView.adapter = adapter }
    }

    override fun setData(data: List<DATA>?) {
        // The copy is taken before posting, so changes the caller makes to its list later do not
        // alter what gets submitted.
        val dataCopy = data?.toList()
        executeOnMainThread {
            if (!recycleViews) {
                recyclerView.setItemViewCacheSize(
                    if (data?.isNotEmpty() == true) data.size
                    else DEFAULT_CACHE_SIZE
                )
            }

            val oldData = adapter.currentList.toList()

            // `setOldData` appends to a buffer that `cleanUpControllers` consumes on the next
            // bind. It is only filled when the list really changes.
            if (dataCopy != oldData) {
                adapter.setOldData(oldData)
            }
            adapter.submitList(dataCopy)
        }
    }

    /**
     * Appends to the current list. For example, current [a, b] plus [c] submits [a, b, c] and
     * records [a, b] as the old data. Null or empty input does nothing.
     */
    override fun addData(data: List<DATA>?) {
        executeOnMainThread {
            if (!data.isNullOrEmpty()) {
                val oldData = adapter.currentList.toList()
                val newData = adapter.currentList.toMutableList()
                newData.addAll(data)
                adapter.setOldData(oldData)
                adapter.submitList(newData)
            }
        }
    }

    override fun setDragAndDropEnabled(enabled: Boolean) {
        // NOT SUPPORTED.
    }

    override fun setOnRowSelectedListener(listener: OnRowSelectedListener?) {
        onRowSelectedListener = listener
    }

    override fun setOnDragAndDropListener(listener: OnDragAndDropListener?) {
        // NOT SUPPORTED.
    }

    override fun selectRow(rowIndex: Int) {
        val previousPosition = selectedItemPosition
        selectedItemPosition = rowIndex
        // Rebinds the previously selected row so that `onBindViewHolder` clears its selected
        // state. The check skips -1, a repeat selection and indexes past the end.
        if (previousPosition >= 0 && previousPosition != rowIndex && previousPosition < adapter.itemCount) {
            adapter.notifyItemChanged(previousPosition)
        }
        // `rowIndex` must be a valid index in `currentList`, otherwise this lookup throws.
        onRowSelectedListener?.handleRowSelected(rowIndex, adapter.currentList[rowIndex])
    }

    override fun deselect() {
        // Only resets the index. Rows keep their current `isSelected` until they are rebound.
        selectedItemPosition = -1
    }

    override fun startDraggingRow(rowIndex: Int) {
        // NOT SUPPORTED.
    }

    /**
     * `getOrNull` turns the -1 "no selection" value into null.
     */
    override fun getSelectedData(): DATA? = adapter.currentList.getOrNull(selectedItemPosition)

    override fun reset() {
        onRowSelectedListener = null
        selectedItemPosition = -1
        adapter.clear()
    }

    override fun bindWithTabControl(tabControl: TabControl?, comparator: ListItemTabComparator?) {
        TODO("to be implemented")
    }

    override fun scrollTo(data: DATA, animate: Boolean) {
        val position = adapter.getPosition(data)
        // A negative position means `getPosition` found no equal item, so no scroll happens.
        if (position < 0) return
        if (animate)
            recyclerView.smoothScrollToPosition(position)
        else
            recyclerView.scrollToPosition(position)
    }

    /**
     * The scroll listener is added only when moving from no listener to one, and removed when null
     * is passed. For example, setting A adds it, replacing A with B leaves it alone, and passing
     * null removes it.
     */
    override fun setOnPositionReachedListener(listener: OnPositionReachedListener?) {
        if (positionReachedListener == null) {
            recyclerView.addOnScrollListener(scrollListener)
        }
        positionReachedListener = listener
        if (listener == null) {
            recyclerView.removeOnScrollListener(scrollListener)
        }
    }

    fun findFirstVisiblePosition(): Int = findFirstVisiblePosition(recyclerView)

    /**
     * Passing true restores `DEFAULT_CACHE_SIZE` at once. Passing false takes effect only at the
     * next `setData`.
     */
    fun recycleViews(recycle: Boolean) {
        recycleViews = recycle
        if (recycle) {
            recyclerView.setItemViewCacheSize(DEFAULT_CACHE_SIZE)
        }
    }

    private fun handleRowSelected(position: Int) {
        selectRow(position)
    }

    /**
     * Returns the first completely visible item for linear and grid managers, and the first span's
     * first visible item for staggered grids. It returns -1 for other or missing layout managers.
     */
    private fun findFirstVisiblePosition(recyclerView: RecyclerView): Int = when (val layoutManager = recyclerView.layoutManager) {
        is GridLayoutManager -> layoutManager.findFirstCompletelyVisibleItemPosition()
        is LinearLayoutManager -> layoutManager.findFirstCompletelyVisibleItemPosition()
        is StaggeredGridLayoutManager -> layoutManager.findFirstVisibleItemPositions(null)[0]
        else -> -1
    }

    companion object {
        private const val DEFAULT_CACHE_SIZE = 2
    }

    inner class Adapter(private val adapterDiffTool: AdapterDiffTool = AdapterDiffTool()) : ListAdapter<DATA, ViewHolder>(adapterDiffTool) {

        /**
         * The view type is the chosen definition's index in `getCellDefinitions()`, which
         * `onCreateViewHolder` uses to find the definition again. Without a choice it falls back
         * to the default type.
         */
        override fun getItemViewType(position: Int): Int {
            val definition = getCellDefinitionProvider()?.chooseCellDefinition(getItem(position), getCellDefinitions()) as ListControlCellDefinitionImpl?
            if (definition != null && getCellDefinitions().isNotEmpty()) {
                return getCellDefinitions().indexOf(definition)
            }
            return super.getItemViewType(position)
        }

        /**
         * The list as it was before the last submit, read once by `cleanUpControllers` to remap
         * the maps below.
         */
        private var dataBeforeSubmit: ArrayList<DATA> = arrayListOf()
        /**
         * Maps a row position to the first visible position its nested RecyclerView showed when it
         * was recycled.
         */
        private var positionList: MutableMap<Int, Int> = mutableMapOf()
        /**
         * Maps a row position to the horizontal pixel offset inside that first visible nested
         * item.
         */
        private var offsetList: MutableMap<Int, Int> = mutableMapOf()

        private var controllers: MutableMap<Int, ListControlCellController<DATA, View>> = mutableMapOf()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

            // Any `viewType` without a matching definition ends in the `AssertionError`.
            if (viewType < getCellDefinitions().size) {
                (getCellDefinitions()[viewType] as ListControlCellDefinitionImpl?)?.let { definition ->
                    definition.setup(parent)
                    return ViewHolder(definition.cellInstance(-1, -1) as View)
                }
            }
            throw AssertionError("definition is null")
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The remap must run before the maps are read below, so that state saved under old
            // positions follows the moved items.
            cleanUpControllers()
            if (position < currentList.size) {
                val item = currentList[position]
                val controller = getCellControllerProvider()?.chooseController<View>(item)
                controller?.let { controllers[position] = it }
                controller?.init(holder.listControlCell, item)
                controller?.update(holder.listControlCell, item)
                val index = positionList.getOrDefault(position, -1)
                if (index >= 0 && holder.listControlCell is RecyclerView) {
                    val layoutManager = holder.listControlCell.layoutManager
                    if (layoutManager is LinearLayoutManager) {
                        // Restores the nested list's scroll position. For example, a saved index 3
                        // and offset 40 becomes `scrollToPositionWithOffset(2, -40)`.
                        layoutManager.scrollToPositionWithOffset(index - 1, -offsetList.getOrDefault(position, 0))
                    }
                }
            }
            holder.listControlCell.isSelected = position == selectedItemPosition
        }

        override fun onViewRecycled(holder: ViewHolder) {
            // The position is read before `super.onViewRecycled`, because the maps and
            // `controllers` are keyed by it.
            val position = holder.bindingAdapterPosition

            if (holder.listControlCell is RecyclerView) {
                val index = findFirstVisiblePosition(holder.listControlCell)
                var offset = 0
                holder.listControlCell.adapter?.let {
                    val imageNumber = it.itemCount
                    // Estimates a uniform item width from the total scroll range. For example, a
                    // range of 3000 over 5 items gives a width of 600, so a scroll offset of 1450
                    // saves an offset of 250.
                    val imageWidth = if (imageNumber > 0) holder.listControlCell.computeHorizontalScrollRange() / imageNumber else 0
                    if (imageWidth > 0) offset = holder.listControlCell.computeHorizontalScrollOffset() % imageWidth
                }

                if (index >= 0) {
                    positionList[position] = index
                    offsetList[position] = offset
                }
            }

            super.onViewRecycled(holder)
            // Releases the controller that was stored for this position in `onBindViewHolder`.
            controllers[position]?.release(holder.listControlCell, currentList[position])
        }

        fun clear() {
            submitList(null)
        }

        fun setOldData(oldData: List<DATA>) {
            dataBeforeSubmit.addAll(oldData)
        }

        /**
         * Does a linear scan by equality and returns the last matching index, or -1 if there is no
         * match.
         */
        fun getPosition(data: DATA): Int {
            var ret = -1
            currentList.withIndex().forEach {
                if (it.value == data) ret = it.index
            }
            return ret
        }

        /**
         * Each new item takes the controller and saved scroll state of the first old item with the
         * same entity. For example, old [a, b] and new [b, a, c] move index 1 to 0 and index 0 to
         * 1, and c gets nothing. Entries that no new item claims are dropped.
         */
        private fun cleanUpControllers() {
            if (dataBeforeSubmit.isNotEmpty()) {
                if (currentList.isEmpty()) {
                    controllers.clear()
                    positionList.clear()
                    offsetList.clear()
                } else {
                    val newPositionList = mutableMapOf<Int, Int>()
                    val newOffsetList = mutableMapOf<Int, Int>()
                    val newControllers = mutableMapOf<Int, ListControlCellController<DATA, View>>()
                    currentList.withIndex().forEach { newList ->
                        dataBeforeSubmit.forEachIndexed { index, oldItem ->
                            if (adapterDiffTool.areItemsTheSame(newList.value, oldItem)) {
                                controllers.remove(index)?.let { controller ->
                                    newControllers[newList.index] = controller
                                    // Scroll state is carried over only when a controller existed
                                    // at the old index.
                                    positionList.remove(index)?.let { newPositionList[newList.index] = it }
                                    offsetList.remove(index)?.let { newOffsetList[newList.index] = it }
                                }
                                // Returns from the outer `forEach` lambda, so the scan stops at
                                // the first matching old item and moves on to the next new item.
                                return@forEach
                            }
                        }
                    }
                    controllers = newControllers
                    positionList = newPositionList
                    offsetList = newOffsetList
                }
                // Emptying the buffer makes later binds skip the remap until the next submit
                // records old data.
                dataBeforeSubmit = arrayListOf()
            }
        }
    }

    inner class AdapterDiffTool : DiffUtil.ItemCallback<DATA>() {
        override fun areItemsTheSame(oldItem: DATA, newItem: DATA): Boolean {
            return oldItem.sameEntity(newItem)
        }

        override fun areContentsTheSame(oldItem: DATA, newItem: DATA): Boolean {
            // A row whose content is unequal but that is the same entity is rebound in place
            // rather than treated as removed and inserted.
            return oldItem == newItem
        }
    }

    inner class ViewHolder(val listControlCell: View) :
        RecyclerView.ViewHolder(listControlCell) {
        init {
            listControlCell.setOnClickListener {
                // The clicked row shows as selected at once, then `selectRow` clears the previous
                // row and notifies the listener.
                listControlCell.isSelected = true
                handleRowSelected(bindingAdapterPosition)
            }
        }
    }
}
