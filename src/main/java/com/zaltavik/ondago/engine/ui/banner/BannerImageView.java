package com.zaltavik.ondago.engine.ui.banner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView displaying a banner image from raw image data, optionally cropped around its center.
 */
public class BannerImageView extends ImageView {

    private byte [] imageDataToApply;
    /**
     * Defaults to cropping until setImageData sets it.
     */
    private boolean crop = true;
    private boolean showLoadingIndicator;

    /**
     * Constructor
     * @param context
     */
    public BannerImageView(Context context) {
        this(context, null);
    }

    public BannerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets whether a loading indicator is shown while the image is being downloaded.
     * @param showLoadingIndicator
     */
    public void setShowLoadingIndicator(boolean showLoadingIndicator) {
        this.showLoadingIndicator = showLoadingIndicator;
    }

    public void setup()
    {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Forces a redraw once measured, so onDraw applies data that arrived while the view had no
        // size.
        if(this.imageDataToApply != null)
            this.invalidate();
    }

    public void setImageData(byte [] data, boolean crop) {

        this.crop = crop;
        int width = this.getWidth();
        int height = this.getHeight();

        // Cropping needs the view size, so the data is kept and applied from onDraw. Data set
        // again before drawing replaces the earlier data.
        if(width == 0 || height == 0) {
            //not ready for layout yet, most likely freshly recycled

            this.imageDataToApply = data;
        }
        else {
            this.imageDataToApply = null;

            if (data != null) {
                //image data loaded 
                Bitmap bmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bmap == null) {
                    this.setImageBitmap(null);
                    return;
                }

                //check if image is smaller than the current view
                int mapWidth = bmap.getWidth();
                int mapHeight = bmap.getHeight();

                //crop bitmap based on current view size and image size
                //get the center of the bitmap image
                int left = mapWidth / 2 - width / 2;
                if (left < 0)
                    left = 0;
                int top = mapHeight / 2 - height / 2;
                if (top < 0)
                    top = 0;

                if (width >= mapWidth) {
                    width = mapWidth;
                }
                if (height >= mapHeight) {
                    height = mapHeight;
                }

                if (width > 0 && height > 0) {
                    Bitmap shownBmap = bmap;
                    // Without crop the whole bitmap is shown, scaled by the scale type (FIT_CENTER
                    // when set up by the carousel).
                    if (crop) {
                        //crop
                        if (left >= 0 && top >= 0) {
                            shownBmap = Bitmap.createBitmap(bmap, left, top, width, height);
                        }
                    }
                    setImageBitmap(shownBmap);
                } else {

                    this.setImageBitmap(null);
                }
            } else {

                this.setImageBitmap(null);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The size is known while drawing, so this call decodes the data instead of deferring it
        // again. The pending data is cleared afterwards so it is decoded only once.
        if(this.imageDataToApply != null) {

            //apply data now that we're drawing for the layout is known
            this.setImageData(this.imageDataToApply, this.crop);
            this.imageDataToApply = null;
        }

        super.onDraw(canvas);
    }
}
