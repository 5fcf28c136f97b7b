package com.raldelio.ondagocommon.ui.control;

import com.raldelio.ondagocommon.graphics.GenericBitmap;

/**
 * This interface is an implementation of the {@link NativeControl} interface.
 * It represents a control with a list of simple rows (selectable, deletable).
 * Represents in general a list of selectable values.
 */
public interface SimpleListControl extends NativeControl {

    /**
     * Handle returned by every add method. It lets a row's text and flags change after the row was
     * added.
     */
    interface SimpleListRow {
        void setText(String text);
        void setDeletable(boolean deletable);

        void setWithSwitch(boolean withSwitch);
    }

    /**
     * Every row listener reports a row index, the same index that getRow, removeRow,
     * setSwitchState and setSwitchEnabled take.
     */
    interface OnRowSwitchToggledListener {
        void onRowSwitchToggled(int rowIdx, boolean switchState);
    }

    interface OnRowRightButtonClickedListener {
        void onRowRightButtonClicked(int rowIdx);
    }

    interface OnRowLeftButtonClickedListener {
        void onRowLeftButtonClicked(int rowIdx);
    }

    interface OnRowSelectedListener {
        void onRowSelected(int rowIdx);
    }

    interface OnRowDeletedListener {
        void onRowDeleted(int rowIdx);
    }

    /**
     * The shorter overloads leave out trailing options. withSwitch, withBadge and a per-row
     * selection listener are only reachable through the longer ones.
     */
    SimpleListRow addRow(GenericBitmap icon, String text, String subtitle, boolean deletable);
    SimpleListRow addRow(GenericBitmap icon, String text, String subtitle, boolean deletable, boolean withSwitch);
    SimpleListRow addRow(GenericBitmap icon, String text, String subtitle, boolean deletable, boolean withSwitch, boolean withBadge);
    /**
     * This listener is passed for this one row, unlike addOnRowSelectedListener, which registers
     * on the whole list.
     */
    SimpleListRow addRow(GenericBitmap icon, String text, String subtitle, boolean deletable, boolean withSwitch, boolean withBadge,
                         OnRowSelectedListener rowSelectedListener);

    /**
     * Adds a new selectable row (can be checked/unchecked after having been selected) containing an icon, specified text and some even
     * more simple text subtitle.
     * The right side of the row contains a small image of a
     * checkmark when selected.
     *
     * @param icon an optional {@link GenericBitmap} displayed to the left of the row, just before the text
     * @param text an optional {@link String} which can for example represent the name of the row
     * @param subtitle an optional {@link String} which can represent a smaller (subtitle) text
     * @param selected whether the row should be selected when entering the list control
     */
    SimpleListRow addSelectableRow(GenericBitmap icon, String text, String subtitle, boolean selected);
    /**
     * The left and right button texts pair with OnRowLeftButtonClickedListener and
     * OnRowRightButtonClickedListener.
     */
    SimpleListRow add2ButtonsRow(GenericBitmap icon, String text, String subtitle, String leftButtonText, String rightButtonText);
    SimpleListRow addSectionRow(String sectionTitle);
    SimpleListRow getRow(int rowIdx);
    void removeRow(int rowIdx);
    void clearRows(boolean animated);
    void reloadData();
    int getRowCount();
    void setSwitchState(int rowIdx, boolean switchState);
    void setSwitchEnabled(int rowIdx, boolean switchEnabled);

    /**
     * Listeners here are added rather than set. Selection listeners are the only kind this
     * interface can clear.
     */
    void addOnRowSelectedListener(OnRowSelectedListener listener);
    void clearOnRowSelectedListener();

    void addOnRowDeletedListener(OnRowDeletedListener listener);

    void addOnRowSwitchToggled(OnRowSwitchToggledListener listener);
    void addOnRowLeftButtonClickedListener(OnRowLeftButtonClickedListener listener);
    void addOnRowRightButtonClickedListener(OnRowRightButtonClickedListener listener);
}
