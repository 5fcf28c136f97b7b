/*
 * Wraps an image fetched by url through EngineMobile's asset manager so it can be used as a
 * Drawable before the bytes arrive. The constructor stores sizes and options and starts the load.
 * The success handler decodes the bytes, can cut the image into a circle scaled by screen density,
 * and settles bounds. A registered LoadCompletedCallback is told the result on the main thread.
 * Drawing, sizing, alpha, filter, opacity and bounds are all passed on to the loaded inner
 * drawable once it exists.
 */
package com.zaltavik.shared.mobile.graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.utils.areValuesEqual
import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.shared.asset.AssetManager
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.engine.EngineMobile

class AsyncDrawable : Drawable {
    /**
     * When true, the image is masked to a circle both at load time, if sizes allow it, and again
     * on every draw.
     */
    private var applyRoundMask: Boolean = false
    /**
     * Kept so that setLoadCompletedCallback can call setUrl again with the same option.
     */
    private var keepLocalCopy: Boolean = false
    /**
     * Only handed to the callback when a load fails; it is never assigned to drawable, so this
     * object itself draws nothing in that case.
     */
    private var fallbackBitmap: Bitmap? = null

    /**
     * Leaves url null and both suggested sizes 0, and setUrl is private, so an instance made this
     * way never starts a load.
     */
    constructor() : super()
    constructor(
        url: String?,
        width: Int?,
        height: Int?,
        applyRoundMask: Boolean,
        keepLocalCopy: Boolean,
        fallbackBitmap: Bitmap? = null
    ) : this() {
        // A null width or height keeps the default 0. All fields are set before setUrl runs
        // because the load handler reads suggestedWidth and applyRoundMask.
        width?.let { this.suggestedWidth = it }
        height?.let { this.suggestedHeight = it }
        this.applyRoundMask = applyRoundMask
        this.keepLocalCopy = keepLocalCopy
        this.fallbackBitmap = fallbackBitmap
        setUrl(url, keepLocalCopy)
    }

    var url: String? = null
        private set
    var suggestedWidth: Int = 0
        private set
    var suggestedHeight: Int = 0
        private set
    /**
     * Null while the constructor's load starts; if the load finishes first, no one is told, and
     * setLoadCompletedCallback delivers the drawable later instead.
     */
    private var loadCompletedCallback: LoadCompletedCallback? = null
    /**
     * Stays false after a failed load or an undecodable image.
     */
    val isLoaded: Boolean
        get() {
            return drawable != null
        }

    /**
     * The decoded BitmapDrawable, replaced by the circle-masked one when masking succeeds; cleared
     * whenever the url changes.
     */
    private var drawable: Drawable? = null

