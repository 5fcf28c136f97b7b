package com.raldelio.ondagocommon.utils;

import com.raldelio.ondagocommon.model.Color;

/**
 * Color computations.
 */
public class ColorUtils {

    /**
     * Perceived brightness of a color, from 0 (black) to 255 (white), weighting red, green and blue
     * as the eye does.
     */
    public static int getBrightness(Color color) {
        int red = color.getRed();
        int green = color.getGreen();
        int blue = color.getBlue();
        return (int) Math.sqrt(red * red * 0.241 + green * green * 0.691 + blue * blue * 0.068);
    }
}
