// Stand-in for TileView 2.x (com.qozix:tileview), which no registry here serves:
// integer scaling of pixel values.
package com.qozix.tileview.geom;

public final class FloatMathHelper {

    private FloatMathHelper() {
    }

    /** Scales a pixel value, rounding to the nearest pixel. */
    public static int scale(int base, float multiplier) {
        return (int) ((base * multiplier) + 0.5);
    }
}
