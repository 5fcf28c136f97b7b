package com.zaltavik.ondago.engine.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.tundra.utils.ObjectUtils;
import com.zaltavik.ondago.OndagoApplication;
import com.zaltavik.ondago.engine.utils.AsyncUtils;

/**
 * A Drawable that shows an image fetched by url through the engine's asset manager and reports its
 * suggested dp sizes until the bytes arrive. The constructor records the sizing options and calls
 * setUrl, which starts the request. On success the bytes are decoded, then resized or clipped to a
 * circle. The result is stored as the inner drawable and given bounds, and a registered
 * LoadCompletedCallback is notified. Drawing, alpha, color filter, opacity and bounds are
 * forwarded to the inner drawable once it exists. A failed load hands the callback a fallback or
 * blank bitmap without storing it.
 */
public class AsyncDrawable
        extends Drawable {

    /**
     * A stored callback is cleared right after it is invoked, so each registration fires at most
     * once.
     */
    public interface LoadCompletedCallback {
        void handleLoadCompleted(Drawable loadedDrawable);
    }

    private String url;
    /**
     * Inner drawable that is shown; null until a load succeeds and reset to null when the url
     * changes. isLoaded reports on it.
     */
    private Drawable drawable;
    private int suggestedWidth = 0; // In DP.
    private int suggestedHeight = 0; // In DP.
    /**
     * True while the constructor's own request is outstanding; its result clears it, and a
     * successful first load skips the main-thread notification.
     */
    private boolean syncFromInit = false;
    private boolean applyRoundMask;
    private LoadCompletedCallback loadCompletedCallback;
    private boolean keepLocalCopy;
    /**
     * Given to the callback instead of the image when the load fails; when null, a 1×1 bitmap is
     * given instead.
     */
    private Bitmap fallbackBitmap;
    /**
     * When true, the decoded bitmap is rescaled to suggestedWidth dp wide, keeping its aspect
     * ratio.
     */
    private boolean forceSize;


    public AsyncDrawable() {
        super();
    }


    public AsyncDrawable(String url, int suggestedWidth, int suggestedHeight, boolean applyRoundMask, boolean keepLocalCopy, boolean forceSize, Bitmap fallbackBitmap) {

        this();
        this.suggestedWidth = suggestedWidth;
        this.suggestedHeight = suggestedHeight;
        this.applyRoundMask = applyRoundMask;
        this.keepLocalCopy = keepLocalCopy;
        this.fallbackBitmap = fallbackBitmap;
        this.forceSize = forceSize;

        syncFromInit = true;
        setUrl(url, keepLocalCopy);
    }


    public boolean isLoaded() {
        return (drawable != null);
    }


    public String getUrl() {
        return url;
    }


    private void setUrl(final String url, boolean keepLocalCopy) {
        Log.d("AsyncDrawable", "setUrl: " + url);
        // A new url drops the old drawable. The same url with a drawable already present hands it
        // straight to any waiting callback and returns without a request.
        if (!ObjectUtils.areValuesEqual(this.url, url)) {
            // When we start using the new url, destroy current drawable
            this.url = url;

            // Destroy the current drawable
            drawable = null;
        } else if (drawable != null && loadCompletedCallback != null) {
            // If the url matches the url of the drawable, we already have here
            // so we trigger the callback with our drawable
            loadCompletedCallback.handleLoadCompleted(drawable);
            loadCompletedCallback = null;
            return;
        }


        // A request starts only for a non-null url with nothing loaded yet. Calling again with the
        // same url while an earlier request is pending starts another request.
        if (url != null && drawable == null) {
            // Request the image
            OndagoApplication.sharedInstance().getEngine().assetManager().loadAsset(url, keepLocalCopy, false, false, false, true, new AssetManager.AssetLoadedCallback() {
                @Override
                public void handleSuccess(AssetManager.Asset asset) {

                    if (asset != null) {
                        byte[] bytes = asset.getBytes();
                        if (bytes != null) {
                            Bitmap bitmap;
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                            if (bitmap != null) {
                                drawable = new BitmapDrawable(OndagoApplication.sharedInstance().getResources(), bitmap);

                                int width = bitmap.getWidth();
                                int height = bitmap.getHeight();

                                float density = OndagoApplication.sharedInstance().getResources().getDisplayMetrics().density;


                                int newWidth = bitmap.getWidth();
                                int newHeight = bitmap.getHeight();

                                // Example: suggestedWidth 100 with a 400×200 bitmap gives 100 ×
                                // (100·200/400) = 100×50 dp; the integer product is formed before
                                // dividing.
                                if (forceSize) {
                                    newWidth = Math.round(suggestedWidth);
                                    newHeight = Math.round(suggestedWidth * height / width);
                                }

                                if (applyRoundMask) {
                                    Log.d("AsyncDrawable", "width: " + width + ", height: " + height);
                                    int size = width / height;

                                    // Keeps the bitmap's aspect at suggestedWidth dp: 100 dp, a
                                    // 400×200 bitmap and density 2 give round(100·200/400·2) = 100
                                    // px, so the output is 200×100 px. With suggestedWidth 0 the
                                    // unmasked BitmapDrawable made above stays as drawable.
                                    int outputHeight = Math.round((float) suggestedWidth * height / width * density);
                                    if (suggestedWidth > 0 && outputHeight > 0) {
                                        Bitmap output = Bitmap.createBitmap(Math.round(suggestedWidth * density), outputHeight, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(output);
                                        // Paints the current drawable, still the unscaled decoded
                                        // bitmap, into the output clipped to a centred circle.
                                        renderMaskedDrawable(canvas);
                                        drawable = new BitmapDrawable(OndagoApplication.sharedInstance().getResources(), output);
                                    }
                                } else {
                                    // Without a mask, dp become pixels: a 400×200 bitmap at
                                    // density 2 without forceSize becomes 800×400 px.
                                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(newWidth * density), Math.round(newHeight * density), true);
                                    drawable = new BitmapDrawable(OndagoApplication.sharedInstance().getResources(), resizedBitmap);
                                }

                                // Bounds already set on this drawable are kept; otherwise the
                                // shown bitmap's pixel size is used and copied to this drawable.
                                if (getBounds().isEmpty()) {
                                    Bitmap shown = ((BitmapDrawable) drawable).getBitmap();
                                    drawable.setBounds(0, 0, shown.getWidth(), shown.getHeight());
                                    // Through the override below, this also applies the same
                                    // bounds to drawable.
                                    setBounds(drawable.getBounds());
                                } else {
                                    drawable.setBounds(getBounds());
                                }

                                Log.d("AsyncDrawable", "Url " + url + " received.");
                            } else {
                                Log.d("AsyncDrawable", "Url " + url + " returned null.");

                            }
                        }
                    }


                    // Results of requests started from setLoadCompletedCallback reach the callback
                    // through a Runnable handed to AsyncUtils.runOnMainThread. The callback is
                    // read and cleared inside that Runnable.
                    if (!syncFromInit) {
                        AsyncUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Notify the callback that loading has completed
                                if (loadCompletedCallback != null) {
                                    loadCompletedCallback.handleLoadCompleted(drawable);
                                    loadCompletedCallback = null;
                                }
                            }
                        }, OndagoApplication.sharedInstance());
                    } else {

                        syncFromInit = false;
                    }
                }


                @Override
                public void handleFailure(OndagoError error) {
                    // Unlike success, failure notifies even for the constructor's own request.
                    // drawable stays null, so isLoaded remains false.
                    syncFromInit = false;
                    AsyncUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {

                            if (loadCompletedCallback != null) {
                                if (fallbackBitmap != null) {
                                    loadCompletedCallback.handleLoadCompleted(new BitmapDrawable(OndagoApplication.sharedInstance().getResources(), fallbackBitmap));
                                    loadCompletedCallback = null;


                                } else {
                                    // Ensures the callback always receives a non-null drawable.
                                    Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                                    loadCompletedCallback.handleLoadCompleted(new BitmapDrawable(OndagoApplication.sharedInstance().getResources(), bmp));
                                    loadCompletedCallback = null;
                                }
                            }
                        }
                    }, OndagoApplication.sharedInstance());
                }
            });

        } else if (drawable != null && loadCompletedCallback != null) {
            loadCompletedCallback.handleLoadCompleted(drawable);
            loadCompletedCallback = null;
        }
    }


    public void setLoadCompletedCallback(LoadCompletedCallback callback) {
        // With an image already loaded, the callback runs at once on the calling thread and is not
        // stored. Otherwise it is stored and setUrl is rerun with the current url, which starts a
        // new request. A null callback is ignored.
        if (callback != null && drawable != null) {
            // We already have everything needed, so execute the callback that will take care of whatever is needed
            callback.handleLoadCompleted(drawable);
        } else {
            if (callback != null) {
                loadCompletedCallback = callback;
                setUrl(url, keepLocalCopy);
            }
        }
    }


    public int getSuggestedWidth() {
        return suggestedWidth;
    }


    public int getSuggestedHeight() {
        return suggestedHeight;
    }

    @Override
    public int getMinimumWidth() {
        // When the loaded image is wider than suggestedWidth, a landscape image returns
        // suggestedWidth. Otherwise the result is suggestedHeight scaled by the aspect: suggested
        // 50×50 and a 200×400 image give 50·200/400 = 25.
        if (drawable != null) {
            if (suggestedWidth < drawable.getMinimumWidth()) {

                if (drawable.getMinimumWidth() > drawable.getMinimumHeight()) {
                    return suggestedWidth;
                } else {
                    return (suggestedHeight * drawable.getMinimumWidth() / drawable.getMinimumHeight());
                }

            } else {
                return drawable.getMinimumWidth();
            }
        } else {
            return suggestedWidth;
        }
    }


    @Override
    public int getMinimumHeight() {
        // Mirrors getMinimumWidth with width and height swapped: suggested 50×50 and a 400×200
        // image give 50·200/400 = 25.
        if (drawable != null) {
            if (suggestedHeight < drawable.getMinimumHeight()) {

                if (drawable.getMinimumHeight() > drawable.getMinimumWidth()) {
                    return suggestedHeight;
                } else {
                    return (suggestedWidth * drawable.getMinimumHeight() / drawable.getMinimumWidth());
                }

            } else {
                return drawable.getMinimumHeight();
            }
        } else {
            return suggestedHeight;
        }
    }


    @Override
    public void draw(Canvas canvas) {

        if (drawable != null) {


            // The mask is rebuilt on each draw into a new bitmap the size of the bounds and drawn
            // at their top-left corner; empty bounds draw nothing.
            if (applyRoundMask) {
                Rect maskBounds = getBounds();
                if (maskBounds.width() > 0 && maskBounds.height() > 0) {
                    Bitmap maskedBitmap = Bitmap.createBitmap(maskBounds.width(), maskBounds.height(), Bitmap.Config.ARGB_8888);
                    renderMaskedDrawable(new Canvas(maskedBitmap));
                    canvas.drawBitmap(maskedBitmap, maskBounds.left, maskBounds.top, null);
                }
            } else {
                renderDrawableToCanvas(canvas);
            }

        }
    }


    /**
     * Renders drawable into an offscreen bitmap of the canvas size, then fills a circle of radius
     * min(w,h)/2 at the centre using that bitmap as a clamped shader, leaving the corners
     * untouched. For a 200×100 canvas the circle sits at (100,50) with radius 50. The bounds set
     * on drawable here stay in effect for later draws.
     */
    private void renderMaskedDrawable(Canvas canvas) {

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Create a temporary bitmap with the size of the canvas
        Bitmap bitmapDrawable = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvasDrawable = new Canvas(bitmapDrawable);

        // Set the drawable bounds to the temporary bitmap
        drawable.setBounds(0, 0, width, height);

        // Render drawable to temporary bitmap
        renderDrawableToCanvas(canvasDrawable);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmapDrawable, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // Divides integers before converting: a width of 201 gives a centre of 100.0.
        float centerX = (canvas.getWidth()/ 2);
        float centerY = (canvas.getHeight() / 2);

        canvas.drawCircle(centerX, centerY, Math.min(centerX, centerY), paint);

    }


    private void renderDrawableToCanvas(Canvas canvas) {

        drawable.draw(canvas);
    }


    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }


    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }


    @Override
    public int getOpacity() {
        if (drawable != null) {
            return drawable.getOpacity();
        } else {
            // Nothing is loaded yet, so it is reported as fully transparent.
            return PixelFormat.TRANSPARENT;
        }
    }


    @Override
    public void setBounds(Rect bounds) {
        // Keeps the inner drawable's bounds in step. Before a load only the outer bounds are
        // stored, and the success handler applies them.
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
        super.setBounds(bounds);
    }


    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        if (drawable != null) {
            drawable.setBounds(left, top, right, bottom);
        }
        super.setBounds(left, top, right, bottom);
    }


    @Override
    public int getIntrinsicWidth() {

        float density = OndagoApplication.sharedInstance().getResources().getDisplayMetrics().density;
        // The suggested dp size times density, e.g. 48 dp at density 2.0 gives 96 px, whatever
        // image is loaded.
        return (Math.round(suggestedWidth * density));
    }


    @Override
    public int getIntrinsicHeight() {

        float density = OndagoApplication.sharedInstance().getResources().getDisplayMetrics().density;
        return (Math.round(suggestedHeight * density));
    }

}
