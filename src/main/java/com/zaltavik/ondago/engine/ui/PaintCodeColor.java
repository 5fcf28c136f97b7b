/*
 * Static colour helpers that edit one HSV component of an ARGB int while keeping its alpha, read
 * single HSV components, or blend two colours channel by channel. Highlight and shadow are blends
 * toward white or black with the source colour's alpha.
 */
package com.zaltavik.ondago.engine.ui;

import android.graphics.Color;

class PaintCodeColor extends android.graphics.Color {

    /**
     * The HSV result has no alpha, so every caller passes alpha(color) back into HSVToColor.
     */
    private static float[] ColorToHSV(int color)
    {
        float[] hsv = new float[3];
        RGBToHSV(red(color), green(color), blue(color), hsv);
        return hsv;
    }

    public static int colorByChangingHue (int color, float hue) {

        float [] hsv = ColorToHSV(color);
        hsv[0] = hue;
        return HSVToColor (alpha(color), hsv);

    }

    public static int colorByChangingSaturation (int color, float saturation) {
        float [] hsv = ColorToHSV(color);
        hsv[1] = saturation;
        return HSVToColor (alpha(color), hsv);
    }

    public static int colorByChangingValue (int color, float value) {
        float [] hsv = ColorToHSV(color);
        hsv[2] = value;
        return HSVToColor (alpha(color), hsv);
    }

    /**
     * Android's HSV hue lies in 0 to 360, while saturation and value lie in 0 to 1.
     */
    public static float hue (int color) {
        float [] hsv = ColorToHSV(color);
        return hsv[0];
    }

    public static float saturation (int color) {
        float [] hsv = ColorToHSV(color);
        return hsv[1];
    }

    public static float brightness (int color) {
        float [] hsv = ColorToHSV(color);
        return hsv[2];
    }

    public static int colorByChangingAlpha(int color, int alpha)
    {
            return Color.argb(alpha, red(color), green(color), blue(color));
    }

    /**
     * prominence is the background's weight. For example, a foreground red of 200, a background
     * red of 100 and a prominence of 0.25 give 200*0.75 + 100*0.25 = 175. Casting truncates
     * fractions.
     */
    public static  int colorByBlendingColors (int foregroundColor, float prominence,  int backgroundColor)
    {
        float inverseProminence = 1.f - prominence;

        int a = (int) (alpha(foregroundColor)*inverseProminence + alpha(backgroundColor)*prominence);
        int r = (int) (red(foregroundColor)*inverseProminence + red(backgroundColor)*prominence);
        int g = (int) (green(foregroundColor)*inverseProminence + green(backgroundColor)*prominence);
        int b = (int) (blue(foregroundColor)*inverseProminence + blue(backgroundColor)*prominence);

        return argb(a, r, g, b);
    }

    public static int colorByApplyingHighlight(int color, float prominence)
    {
        // -1 is 0xFFFFFFFF, which is white. Giving it the colour's own alpha keeps the blend from
        // shifting opacity.
        int white = colorByChangingAlpha(-1, alpha(color));

        return colorByBlendingColors(color, prominence, white);
    }

    public static int colorByApplyingShadow(int color, float prominence)
    {
        int black = colorByChangingAlpha(0xFF000000, alpha(color));

        return colorByBlendingColors(color, prominence, black);
    }
}
