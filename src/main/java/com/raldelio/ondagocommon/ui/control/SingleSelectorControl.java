package com.raldelio.ondagocommon.ui.control;

/**
 * This interface is an implementation of the {@link NativeControl} interface
 * to control a native single value selector control.
 */
public interface SingleSelectorControl extends NativeControl {

    interface OnValueSelectedListener {
        /**
         * Receives the value object paired in addPossibleValue, not its displayed text.
         */
        void handleNewValue(Object val);
    }

    void setTitle(String title);

    void addPossibleValue(String displayedVal, Object val);

    void setSelectedValue(Object val);

    Object getSelectedValue();

    void clearAllPossibleValues();

    void setOnValueSelectedListener(OnValueSelectedListener valueSelectedListener);
}
