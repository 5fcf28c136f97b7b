// Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview), which no registry here serves: a row of
// dots, one per page, the selected one drawn in the selected colour. Bound to a ViewPager it takes the page
// count from the adapter and follows the current page.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener {

    private static final int DEFAULT_RADIUS_DP = 6;
    private static final int DEFAULT_PADDING_DP = 8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int radius;
    private final int padding;
    private int count;
    private int selected;
    private int selectedColor = Color.parseColor("#ffffff");
    private int unselectedColor = Color.parseColor("#33ffffff");
    private ViewPager viewPager;

    public PageIndicatorView(Context context) {
        this(context, null);
    }

    /**
     * The AttributeSet is only handed on to View here, so piv_ attributes set in XML (such as the
     * count, radius or colours) have no effect, unlike the library, which reads them in its
     * constructor.
     */
    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        radius = (int) (DEFAULT_RADIUS_DP * density);
        padding = (int) (DEFAULT_PADDING_DP * density);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setCount(int count) {
        if (count >= 0 && this.count != count) {
            this.count = count;
            if (selected >= count) {
                selected = Math.max(0, count - 1);
            }
            requestLayout();
            invalidate();
        }
    }

    public int getCount() {
        return count;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    /** Selects the dot of the given page. */
    public void setSelected(int position) {
        if (position >= 0 && position < count) {
            selected = position;
            invalidate();
        }
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(this);
            if (pager.getAdapter() != null) {
                setCount(pager.getAdapter().getCount());
            }
            setSelected(pager.getCurrentItem());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (viewPager != null && viewPager.getAdapter() != null && viewPager.getAdapter().getCount() != count) {
            setCount(viewPager.getAdapter().getCount());
        }
        setSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int diameter = radius * 2;
        int width = count > 0 ? diameter * count + padding * (count - 1) : 0;
        width += getPaddingLeft() + getPaddingRight();
        int height = diameter + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) {
            return;
        }
        int contentWidth = radius * 2 * count + padding * (count - 1);
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - contentWidth) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selected ? selectedColor : unselectedColor);
            float centerX = left + radius + i * (radius * 2 + padding);
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }
}
