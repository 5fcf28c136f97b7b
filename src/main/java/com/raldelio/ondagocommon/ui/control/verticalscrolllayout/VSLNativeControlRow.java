/*
 * Row pairing a label with a platform control of type CONTROL, both replaceable through setters.
 */
package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.ui.control.NativeControl;

public class VSLNativeControlRow<CONTROL extends NativeControl> extends VSLRow {
    private CONTROL control;
    private String label;

    public VSLNativeControlRow(String label, CONTROL control) {
        this.label = label;
        this.control = control;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public CONTROL getControl() {
        return control;
    }

    public void setControl(CONTROL control) {
        this.control = control;
    }

    /**
     * Factory that lets the type argument be inferred from the control, so the call site needs no
     * explicit one.
     */
    public static <T extends NativeControl> VSLNativeControlRow<T> newRow(String label, T control) {
        return new VSLNativeControlRow<T>(label, control);
    }
}
