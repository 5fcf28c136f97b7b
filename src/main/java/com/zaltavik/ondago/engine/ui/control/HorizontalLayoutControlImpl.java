/*
 * Adapts a LinearLayout as a horizontal row control. The constructor forces horizontal
 * orientation, and the setters translate neutral values such as dp sizes, alignment keywords and
 * color strings into Android layout calls. Children are attached with their own layout params and
 * are also tracked in a list, which getChildren returns directly.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.raldelio.ondagocommon.ui.control.HorizontalLayoutControl;
import com.raldelio.ondagocommon.ui.control.NativeControl;
import com.zaltavik.ondago.engine.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class HorizontalLayoutControlImpl extends BaseNativeControl implements HorizontalLayoutControl {

    private List<NativeControl> children = new ArrayList<>();
    private LinearLayout linearLayout;

    private String id;


    public HorizontalLayoutControlImpl(LinearLayout control) {
        super(control);

        // The orientation is set once here, so every child added later is laid out left to right.
        control.setOrientation(LinearLayout.HORIZONTAL);

        this.linearLayout = control;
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
    public void show(boolean animated) {
        linearLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        linearLayout.setVisibility(View.GONE);
    }

    @Override
    public void reset() {

    }

    @Override
    public void setSpacing(int spacing) {
        Context context = linearLayout.getContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The spacing value is in dp. For example, 8 dp on a density-2.0 screen gives round(16.0)
        // = 16 px. That amount is applied as left and right padding of the whole row, while top
        // and bottom padding stay 0.
        int spacingInPx = Math.round(spacing * metrics.density);

        linearLayout.setPadding(spacingInPx, 0, spacingInPx, 0);
    }

    @Override
    public void setAlignment(String alignment) {

        // Only "top", "bottom" and "center" are recognised, and the comparison is case-sensitive.
        // A null or any other value leaves the current gravity unchanged.
        if ("top".equals(alignment)) {
            linearLayout.setGravity(Gravity.TOP);
        } else if ("bottom".equals(alignment)) {
            linearLayout.setGravity(Gravity.BOTTOM);
        } else if ("center".equals(alignment)) {
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        }

    }

    @Override
    public void addChild(NativeControl child) {

        if (child instanceof BaseNativeControl) {
            View childView = ((BaseNativeControl) child).getControlView();

            // The child keeps the layout params it already carries, unlike the group control,
            // which imposes WRAP_CONTENT.
            linearLayout.addView(childView, childView.getLayoutParams());
        }

        this.children.add(child);
    }

    @Override
    public List<NativeControl> getChildren() {
        return children;
    }

    @Override
    public void setBackgroundColor(String color) {
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". It throws
        // IllegalArgumentException on a string it cannot parse and on null.
        linearLayout.setBackgroundColor(Color.parseColor(color));
    }

    @Override
    public void setWidth(int width) {
        UIUtils.setViewWidth(linearLayout, width);
    }

    @Override
    public void setHeight(int height) {
        UIUtils.setViewHeight(linearLayout, height);
    }
}
