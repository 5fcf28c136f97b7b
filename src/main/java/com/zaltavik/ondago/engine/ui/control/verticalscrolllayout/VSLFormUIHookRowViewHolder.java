package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.view.View;

import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLFormUIHookRow;

/**
 * Marks where a form's UI hook (header, main or footer) sits among the rows. The row has nothing
 * to show; the hook is kept as the view's tag so the place can be found in the list.
 */
public class VSLFormUIHookRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLFormUIHookRow> {

    public VSLFormUIHookRowViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected void bind(final VSLFormUIHookRow row) {
        itemView.setTag(row.getUiHook());
    }
}
