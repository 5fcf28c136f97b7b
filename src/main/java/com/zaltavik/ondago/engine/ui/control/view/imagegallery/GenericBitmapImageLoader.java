/*
 * Feeds a GenericBitmap into the scroll gallery as a MediaLoader. loadMedia asks GenericBitmapImpl
 * to load its bitmap asynchronously, shrinks it so neither side exceeds 2048 pixels, sets it on
 * the given ImageView and then reports success.
 */
package com.zaltavik.ondago.engine.ui.control.view.imagegallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;
import com.veinhorn.scrollgalleryview.loader.MediaLoader;

public class GenericBitmapImageLoader implements MediaLoader {
    /**
     * Kept for the loader's lifetime; only a GenericBitmapImpl instance ever reaches the view.
     */
    private GenericBitmap bitmap;

    public GenericBitmapImageLoader(GenericBitmap bitmap) {
        super();
        this.bitmap = bitmap;
    }

    @Override
    public void loadThumbnail(Context context, ImageView thumbnailView, SuccessCallback callback) {

    }

    @Override
    public void loadMedia(Context context, ImageView imageView, SuccessCallback callback) {
        // For any other GenericBitmap type nothing is shown and the callback is never invoked.
        if (bitmap instanceof GenericBitmapImpl) {
            GenericBitmapImpl bitmapImpl = (GenericBitmapImpl) bitmap;
            bitmapImpl.asyncLoadBitmap(new GenericBitmapImpl.LoadCompletedCallback() {
                @Override
                public void handleCompleted(Bitmap result) {
                    // A null or recycled result leaves the view unchanged and skips onSuccess.
                    if (result != null && !result.isRecycled()) {
                        int width = result.getWidth();
                        int height = result.getHeight();
                        //if larger than 2048, scale down
                        if (width > 2048 || height > 2048) {
                            int newWidth;
                            int newHeight;
                            // The longer side becomes 2048 and the other keeps the aspect ratio:
                            // 4096x3072 gives 2048x1536, and 1000x3000 gives round(2048 * 1000 /
                            // 3000) = 683 by 2048.
                            if (width >= height) {
                                newWidth = 2048;
                                newHeight = Math.round(newWidth * ((float) height / width));
                            } else {
                                newHeight = 2048;
                                newWidth = Math.round(newHeight * ((float) width / height));
                            }
                            // Passing false as the filter flag skips bilinear filtering when
                            // resampling.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(result, newWidth, newHeight, false);
                            imageView.setImageBitmap(scaledBitmap);
                        } else {
                            imageView.setImageBitmap(result);
                        }
                        // Reached on both the scaled and unscaled paths, only after the bitmap has
                        // been set.
                        callback.onSuccess();
                    }
                }
            });
        }
    }

    @Override
    public boolean isImage() {
        return true;
    }
}
