/*
 * Declares getters and setters for the minimum and maximum X and Y edges of a box.
 */
package com.raldelio.ondagocommon.gis;

@Deprecated
public interface BBox {
    void setMaxY(double d);

    void setMinY(double d);

    void setMinX(double d);

    void setMaxX(double d);

    double minY();
    double maxY();
    double maxX();

    double minX();
}
