/*
 * Sets a view's width or height from an int code, converting dp values to pixels with the screen
 * density.
 */
package com.zaltavik.ondago.engine.utils;

import android.view.View;
import android.view.ViewGroup;

@Deprecated
public class UIUtils {
    // A size of -1 matches the parent, 0 wraps the content, anything else is in dp.
    public static void setViewWidth(View view, int widht)
    {
        // The view must already have layout params; they are changed in place.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (widht == -1) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (widht == 0) {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            final float scale = view.getContext().getResources().getDisplayMetrics().density;
            // Math.round gives the nearest pixel: at density 1.5, 33 dp is 49.5 and becomes 50 px;
            // at density 2.0, 50 dp becomes 100 px.
            int convertedWidth = Math.round(scale * widht);
            layoutParams.width = convertedWidth;
        }
        // Setting the params back makes the view request a new layout, so the change takes effect.
        view.setLayoutParams(layoutParams);
    }

    /**
     * Uses the same codes and conversion as setViewWidth, applied to height; the view must already
     * have layout params.
     */
    public static void setViewHeight(View view, int height)
    {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (height == -1) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else if (height == 0) {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            final float scale = view.getContext().getResources().getDisplayMetrics().density;
            int convertedHeight = Math.round(scale * height);
            layoutParams.height = convertedHeight;
        }
        view.setLayoutParams(layoutParams);
    }
}
