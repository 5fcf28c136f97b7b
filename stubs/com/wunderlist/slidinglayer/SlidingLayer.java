// Stand-in for SlidingLayer (com.wunderlist:sliding-layer), which no registry here serves: a FrameLayout
// that slides its content in from one side of the screen (setStickTo). It is opened (all shown), in
// preview (previewOffsetDistance pixels shown) or closed (offsetDistance pixels shown); the content is moved
// by scrolling the layer, and the user can drag it between these states.
package com.wunderlist.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class SlidingLayer extends FrameLayout {

    public static final int STICK_TO_AUTO = 0;
    public static final int STICK_TO_RIGHT = -1;
    public static final int STICK_TO_LEFT = -2;
    public static final int STICK_TO_TOP = -3;
    public static final int STICK_TO_BOTTOM = -4;

    private static final int STATE_CLOSED = 0;
    private static final int STATE_PREVIEW = 1;
    private static final int STATE_OPENED = 2;

    private static final int MAX_SCROLLING_DURATION = 600;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minimumVelocity;

    private int stickTo = STICK_TO_AUTO;
    private int effectiveSide = STICK_TO_BOTTOM;
    private int state = STATE_CLOSED;
    private int offsetDistance;
    private int previewOffsetDistance;
    private boolean slidingEnabled = true;
    private OnInteractListener onInteractListener;

    private boolean scrolling;
    private int stateRequests;
    private boolean dragging;
    private float lastX;
    private float lastY;
    private float initialX;
    private float initialY;
    private VelocityTracker velocityTracker;

    public SlidingLayer(Context context) {
        this(context, null);
    }

    public SlidingLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingLayer(Context context, AttributeSet attrs, int defStyle) {
        // The attrs go only to FrameLayout. This stub does not read the library's own layout
        // attributes, such as stickTo, the offset distances, shadow and sliding enabled, so those
        // must be set in code.
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    //******************************************************
    // State
    //******************************************************

    public void openLayer(boolean smoothAnimation) {
        setLayerState(STATE_OPENED, smoothAnimation, false);
    }

    public void openPreview(boolean smoothAnimation) {
        setLayerState(STATE_PREVIEW, smoothAnimation, false);
    }

    public void closeLayer(boolean smoothAnimation) {
        setLayerState(STATE_CLOSED, smoothAnimation, false);
    }

    public boolean isClosed() {
        return state == STATE_CLOSED;
    }

    public boolean isInPreviewMode() {
        return state == STATE_PREVIEW;
    }

    public boolean isSlidingEnabled() {
        return slidingEnabled;
    }

    public void setSlidingEnabled(boolean slidingEnabled) {
        this.slidingEnabled = slidingEnabled;
    }

    /** Pixels of the layer still shown when it is closed. */
    public void setOffsetDistance(int offsetDistance) {
        this.offsetDistance = offsetDistance;
        if (state == STATE_CLOSED) {
            completeScroll();
            scrollToState(state);
        }
    }

    public int getOffsetDistance() {
        return offsetDistance;
    }

    /** Pixels of the layer shown in preview mode. */
    public void setPreviewOffsetDistance(int previewOffsetDistance) {
        this.previewOffsetDistance = previewOffsetDistance;
        if (state == STATE_PREVIEW) {
            completeScroll();
            scrollToState(state);
        }
    }

    /** One of STICK_TO_AUTO, STICK_TO_RIGHT, STICK_TO_LEFT, STICK_TO_TOP, STICK_TO_BOTTOM. */
    public void setStickTo(int screenSide) {
        this.stickTo = screenSide;
        updateEffectiveSide();
        completeScroll();
        scrollToState(state);
    }

    public void setOnInteractListener(OnInteractListener listener) {
        this.onInteractListener = listener;
    }

    /** Without force, asking for the current state does nothing. */
    private void setLayerState(int newState, boolean smoothAnimation, boolean force) {
        if (!force && newState == state) {
            return;
        }
        int request = ++stateRequests;
        if (onInteractListener != null) {
            if (newState == STATE_OPENED) {
                onInteractListener.onOpen();
            } else if (newState == STATE_PREVIEW) {
                onInteractListener.onShowPreview();
            } else {
                onInteractListener.onClose();
            }
            if (request != stateRequests) {
                // The listener asked for another state meanwhile: that request stands.
                return;
            }
        }
        state = newState;
        int[] destination = getDestination(newState);
        if (smoothAnimation && getWidth() > 0 && getHeight() > 0) {
            smoothScrollTo(destination[0], destination[1]);
        } else {
            completeScroll();
            scrollTo(destination[0], destination[1]);
            notifyStateReached();
        }
    }

    private void notifyStateReached() {
        if (onInteractListener == null) {
            return;
        }
        if (state == STATE_OPENED) {
            onInteractListener.onOpened();
        } else if (state == STATE_PREVIEW) {
            onInteractListener.onPreviewShowed();
        } else {
            onInteractListener.onClosed();
        }
    }

    //******************************************************
    // Positions
    //******************************************************

    private void updateEffectiveSide() {
        if (stickTo != STICK_TO_AUTO) {
            effectiveSide = stickTo;
            return;
        }
        View parent = (View) getParent();
        if (parent == null || getWidth() == 0) {
            return;
        }
        if (getWidth() >= parent.getWidth()) {
            effectiveSide = getTop() <= 0 && getBottom() < parent.getHeight() ? STICK_TO_TOP : STICK_TO_BOTTOM;
        } else {
            effectiveSide = getLeft() <= 0 ? STICK_TO_LEFT : STICK_TO_RIGHT;
        }
    }

    /** Scroll position of the layer for a state: (0, 0) when opened. */
    private int[] getDestination(int forState) {
        if (forState == STATE_OPENED) {
            return new int[]{0, 0};
        }
        int shown = forState == STATE_PREVIEW ? previewOffsetDistance : offsetDistance;
        switch (effectiveSide) {
            case STICK_TO_RIGHT:
                return new int[]{-(getWidth() - shown), 0};
            case STICK_TO_LEFT:
                return new int[]{getWidth() - shown, 0};
            case STICK_TO_TOP:
                return new int[]{0, getHeight() - shown};
            default:
                return new int[]{0, -(getHeight() - shown)};
        }
    }

    private boolean isHorizontal() {
        return effectiveSide == STICK_TO_LEFT || effectiveSide == STICK_TO_RIGHT;
    }

    private void scrollToState(int forState) {
        int[] destination = getDestination(forState);
        scrollTo(destination[0], destination[1]);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateEffectiveSide();
            if (!scrolling && !dragging) {
                scrollToState(state);
            }
        }
    }

    //******************************************************
    // Scrolling
    //******************************************************

    private void smoothScrollTo(int x, int y) {
        int dx = x - getScrollX();
        int dy = y - getScrollY();
        if (dx == 0 && dy == 0) {
            completeScroll();
            notifyStateReached();
            return;
        }
        scrolling = true;
        int size = isHorizontal() ? getWidth() : getHeight();
        int distance = Math.max(Math.abs(dx), Math.abs(dy));
        int duration = size > 0 ? Math.min(MAX_SCROLLING_DURATION, Math.max(150, MAX_SCROLLING_DURATION * distance / size)) : MAX_SCROLLING_DURATION;
        scroller.startScroll(getScrollX(), getScrollY(), dx, dy, duration);
        postInvalidateOnAnimation();
    }

    private void completeScroll() {
        if (scrolling) {
            scroller.abortAnimation();
            scrolling = false;
        }
    }

    @Override
    public void computeScroll() {
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
            return;
        }
        if (scrolling) {
            scrolling = false;
            scrollToState(state);
            notifyStateReached();
        }
    }

    //******************************************************
    // Touch
    //******************************************************

    /** Is the point (in layer coordinates) on the part of the layer that is shown? */
    private boolean isOnShownPart(float x, float y) {
        return x >= -getScrollX() && x < getWidth() - getScrollX() && y >= -getScrollY() && y < getHeight() - getScrollY();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!slidingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialX = lastX = ev.getX();
                initialY = lastY = ev.getY();
                dragging = false;
                if (scrolling) {
                    completeScroll();
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - initialX);
                float dy = Math.abs(ev.getY() - initialY);
                if (isHorizontal() ? dx > touchSlop && dx > dy : dy > touchSlop && dy > dx) {
                    dragging = true;
                    lastX = ev.getX();
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!slidingEnabled || (!dragging && ev.getActionMasked() == MotionEvent.ACTION_DOWN && !isOnShownPart(ev.getX(), ev.getY()))) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                completeScroll();
                initialX = lastX = ev.getX();
                initialY = lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float dx = Math.abs(ev.getX() - initialX);
                    float dy = Math.abs(ev.getY() - initialY);
                    dragging = isHorizontal() ? dx > touchSlop && dx > dy : dy > touchSlop && dy > dx;
                }
                if (dragging) {
                    dragBy(lastX - ev.getX(), lastY - ev.getY());
                }
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocity = isHorizontal() ? velocityTracker.getXVelocity() : velocityTracker.getYVelocity();
                    setLayerState(getStateAfterDrag(velocity), true, true);
                } else if (isOnShownPart(ev.getX(), ev.getY())) {
                    // A tap changes the state, as the library does by default: an opened layer goes
                    // to preview (when it has one) or closes, any other opens.
                    if (state == STATE_OPENED) {
                        setLayerState(previewOffsetDistance > 0 ? STATE_PREVIEW : STATE_CLOSED, true, false);
                    } else {
                        setLayerState(STATE_OPENED, true, false);
                    }
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    setLayerState(state, true, true);
                }
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    private void endDrag() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** Moves the content with the finger, between the opened and the closed positions. */
    private void dragBy(float deltaX, float deltaY) {
        int[] opened = getDestination(STATE_OPENED);
        int[] closed = getDestination(STATE_CLOSED);
        int x = clamp(getScrollX() + Math.round(isHorizontal() ? deltaX : 0), opened[0], closed[0]);
        int y = clamp(getScrollY() + Math.round(isHorizontal() ? 0 : deltaY), opened[1], closed[1]);
        scrollTo(x, y);
    }

    private static int clamp(int value, int a, int b) {
        return Math.max(Math.min(a, b), Math.min(Math.max(a, b), value));
    }

    /** A fling goes one state further in its direction; otherwise the nearest state wins. */
    private int getStateAfterDrag(float velocity) {
        int position = isHorizontal() ? getScrollX() : getScrollY();
        int openedPosition = 0;
        int previewPosition = getDestination(STATE_PREVIEW)[isHorizontal() ? 0 : 1];
        int closedPosition = getDestination(STATE_CLOSED)[isHorizontal() ? 0 : 1];
        boolean hasPreview = previewOffsetDistance > 0 && previewOffsetDistance != offsetDistance;
        if (Math.abs(velocity) > minimumVelocity) {
            // The content moves with the finger: towards the closed position means closing.
            boolean towardsClosed = Math.signum(-velocity) == Math.signum(closedPosition - openedPosition);
            if (towardsClosed) {
                return hasPreview && Math.abs(position - openedPosition) < Math.abs(previewPosition - openedPosition) ? STATE_PREVIEW : STATE_CLOSED;
            }
            return hasPreview && Math.abs(position - closedPosition) < Math.abs(previewPosition - closedPosition) ? STATE_PREVIEW : STATE_OPENED;
        }
        int best = STATE_OPENED;
        int bestDistance = Math.abs(position - openedPosition);
        if (hasPreview && Math.abs(position - previewPosition) < bestDistance) {
            best = STATE_PREVIEW;
            bestDistance = Math.abs(position - previewPosition);
        }
        if (Math.abs(position - closedPosition) < bestDistance) {
            best = STATE_CLOSED;
        }
        return best;
    }

    public interface OnInteractListener {
        void onOpen();

        void onShowPreview();

        void onClose();

        void onOpened();

        void onPreviewShowed();

        void onClosed();
    }
}
