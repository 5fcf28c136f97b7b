/*
 * Base class for list controls over rows of type DATA. It keeps the registered cell definitions,
 * the provider that picks a definition for a row, the provider that picks a controller, and the
 * selected row data. The nested interfaces let a subclass choose a definition from the registered
 * list for each item, create the cell with cellInstance, and drive the cell through a controller's
 * init, update and release. The list operations at the end are open and do nothing by default, and
 * getData returns null, so the real behaviour comes from subclasses.
 */
package com.zaltavik.shared.mobile.ui.control

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

abstract class ListControl<DATA>(control: View?) : NativeControl(control) {

    private var cellDefinitionProvider: ListControlCellDefinitionProvider<DATA>? = null
    private var cellControllerProvider: ListControlCellControllerProvider<DATA>? = null

    private val cellDefinitions = mutableListOf<ListControlCellDefinition>()

    /**
     * Returns the live list, so adding or removing items through it changes the registered
     * definitions directly.
     */
    fun getCellDefinitions(): MutableList<ListControlCellDefinition> {
        return cellDefinitions
    }

    fun getCellDefinitionProvider(): ListControlCellDefinitionProvider<DATA>? {
        return cellDefinitionProvider
    }

    fun setCellDefinitionProvider(cellDefinitionProvider: ListControlCellDefinitionProvider<DATA>?) {
        this.cellDefinitionProvider = cellDefinitionProvider
    }

    fun getCellControllerProvider(): ListControlCellControllerProvider<DATA>? {
        return cellControllerProvider
    }

    fun setCellControllerProvider(cellControllerProvider: ListControlCellControllerProvider<DATA>?) {
        this.cellControllerProvider = cellControllerProvider
    }

    /**
     * Returns the same list as getCellDefinitions, typed as read-only.
     */
    open fun getAllCellDefinitions(): List<ListControlCellDefinition> {
        return cellDefinitions
    }

    open fun addCellDefinition(definition: ListControlCellDefinition) {
        cellDefinitions.add(definition)
    }

    /**
     * Writes the same field as setCellControllerProvider, so callers of the plain setter bypass
     * any override of this method. The definition provider setters below work the same way.
     */
    open fun setListControlCellControllerProvider(provider: ListControlCellControllerProvider<DATA>?) {
        cellControllerProvider = provider
    }

    open fun setListControlCellDefinitionProvider(provider: ListControlCellDefinitionProvider<DATA>?) {
        cellDefinitionProvider = provider
    }

    interface ListControlCellDefinition {
        fun <CELL> cellInstance(sectionIndex: Int, rowIndex: Int): CELL
        fun getId(): String?
    }

    interface ListControlCellController<DATA, CELL> {
        fun init(cell: CELL?, data: DATA?)
        fun update(cell: CELL?, data: DATA?)
        fun release(cell: CELL?, data: DATA?)
    }

    private var selectedData: DATA? = null

    open fun getSelectedData(): DATA? {
        return selectedData
    }

    class ListControlCellDefinitionImpl(private val context: Context, private val layoutId: Int, private val id: String): ListControlCellDefinition {

        /**
         * Used only for layout params during inflation. It stays null until setup is called, and
         * inflating with a null parent drops the root layout's params.
         */
        private var parentToUse: ViewGroup? = null

        fun getLayoutId(): Int {
            return layoutId
        }

        override fun getId(): String {
            return id
        }

        fun setup(parent: ViewGroup?) {
            parentToUse = parent
        }

        /**
         * Each call inflates a new view and ignores the section and row indices; attachToRoot
         * false keeps the view out of the parent. The cast is unchecked, so CELL must be a View
         * type, or the caller fails with a ClassCastException where it uses the result.
         */
        override fun <CELL> cellInstance(sectionIndex: Int, rowIndex: Int): CELL {
            return LayoutInflater.from(context).inflate(layoutId, parentToUse, false) as CELL
        }
    }

    interface ListControlCellDefinitionProvider<DATA> {
        /**
         * Choose cell definition for the data
         * @param data data for the row
         * @param definitions list of user predefined cell definitions that can be chosen for the data.
         *
         * @return the cell definition for the data or null if nothing applies
         */
        fun chooseCellDefinition(data: DATA?, definitions: List<ListControlCellDefinition>?) : ListControlCellDefinition?
    }

    interface ListControlCellControllerProvider<DATA> {
        fun <CELL> chooseController(data: DATA): ListControlCellController<DATA, CELL>?
    }

    interface ListControlDatasource<DATA> {
        fun getCount() : Int
        fun getData(index: Int): DATA?
    }

    interface OnDragAndDropListener {
        fun handleDropped(finalPosition: Int, data: Any?)
    }

    interface OnRowSelectedListener {
        fun handleRowSelected(index: Int, data: Any?)
    }

    interface OnPositionReachedListener {
        fun handleEndOfListReached()
    }

    interface ListItemTabComparator {
        fun isListItemEqualsTab(listItem: Any, tab: TabControl.Tab): Boolean
    }

    open fun bindWithTabControl(tabControl: TabControl?, comparator: ListItemTabComparator?) {}

    open fun getData(): List<DATA>? { return null }
    open fun setData(data: List<DATA>?) {}
    open fun addData(data: List<DATA>?) {}
    open fun setDragAndDropEnabled(enabled: Boolean) {}
    open fun setOnDragAndDropListener(listener: OnDragAndDropListener?) {}
    open fun setOnRowSelectedListener(listener: OnRowSelectedListener?) {}
    open fun setOnPositionReachedListener(listener: OnPositionReachedListener?) {}
    open fun selectRow(rowIndex: Int) {}
    open fun startDraggingRow(rowIndex: Int) {}
    open fun deselect() {}
    open fun scrollTo(data: DATA, animate: Boolean) {}
}
