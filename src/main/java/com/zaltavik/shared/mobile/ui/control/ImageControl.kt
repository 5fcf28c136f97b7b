/*
 * Shows an image in an optional ImageView from a named asset, a network URL with an optional safe
 * rectangle, or a GenericBitmap. Each setSource overload finishes in a callback, and that callback
 * writes to whatever view control holds when it runs. Passing null to the asset or URL overload
 * clears the image at once, while the GenericBitmap overload ignores null. Oversized asset bitmaps
 * are scaled down before display, asset load failures fall back to setDefaultImage, and network
 * errors leave the view as it was.
 */
package com.zaltavik.shared.mobile.ui.control

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.zaltavik.models.Rect
import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.graphics.GenericBitmap
import com.zaltavik.models.network.NetworkUrl
import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.shared.asset.AssetManager
import com.zaltavik.shared.mobile.R
import com.zaltavik.shared.mobile.application.ApplicationEx
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.graphics.GenericBitmapImpl
import com.zaltavik.shared.mobile.ui.control.view.ImageViewEx
import com.zaltavik.shared.mobile.utils.BitmapUtils
import com.zaltavik.shared.network.UrlResolver

class ImageControl(control: ImageView?) : NativeControl(control) {

    var control: ImageView? = control

    interface OnClickListener {
        fun onClick() {}
    }

    companion object {
        /**
         * Largest width or height, in pixels, that an asset bitmap can have and still be shown
         * unscaled.
         */
        private const val CAP_ANDROID_BITMAP_SIZE = 4000
    }

    fun setSource(source: String?) {
        source?.let { imageName ->
            EngineMobile.assetManager.loadAsset(imageName, true, false, false, false, true, 2000,
                object : AssetManager.AssetLoadedCallback {
                    override fun handleSuccess(asset: AssetManager.Asset?) {
                        // Missing bytes, or bytes that decodeByteArray cannot decode, leave the
                        // current image in place.
                        asset?.bytes?.let { bytes ->
                            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bitmap ->
                                if (bitmap.width > CAP_ANDROID_BITMAP_SIZE || bitmap.height > CAP_ANDROID_BITMAP_SIZE) {
                                    // The bitmap is too big, resizing it
                                    var mutableBitmap: Bitmap? = null
                                    var safeDimensions: Pair<Int, Int>? = null

                                    // The longer side is bounded, so when both sides exceed the
                                    // cap, the bound is applied to the larger one.
                                    if (bitmap.width > CAP_ANDROID_BITMAP_SIZE && bitmap.width >= bitmap.height) {
                                        // Example: a 6000x3000 bitmap calls
                                        // calculateResizeDimension(4000, 0, 6000, 3000); 5000x5000
                                        // also lands here because of the >= tie rule.
                                        safeDimensions =
                                            BitmapUtils.calculateResizeDimension(CAP_ANDROID_BITMAP_SIZE, 0, bitmap.width, bitmap.height)
                                    } else if (bitmap.height > CAP_ANDROID_BITMAP_SIZE) {
                                        // Example: 3000x5000 and 4500x5000 both bound the height,
                                        // calling calculateResizeDimension(0, 4000, w, h).
                                        safeDimensions =
                                            BitmapUtils.calculateResizeDimension(0, CAP_ANDROID_BITMAP_SIZE, bitmap.width, bitmap.height)
                                    }

                                    // The outer size check guarantees that one of the branches
                                    // above set the dimensions, and true requests filtered
                                    // scaling.
                                    safeDimensions?.let { (safeWidth, safeHeight) ->
                                        mutableBitmap = Bitmap.createScaledBitmap(bitmap, safeWidth, safeHeight, true)
                                    }

                                    mutableBitmap?.let { bmp -> control?.setImageBitmap(bmp) }
                                } else {
                                    control?.setImageBitmap(bitmap)
                                }
                            }
                        }
                    }

                    override fun handleFailure(error: OndagoError) {
                        // Any load failure shows the placeholder instead of keeping the previous
                        // image.
                        setDefaultImage()
                    }
                })
        } ?: run { control?.setImageBitmap(null) }
    }

    fun setDefaultImage() {
        // If the shared application instance is null, the drawable passed here is null and the
        // image is cleared.
        control?.setImageDrawable(
            ApplicationEx.sharedInstance()?.getDrawable(R.drawable.ic_default_image))
    }

    fun setSource(url: NetworkUrl?, safeRect: Rect?) {
        url?.let { netUrl ->
            val resolvedUrl = UrlResolver.resolveUrl(netUrl)
            ApplicationEx.sharedInstance()?.getImageLoader()?.get(resolvedUrl, object : ImageLoader.ImageListener {
                // Volley's ImageLoader may first call this with isImmediate true and a null bitmap
                // while the request is in flight; the null check below skips that call.
                override fun onResponse(response: ImageLoader.ImageContainer, isImmediate: Boolean) {
                    executeOnMainThread {
                        // The safe rect edges are truncated by toInt, and the crop targets the
                        // view's current size, which is 0x0 before layout.
                        response.bitmap?.let { bitmap ->
                            safeRect?.let { safe ->
                                control?.setImageBitmap(
                                        control?.let { imageView ->
                                            BitmapUtils.cropBitmapWithSafeRect(bitmap,
                                                android.graphics.Rect(safe.left.toInt(), safe.top.toInt(), safe.right.toInt(), safe.bottom.toInt()),
                                                android.graphics.Rect(0, 0, imageView.width, imageView.height))
                                        })
                            } ?: run { control?.setImageBitmap(bitmap) }
                        }
                    }
                }

                override fun onErrorResponse(error: VolleyError) {
                    // Do nothing
                }
            })
        } ?: run { control?.setImageBitmap(null) }
    }

    fun setSource(bitmap: GenericBitmap?) {
        // ImageViewEx receives the GenericBitmapImpl directly, or null if the bitmap is another
        // GenericBitmap type. Other views decode it through asyncLoadBitmap, and a bitmap that is
        // not an Impl changes nothing.
        bitmap?.let { generic ->
            if(control is ImageViewEx) {
                (control as ImageViewEx).setImage((generic as? GenericBitmapImpl))
            } else {
                (generic as? GenericBitmapImpl)?.asyncLoadBitmap(object: GenericBitmapImpl.LoadCompletedCallback {
                    override fun handleCompleted(image: Bitmap?) {
                        control?.setImageBitmap(image)
                    }
                })
            }
        }
    }

    fun setOnClickListener(listener: ImageControl.OnClickListener?) {}
}
