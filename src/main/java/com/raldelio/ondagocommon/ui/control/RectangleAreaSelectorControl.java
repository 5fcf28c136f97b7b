/*
 * Declares a native control where the user selects a rectangle by its corners. The listener
 * receives the top-left and bottom-right points.
 */
package com.raldelio.ondagocommon.ui.control;

import com.raldelio.ondagocommon.model.Point;

public interface RectangleAreaSelectorControl extends NativeControl {

    interface RectangleAreaSelectorListener {
        void handleSelectionChanged(Point selectionTopLeftPoint, Point selectionBottomRightPoint);
    }

    void setListener(RectangleAreaSelectorListener listener);
    Point getTopLeft();
    Point getBottomRight();
}
