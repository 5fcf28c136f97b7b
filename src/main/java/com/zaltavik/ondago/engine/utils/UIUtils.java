package com.zaltavik.ondago.engine.utils;

import android.view.View;
import android.view.ViewGroup;

@Deprecated
public class UIUtils {
    // A size of -1 matches the parent, 0 wraps the content, anything else is in dp.
    public static void setViewWidth(View view, int widht)
    {
        // The view must already have layout params, since the other dimension is copied from them.
        // Only width and height carry over; margins or weights held by a LayoutParams subclass are
        // dropped.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (widht == -1) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutParams.height));
        } else if (widht == 0) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, layoutParams.height));
        } else {
            final float scale = view.getContext().getResources().getDisplayMetrics().density;
            // Rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives 4.5, which rounds to 5
            // px.
            int convertedWidth = Math.round(scale * widht);
            view.setLayoutParams(new ViewGroup.LayoutParams(convertedWidth, layoutParams.height));
        }
    }

    public static void setViewHeight(View view, int height)
    {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (height == -1) {
            view.setLayoutParams(new ViewGroup.LayoutParams(layoutParams.width, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (height == 0) {
            view.setLayoutParams(new ViewGroup.LayoutParams(layoutParams.width, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            final float scale = view.getContext().getResources().getDisplayMetrics().density;
            int convertedHeight = Math.round(scale * height);
            view.setLayoutParams(new ViewGroup.LayoutParams(layoutParams.width, convertedHeight));
        }
    }
}
