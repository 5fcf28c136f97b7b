/*
 * Button whose four compound drawables come from custom XML attributes, placed by layout direction
 * so start and end swap in right-to-left layouts.
 */
package com.zaltavik.ondago.engine.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.zaltavik.ondago.R;

/**
 * Button which allows to use any kind of drawable in each position of the button label like start, end, top, bottom
 */
public class CustomButton extends AppCompatButton {

    public CustomButton(Context context) {
        // Code-only construction reads no attributes, so no drawables are set.
        super(context);
    }


    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }


    public CustomButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    void initAttrs(Context context, AttributeSet attrs) {

        if (attrs == null)
            return;

        // The indices below are positions in the CustomButton styleable array; a position left
        // unset yields null, which leaves that side empty.
        TypedArray customAttrs = context.obtainStyledAttributes(attrs, R.styleable.CustomButton);

        Drawable drawableStart = customAttrs.getDrawable(2);

        Drawable drawableEnd = customAttrs.getDrawable(1);

        Drawable drawableBottom = customAttrs.getDrawable(0);

        Drawable drawableTop = customAttrs.getDrawable(3);

        setCompoundDrawablesRelativeWithIntrinsicBounds(drawableStart, drawableTop, drawableEnd, drawableBottom);

        // Returns the shared TypedArray; it must not be read after this.
        customAttrs.recycle();
    }


}
