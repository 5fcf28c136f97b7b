// Stand-in for CirclePageIndicator (com.viewpagerindicator:library, only served as an apklib written for the
// old support ViewPager): a centred row of circles, one per page of the bound androidx ViewPager, the current
// page filled. Page events are passed on to the listener set with setOnPageChangeListener.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * This stub does not handle touches at all, unlike the library's CirclePageIndicator, which turns
 * a tap on either side of the circles into a move to the previous or next page and lets a drag on
 * the indicator drag the bound ViewPager.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int DEFAULT_RADIUS_DP = 3;

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = DEFAULT_RADIUS_DP * density;
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(0x00000000);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFDDDDDD);
        strokePaint.setStrokeWidth(density);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFFFFFFF);
    }

    public void setPageColor(int pageColor) {
        pagePaint.setColor(pageColor);
        invalidate();
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    /**
     * The filled circle stays put here while a page is dragged and jumps only in onPageSelected,
     * unlike the library's indicator, which by default (snap off) slides the fill along with
     * positionOffset.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius + 1);
        int height = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        if (currentPage >= count) {
            currentPage = count - 1;
        }
        float threeRadius = radius * 3;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float rowWidth = (count * 2 * radius) + ((count - 1) * radius);
        float firstCenterX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f + radius;
        float pageRadius = strokePaint.getStrokeWidth() > 0 ? radius - strokePaint.getStrokeWidth() / 2f : radius;
        for (int i = 0; i < count; i++) {
            float centerX = firstCenterX + i * threeRadius;
            if (pagePaint.getAlpha() > 0) {
                canvas.drawCircle(centerX, centerY, pageRadius, pagePaint);
            }
            if (pageRadius != radius) {
                canvas.drawCircle(centerX, centerY, radius, strokePaint);
            }
        }
        canvas.drawCircle(firstCenterX + currentPage * threeRadius, centerY, radius, fillPaint);
    }
}