    private fun setUrl(newUrl: String?, keepLocalCopy: Boolean) {
        Log.d("AsyncDrawable", "setUrl: $newUrl")
        // A different url starts a new load; the same url with an image already loaded only
        // reports that image again.
        if (!areValuesEqual(url, newUrl)) {
            url = newUrl
            // Cleared first so the old image is neither drawn nor reported while the new one
            // loads.
            drawable = null
            if (url != null) {
                EngineMobile.assetManager.loadAsset(
                    url!!,
                    keepLocalCopy,
                    false,
                    false,
                    false,
                    true,
                    2000,
                    object : AssetManager.AssetLoadedCallback {
                        override fun handleSuccess(asset: AssetManager.Asset?) {
                            asset?.bytes?.let {
                                // decodeByteArray gives null for bytes it cannot decode, which
                                // leaves drawable null and takes the logging branch.
                                val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
                                if (bitmap != null) {
                                    drawable = BitmapDrawable(
                                        ApplicationEx.sharedInstance()?.getResources(),
                                        bitmap
                                    )
                                    if (applyRoundMask) {
                                        val width = bitmap.width
                                        val height = bitmap.height
                                        Log.d("AsyncDrawable", "width: $width, height: $height")
                                        // Null when there is no shared application instance, which
                                        // skips the mask.
                                        val density = ApplicationEx.sharedInstance()?.getResources()?.displayMetrics?.density
                                        val ratio = width / height
                                        // Example: a 400x200 bitmap, suggestedWidth 48, density 2
                                        // gives newWidth 96 and newHeight 200*48/400*2 = 48.
                                        val newWidth: Int? = density?.let { Math.round(suggestedWidth * it) }
                                        val newHeight: Int? = density?.let {
                                            // Float math keeps the aspect ratio before density is
                                            // applied, so narrow heights do not truncate early.
                                            Math.round(height.toFloat() * suggestedWidth / width * it)
                                        }
                                        // A suggestedWidth of 0 makes newWidth 0, so the unmasked
                                        // bitmap is kept and only draw applies the circle.
                                        if (newHeight != null && newWidth != null && newWidth > 0 && newHeight > 0) {
                                            val circleBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888)
                                            val circleCanvas = Canvas(circleBitmap)
                                            // Must run before drawable is replaced, because it
                                            // paints the current unmasked drawable into the new
                                            // bitmap.
                                            renderMaskedDrawable(circleCanvas)
                                            drawable = BitmapDrawable(ApplicationEx.sharedInstance()?.getResources(), circleBitmap)
                                        }
                                    }
                                    // Bounds already set on this drawable are kept; otherwise the
                                    // shown bitmap's size is used, and going through the
                                    // setBounds(Rect) override gives both drawables the same bounds.
                                    if (bounds.isEmpty) {
                                        // The cast holds because both assignments above store a
                                        // BitmapDrawable.
                                        val shown = (drawable as BitmapDrawable).bitmap
                                        (drawable as BitmapDrawable).setBounds(0, 0, shown.width, shown.height)
                                        bounds = (drawable as BitmapDrawable).getBounds()
                                    } else {
                                        drawable!!.bounds = bounds
                                    }
                                    Log.d("AsyncDrawable", "Url "+ newUrl +" received.")
                                } else {
                                    Log.d("AsyncDrawable", "Url "+ newUrl +" returned null.")
                                }
                            }

                            // Runs even when no bytes came back or decoding failed, so the
                            // callback can receive null.
                            executeOnMainThread{
                                loadCompletedCallback?.handleLoadCompleted(drawable)
                            }
                        }

                        // drawable stays null here, so isLoaded remains false.
                        override fun handleFailure(error: OndagoError) {
                            executeOnMainThread {
                                if (fallbackBitmap != null) {
                                    loadCompletedCallback?.handleLoadCompleted(
                                        BitmapDrawable(
                                            ApplicationEx.sharedInstance()?.getResources(),
                                            fallbackBitmap
                                        )
                                    )
                                } else {
                                    loadCompletedCallback?.handleLoadCompleted(
                                        BitmapDrawable(ApplicationEx.sharedInstance()?.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
                                    )
                                }
                            }
                        }
                    }
                )
                // If loadAsset reports success before returning, drawable is already set;
                // returning keeps the final check from notifying a second time.
                return
            }
        } else if (drawable != null) {
            loadCompletedCallback?.handleLoadCompleted(drawable)
            return
        }
        if (drawable != null) {
            loadCompletedCallback?.handleLoadCompleted(drawable)
        }
    }

    /**
     * A drawable that is already loaded is delivered at once on the calling thread, without going
     * through executeOnMainThread.
     */
    fun setLoadCompletedCallback(loadCompletedCallback: LoadCompletedCallback?) {
        this.loadCompletedCallback = loadCompletedCallback
        if (loadCompletedCallback != null && drawable != null) {
            loadCompletedCallback.handleLoadCompleted(drawable)
        } else if (loadCompletedCallback != null) {
            setUrl(
                this.url,
                this.keepLocalCopy
            )
        }
    }

    /**
     * Receives the loaded drawable, null when decoding failed, or the fallback or a 1x1 bitmap
     * when the load failed.
     */
    interface LoadCompletedCallback {
        fun handleLoadCompleted(drawable: Drawable?)
    }

