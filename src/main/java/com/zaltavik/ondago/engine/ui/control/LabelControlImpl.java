/*
 * Wraps a TextView as a label control, mapping neutral string values onto TextView settings such
 * as color strings, style keywords, line counts and text size. Setting a background color swaps in
 * a rounded background and picks black or white text from the color's brightness. A later
 * setTextColor call therefore overrides that choice, while an earlier one is lost. Clicks go
 * through one stored listener that is read at click time.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import com.raldelio.ondagocommon.ui.control.LabelControl;
import com.raldelio.ondagocommon.utils.ColorUtils;
import com.zaltavik.ondago.R;

public class LabelControlImpl extends BaseNativeControl implements LabelControl {

    private TextView control;
    private String id;
    private OnClickListener listener;

    public LabelControlImpl(TextView control) {
        super(control);

        this.control = control;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setText(String text) {
        this.control.setText(text);
    }

    @Override
    public void setTextColor(String color) {
        this.control.setTextColor(Color.parseColor(color));
    }

    @Override
    public void setBackgroundColor(String color) {
        if (color != null) {
            // rounded_corner must inflate to a GradientDrawable for the cast below. mutate gives
            // this label its own drawable state, so changing the color does not affect other views
            // using the same resource.
            control.setBackgroundResource(R.drawable.rounded_corner);

            GradientDrawable drawable = (GradientDrawable) control.getBackground().mutate();
            drawable.setColor(Color.parseColor(color));

            // A brightness above 150 counts as light and gets black text; 150 or below gets white.
            if (ColorUtils.getBrightness(new com.raldelio.ondagocommon.model.Color(color)) > 150) {
                control.setTextColor(android.graphics.Color.BLACK);
            } else {
                control.setTextColor(android.graphics.Color.WHITE);
            }

        } else {
            // Resource id 0 removes the background. Any text color chosen earlier stays.
            control.setBackgroundResource(0);
        }
    }

    @Override
    public void setTextSize(int textSize) {
        // TextView.setTextSize(float) interprets the value as sp.
        this.control.setTextSize(textSize);
    }

    @Override
    public void setNbLines(int nbLines) {
        // setLines fixes the label's height to exactly that many lines.
        this.control.setLines(nbLines);
    }

    @Override
    public void setStyle(String style) {

        // The comparison is case-sensitive. Any other value, including null, resets the style to
        // normal. A null typeface with a style uses the default family.
        if ("bold".equals(style)) {
            this.control.setTypeface(null, Typeface.BOLD);
        } else if ("italic".equals(style)) {
            this.control.setTypeface(null, Typeface.ITALIC);
        } else {
            this.control.setTypeface(null, Typeface.NORMAL);
        }

    }

    @Override
    public void show(boolean animated) {
        control.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        control.setVisibility(View.GONE);
    }

    @Override
    public void reset() {
        // Clearing the field is enough. The Android callback stays installed and ignores clicks
        // while the field is null.
        listener = null;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {

        this.listener = listener;

        if (listener != null) {
            control.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read once into a local, so the null check and the call use the
                    // same listener.
                    OnClickListener current = LabelControlImpl.this.listener;
                    if (current != null) {
                        current.onClick(LabelControlImpl.this);
                    }
                }
            });
        }

    }

}
