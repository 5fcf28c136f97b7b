/*
 * Wraps one HistoryItem as a row whose equality and hash depend only on that item, so rows holding
 * equal items, or both holding null, compare equal.
 */
package com.raldelio.ondagocommon.ui.control.history;

import com.raldelio.ondagocommon.model.history.HistoryItem;

public class HistoryItemVSLRow {

	private HistoryItem item;

	public HistoryItem getItem() {
		return item;
	}

	public void setItem(HistoryItem item) {
		this.item = item;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null item adds 0, so an empty row hashes to 31 * 1 + 0 = 31, consistent with equals
		// treating two null-item rows as equal.
		result = prime * result + ((item == null) ? 0 : item.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Comparing exact classes rather than using instanceof means a subclass instance never
		// equals a plain row.
		if (getClass() != obj.getClass()) {
			return false;
		}
		HistoryItemVSLRow o = (HistoryItemVSLRow) obj;
		if (item == null) {
			if (o.item != null) {
				return false;
			}
		} else if (!item.equals(o.item)) {
			return false;
		}
		return true;
	}
}
