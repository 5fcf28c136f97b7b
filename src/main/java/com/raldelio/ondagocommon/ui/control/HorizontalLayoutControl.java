/*
 * Native container laid out in a row, with fixed size, alignment, spacing and a background colour
 * string.
 */
package com.raldelio.ondagocommon.ui.control;

public interface HorizontalLayoutControl extends NativeControl, ContainerControl {
    void setWidth(int width);

    void setHeight(int height);

    void setAlignment(String alignment);

    void setSpacing(int spacing);

    void setBackgroundColor(String backgroundColor);
}
