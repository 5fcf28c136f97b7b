/*
 * Native picker exchanging its value as a long timestamp, with a placeholder and a listener
 * receiving the new timestamp.
 */
package com.raldelio.ondagocommon.ui.control;

public interface DateTimePickerControl extends NativeControl {

    void setPlaceHolder(String placeHolder);

    void setValueChangedListener(OnValueChangedListener listener);

    long getTime();
    void setTime(long timestamp);

    interface OnValueChangedListener {
        void handleValueChanged(Long timestamp);
    }
}
