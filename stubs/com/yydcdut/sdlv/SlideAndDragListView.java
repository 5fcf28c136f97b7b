// Stand-in for SlideAndDragListView (com.yydcdut.sdlv:sdlv), which no registry here serves: a ListView whose
// rows can be dragged to a new place. startDrag(position) (called during a touch, e.g. on long press) lifts the
// row: an image of it follows the finger, each row boundary crossed is reported as onDragDropViewMoved(from, to)
// (the listener reorders its adapter) and the release as onDragViewDown(finalPosition).
package com.yydcdut.sdlv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class SlideAndDragListView extends ListView {

    private Menu menu;
    private OnDragDropListener onDragDropListener;

    private boolean dragging;
    private int dragPosition = INVALID_POSITION;
    private Bitmap dragBitmap;
    private float dragBitmapTop;
    private float touchOffsetInRow;
    private float lastTouchY;
    private final Paint dragPaint = new Paint();

    public SlideAndDragListView(Context context) {
        this(context, null);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint.setAlpha(200);
    }

    public SlideAndDragListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragPaint.setAlpha(200);
    }

    public void setMenu(Menu menu) {
        // The menu is only kept here: this stub handles no horizontal swipe, so rows never slide
        // aside to show menu buttons the way they do in the library.
        this.menu = menu;
    }

    public void setOnDragDropListener(OnDragDropListener onDragDropListener) {
        this.onDragDropListener = onDragDropListener;
    }

    /** Lifts the row at the given position; it follows the finger until the touch ends. */
    public void startDrag(int position) {
        if (onDragDropListener == null || position < 0 || getAdapter() == null || position >= getAdapter().getCount()) {
            return;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row != null && row.getWidth() > 0 && row.getHeight() > 0) {
            dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
            row.draw(new Canvas(dragBitmap));
            dragBitmapTop = row.getTop();
            touchOffsetInRow = lastTouchY - row.getTop();
        }
        dragging = true;
        dragPosition = position;
        getParent().requestDisallowInterceptTouchEvent(true);
        onDragDropListener.onDragViewStart(position);
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouchY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                lastTouchY = ev.getY();
                dragBitmapTop = ev.getY() - touchOffsetInRow;
                int target = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (target != INVALID_POSITION && target != dragPosition && onDragDropListener != null) {
                    onDragDropListener.onDragDropViewMoved(dragPosition, target);
                    dragPosition = target;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int finalPosition = dragPosition;
                stopDrag();
                if (onDragDropListener != null) {
                    onDragDropListener.onDragViewDown(finalPosition);
                }
                return true;
            default:
                return true;
        }
    }

    private void stopDrag() {
        dragging = false;
        dragPosition = INVALID_POSITION;
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
        getParent().requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragging && dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, 0, dragBitmapTop, dragPaint);
        }
    }

    public interface OnDragDropListener {
        void onDragViewStart(int beginPosition);

        void onDragDropViewMoved(int fromPosition, int toPosition);

        void onDragViewDown(int finalPosition);
    }
}
