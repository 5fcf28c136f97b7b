// Stand-in for SwipeRevealLayout (com.chauthai.swipereveallayout:swipe-reveal-layout), which no registry here
// serves: a layout of two children, a secondary view (first child) under a main view (second child); dragging
// the main view towards the drag edge's opposite side reveals the secondary view, and on release it settles
// open or closed. The drag edge and mode come from the layout attributes app:dragEdge (left=1, right=2, top=4,
// bottom=8; default left) and app:mode (normal=0, same_level=1), read by name.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * Reads only the dragEdge and mode attributes, while the published layout also reads attributes
 * such as flingVelocity. Its public API here is close(boolean), with open(boolean) private,
 * whereas the published layout also makes open(boolean) public and offers drag locking, an
 * open-state query and swipe listeners.
 */
public class SwipeRevealLayout extends ViewGroup {

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    public static final int DRAG_EDGE_LEFT = 0x1;
    public static final int DRAG_EDGE_RIGHT = 0x1 << 1;
    public static final int DRAG_EDGE_TOP = 0x1 << 2;
    public static final int DRAG_EDGE_BOTTOM = 0x1 << 3;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_SAME_LEVEL = 1;

    /**
     * Fixed in this stub. The published layout uses this as the default for the flingVelocity
     * attribute.
     */
    private static final int DEFAULT_MIN_FLING_VELOCITY = 300; // dp per second

