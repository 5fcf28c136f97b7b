/*
 * Holder for native control rows. bind does nothing, so the view passed to the constructor is
 * shown exactly as the adapter supplied it.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.view.View;

import com.raldelio.ondagocommon.ui.control.NativeControl;
import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLNativeControlRow;

public class VSLNativeControlRowViewHolder extends VSLAdapter.VSLRowViewHolder<VSLNativeControlRow<? extends NativeControl>> {

    public VSLNativeControlRowViewHolder(View view) {
        super(view);
    }

    @Override
    protected void bind(VSLNativeControlRow<? extends NativeControl> row) {

    }
}
