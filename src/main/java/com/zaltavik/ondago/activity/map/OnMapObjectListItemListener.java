/*
 * Callback for a list item's show/hide switch, passing the object and the new checked state.
 */
package com.zaltavik.ondago.activity.map;

import com.raldelio.ondagocommon.model.SearchableObject;

public interface OnMapObjectListItemListener {
    public void onShowHideSwitchClicked(SearchableObject searchableObject, boolean isChecked);
}
