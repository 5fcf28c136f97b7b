/*
 * An AppCompatImageView that fills itself from GenericBitmap values loaded asynchronously.
 * setImage records the requested image and starts its load. When the load completes, the bitmap is
 * shown only if that image is still the current one, and then an optional listener is told. The
 * listener is kept only for images whose drawable is an AsyncDrawable not yet loaded, and
 * setImageDrawable is overridden so an AsyncDrawable is shown only once its loaded drawable
 * arrives.
 */
package com.zaltavik.ondago.engine.ui.control.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.zaltavik.ondago.engine.graphics.AsyncDrawable;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;

// ============================================================================
public class ImageViewEx extends AppCompatImageView {


    // ------------------------------------------------------------------------
    private ImageLoadedListener imageLoadedListener;
    private GenericBitmap currentImage;


    // ------------------------------------------------------------------------
    public ImageViewEx(Context context) {

        super(context);
    }


    // ------------------------------------------------------------------------
    public ImageViewEx(Context context, AttributeSet attrs) {

        super(context, attrs, 0);
    }


    // ------------------------------------------------------------------------
    public void setImage(
        GenericBitmap image,
        ImageLoadedListener imageLoadedListener) {

        // The listener is dropped for anything that is not a GenericBitmapImpl, and below for
        // images already loaded, so an earlier listener never fires for a new image.
        if (image == null || !(image instanceof GenericBitmapImpl)) {

            this.imageLoadedListener = null;

        } else {

            GenericBitmapImpl bitmapImpl = (GenericBitmapImpl)image;

            if (!(bitmapImpl.getDrawable() instanceof AsyncDrawable) ||
                ((AsyncDrawable)bitmapImpl.getDrawable()).isLoaded()) {

                this.imageLoadedListener = null;

            } else {

                this.imageLoadedListener = imageLoadedListener;
            }
        }

        this.setImage(image);
    }


    // ------------------------------------------------------------------------
    public void setImage(GenericBitmap image) {

        // Recorded before the load starts so the callback can tell whether a newer call replaced
        // this image: setImage(A) followed by setImage(B) before A completes makes A's callback
        // return without drawing.
        this.currentImage = image;
        if (image != null && image instanceof GenericBitmapImpl) {

            ((GenericBitmapImpl)image).asyncLoadBitmap(new GenericBitmapImpl.LoadCompletedCallback() {
                @Override
                public void handleCompleted(Bitmap bitmap) {

                    if (currentImage != image) {
                        return;
                    }

                    ImageViewEx.super.setImageBitmap(bitmap);

                    if (imageLoadedListener != null) {

                        imageLoadedListener.handleImageLoaded();
                    }
                }
            });

        } else {

            // Null or any other GenericBitmap type clears what was shown, and no load is started.
            this.setImageDrawable(null);
            this.setImageBitmap(null);
        }
    }


    @Override
    public void setImageDrawable(Drawable drawable) {

        // An AsyncDrawable is not shown yet; its callback installs the loaded drawable later and
        // then unregisters itself, so it runs once.
        if (drawable instanceof AsyncDrawable) {

            ((AsyncDrawable)drawable).setLoadCompletedCallback(
                new AsyncDrawable.LoadCompletedCallback() {
                    @Override
                    public void handleLoadCompleted(Drawable loadedDrawable) {

                        ImageViewEx.super.setImageDrawable(loadedDrawable);
                        ((AsyncDrawable)drawable).setLoadCompletedCallback(null);
                    }
                });

        } else {

            // Every other drawable, null included, is set immediately.
            super.setImageDrawable(drawable);
        }
    }


    // ------------------------------------------------------------------------
    public interface ImageLoadedListener {


        // --------------------------------------------------------------------
        void handleImageLoaded();
    }
}
