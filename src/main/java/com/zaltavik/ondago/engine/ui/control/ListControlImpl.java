/*
 * Adapts an Android ListView to the shared list-control interface. setData fills an
 * ArrayAdapter-based adapter on the main thread. For each item, that adapter asks the cell
 * definition provider which registered definition fits, inflates that layout and lets a controller
 * chosen for the item fill it. Row clicks and selectRow report the position and item to a single
 * row-selected listener. On a SlideAndDragListView, drag callbacks reorder the adapter's items and
 * report the drop. bindWithTabControl keeps a tab bar and the list in step in both directions, and
 * two flags stop a tab change caused by scrolling from scrolling the list back.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.TabControl;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;
import java.util.List;

public class ListControlImpl<DATA> extends BaseNativeControl implements ListControl<DATA> {

    private final ListView listView;
    private ListControlArrayAdapter adapter;
    private OnRowSelectedListener onRowSelectedListener;
    private ListControlCellDefinitionProvider<DATA> cellDefinitionProvider;
    private ListControlCellControllerProvider<DATA> cellControllerProvider;
    /**
     * Order matters here: the adapter uses each definition's index in this list as its view type.
     * Register definitions before setData attaches the adapter, because the ListView reads the
     * view type count when the adapter is attached.
     */
    private List<ListControlCellDefinition> cellDefinitions = new ArrayList<>();
    private String id;
    /**
     * Set when the user starts a touch scroll and cleared once the list settles. While it is set,
     * tab changes do not scroll the list.
     */
    private boolean manualListScrollInitiated;
    /**
     * Tab the scroll listener selected itself. The tab-change listener sees it is non-null, skips
     * scrolling and clears it.
     */
    private TabControl.Tab selectedTabByScroll;
    private boolean dragAndDropEnabled;
    private OnDragAndDropListener onDragAndDropListener;
    /**
     * Item held from drag start to drop, so the drop can put it back at its final position.
     */
    private DATA draggedData;

    public ListControlImpl(ListView listView) {
        super(listView);
        this.listView = listView;

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (onRowSelectedListener != null) {
                    // The adapter is only created by setData, so a click before any data reports a
                    // null item.
                    DATA item = adapter != null ? adapter.getItem(position) : null;
                    onRowSelectedListener.handleRowSelected(position, item);
                }
            }
        });

        if (listView instanceof SlideAndDragListView) {
            SlideAndDragListView slideAndDragListView = (SlideAndDragListView) listView;
            slideAndDragListView.setMenu(new Menu(true, 0));
        }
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
    public void addCellDefinition(ListControlCellDefinition listControlCellDefinition) {

        cellDefinitions.add(listControlCellDefinition);
    }

    @Override
    public void setListControlCellDefinitionProvider(ListControlCellDefinitionProvider<DATA> listControlCellDefinitionProvider) {

        this.cellDefinitionProvider = listControlCellDefinitionProvider;
    }

    @Override
    public void setListControlCellControllerProvider(ListControlCellControllerProvider<DATA> listControlCellControllerProvider) {

        this.cellControllerProvider = listControlCellControllerProvider;
    }

    @Override
    public void setData(final List<DATA> data) {
        Log.d("ListControlImpl", "setting data");
        // Adapter creation and every content change run on the main thread. Null data leaves the
        // list empty.
        AsyncUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                // The adapter is created on the first call and reused. Later calls replace the
                // contents through clear and addAll.
                if (adapter == null) {
                    adapter = new ListControlArrayAdapter(listView.getContext(), android.R.layout.simple_list_item_1);
                    listView.setAdapter(adapter);
                }

                adapter.clear();

                if (data != null) {
                    adapter.addAll(data);
                }
            }
        }, listView.getContext());
    }

    @Override
    public void setOnRowSelectedListener(OnRowSelectedListener listener) {

        this.onRowSelectedListener = listener;
    }

    @Override
    public void setOnDragAndDropListener(OnDragAndDropListener listener) {
        this.onDragAndDropListener = listener;
    }

    @Override
    public void selectRow(int index) {

        // setSelection only moves the list, so the listener is called here directly with the same
        // item. The adapter is read without a check, so setData must have run first.
        listView.setSelection(index);

        if (onRowSelectedListener != null) {
            DATA item = adapter.getItem(index);
            onRowSelectedListener.handleRowSelected(index, item);
        }
    }

    @Override
    public DATA getSelectedData() {
        // A negative position, such as ListView's invalid position of -1, means nothing is
        // selected and gives null.
        int selectedItemPosition = listView.getSelectedItemPosition();
        if (selectedItemPosition >= 0) {
            return adapter.getItem(selectedItemPosition);
        }
        return null;
    }

    @Override
    public void show(boolean animated) {

        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {

        listView.setVisibility(View.GONE);
    }

    @Override
    public void reset() {

        // Only the listeners are dropped. Data, cell definitions and drag state stay as they are.
        onRowSelectedListener = null;
        onDragAndDropListener = null;
    }

    @Override
    public void bindWithTabControl(TabControl tabControl, final ListItemTabComparator comparator) {

        // Only the TabLayout-based tab control is accepted. Any other kind throws before a
        // listener is attached.
        if (!(tabControl instanceof TabLayoutTabControlImpl)) {
            throw new UnsupportedOperationException("binding to TabHost not supported.");
        }

        tabControl.addOnSelectedTabChangeListener(new TabControl.OnSelectedTabChangedListener() {
            @Override
            public void onSelectedTabChanged(TabControl.Tab selectedTab) {

                if (adapter == null) return;

                // Finds the first item that matches the tab. The list scrolls to it only when the
                // change came from the tab bar: no touch scroll is running and the scroll listener
                // did not pick this tab. In every matching case selectedTabByScroll is cleared, so
                // the next tab tap scrolls again.
                for (int i = 0; i < adapter.getCount(); i++) {

                    DATA listItem = adapter.getItem(i);

                    if (comparator.isListItemEqualsTab(listItem, selectedTab)) {

                        if (!manualListScrollInitiated && selectedTabByScroll == null) {
                            scrollToPosition(i);
                        }

                        selectedTabByScroll = null;
                        return;
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // A finger-driven scroll marks the sequence as manual. Fling states leave the flag
                // alone, so only reaching idle ends it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

                    manualListScrollInitiated = true;

                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                    if (manualListScrollInitiated) {

                        // When a manual scroll settles, the topmost visible item decides the tab.
                        // For example, if item 7 is first visible and matches tab 2, which is not
                        // selected, tab 2 is selected and remembered so the tab listener won't
                        // scroll back.
                        int firstVisibleItemIndex = listView.getFirstVisiblePosition();
                        DATA listItem = adapter.getItem(firstVisibleItemIndex);
                        if (listItem != null) {

                            List<TabControl.Tab> tabs = tabControl.getTabs();

                            for (int i = 0; i < tabs.size(); i++) {

                                TabControl.Tab tab = tabs.get(i);
                                if (comparator.isListItemEqualsTab(listItem, tab) && !tab.equals(tabControl.getSelectedTab())) {
                                    tabControl.selectTab(i);
                                    selectedTabByScroll = tab;
                                }
                            }
                        }
                        // Cleared after every manual scroll settles, even when no tab matched.
                        manualListScrollInitiated = false;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    @Override
    public void setDragAndDropEnabled(boolean enabled) {

        // Stored for startDraggingRow. Enabling installs drag callbacks only on a
        // SlideAndDragListView, and disabling removes them from it.
        this.dragAndDropEnabled = enabled;

        if (enabled) {

            if (listView instanceof SlideAndDragListView) {
                SlideAndDragListView slideAndDragListView = (SlideAndDragListView) listView;
                slideAndDragListView.setOnDragDropListener(
                        new SlideAndDragListView.OnDragDropListener() {
                            @Override
                            public void onDragViewStart(int beginPosition) {

                                draggedData = adapter.getItem(beginPosition);
                            }

                            @Override
                            public void onDragDropViewMoved(int from, int to) {

                                // Each intermediate move shifts the item inside the adapter, so
                                // the list shows the new order while dragging.
                                DATA temp = adapter.getItem(from);
                                adapter.remove(temp);
                                adapter.insert(temp, to);
                            }

                            @Override
                            public void onDragViewDown(int finalPosition) {

                                // remove takes out the first entry equal to the held item, which
                                // is then inserted at finalPosition. The listener gets that index
                                // and the item, and the hold is cleared.
                                adapter.remove(draggedData);
                                adapter.insert(draggedData, finalPosition);

                                if (onDragAndDropListener != null) {
                                    onDragAndDropListener.handleDropped(finalPosition, draggedData);
                                }
                                draggedData = null;
                            }
                        }
                );
            }
        } else {
            if (listView instanceof SlideAndDragListView) {
                SlideAndDragListView slideAndDragListView = (SlideAndDragListView) listView;
                slideAndDragListView.setOnDragDropListener(null);
            }
        }
    }

    @Override
    public void startDraggingRow(int index) {

        // Ignored unless dragging was enabled and the view supports it.
        if (dragAndDropEnabled) {

            if (listView instanceof SlideAndDragListView) {
                SlideAndDragListView slideAndDragListView = (SlideAndDragListView) listView;
                slideAndDragListView.startDrag(index);
                Log.d("ListControlImpl", "starting drag " + index);
            }
        }
    }

    @Override
    public void scrollTo(DATA data) {

        if (adapter != null) {
            // getPosition returns the first equal item's index, or -1 when there is none. In that
            // case, or before any adapter exists, the list does not scroll.
            int position = adapter.getPosition(data);
            if (position >= 0) {
                listView.smoothScrollToPosition(position);
            }
        }
    }

    private void scrollToPosition(int position) {

        // The target row settles 5 pixels below the list's top edge.
        listView.smoothScrollToPositionFromTop(position, 5);
    }

    /**
     * Describes one kind of row by layout resource and id. setup must supply the parent before
     * cellInstance, so inflation gets the parent's layout params without attaching the view. The
     * inflated root must implement ListControlCell for the cast to succeed.
     */
    public static class ListControlCellDefinitionImpl<DATA> implements ListControlCellDefinition {

        private final int layoutId;
        private final String id;
        private final Context context;
        /**
         * Reassigned on every getView call that picks this definition.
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
        public ListControlCell cellInstance(int viewType, int position) {
            return (ListControlCell) LayoutInflater.from(context).inflate(layoutId, parentToUse, false);
        }
    }

    private class ListControlArrayAdapter extends ArrayAdapter<DATA> {

        public ListControlArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getItemViewType(int position) {

            // The view type is the chosen definition's index in cellDefinitions. For example, if
            // the provider picks the second registered definition, the type is 1. With no
            // definition, the ArrayAdapter default applies.
            DATA data = getItem(position);
            ListControlCellDefinitionImpl listCellDefinition = (ListControlCellDefinitionImpl) cellDefinitionProvider.chooseCellDefinition(data, cellDefinitions);

            if (listCellDefinition != null && cellDefinitions != null) {
                return cellDefinitions.indexOf(listCellDefinition);
            } else {
                return super.getItemViewType(position);
            }
        }

        @Override
        public int getViewTypeCount() {

            // One view type per registered definition, so the ListView keeps a separate recycle
            // pool for each. With none registered, the default count is used.
            if (cellDefinitions != null && cellDefinitions.size() > 0) {
                return cellDefinitions.size();
            } else {
                return super.getViewTypeCount();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            DATA data = getItem(position);
            ListControlCellDefinitionImpl listCellDefinition = (ListControlCellDefinitionImpl) cellDefinitionProvider.chooseCellDefinition(data, cellDefinitions);
            // Items without a definition fall back to ArrayAdapter's own row built from
            // simple_list_item_1, which shows the item's toString text.
            if (listCellDefinition == null) {
                return super.getView(position, convertView, parent);
            }

            listCellDefinition.setup(parent);

            // A new cell is inflated on every call, and its class is what decides whether
            // convertView can be reused.
            ListControlCell listControlCell = listCellDefinition.cellInstance(0, position);

            // Reuse the recycled view when it is the same cell type
            if (convertView != null) {
                if (listControlCell.getClass().equals(convertView.getClass())) {
                    listControlCell = (ListControlCell) convertView;
                }
            }

            // The controller is chosen per item. The raw cast lets update take the cell and data
            // despite the wildcard type. Without a controller, the cell is returned unfilled.
            ListControlCellController<DATA, ?> listCellController = cellControllerProvider.chooseController(data);

            if (listCellController != null) {
                ((ListControlCellController) listCellController).update(listControlCell, data);
            }

            View view = (View) listControlCell;
            view.invalidate();
            return view;
        }
    }


}
