/*
 * Native container with a background colour that can drop all its children.
 */
package com.raldelio.ondagocommon.ui.control;

import com.raldelio.ondagocommon.model.Color;

public interface GroupControl extends NativeControl, ContainerControl {

    void setBackgroundColor(Color color);

    void removeAllChildren();
}
