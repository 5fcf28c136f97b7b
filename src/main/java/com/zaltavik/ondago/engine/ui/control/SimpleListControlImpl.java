/*
 * Shows a list of rows in an Android ListView and reports row selection, switch toggles, delete
 * taps and two-button taps to registered listeners by row index. The add methods build ListRow
 * objects with fixed flag combinations and append them to an ArrayAdapter, which holds all row
 * state. SimpleListArrayAdapter picks one of four layouts from each row's flags in getView and
 * wires that row's widgets back to the call...Listeners helpers. Selection arrives through the
 * ListView item click listener or a direct view click, and both pass through handleRowSelected,
 * which checks the row's selectable and enabled flags. Each listener list rejects duplicates, and
 * reset empties every list along with the rows.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.ui.control.SimpleListControl;
import com.zaltavik.ondago.R;
import com.zaltavik.ondago.engine.ui.control.view.ImageViewEx;
import com.zaltavik.ondago.engine.ui.view.SwipeRevealLayoutEx;

import java.util.ArrayList;
import java.util.List;

public class SimpleListControlImpl extends BaseNativeControl implements SimpleListControl {

    private String id;

    private ListView listView;
    /**
     * Holds the rows in display order, so a row's adapter index is the index passed to every
     * listener and accepted by getRow, removeRow and the setSwitch methods.
     */
    private ArrayAdapter<ListRow> adapter;
    /**
     * Each listener list is appended to by its add method, which skips a listener already present
     * by equals; reset clears every list.
     */
    private List<OnRowDeletedListener> rowDeletedListeners;
    private List<OnRowSwitchToggledListener> rowSwitchToggledListeners;
    private List<OnRowSelectedListener> rowSelectedListeners;

    private List<OnRowLeftButtonClickedListener> rowLeftButtonClickedListeners;
    private List<OnRowRightButtonClickedListener> rowRightButtonClickedListeners;

    public SimpleListControlImpl(ListView listView) {
        super(listView);
        this.listView = listView;

        // The layout resource given here is not what rows are drawn with: getView inflates its own
        // layout for each view type.
        adapter = new SimpleListArrayAdapter(listView.getContext(), R.layout.list_item_simple_list_control);
        this.listView.setAdapter(adapter);

        // Taps that reach the ListView as item clicks, including those forwarded by
        // performItemClick from swipe layouts in getView, take this path to selection handling.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final ListRow itemAtPosition = (ListRow) adapterView.getItemAtPosition(position);
                handleRowSelected(position, itemAtPosition);
            }
        });

        rowDeletedListeners = new ArrayList<>();
        rowSwitchToggledListeners = new ArrayList<>();
        rowSelectedListeners = new ArrayList<>();
        rowLeftButtonClickedListeners = new ArrayList<>();
        rowRightButtonClickedListeners = new ArrayList<>();
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void clearRows(boolean animated) {
        // Removing from the adapter updates the ListView; the animated flag is not consulted.
        adapter.clear();
    }

    @Override
    public SimpleListRow addSectionRow(String title) {
        // A section row has only a title and is not selectable, so handleRowSelected never reports
        // it; sectionRow=true makes getItemViewType choose the header layout.
        ListRow listRow = new ListRow(null, title, null, false, false, false, false, true, true, false, null, null);
        adapter.add(listRow);
        return listRow;
    }

    @Override
    public SimpleListRow addSelectableRow(GenericBitmap icon, String title, String description, boolean alwaysSelectable) {
        // alwaysSelectable becomes the row's enabled flag. With false the row is still drawn with
        // the selectable layout, but its title and summary are disabled and taps are never
        // reported, because handleRowSelected needs selectable and enabled.
        ListRow listRow = new ListRow(icon, title, description, false, false, false, true, alwaysSelectable, false, false, null, null);
        adapter.add(listRow);
        return listRow;
    }

    @Override
    public SimpleListRow addRow(GenericBitmap icon, String title, String description, boolean showDeleteButton) {
        // No switch and not selectable, so this row uses the simple layout with the switch hidden,
        // and taps on it are never reported as selections.
        ListRow listRow = new ListRow(icon, title, description, showDeleteButton, false, false, false, true, false, false, null, null);
        adapter.add(listRow);
        return listRow;
    }

    @Override
    public SimpleListRow addRow(GenericBitmap icon, String title, String description, boolean showDeleteButton, boolean showSwitchAndSwitchState) {
        // hasSwitch is true and showSwitchAndSwitchState becomes the initial checked state; the
        // switch is shown and enabled.
        ListRow listRow = new ListRow(icon, title, description, showDeleteButton, true, showSwitchAndSwitchState, false, true, false, false, null, null);
        adapter.add(listRow);
        return listRow;
    }

    @Override
    public SimpleListRow addRow(GenericBitmap icon, String title, String description, boolean showDeleteButton, boolean showSwitchAndSwitchState, boolean switchEnabled) {
        ListRow listRow = new ListRow(icon, title, description, showDeleteButton, true, showSwitchAndSwitchState, false, switchEnabled, false, false, null, null);
        listRow.enabled = switchEnabled;
        adapter.add(listRow);
        return listRow;
    }

    @Override
    public SimpleListRow addRow(GenericBitmap icon, String title, String description, boolean showDeleteButton, boolean showSwitchAndSwitchState, boolean switchEnable, OnRowSelectedListener onRowSelectedListener) {
        // The listener goes into the control-wide selection list, not onto this row, so it also
        // hears selections of every other selectable row. Because selectable and hasSwitch are
        // both true, this row still uses the simple layout (switch shown) rather than the
        // selectable one.
        ListRow listRow = new ListRow(icon, title, description, showDeleteButton, true, showSwitchAndSwitchState, true, switchEnable, false, false, null, null);
        this.addOnRowSelectedListener(onRowSelectedListener);
        adapter.add(listRow);
        return listRow;
    }

    @Override
    public SimpleListRow add2ButtonsRow(GenericBitmap icon, String title, String description, String leftButtonTitle, String rightButtonTitle) {
        // buttonsRow=true selects the two-button layout, whose button titles come from the last
        // two constructor arguments.
        ListRow listRow = new ListRow(icon, title, description, false, false, false, false, true, false, true, leftButtonTitle, rightButtonTitle);
        adapter.add(listRow);
        return listRow;
    }

    @Override
    public SimpleListRow getRow(int index) {
        // ArrayAdapter backs its items with a List, so an index outside 0..getRowCount()-1 throws
        // instead of returning null.
        return adapter.getItem(index);
    }

    @Override
    public void removeRow(int index) {
        // Removal is by the row object taken from the index; the same out-of-range rule as getRow
        // applies.
        adapter.remove(adapter.getItem(index));
    }

    @Override
    public void reloadData() {
    }

    @Override
    public void addOnRowDeletedListener(OnRowDeletedListener onRowDeletedListener) {
        // The contains check makes registration idempotent, so registering the same listener twice
        // still produces a single callback per event.
        if (!rowDeletedListeners.contains(onRowDeletedListener)) {
            rowDeletedListeners.add(onRowDeletedListener);
        }
    }

    @Override
    public void addOnRowSwitchToggled(SimpleListControl.OnRowSwitchToggledListener onRowSwitchToggledListener) {
        if (!rowSwitchToggledListeners.contains(onRowSwitchToggledListener)) {
            rowSwitchToggledListeners.add(onRowSwitchToggledListener);
        }
    }

    @Override
    public void addOnRowSelectedListener(OnRowSelectedListener onRowSelectedListener) {
        if (!rowSelectedListeners.contains(onRowSelectedListener)) {
            rowSelectedListeners.add(onRowSelectedListener);
        }
    }

    @Override
    public void clearOnRowSelectedListener() {
        rowSelectedListeners.clear();
    }

    @Override
    public void addOnRowLeftButtonClickedListener(OnRowLeftButtonClickedListener onRowLeftButtonClickedListener) {
        if (!rowLeftButtonClickedListeners.contains(onRowLeftButtonClickedListener)) {
            rowLeftButtonClickedListeners.add(onRowLeftButtonClickedListener);
        }
    }

    @Override
    public void addOnRowRightButtonClickedListener(OnRowRightButtonClickedListener onRowRightButtonClickedListeners) {
        if (!rowRightButtonClickedListeners.contains(onRowRightButtonClickedListeners)) {
            rowRightButtonClickedListeners.add(onRowRightButtonClickedListeners);
        }
    }

    @Override
    public void setSwitchState(int index, boolean switchState) {
        // Only indices below the row count are applied; larger ones are ignored silently.
        if (adapter.getCount() > index) {
            adapter.getItem(index).switchToggledOn = switchState;
            // invalidateViews makes the ListView call getView again, which redraws the switch from
            // the updated row field.
            listView.invalidateViews();
        }
    }

    @Override
    public void setSwitchEnabled(int index, boolean enabled) {
        if (adapter.getCount() > index) {
            adapter.getItem(index).enabled = enabled;
            // The enabled flag also drives the title and summary enabled state and the selection
            // gate in handleRowSelected, not only the switch.
            listView.invalidateViews();
        }
    }

    @Override
    public int getRowCount() {
        return adapter.getCount();
    }

    @Override
    public void show(boolean animated) {
        listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        // INVISIBLE keeps the list's layout space, unlike GONE.
        listView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void reset() {
        // Listeners are cleared before the rows, so no callback from the old registrations follows
        // a reset.
        rowDeletedListeners.clear();
        rowSwitchToggledListeners.clear();
        rowSelectedListeners.clear();
        rowLeftButtonClickedListeners.clear();
        rowRightButtonClickedListeners.clear();
        this.clearRows(true);
    }

    /* Private helpers */

    private void callRowDeletedListeners(int index) {
        // The index passed on is the adapter position captured when the row's view was built in
        // getView.
        for (OnRowDeletedListener onRowDeletedListener : rowDeletedListeners) {
            onRowDeletedListener.onRowDeleted(index);
        }
    }

    private void callRowSwitchToggledListeners(int index, boolean on) {
        for (OnRowSwitchToggledListener onRowSwitchToggledListener : rowSwitchToggledListeners) {
            onRowSwitchToggledListener.onRowSwitchToggled(index, on);
        }
    }

    private void callRowSelectedListeners(int index) {
        for (OnRowSelectedListener onRowSelectedListener : rowSelectedListeners) {
            onRowSelectedListener.onRowSelected(index);
        }
    }

    private void callRowLeftButtonClickedListeners(int index) {
        for (OnRowLeftButtonClickedListener onRowLeftButtonClickedListener : rowLeftButtonClickedListeners) {
            onRowLeftButtonClickedListener.onRowLeftButtonClicked(index);
        }
    }

    private void callRowRightButtonClickedListeners(int index) {
        for (OnRowRightButtonClickedListener onRowRightButtonClickedListener : rowRightButtonClickedListeners) {
            onRowRightButtonClickedListener.onRowRightButtonClicked(index);
        }
    }

    private void handleRowSelected(int index, ListRow listRow) {
        // A tap is reported only when the row is both selectable and enabled; for example, a row
        // from addSelectableRow with alwaysSelectable=false fails on enabled and is ignored.
        boolean allowedByRow = listRow.selectable && listRow.enabled;
        if (allowedByRow) {
            callRowSelectedListeners(index);
        }
    }

    private class SimpleListArrayAdapter extends ArrayAdapter<ListRow> {

        /**
         * These values double as indices into the ListView's view-type pools, so they must run
         * from 0 up to getViewTypeCount()-1 without gaps.
         */
        private static final int TYPE_SIMPLE_ROW = 0;
        private static final int TYPE_HEADER_ROW = 1;
        private static final int TYPE_SELECTABLE_ROW = 2;
        private static final int TYPE_BUTTONS_ROW = 3;
        /**
         * One past the highest type value gives 4, the number of distinct layouts ListView must
         * keep recycled views for.
         */
        private static final int TYPE_MAX_COUNT = TYPE_BUTTONS_ROW + 1;

        public SimpleListArrayAdapter(@NonNull Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getItemViewType(int position) {
            // The flags are checked in priority order. For example, a row from addSelectableRow
            // (selectable, no switch) gives TYPE_SELECTABLE_ROW, while a row from the addRow
            // overload with a listener (selectable and hasSwitch) falls through to TYPE_SIMPLE_ROW
            // so its switch can be shown.
            ListRow ListRow = this.getItem(position);
            if (ListRow.sectionRow) {
                return TYPE_HEADER_ROW;
            } else if (ListRow.buttonsRow) {
                return TYPE_BUTTONS_ROW;
            } else if (ListRow.selectable && !ListRow.hasSwitch) {
                return TYPE_SELECTABLE_ROW;
            }

            return TYPE_SIMPLE_ROW;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ListRow row = this.getItem(position);
            int type = getItemViewType(position);
            // A fresh layout is inflated on every call for the row's type, so listeners attached
            // below always belong to the position being bound now.
            switch (type) {
                case TYPE_SIMPLE_ROW:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_simple_list_control, parent, false);
                    break;
                case TYPE_HEADER_ROW:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_header_simple_list_control, parent, false);
                    break;
                case TYPE_SELECTABLE_ROW:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_selectable_list_control, parent, false);
                    break;
                case TYPE_BUTTONS_ROW:
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_2_buttons_list_control, parent, false);
                default:
                    break;
            }
            final ImageViewEx iconImage;
            TextView title;
            TextView summary;
            Switch switchWidget;
            ImageButton deleteBtn;
            Button leftButton;
            Button rightButton;

            // Clicks on a swipe layout are forwarded to the ListView as item clicks, so they reach
            // handleRowSelected through the listener set in the constructor.
            if (convertView instanceof SwipeRevealLayoutEx) {
                SwipeRevealLayoutEx swipeLayout = (SwipeRevealLayoutEx) convertView;
                swipeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listView.performItemClick(swipeLayout, position, 0);
                    }
                });
            }

            // Every layout is expected to contain a title view with this id; no other view is
            // looked up for header rows.
            title = convertView.findViewById(R.id.simpleListRowTitle);
            title.setText(row.text);
            title.setEnabled(row.enabled);

            switch (type) {
                default:
                    break;
                case TYPE_BUTTONS_ROW:
                    // Button rows show icon and summary as well, plus two buttons whose clicks
                    // report this position to the left or right listener list.
                    iconImage = convertView.findViewById(R.id.simpleListRowIconImage);
                    iconImage.setImage(row.iconImage);

                    summary = convertView.findViewById(R.id.simpleListRowSummary);
                    summary.setText(row.summary);
                    summary.setEnabled(row.enabled);

                    leftButton = convertView.findViewById(R.id.left_button);
                    leftButton.setText(row.leftButtonTitle);
                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callRowLeftButtonClickedListeners(position);
                        }
                    });

                    rightButton = convertView.findViewById(R.id.right_button);
                    rightButton.setText(row.rightButtonTitle);
                    rightButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callRowRightButtonClickedListeners(position);
                        }
                    });

                    break;
                case TYPE_SELECTABLE_ROW:
                    // The selectable layout binds only icon, title and summary; its selection
                    // comes through the item click path.
                    iconImage = convertView.findViewById(R.id.simpleListRowIconImage);
                    iconImage.setImage(row.iconImage);

                    summary = convertView.findViewById(R.id.simpleListRowSummary);
                    summary.setText(row.summary);
                    summary.setEnabled(row.enabled);
                    break;
                case TYPE_SIMPLE_ROW:
                    iconImage = convertView.findViewById(R.id.simpleListRowIconImage);
                    iconImage.setImage(row.iconImage);

                    summary = convertView.findViewById(R.id.simpleListRowSummary);
                    summary.setText(row.summary);
                    summary.setEnabled(row.enabled);

                    switchWidget = convertView.findViewById(R.id.simpleListRowSwitch);
                    // GONE rather than INVISIBLE lets the row reclaim the switch's space when the
                    // row has no switch.
                    switchWidget.setVisibility(row.hasSwitch ? View.VISIBLE : View.GONE);
                    // The old listener is removed before setChecked restores the stored state, so
                    // drawing the row does not itself report a toggle.
                    switchWidget.setOnCheckedChangeListener(null);
                    switchWidget.setChecked(row.switchToggledOn);
                    switchWidget.setEnabled(row.enabled);
                    switchWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean switchToggledOn) {
                            // The row's state is updated before the listeners run, so a listener
                            // that calls getRow or triggers a redraw sees the new value.
                            row.switchToggledOn = switchToggledOn;
                            callRowSwitchToggledListeners(position, switchToggledOn);
                        }
                    });

                    deleteBtn = convertView.findViewById(R.id.simpleListRowDeleteButton);
                    // The delete button only notifies listeners; removing the row is up to the
                    // listener, for example through removeRow.
                    deleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            callRowDeletedListeners(position);
                        }
                    });

                    deleteBtn.setVisibility(row.deletable ? View.VISIBLE : View.GONE);

                    // Each view is drawn with its swipe panel shut, without animation.
                    if (convertView instanceof SwipeRevealLayout) {
                        SwipeRevealLayout swipeLayout = (SwipeRevealLayout) convertView;
                        swipeLayout.close(false);
                    }

                    if (row.selectable) {
                        // This replaces any click listener set on a swipe layout above, so
                        // selectable rows report selection directly through handleRowSelected
                        // instead of going through performItemClick.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                handleRowSelected(position, row);
                            }
                        });
                    }

                    break;
            }
            convertView.invalidate();

            return convertView;
        }
    }

    /**
     * Holds one row's content and display flags; the adapter and getView read these fields
     * directly, and the setters invalidate the list so the change is drawn.
     */
    private class ListRow implements SimpleListRow {
        public GenericBitmap iconImage;
        public String text;
        public String summary;
        public boolean deletable;
        public boolean hasSwitch;
        private boolean switchToggledOn;
        public boolean selectable;
        public boolean enabled;
        public boolean sectionRow;
        public boolean buttonsRow;
        public String leftButtonTitle;
        public String rightButtonTitle;

        /**
         * All flags are positional, so the add methods must keep the argument order exactly:
         * deletable, hasSwitch, switchToggledOn, selectable, enabled, sectionRow, buttonsRow.
         */
        public ListRow(GenericBitmap iconImage, String text, String summary, boolean deletable, boolean hasSwitch, boolean switchToggledOn, boolean selectable, boolean enabled, boolean sectionRow, boolean buttonsRow, String leftButtonTitle, String rightButtonTitle) {
            this.iconImage = iconImage;
            this.text = text;
            this.summary = summary;
            this.deletable = deletable;
            this.hasSwitch = hasSwitch;
            this.switchToggledOn = switchToggledOn;
            this.selectable = selectable;
            this.enabled = enabled;
            this.sectionRow = sectionRow;
            this.buttonsRow = buttonsRow;
            this.leftButtonTitle = leftButtonTitle;
            this.rightButtonTitle = rightButtonTitle;
        }

        @Override
        public String toString() {
            // ArrayAdapter's default text rendering uses toString, so the row title is returned.
            return this.text;
        }

        @Override
        public void setText(String text) {
            // setText changes the summary (second line), not the title, then redraws every visible
            // row.
            this.summary = text;
            listView.invalidateViews();
        }

        @Override
        public void setDeletable(boolean deletable) {

        }

        @Override
        public void setWithSwitch(boolean withSwitch) {

        }
    }
}
