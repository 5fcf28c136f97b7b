// Stand-in for TileView 2.x (com.qozix:tileview), which no registry here serves:
// the layer holding the markers. Each marker sits at an unscaled (x, y) point multiplied by the current
// scale, shifted by a relative anchor (a fraction of its own size, default -0.5, -1: centred above the
// point) plus an absolute anchor in pixels.
package com.qozix.tileview.markers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.qozix.tileview.geom.FloatMathHelper;

public class MarkerLayout extends ViewGroup {

    /**
     * These defaults are fixed in this stub. The library's MarkerLayout lets them be changed for
     * all markers through setAnchors, which this stub lacks, so only a marker's own relative
     * anchors can override them.
     */
    private static final float DEFAULT_ANCHOR_X = -0.5f;
    private static final float DEFAULT_ANCHOR_Y = -1.0f;

    private float scale = 1;

    public MarkerLayout(Context context) {
        super(context);
        setClipChildren(false);
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
        requestLayout();
    }

    public View addMarker(View view, int x, int y, Float relativeAnchorX, Float relativeAnchorY,
                          float absoluteAnchorX, float absoluteAnchorY) {
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                x, y, relativeAnchorX, relativeAnchorY, absoluteAnchorX, absoluteAnchorY);
        addView(view, layoutParams);
        return view;
    }

    public void moveMarker(View view, int x, int y) {
        if (view.getLayoutParams() instanceof LayoutParams) {
            LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
            layoutParams.x = x;
            layoutParams.y = y;
            view.setLayoutParams(layoutParams);
            requestLayout();
        }
    }

    public void removeMarker(View view) {
        removeView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
                int actualWidth = child.getMeasuredWidth();
                int actualHeight = child.getMeasuredHeight();
                float widthMultiplier = layoutParams.relativeAnchorX == null ? DEFAULT_ANCHOR_X : layoutParams.relativeAnchorX;
                float heightMultiplier = layoutParams.relativeAnchorY == null ? DEFAULT_ANCHOR_Y : layoutParams.relativeAnchorY;
                int widthOffset = (int) (actualWidth * widthMultiplier + layoutParams.absoluteAnchorX);
                int heightOffset = (int) (actualHeight * heightMultiplier + layoutParams.absoluteAnchorY);
                layoutParams.left = FloatMathHelper.scale(layoutParams.x, scale) + widthOffset;
                layoutParams.top = FloatMathHelper.scale(layoutParams.y, scale) + heightOffset;
                layoutParams.right = layoutParams.left + actualWidth;
                layoutParams.bottom = layoutParams.top + actualHeight;
            }
        }
        setMeasuredDimension(
                resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
                child.layout(layoutParams.left, layoutParams.top, layoutParams.right, layoutParams.bottom);
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, null, null, 0, 0);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return layoutParams instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new LayoutParams(layoutParams.width, layoutParams.height, 0, 0, null, null, 0, 0);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        /** Position of the marker point, in unscaled pixels. */
        public int x;
        public int y;
        public Float relativeAnchorX;
        public Float relativeAnchorY;
        public float absoluteAnchorX;
        public float absoluteAnchorY;

        private int left;
        private int top;
        private int right;
        private int bottom;

        public LayoutParams(int width, int height, int x, int y, Float relativeAnchorX, Float relativeAnchorY,
                            float absoluteAnchorX, float absoluteAnchorY) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.relativeAnchorX = relativeAnchorX;
            this.relativeAnchorY = relativeAnchorY;
            this.absoluteAnchorX = absoluteAnchorX;
            this.absoluteAnchorY = absoluteAnchorY;
        }
    }
}
