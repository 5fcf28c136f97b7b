/*
 * Declares a native blank control sized by integer width and height.
 */
package com.raldelio.ondagocommon.ui.control;

public interface SpacerControl extends NativeControl {
    void setWidth(int width);

    void setHeight(int height);
}
