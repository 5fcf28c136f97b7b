/*
 * Declares the operations a native vertical scroll layout offers for its ordered rows: replace
 * all, append, insert before or after an existing row, remove, and read.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.ui.control.NativeControl;

import java.util.List;

public interface VerticalScrollLayoutControl extends NativeControl {
	<T extends VSLRow> void setRows(List<T> newRows);
	void addRow(VSLRow newRow);
	<T extends VSLRow> void addAllRows(List<T> newRows);
    void insertRowBefore(VSLRow targetRow, VSLRow newRow);
    void insertRowAfter(VSLRow targetRow, VSLRow newRow);
	void removeRow(VSLRow vslRow);
    void removeAllRows();
    List<VSLRow> getRows();
}
