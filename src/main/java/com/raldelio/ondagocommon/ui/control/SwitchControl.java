/*
 * Declares a native on/off switch that can be set, queried, enabled or disabled, and whose
 * listener receives the toggled control.
 */
package com.raldelio.ondagocommon.ui.control;

public interface SwitchControl extends NativeControl {

    interface OnToggleListener {
        void onToggle(SwitchControl switchControl);
    }

    void setOnToggleListener(OnToggleListener listener);

    void setOn(boolean isOn);

    boolean isOn();

    void enable();

    void disable();
}
