/*
 * A ListView that measures itself tall enough for all its rows, so it does not scroll on its own,
 * and then writes that height into its layout params.
 */
package com.zaltavik.ondago.engine.ui.control.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

// ============================================================================
public class NonScrollingListView extends ListView {


    // ------------------------------------------------------------------------
    public NonScrollingListView(Context context) {
        super(context);
    }


    // ------------------------------------------------------------------------
    public NonScrollingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    // ------------------------------------------------------------------------
    public NonScrollingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    // ------------------------------------------------------------------------
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Measure with the largest possible height so all rows are laid out
        int heightSpec =
            View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);

        // Integer.MAX_VALUE >> 2 is the largest size that fits beside the two mode bits of a
        // MeasureSpec, and AT_MOST lets ListView add up all row heights under that cap.
        super.onMeasure(widthMeasureSpec, heightSpec);

        ViewGroup.LayoutParams params = this.getLayoutParams();
        // Layout params must already exist, so the view needs a parent; the measured height is
        // fixed into them.
        params.height = this.getMeasuredHeight();
    }
}
