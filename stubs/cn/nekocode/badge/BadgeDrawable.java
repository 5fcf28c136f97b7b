// Stand-in for Badge (com.github.nekocode:Badge), which no registry here serves: a drawable badge, a
// rounded rectangle in the badge colour holding a white text, sized to the text plus the padding.
package cn.nekocode.badge;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class BadgeDrawable extends Drawable {

    public static final int TYPE_NUMBER = 1;
    public static final int TYPE_ONLY_ONE_TEXT = 1 << 1;

    private static final int DEFAULT_BADGE_COLOR = 0xffCC3333;
    private static final int DEFAULT_TEXT_COLOR = 0xffFFFFFF;
    private static final float DEFAULT_TEXT_SIZE_SP = 12;

    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Builder config;
    private final int width;
    private final int height;

    private BadgeDrawable(Builder builder) {
        this.config = builder;
        backgroundPaint.setColor(builder.badgeColor);
        textPaint.setColor(builder.textColor);
        textPaint.setTextSize(builder.textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float textWidth = textPaint.measureText(getText());
        width = (int) Math.ceil(textWidth + builder.paddingLeft + builder.paddingRight);
        height = (int) Math.ceil(textHeight + builder.paddingTop + builder.paddingBottom);
        setBounds(0, 0, width, height);
    }

    private String getText() {
        // In this stub the Builder has no setter for number, so a TYPE_NUMBER badge (the default
        // type) always shows "0", and every other type shows text1 alone. The library's Builder
        // sets the number with number(int) and can draw a second text, text2, for its two-text
        // types.
        if (config.type == TYPE_NUMBER) {
            return String.valueOf(config.number);
        }
        return config.text1 != null ? config.text1 : "";
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        rect.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        float radius = config.cornerRadius < 0 ? rect.height() / 2 : Math.min(config.cornerRadius, rect.height() / 2);
        canvas.drawRoundRect(rect, radius, radius, backgroundPaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float contentLeft = bounds.left + config.paddingLeft;
        float contentRight = bounds.right - config.paddingRight;
        float contentTop = bounds.top + config.paddingTop;
        float contentBottom = bounds.bottom - config.paddingBottom;
        float baseline = (contentTop + contentBottom) / 2 - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(getText(), (contentLeft + contentRight) / 2, baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private int type = TYPE_NUMBER;
        private int number;
        private String text1;
        private int badgeColor = DEFAULT_BADGE_COLOR;
        private int textColor = DEFAULT_TEXT_COLOR;
        private float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP,
                Resources.getSystem().getDisplayMetrics());
        private float cornerRadius = -1;
        private float paddingLeft = 4;
        private float paddingTop = 2;
        private float paddingRight = 4;
        private float paddingBottom = 2;
        /**
         * paddingCenter is stored but never read here, since this stub draws only one text; in the
         * library it is the gap between text1 and text2.
         */
        private float paddingCenter = 3;

        public Builder() {
        }

        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder text1(String text1) {
            this.text1 = text1;
            return this;
        }

        /** Paddings in pixels; center is the gap between two texts. */
        public Builder padding(float left, float top, float right, float bottom, float center) {
            this.paddingLeft = left;
            this.paddingTop = top;
            this.paddingRight = right;
            this.paddingBottom = bottom;
            this.paddingCenter = center;
            return this;
        }

        /** Corner radius in pixels; a negative value gives half the height. */
        public Builder cornerRadius(float cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public BadgeDrawable build() {
            return new BadgeDrawable(this);
        }
    }
}
