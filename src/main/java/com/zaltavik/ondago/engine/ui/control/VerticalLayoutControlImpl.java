/*
 * Wraps a LinearLayout, forced to vertical orientation, as a VerticalLayoutControl and keeps the
 * child controls in a list alongside the native views. Spacing, alignment, background color and
 * size calls turn engine values into LinearLayout settings.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.raldelio.ondagocommon.ui.control.NativeControl;
import com.raldelio.ondagocommon.ui.control.VerticalLayoutControl;
import com.zaltavik.ondago.engine.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

public class VerticalLayoutControlImpl extends BaseNativeControl implements VerticalLayoutControl  {

    private LinearLayout linearLayout;
    /**
     * Children that are not BaseNativeControl are listed here but never added as views, so this
     * list can be longer than the layout's child views.
     */
    private List<NativeControl> children;
    private String id;

    public VerticalLayoutControlImpl(LinearLayout layout) {
        super(layout);

        children = new ArrayList<NativeControl>();

        layout.setOrientation(LinearLayout.VERTICAL);
        linearLayout = layout;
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
    public void setSpacing(int spacing) {
        // Spacing is in dp and is converted to pixels: 8 at density 2.0 gives 16 px of padding at
        // the top and bottom, with the left and right padding set to zero.
        int p = Math.round(spacing * linearLayout.getContext().getResources().getDisplayMetrics().density);
        linearLayout.setPadding(0, p, 0, p);
    }

    @Override
    public void setAlignment(String alignment) {
        // A null or unrecognised alignment leaves the gravity unchanged.
        if ("left".equals(alignment)) {
            linearLayout.setGravity(Gravity.LEFT);
        } else if ("right".equals(alignment)) {
            linearLayout.setGravity(Gravity.RIGHT);
        } else if ("center".equals(alignment)) {
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    @Override
    public void addChild(NativeControl child) {
        if (child instanceof BaseNativeControl) {
            View view = ((BaseNativeControl) child).getControlView();
            linearLayout.addView(view, view.getLayoutParams());
        }

        children.add(child);
    }

    @Override
    public List<NativeControl> getChildren() {
        return children;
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
    public void setBackgroundColor(String cssHexValue) {
        // Color.parseColor accepts #RRGGBB, #AARRGGBB or a known color name, such as "#FF0000" for
        // red, and throws IllegalArgumentException for anything else.
        linearLayout.setBackgroundColor(Color.parseColor(cssHexValue));
    }

    @Override
    public void setWidth(int width) {
        UIUtils.setViewWidth(linearLayout, width);
    }

    @Override
    public void setHeight(int height) {
        UIUtils.setViewHeight(linearLayout, height);
    }

    @Override
    public void reset() {

    }
}
