/*
 * Wraps an Android ViewGroup as a platform-neutral group control. addChild attaches each child's
 * view to the wrapped group and also records the child in a list, so getChildren reports every
 * child passed in. removeAllChildren clears the views and the list together so they stay in step.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.view.View;
import android.view.ViewGroup;

import com.raldelio.ondagocommon.model.Color;
import com.raldelio.ondagocommon.ui.control.GroupControl;
import com.raldelio.ondagocommon.ui.control.NativeControl;

import java.util.ArrayList;
import java.util.List;

public class GroupControlImpl extends BaseNativeControl implements GroupControl {

    /**
     * Holds every child passed to addChild, in insertion order. getChildren returns this list
     * itself, so callers see later additions and clears.
     */
    private List<NativeControl> children = new ArrayList<>();

    private ViewGroup control;
    private String id;

    public GroupControlImpl(ViewGroup control) {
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
    public void show(boolean animated) {
        control.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        control.setVisibility(View.GONE);
    }

    @Override
    public void addChild(NativeControl child) {

        // Only BaseNativeControl children expose a View. Other controls are still recorded below
        // but put nothing on screen. Attached views get WRAP_CONTENT in both directions, which
        // replaces any layout params they carried.
        if (child instanceof BaseNativeControl) {
            View childView = ((BaseNativeControl) child).getControlView();
            control.addView(childView,
                new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            );
        }

        this.children.add(child);
    }

    @Override
    public List<NativeControl> getChildren() {
        return children;
    }

    @Override
    public void removeAllChildren() {
        control.removeAllViews();
        children.clear();
    }

    @Override
    public void reset() {

    }

    @Override
    public void setBackgroundColor(Color color) {
        // Each color component is passed straight to argb, which expects it in the range 0–255.
        control.setBackgroundColor(android.graphics.Color.argb(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue()));
    }

}
