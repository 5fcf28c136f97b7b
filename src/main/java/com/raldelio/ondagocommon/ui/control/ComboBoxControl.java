/*
 * Native selector whose entries pair an untyped value with a label; selection is read, set and
 * reported by value, so callers cast it.
 */
package com.raldelio.ondagocommon.ui.control;

public interface ComboBoxControl extends NativeControl {

    void setPlaceHolder(String placeholder);

    void addValue(Object value, String label);

    Object getSelectedValue();

    void setSelectedValue(Object value);

    void setOnValueSelectedListener(OnValueSelectedListener listener);

    interface OnValueSelectedListener {
        void onValueSelected(Object value);
    }

}
