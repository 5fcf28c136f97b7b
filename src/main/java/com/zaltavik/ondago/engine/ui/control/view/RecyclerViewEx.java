/*
 * A RecyclerView whose clickable flag, kept in its own field and true by default, switches all
 * touch handling on or off. When the flag is false, both touch methods return false without
 * calling the superclass, so the list neither scrolls by drag nor intercepts touches on its way to
 * its rows.
 */
package com.zaltavik.ondago.engine.ui.control.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

// ============================================================================
public class RecyclerViewEx extends RecyclerView {


    // ------------------------------------------------------------------------
    private boolean clickable = true;


    // ------------------------------------------------------------------------
    public RecyclerViewEx(Context context) {

        this(context, null);
    }


    // ------------------------------------------------------------------------
    public RecyclerViewEx(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }


    // ------------------------------------------------------------------------
    public RecyclerViewEx(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }


    // ------------------------------------------------------------------------
    @Override
    public boolean isClickable() {

        return this.clickable;
    }


    // ------------------------------------------------------------------------
    @Override
    public void setClickable(boolean clickable) {

        // Does not call super, so View's own clickable state stays as it was; only the two touch
        // overrides read this field.
        this.clickable = clickable;
    }


    // ------------------------------------------------------------------------
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return this.clickable ? super.onInterceptTouchEvent(ev) : false;
    }


    // ------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        return this.clickable ? super.onTouchEvent(ev) : false;
    }
}
