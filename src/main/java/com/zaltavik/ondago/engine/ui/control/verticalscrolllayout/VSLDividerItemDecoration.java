/*
 * Draws a line along the bottom of each row and reserves the same height below it, skipping rows
 * whose divider is turned off. getItemOffsets() and onDraw() both ask isDividerVisible(), so a row
 * without a divider gets neither the gap nor the line. Only a VSLAdapter can turn dividers off;
 * with any other adapter every row gets one.
 */
package com.zaltavik.ondago.engine.ui.control.verticalscrolllayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.raldelio.ondagocommon.ui.control.verticalscrolllayout.VSLRow;

import java.util.List;

/**
 * Divider between vertical scroll layout rows that leaves out rows whose isRowDividerVisible() is
 * false (hidden rows, for instance). It uses the theme's list divider, like DividerItemDecoration.
 */
public class VSLDividerItemDecoration extends DividerItemDecoration {

    /**
     * This Rect is reused for every child on each draw, and only onDraw writes to it.
     */
    private final Rect bounds = new Rect();

    public VSLDividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }

    private boolean isDividerVisible(RecyclerView parent, View child) {
        int position = parent.getChildAdapterPosition(child);
        // Views without an adapter position, and adapters other than VSLAdapter, default to
        // showing the divider.
        if (position == RecyclerView.NO_POSITION || !(parent.getAdapter() instanceof VSLAdapter)) {
            return true;
        }
        List<VSLRow> rows = ((VSLAdapter) parent.getAdapter()).getRows();
        // A position past the end of the row list also keeps its divider instead of failing on
        // rows.get().
        return position >= rows.size() || rows.get(position).isRowDividerVisible();
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        Drawable divider = getDrawable();
        // Without a layout manager or a divider drawable, nothing is drawn.
        if (parent.getLayoutManager() == null || divider == null) {
            return;
        }
        canvas.save();
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (!isDividerVisible(parent, child)) {
                continue;
            }
            parent.getDecoratedBoundsWithMargins(child, bounds);
            // The line's bottom edge follows the child's translation, so it moves with item
            // animations. With a bounds bottom of 200 and a 2 px divider, the line spans from 198
            // to 200.
            int bottom = bounds.bottom + Math.round(child.getTranslationY());
            int top = bottom - divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        Drawable divider = getDrawable();
        if (divider == null || !isDividerVisible(parent, view)) {
            // A row without a divider reserves no space, so the next row sits directly against it.
            outRect.set(0, 0, 0, 0);
            return;
        }
        // The bottom offset equals the divider height, which gives the line drawn in onDraw its
        // own space below the row.
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }
}