    private int dragEdge = DRAG_EDGE_LEFT;
    private int mode = MODE_NORMAL;
    private final ViewDragHelper dragHelper;
    private final Rect rectMainClose = new Rect();
    private final Rect rectMainOpen = new Rect();
    private final Rect rectSecClose = new Rect();
    private final Rect rectSecOpen = new Rect();
    private View mainView;
    private View secondaryView;
    private boolean isOpen;
    private boolean layoutDone;
    private float lastX;
    private float lastY;
    private float dragDistance;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            dragEdge = attrs.getAttributeIntValue(RES_AUTO, "dragEdge", DRAG_EDGE_LEFT);
            mode = attrs.getAttributeIntValue(RES_AUTO, "mode", MODE_NORMAL);
        }
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_ALL);
    }

    /** Closes the layout, sliding when animation is true. */
    public void close(boolean animation) {
        isOpen = false;
        if (mainView == null) {
            return;
        }
        if (animation) {
            dragHelper.smoothSlideViewTo(mainView, rectMainClose.left, rectMainClose.top);
        } else {
            dragHelper.abort();
            mainView.layout(rectMainClose.left, rectMainClose.top, rectMainClose.right, rectMainClose.bottom);
            if (secondaryView != null) {
                secondaryView.layout(rectSecClose.left, rectSecClose.top, rectSecClose.right, rectSecClose.bottom);
            }
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Private in this stub, unlike the published layout, where open(boolean) is public alongside
     * close(boolean).
     */
    private void open(boolean animation) {
        isOpen = true;
        if (animation) {
            dragHelper.smoothSlideViewTo(mainView, rectMainOpen.left, rectMainOpen.top);
        } else {
            dragHelper.abort();
            mainView.layout(rectMainOpen.left, rectMainOpen.top, rectMainOpen.right, rectMainOpen.bottom);
            secondaryView.layout(rectSecOpen.left, rectSecOpen.top, rectSecOpen.right, rectSecOpen.bottom);
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findChildren();
    }

    private void findChildren() {
        if (getChildCount() >= 2) {
            secondaryView = getChildAt(0);
            mainView = getChildAt(1);
        } else if (getChildCount() == 1) {
            mainView = getChildAt(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = 0;
        int desiredHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            desiredWidth = Math.max(child.getMeasuredWidth(), desiredWidth);
            desiredHeight = Math.max(child.getMeasuredHeight(), desiredHeight);
        }
        desiredWidth += getPaddingLeft() + getPaddingRight();
        desiredHeight += getPaddingTop() + getPaddingBottom();
        int width = resolveSize(desiredWidth, widthMeasureSpec);
        int height = resolveSize(desiredHeight, heightMeasureSpec);
        // Children that match the parent take its final size.
        int innerWidth = width - getPaddingLeft() - getPaddingRight();
        int innerHeight = height - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            if (params.width == LayoutParams.MATCH_PARENT || params.height == LayoutParams.MATCH_PARENT) {
                int childWidthSpec = params.width == LayoutParams.MATCH_PARENT
                        ? MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY);
                int childHeightSpec = params.height == LayoutParams.MATCH_PARENT
                        ? MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.EXACTLY);
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        findChildren();
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            int left;
            int top = getPaddingTop();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            if (child == secondaryView && dragEdge == DRAG_EDGE_RIGHT) {
                left = Math.max(r - l - getPaddingRight() - width, getPaddingLeft());
            } else if (child == secondaryView && dragEdge == DRAG_EDGE_BOTTOM) {
                left = getPaddingLeft();
                top = Math.max(b - t - getPaddingBottom() - height, getPaddingTop());
            } else {
                left = getPaddingLeft();
            }
            child.layout(left, top, left + width, top + height);
        }
        if (mode == MODE_SAME_LEVEL && secondaryView != null) {
            // The secondary view starts outside, next to the main view, and moves with it.
            switch (dragEdge) {
                case DRAG_EDGE_LEFT:
                    secondaryView.offsetLeftAndRight(-secondaryView.getWidth());
                    break;
                case DRAG_EDGE_RIGHT:
                    secondaryView.offsetLeftAndRight(secondaryView.getWidth());
                    break;
                case DRAG_EDGE_TOP:
                    secondaryView.offsetTopAndBottom(-secondaryView.getHeight());
                    break;
                default:
                    secondaryView.offsetTopAndBottom(secondaryView.getHeight());
                    break;
            }
        }
        initRects();
        if (isOpen) {
            open(false);
        } else {
            close(false);
        }
        layoutDone = true;
    }

    private void initRects() {
        if (mainView == null) {
            return;
        }
        rectMainClose.set(mainView.getLeft(), mainView.getTop(), mainView.getRight(), mainView.getBottom());
        if (secondaryView == null) {
            rectMainOpen.set(rectMainClose);
            return;
        }
        rectSecClose.set(secondaryView.getLeft(), secondaryView.getTop(), secondaryView.getRight(), secondaryView.getBottom());
        int openLeft = rectMainClose.left;
        int openTop = rectMainClose.top;
        switch (dragEdge) {
            case DRAG_EDGE_LEFT:
                openLeft = rectMainClose.left + secondaryView.getWidth();
                break;
            case DRAG_EDGE_RIGHT:
                openLeft = rectMainClose.left - secondaryView.getWidth();
                break;
            case DRAG_EDGE_TOP:
                openTop = rectMainClose.top + secondaryView.getHeight();
                break;
            default:
                openTop = rectMainClose.top - secondaryView.getHeight();
                break;
        }
        rectMainOpen.set(openLeft, openTop, openLeft + mainView.getWidth(), openTop + mainView.getHeight());
        if (mode == MODE_SAME_LEVEL) {
            int dx = openLeft - rectMainClose.left;
            int dy = openTop - rectMainClose.top;
            rectSecOpen.set(rectSecClose.left + dx, rectSecClose.top + dy, rectSecClose.right + dx, rectSecClose.bottom + dy);
        } else {
            rectSecOpen.set(rectSecClose);
        }
    }

    private boolean isHorizontal() {
        return dragEdge == DRAG_EDGE_LEFT || dragEdge == DRAG_EDGE_RIGHT;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragDistance = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                dragDistance += isHorizontal() ? Math.abs(ev.getX() - lastX) : Math.abs(ev.getY() - lastY);
                break;
            default:
                break;
        }
        lastX = ev.getX();
        lastY = ev.getY();
        boolean settling = dragHelper.getViewDragState() == ViewDragHelper.STATE_SETTLING;
        boolean dragging = dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING;
        return settling || dragging || dragDistance >= dragHelper.getTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        if (dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            if (child == secondaryView && mainView != null && secondaryView != null) {
                // Dragging the revealed part moves the main view.
                dragHelper.captureChildView(mainView, pointerId);
                return false;
            }
            return child == mainView && secondaryView != null && layoutDone;
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            if (!isHorizontal()) {
                return child.getLeft();
            }
            return Math.max(Math.min(left, Math.max(rectMainClose.left, rectMainOpen.left)),
                    Math.min(rectMainClose.left, rectMainOpen.left));
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            if (isHorizontal()) {
                return child.getTop();
            }
            return Math.max(Math.min(top, Math.max(rectMainClose.top, rectMainOpen.top)),
                    Math.min(rectMainClose.top, rectMainOpen.top));
        }

        @Override
        public int getViewHorizontalDragRange(@NonNull View child) {
            return isHorizontal() ? Math.abs(rectMainOpen.left - rectMainClose.left) : 0;
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            return isHorizontal() ? 0 : Math.abs(rectMainOpen.top - rectMainClose.top);
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            float minVelocity = DEFAULT_MIN_FLING_VELOCITY * getResources().getDisplayMetrics().density;
            float velocity = isHorizontal() ? xvel : yvel;
            int openDirection = isHorizontal()
                    ? Integer.signum(rectMainOpen.left - rectMainClose.left)
                    : Integer.signum(rectMainOpen.top - rectMainClose.top);
            boolean shouldOpen;
            if (Math.abs(velocity) >= minVelocity) {
                shouldOpen = Math.signum(velocity) == openDirection;
            } else {
                int position = isHorizontal() ? mainView.getLeft() : mainView.getTop();
                int closed = isHorizontal() ? rectMainClose.left : rectMainClose.top;
                int opened = isHorizontal() ? rectMainOpen.left : rectMainOpen.top;
                shouldOpen = Math.abs(position - opened) < Math.abs(position - closed);
            }
            if (shouldOpen) {
                open(true);
            } else {
                close(true);
            }
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            if (mode == MODE_SAME_LEVEL && secondaryView != null) {
                if (isHorizontal()) {
                    secondaryView.offsetLeftAndRight(dx);
                } else {
                    secondaryView.offsetTopAndBottom(dy);
                }
            }
            ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
        }
    }
}
