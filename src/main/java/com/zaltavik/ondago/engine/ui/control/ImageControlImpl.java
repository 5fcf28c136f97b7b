/*
 * Wraps an ImageView as an image control whose picture can come from three sources. It can load an
 * asset path through the engine's asset manager, take a GenericBitmap, or fetch a network URL with
 * the application's Volley ImageLoader and optionally crop it to a safe rectangle. Each setSource
 * overload clears the image when given null. Otherwise it sets the image only once loading
 * succeeds, leaving the previous picture on failure. The width and height setters convert dp to px
 * one dimension at a time and keep the other dimension's current value. One click listener is
 * stored and read at click time.
 */
package com.zaltavik.ondago.engine.ui.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.model.Rect;
import com.raldelio.ondagocommon.network.NetworkUrl;
import com.raldelio.ondagocommon.ui.control.ImageControl;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.graphics.GenericBitmapImpl;
import com.zaltavik.ondago.engine.ui.control.view.ImageViewEx;
import com.zaltavik.ondago.engine.utils.AsyncUtils;
import com.zaltavik.ondago.utils.BitmapUtils;

public class ImageControlImpl extends BaseNativeControl implements ImageControl {

    private ImageView control;
    private String id;

    public ImageControlImpl(ImageView control) {
        super(control);

        this.control = control;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setWidth(int width) {

        // The view must already have layout params. The other dimension is read back raw, so
        // MATCH_PARENT or WRAP_CONTENT survive unchanged.
        int actualHeight = this.control.getLayoutParams().height;

        Context context = this.control.getContext();

        // to convert dp to px
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 120 dp at density 2.625 gives round(315.0) = 315 px.
        int widthInPx = Math.round(width * metrics.density);
        int heightInPx = actualHeight;

        // The existing params are updated in place, so margins and parent-specific settings
        // are kept.
        ViewGroup.LayoutParams params = this.control.getLayoutParams();
        params.width = widthInPx;
        params.height = heightInPx;
        // Calling setLayoutParams makes the view request a new layout with the changed fields.
        this.control.setLayoutParams(params);
    }

    @Override
    public void setHeight(int height) {

        int actualWidth = this.control.getLayoutParams().width;

        Context context = this.control.getContext();

        // to convert dp to px
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int widthInPx = actualWidth;
        int heightInPx = Math.round(height * metrics.density);

        // Same as setWidth: only the height changes, and the existing params are updated in
        // place.
        ViewGroup.LayoutParams params = this.control.getLayoutParams();
        params.width = widthInPx;
        params.height = heightInPx;
        this.control.setLayoutParams(params);
    }

    @Override
    public void setSource(String imageUrl) {

        if (imageUrl != null) {

            OndagoApplication
                .sharedInstance()
                .getEngine()
                .assetManager()
                .loadAsset(imageUrl, false, false, false, false, true, new AssetManager.AssetLoadedCallback() {
                    @Override
                    public void handleSuccess(AssetManager.Asset asset) {
                        byte[] bytes = asset.getBytes();

                        // decodeByteArray returns null for bytes it cannot decode. That case is
                        // skipped, so the current image stays.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bitmap != null) {
                            control.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError ondagoError) {

                    }
                });

        } else {
            this.control.setImageBitmap(null);
        }

    }

    @Override
    public void setSource(GenericBitmap buffer) {

        if (buffer != null) {
            // ImageViewEx takes the GenericBitmap directly. A plain ImageView loads the bitmap
            // asynchronously, and buffers that are not GenericBitmapImpl are ignored there.
            if (this.control instanceof ImageViewEx) {
                ((ImageViewEx) this.control).setImage(buffer);
            } else {
                if (buffer instanceof GenericBitmapImpl) {
                    GenericBitmapImpl impl = (GenericBitmapImpl) buffer;

                    impl.asyncLoadBitmap(new GenericBitmapImpl.LoadCompletedCallback() {
                        @Override
                        public void handleCompleted(Bitmap bitmap) {
                            control.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        } else {
            this.control.setImageBitmap(null);
        }
    }

    @Override
    public void setSource(NetworkUrl imageNetworkUrl, final Rect safeRect) {

        if (imageNetworkUrl != null) {

            String imageUrl = imageNetworkUrl.getResolvedUrl();

            ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {

                @Override
                public void onResponse(final ImageLoader.ImageContainer response, boolean isImmediate) {


                    // Volley's ImageLoader can call onResponse first with isImmediate true and a
                    // null bitmap while the request is still pending, then again when the image
                    // arrives. The null check below skips that first call.
                    AsyncUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {

                            Bitmap bitmap = response.getBitmap();

                            if (bitmap != null) {

                                if (safeRect != null) {
                                    // The safe rect's float edges are truncated to ints to form
                                    // the source area. The target is the view's current size in
                                    // px, which is 0 by 0 before the view has been laid out.
                                    Bitmap processedBitmap = BitmapUtils.cropBitmapWithSafeRect(
                                        bitmap,
                                        new android.graphics.Rect(
                                            (int) safeRect.getLeft(),
                                            (int) safeRect.getTop(),
                                            (int) safeRect.getRight(),
                                            (int) safeRect.getBottom()),
                                        new android.graphics.Rect(
                                            0,
                                            0,
                                            control.getWidth(),
                                            control.getHeight()));

                                    control.setImageBitmap(processedBitmap);
                                } else {
                                    control.setImageBitmap(bitmap);
                                }

                            }

                        }
                    }, control.getContext());

                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            };

            OndagoApplication
                .sharedInstance()
                .getImageLoader()
                .get(imageUrl, listener);
        } else {
            this.control.setImageBitmap(null);
        }


    }

    @Override
    public void show(boolean animated) {
        control.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean animated) {
        control.setVisibility(View.GONE);
    }

    @Override
    public void reset() {
        // Clearing the field is enough. The Android click callback stays installed but checks this
        // field on every click and does nothing when it is null.
        listener = null;
    }

    private OnClickListener listener;

    @Override
    public void setOnClickListener(OnClickListener listener) {

        this.listener = listener;

        // A null listener is stored as null, and any earlier Android callback is left in place.
        // That callback then finds the field null and ignores the click.
        if (listener != null) {
            control.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ImageControlImpl.this.listener != null) {
                        ImageControlImpl.this.listener.onClick(ImageControlImpl.this);
                    }
                }
            });
        }


    }

}
