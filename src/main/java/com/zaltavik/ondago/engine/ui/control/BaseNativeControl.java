/*
 * Base for native controls that wrap one Android View, fixed at construction and handed out
 * through getControlView.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.view.View;

import com.raldelio.ondagocommon.ui.control.NativeControl;

public abstract class BaseNativeControl implements NativeControl {

    private View controlView;

    public BaseNativeControl(View controlView) {
        this.controlView = controlView;
    }

    public View getControlView() {
        return this.controlView;
    }
}
