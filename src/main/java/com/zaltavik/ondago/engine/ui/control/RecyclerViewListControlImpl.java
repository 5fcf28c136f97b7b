/*
 * Adapts a RecyclerView to the ListControl contract: the data list and the registered cell
 * definitions live in this class and are read directly by the inner adapter. setData swaps the
 * items and notifies the adapter, getItemViewType maps each item to a definition index,
 * onCreateViewHolder builds a cell from that definition, and onBindViewHolder fills it through the
 * chosen controller and wires the tap. bindWithTabControl keeps a TabControl and the list in step
 * in both directions, using two flags so that a scroll caused by a tab change and a tab change
 * caused by a scroll do not trigger each other.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.TabControl;
import com.zaltavik.ondago.engine.utils.AsyncUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * ListControl on a RecyclerView. Rows come from the cell definitions chosen per item by the
 * definition provider (the view type is the definition's index) and are filled by the controllers.
 * A tap on a row selects it. Drag and drop is not supported. Without a layout manager the list
 * is laid out vertically.
 */
public class RecyclerViewListControlImpl<DATA> extends BaseNativeControl implements ListControl<DATA> {

    private final RecyclerView recyclerView;
    private final ListControlAdapter adapter = new ListControlAdapter();
    private final List<DATA> items = new ArrayList<>();
    /**
     * A definition's position here is its view type, so all definitions should be added before
     * rows are shown and never reordered.
     */
    private final List<ListControlCellDefinition> cellDefinitions = new ArrayList<>();
    private ListControlCellDefinitionProvider<DATA> cellDefinitionProvider;
    private ListControlCellControllerProvider<DATA> cellControllerProvider;
    private OnRowSelectedListener onRowSelectedListener;
    private OnDragAndDropListener onDragAndDropListener;
    /**
     * -1 means no row is selected; setData resets it.
     */
    private int selectedPosition = -1;
    private String id;
    /**
     * True from the moment a touch drag starts until that scroll settles.
     */
    private boolean manualListScrollInitiated;
    /**
     * Tab chosen by the list-to-tab sync; the next tab change that finds a matching item consumes
     * it instead of scrolling.
     */
    private TabControl.Tab selectedTabByScroll;

