/*
 * Declares a native switch with On, Mid and Off positions. It is set by enum or Boolean and
 * queried per position, each position having its own label.
 */
package com.raldelio.ondagocommon.ui.control;

public interface ThreeStateSwitchControl extends NativeControl {

    enum ToggleStatus {
        On, Mid, Off
    }

    interface OnToggleChangedListener {
        void onToggle(ThreeStateSwitchControl threeStateSwitchControl, ToggleStatus status, boolean canceledByUser);
    }

    void setOnToggleListener(OnToggleChangedListener listener);

    void setStatus(ToggleStatus status);
    void setStatus(Boolean status);

    void enable();

    void disable();

    boolean isOn();

    boolean isOff();

    boolean isMid();

    void setText(String onText, String midText, String offText);
}
