/*
 * Adapts a SingleSelectorView to the SingleSelectorControl interface, forwarding title, possible
 * values and selection calls to the view. The view's selection callback is bridged to one optional
 * listener held here. Replacing the listener swaps it out, and reset drops it and empties the
 * values.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.view.View;

import com.raldelio.ondagocommon.ui.control.SingleSelectorControl;
import com.zaltavik.ondago.engine.ui.control.view.SingleSelectorView;

public class SingleSelectorControlImpl extends BaseNativeControl implements SingleSelectorControl {

    private String id;
    private SingleSelectorView selector;
    private OnValueSelectedListener listener;


    public SingleSelectorControlImpl(SingleSelectorView selector) {
        super(selector);
        this.selector = selector;
        // The bridge is installed once; swapping the listener field later changes who is told
        // without touching the view.
        selector.setOnValueSelectedListener(new SingleSelectorView.OnValueSelectedListener() {
            @Override
            public void handleValueSelected(Object value) {

                // With no listener set, for example after reset, selections made in the view are
                // dropped.
                if (listener != null) {
                    listener.handleNewValue(value);
                }
            }
        });
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void reset() {
        // The listener is cleared first, so emptying the values cannot reach the old listener.
        this.listener = null;
        this.clearAllPossibleValues();
    }

    @Override
    public void show(boolean animated) {
        selector.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        // GONE removes the selector from layout, so neighbouring views close the gap.
        selector.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(String title) {
        selector.setTitle(title);
    }

    @Override
    public void clearAllPossibleValues() {
        selector.clearAllPossibleValues();
    }

    @Override
    public void addPossibleValue(String title, Object value) {
        selector.addPossibleValue(title, value);
    }

    @Override
    public Object getSelectedValue() {
        return selector.getSelectedValue();
    }

    @Override
    public void setSelectedValue(Object value) {
        selector.setSelectedValue(value);
    }

    @Override
    public void setOnValueSelectedListener(OnValueSelectedListener listener) {
        this.listener = listener;
    }
}