    public RecyclerViewListControlImpl(RecyclerView recyclerView) {
        super(recyclerView);
        this.recyclerView = recyclerView;
        // A layout manager set by the caller is kept, but the list-to-tab sync only works when it
        // is a LinearLayoutManager.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }
        recyclerView.setAdapter(adapter);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void addCellDefinition(ListControlCellDefinition listCellDefinition) {
        cellDefinitions.add(listCellDefinition);
    }

    @Override
    public void setListControlCellControllerProvider(ListControlCellControllerProvider<DATA> provider) {
        this.cellControllerProvider = provider;
    }

    @Override
    public void setListControlCellDefinitionProvider(ListControlCellDefinitionProvider<DATA> provider) {
        this.cellDefinitionProvider = provider;
    }

    @Override
    public void setData(final List<DATA> data) {
        // The list is copied before switching threads, so later changes by the caller do not
        // reach the adapter. Null data leaves the list empty.
        final List<DATA> dataCopy = data != null ? new ArrayList<>(data) : new ArrayList<DATA>();
        // Clearing, refilling and notifying happen together in one runnable, so the adapter never
        // sees the new items without the matching notify.
        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                items.clear();
                items.addAll(dataCopy);
                selectedPosition = -1;
                adapter.notifyDataSetChanged();
            }
        }, recyclerView.getContext());
    }

    @Override
    public void selectRow(int row) {
        // row must index an existing item, since items.get reads it when a listener is set; the
        // listener is told exactly as for a tap.
        selectedPosition = row;
        recyclerView.scrollToPosition(row);
        if (onRowSelectedListener != null) {
            onRowSelectedListener.handleRowSelected(row, items.get(row));
        }
    }

    @Override
    public DATA getSelectedData() {
        // Guards against an index set through selectRow that does not fit the current items.
        if (selectedPosition >= 0 && selectedPosition < items.size()) {
            return items.get(selectedPosition);
        }
        return null;
    }

    @Override
    public void setOnRowSelectedListener(OnRowSelectedListener listener) {
        this.onRowSelectedListener = listener;
    }

    @Override
    public void startDraggingRow(int row) {
        // Drag and drop is not supported by this list.
    }

    @Override
    public void setOnDragAndDropListener(OnDragAndDropListener listener) {
        this.onDragAndDropListener = listener;
    }

    @Override
    public void setDragAndDropEnabled(boolean enabled) {
        // Drag and drop is not supported by this list.
    }

    @Override
    public void bindWithTabControl(final TabControl tabControl, final ListItemTabComparator comparator) {
        // Tab to list: scroll to the first item matching the new tab, unless the tab was just
        // picked by scrolling the list.
        tabControl.addOnSelectedTabChangeListener(new TabControl.OnSelectedTabChangedListener() {
            @Override
            public void onSelectedTabChanged(TabControl.Tab selectedTab) {
                // Example: with items [A1, A2, B1], tab B scrolls to position 2; only the first
                // matching item counts.
                for (int i = 0; i < items.size(); i++) {
                    if (comparator.isListItemEqualsTab(items.get(i), selectedTab)) {
                        // Skipped while the user is dragging, or when this tab change was itself
                        // caused by the list scroll.
                        if (!manualListScrollInitiated && selectedTabByScroll == null) {
                            recyclerView.smoothScrollToPosition(i);
                        }
                        selectedTabByScroll = null;
                        return;
                    }
                }
            }
        });

        // List to tab: once a scroll started by touch ends, the tab follows the first visible item.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                // Only a touch drag sets the flag; smoothScrollToPosition never does, so scrolls
                // started from a tab change are not fed back to the tabs.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    manualListScrollInitiated = true;
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE && manualListScrollInitiated) {
                    RecyclerView.LayoutManager layoutManager = view.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        int firstVisibleItemIndex = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                        // findFirstVisibleItemPosition returns NO_POSITION (-1) when nothing is
                        // laid out, hence the range check.
                        if (firstVisibleItemIndex >= 0 && firstVisibleItemIndex < items.size()) {
                            DATA listItem = items.get(firstVisibleItemIndex);
                            List<TabControl.Tab> tabs = tabControl.getTabs();
                            for (int i = 0; i < tabs.size(); i++) {
                                TabControl.Tab tab = tabs.get(i);
                                // The loop does not stop at a match, so when several tabs match
                                // the item the last of them ends up selected.
                                if (comparator.isListItemEqualsTab(listItem, tab) && !tab.equals(tabControl.getSelectedTab())) {
                                    tabControl.selectTab(i);
                                    // While selectTab runs the drag flag is still true, so a
                                    // listener fired from inside it does not scroll; this field
                                    // covers a change reported after the flag is cleared.
                                    selectedTabByScroll = tab;
                                }
                            }
                        }
                    }
                    manualListScrollInitiated = false;
                }
            }
        });
    }

    @Override
    public void scrollTo(DATA data) {
        // Found with equals, first occurrence only; an item not in the list is ignored.
        int position = items.indexOf(data);
        if (position >= 0) {
            recyclerView.smoothScrollToPosition(position);
        }
    }

    @Override
    public void show(boolean animated) {
        // The animated flag is ignored here and in hide.
        recyclerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Only the listeners are dropped; data, cell definitions and providers stay.
     */
    @Override
    public void reset() {
        onRowSelectedListener = null;
        onDragAndDropListener = null;
    }

    /**
     * Inflates layoutId, whose root view must implement ListControlCell, inside the list being
     * filled (without attaching it).
     */
    public static class ListControlCellDefinitionImpl<DATA> implements ListControlCellDefinition {

        private final int layoutId;
        private final String id;
        private final Context context;
        /**
         * Set by the adapter just before cellInstance; inflating against this parent without
         * attaching gives the cell the parent's layout params.
         */
        private ViewGroup parentToUse;

        public ListControlCellDefinitionImpl(Context context, int layoutId, String id) {
            this.context = context;
            this.layoutId = layoutId;
            this.id = id;
        }

        public int getLayoutId() {
            return layoutId;
        }

        @Override
        public String getId() {
            return id;
        }

        public void setup(ViewGroup parentToUse) {
            this.parentToUse = parentToUse;
        }

        @Override
        public ListControlCell cellInstance(int width, int height) {
            // width and height are not used; a root view that is not a ListControlCell fails with
            // a ClassCastException.
            return (ListControlCell) LayoutInflater.from(context).inflate(layoutId, parentToUse, false);
        }
    }

    /**
     * Without a provider every item uses the first definition; with none registered the result is
     * null.
     */
    private ListControlCellDefinition cellDefinitionFor(DATA data) {
        if (cellDefinitionProvider != null) {
            return cellDefinitionProvider.chooseCellDefinition(data, cellDefinitions);
        }
        return cellDefinitions.isEmpty() ? null : cellDefinitions.get(0);
    }

    private static class CellViewHolder extends RecyclerView.ViewHolder {
        CellViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class ListControlAdapter extends RecyclerView.Adapter<CellViewHolder> {

        @Override
        public int getItemViewType(int position) {
            ListControlCellDefinition definition = cellDefinitionFor(items.get(position));
            // Example: with definitions [header, row] and the provider picking row, the view type
            // is 1. A null or unregistered definition falls back to type 0.
            int index = definition != null ? cellDefinitions.indexOf(definition) : -1;
            return Math.max(index, 0);
        }

        @NonNull
        @Override
        public CellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // viewType only exceeds the list when no definition is registered, and then an empty
            // View stands in for the row.
            ListControlCellDefinition definition = viewType < cellDefinitions.size() ? cellDefinitions.get(viewType) : null;
            View view;
            if (definition instanceof ListControlCellDefinitionImpl) {
                ((ListControlCellDefinitionImpl<?>) definition).setup(parent);
                // The cell gets the parent's current width, which is 0 before the list is laid
                // out, and a height of 0.
                view = (View) definition.cellInstance(parent.getWidth(), 0);
            } else if (definition != null) {
                view = (View) definition.cellInstance(parent.getWidth(), 0);
            } else {
                view = new View(parent.getContext());
            }
            return new CellViewHolder(view);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void onBindViewHolder(@NonNull CellViewHolder holder, int position) {
            final DATA data = items.get(position);
            // The placeholder View is not a ListControlCell, so it is never bound.
            if (cellControllerProvider != null && holder.itemView instanceof ListControlCell) {
                ListControlCellController<DATA, ?> cellController = cellControllerProvider.chooseController(data);
                if (cellController != null) {
                    ((ListControlCellController) cellController).update((ListControlCell) holder.itemView, data);
                }
            }
            // Set on every bind; the position is read from the holder at tap time, because the
            // position bound earlier can be stale after items move.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        // A tap records the selection and notifies the listener; no row is
                        // redrawn.
                        selectedPosition = adapterPosition;
                        if (onRowSelectedListener != null) {
                            onRowSelectedListener.handleRowSelected(adapterPosition, items.get(adapterPosition));
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
