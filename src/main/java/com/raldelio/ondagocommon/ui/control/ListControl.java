/*
 * Data-bound native list contract. Cell definitions are registered by id; for each data item a
 * definition provider picks among them and a controller provider picks the controller whose update
 * fills the cell with that item. Selection, drag and drop, scrolling to an item and binding to a
 * tab control complete it.
 */
package com.raldelio.ondagocommon.ui.control;

import java.util.List;

public interface ListControl<DATA> extends NativeControl {
    /**
     * Identifies a cell kind by id and creates cells at a given width and height.
     */
    interface ListControlCellDefinition {
        String getId();
        ListControlCell cellInstance(int width, int height);
    }
    interface ListControlDatasource<DATA> {
        DATA getData(int row);
        int getCount();
    }
    /**
     * Marker type with no members, used only to type cells for controllers.
     */
    interface ListControlCell {

    }

    interface ListControlCellDefinitionProvider<DATA> {
        ListControlCellDefinition chooseCellDefinition(DATA data, List<ListControlCellDefinition> cellDefinitions);
    }

    /**
     * Tells bindWithTabControl which tab corresponds to a list item.
     */
    interface ListItemTabComparator {
        boolean isListItemEqualsTab(Object listItem, TabControl.Tab tab);
    }

    interface ListControlCellControllerProvider<DATA> {
        ListControlCellController<DATA, ?> chooseController(DATA data);
    }

    interface ListControlCellController<DATA, CELL extends ListControlCell> {
        void update(CELL cell, DATA data);
    }

    void addCellDefinition(ListControlCellDefinition listCellDefinition);

    void setListControlCellControllerProvider(ListControlCellControllerProvider<DATA> provider);
    void setListControlCellDefinitionProvider(ListControlCellDefinitionProvider<DATA> provider);

    void setData(List<DATA> data);

	void selectRow(int row);

    DATA getSelectedData();

    interface OnRowSelectedListener {
        void handleRowSelected(int row, Object data);
    }
    interface OnDragAndDropListener {
        void handleDropped(int row, Object data);
    }

    void setOnRowSelectedListener(OnRowSelectedListener listener);

    void startDraggingRow(int row);

    void setOnDragAndDropListener(OnDragAndDropListener listener);

    void setDragAndDropEnabled(boolean enabled);

    void bindWithTabControl(TabControl tabControl, ListItemTabComparator itemTabComparator);

    void scrollTo(DATA data);

}
