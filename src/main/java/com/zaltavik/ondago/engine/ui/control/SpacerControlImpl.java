/*
 * Wraps a SpacerView whose only role is to take up space; width and height are applied through
 * UIUtils, and hiding collapses it with GONE.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.view.View;

import com.raldelio.ondagocommon.ui.control.SpacerControl;
import com.zaltavik.ondago.engine.ui.control.view.SpacerView;
import com.zaltavik.ondago.engine.utils.UIUtils;

public class SpacerControlImpl extends BaseNativeControl implements SpacerControl {

    private final SpacerView spacerView;
    private String id;

    public SpacerControlImpl(SpacerView spacerView) {
        super(spacerView);
        this.spacerView = spacerView;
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
    public void show(boolean b) {
        spacerView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean b) {
        spacerView.setVisibility(View.GONE);
    }

    @Override
    public void setWidth(int width) {
        // The value is passed through unchanged to UIUtils.setViewWidth, so its unit is whatever
        // that helper expects.
        UIUtils.setViewWidth(spacerView, width);
    }

    @Override
    public void setHeight(int height) {
        UIUtils.setViewHeight(spacerView, height);
    }

    @Override
    public void reset() {

    }
}
