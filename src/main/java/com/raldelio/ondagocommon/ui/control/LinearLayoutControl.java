/*
 * Native layout that stacks added controls horizontally or vertically, with spacing between them
 * and a query for its visibility.
 */
package com.raldelio.ondagocommon.ui.control;

public interface LinearLayoutControl extends NativeControl {

    void setOrientation(Orientation orientation);
    void addControl(NativeControl nativeControl);
    void removeControl(NativeControl nativeControl);

    enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    void setSpacing(int spacing);

	boolean isVisible();
}
