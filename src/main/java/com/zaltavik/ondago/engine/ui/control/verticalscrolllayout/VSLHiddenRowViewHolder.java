/*
 * Collapses the bound row's view so a hidden form row takes no height in the list.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.view.View;
import android.view.ViewGroup;

import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLHiddenRow;

/**
 * A hidden form row only carries a value; its view takes no space.
 */
public class VSLHiddenRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLHiddenRow> {

    public VSLHiddenRowViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void bind(final VSLHiddenRow row) {
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        // Layout params can be null when none were set; then only the visibility change applies.
        if (layoutParams != null) {
            layoutParams.height = 0;
            itemView.setLayoutParams(layoutParams);
        }
        itemView.setVisibility(View.GONE);
    }
}
