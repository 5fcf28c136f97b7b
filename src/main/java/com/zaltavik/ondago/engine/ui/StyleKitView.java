/*
 * A View that draws nothing of its own and delegates drawing to a replaceable DrawBlock. Each draw
 * passes the view's full size as a rectangle.
 */
package com.zaltavik.ondago.engine.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class StyleKitView extends View
{
    public interface DrawBlock
    {
        void draw(Canvas context, Rect frame);
    }

    private DrawBlock drawBlock;

    public DrawBlock getDrawBlock()
    {
        return drawBlock;
    }

    public void setDrawBlock(DrawBlock drawBlock)
    {
        this.drawBlock = drawBlock;
        // Schedules a redraw so the new block appears without waiting for another invalidation.
        invalidate();
    }


    public StyleKitView(Context context)
    {
        super(context);
    }

    public StyleKitView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (drawBlock != null)
        {
            // Uses local coordinates from 0,0 to the view's width and height, ignoring padding.
            Rect frame = new Rect(0, 0, getWidth(), getHeight());

            drawBlock.draw(canvas, frame);
        }
    }
}