    // use the target canvas for rendering the circle picture
    private fun renderMaskedDrawable(targetCanvas: Canvas) {
        // Stretches the inner drawable to the target size, which leaves its bounds at (0, 0,
        // width, height), then paints a circle filled with it, its radius half the shorter side.
        // Example: on a 96x48 canvas the center is (48, 24) and the radius is 24.
        val size = targetCanvas.width
        val height = targetCanvas.height
        // BitmapShader needs a bitmap source, so the drawable is drawn into this temporary one
        // first.
        val tempBitmap = Bitmap.createBitmap(size, height, Bitmap.Config.ARGB_8888)
        val tempCanvas = Canvas(tempBitmap)
        drawable?.setBounds(0, 0, size, height)
        renderDrawableToCanvas(tempCanvas)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(tempBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Integer division happens before the conversion: a width of 97 gives a center of 48.0.
        val centerX = (targetCanvas.width / 2).toFloat()
        val centerY = (targetCanvas.height / 2).toFloat()
        targetCanvas.drawCircle(centerX, centerY, minOf(centerX, centerY), paint)
    }

    // use the target canvas for rendering the picture itself
    private fun renderDrawableToCanvas(targetCanvas: Canvas) {
        // Draws at the inner drawable's own bounds, which the setBounds overrides keep equal to
        // this drawable's.
        if (drawable != null) {
            drawable!!.draw(targetCanvas)
        }
    }

    override fun getMinimumWidth(): Int {
        // Without a loaded image this is suggestedWidth. Otherwise it is the smaller of the two
        // widths, except that for a tall image it follows the image's aspect ratio from
        // suggestedHeight: image 100x200 with suggested 50x80 gives 80*100/200 = 40.
        var minWidth = suggestedWidth
        if (drawable != null) {
            minWidth = if (suggestedWidth < drawable!!.minimumWidth) {
                if (drawable!!.minimumWidth > drawable!!.minimumHeight) {
                    suggestedWidth
                } else {
                    suggestedHeight * drawable!!.minimumWidth / drawable!!.minimumHeight
                }
            } else {
                drawable!!.minimumWidth
            }
        }
        return minWidth
    }

    /**
     * Mirrors getMinimumWidth: image 200x100 with suggested 80x50 gives 80*100/200 = 40.
     */
    override fun getMinimumHeight(): Int {
        var drawableHeight = suggestedHeight
        if (drawable != null) {
            drawableHeight = if (suggestedHeight < drawable!!.minimumHeight) {
                if (drawable!!.minimumHeight > drawable!!.minimumWidth) {
                    suggestedHeight
                } else {
                    suggestedWidth * drawable!!.minimumHeight / drawable!!.minimumWidth
                }
            } else {
                drawable!!.minimumHeight
            }
        }
        return drawableHeight
    }

    /**
     * Reports the requested size, or 0 when none was given, whatever the loaded bitmap's size.
     */
    override fun getIntrinsicWidth(): Int {
        return suggestedWidth
    }

    override fun getIntrinsicHeight(): Int {
        return suggestedHeight
    }

    /**
     * With the mask on, a new bitmap the size of the bounds is built and drawn at the bounds'
     * top-left corner on every call.
     */
    override fun draw(canvas: Canvas) {
        if (drawable != null) {
            if (applyRoundMask) {
                // When the mask is on, the loaded drawable is already circular and is masked again
                // at the bounds size.
                val maskBounds = bounds
                // Bitmap.createBitmap rejects zero sizes, so empty bounds draw nothing.
                if (maskBounds.width() > 0 && maskBounds.height() > 0) {
                    val maskedBitmap = Bitmap.createBitmap(maskBounds.width(), maskBounds.height(), Bitmap.Config.ARGB_8888)
                    renderMaskedDrawable(Canvas(maskedBitmap))
                    canvas.drawBitmap(maskedBitmap, maskBounds.left.toFloat(), maskBounds.top.toFloat(), null)
                }
            } else {
                renderDrawableToCanvas(canvas)
            }
        }
    }

    /**
     * Applies only to the drawable present at the time of the call; nothing is kept for one loaded
     * later.
     */
    override fun setAlpha(alpha: Int) {
        if (drawable != null) {
            drawable!!.alpha = alpha
        }
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        if (drawable != null) {
            drawable!!.colorFilter = colorFilter
        }
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        // Reports TRANSPARENT until an image is loaded.
        return if (drawable == null) {
            PixelFormat.TRANSPARENT
        } else {
            drawable!!.opacity
        }
    }

    /**
     * The inner drawable is updated before the base class, so both hold the same bounds.
     */
    override fun setBounds(bounds: Rect) {
        if (drawable != null) {
            drawable!!.bounds = bounds
        }

        super.setBounds(bounds)
    }

    override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
        if (drawable != null) {
            drawable!!.setBounds(left, top, right, bottom)
        }

        super.setBounds(left, top, right, bottom)
    }

}
