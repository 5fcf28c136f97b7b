/*
 * Describes how a map style draws fills, strokes, icons and labels, its OSM zoom range and whether
 * it must be registered with the map control.
 */
package com.raldelio.ondagocommon.ui.control.newmap;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.model.Point;

public interface NewMapControlStyle {
    String getId();

    Color getFillColor();
    Color getStrokeColor();
    double getStrokeWidth();
    float[] getStrokePattern();
    int getRadius();
    Point getOriginOffset();
    float getMinOSMZoom();
    float getMaxOSMZoom();
    GenericBitmap getIcon();
    Color getLabelColor();
    Color getLabelOutlineColor();
    float getLabelOutlineWidth();
    int getLabelFontSize();
    String getTextAnchor();
    Point getLabelOriginOffset();

    boolean isScalable();
    boolean isScalableStrokeWidth();

    /**
     * Styles returning false are counted as registered without calling registerStyle.
     */
    boolean isRegisterable();

    /**
     * Keeps zoom values within 0 to 25.5 inclusive and turns any other value into 0, which the
     * layer code treats as no limit; for example, 30 becomes 0 and 12.5 stays 12.5.
     */
    static float checkIfOSMZoomIsValid(float value) {
        return value >= 0f && value <= 25.5f ? value : 0f;
    }
}
