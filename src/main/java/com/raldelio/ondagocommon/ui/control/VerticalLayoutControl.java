/*
 * Declares a native vertical container with background colour, size, spacing and alignment
 * settings.
 */
package com.raldelio.ondagocommon.ui.control;

public interface VerticalLayoutControl extends NativeControl, ContainerControl {
    void setBackgroundColor(String rgbColor);

    void setWidth(int width);

    void setHeight(int height);

    void setSpacing(int spacing);

    void setAlignment(String alignment);
}
