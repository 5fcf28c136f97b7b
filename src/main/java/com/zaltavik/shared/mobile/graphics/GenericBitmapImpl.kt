/*
 * Wraps one image that may come from a resource id, a ready bitmap or a drawable, and converts
 * between these forms on demand. getBitmap and asyncLoadBitmap fill the private bitmap field from
 * whichever source exists, and later calls reuse it. getDrawable and the size getter read that
 * same state, and the two encoders read only the cached field. So a bitmap must already be set, or
 * built by one of those calls, before encoding returns data.
 */
package com.zaltavik.shared.mobile.graphics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.graphics.GenericBitmap
import com.zaltavik.models.graphics.Size
import com.zaltavik.models.map.Point
import com.zaltavik.shared.mobile.application.ApplicationEx

import java.io.ByteArrayOutputStream

class GenericBitmapImpl : GenericBitmap {

    /**
     * Receives the bitmap built by asyncLoadBitmap; it is null when the resource path cannot
     * produce one.
     */
    interface LoadCompletedCallback {
        fun handleCompleted(image: Bitmap?)
    }

    /**
     * When set and no bitmap is cached, getBitmap decodes from the application resources. This
     * source takes priority over the drawable.
     */
    val resourceId: Int?
    var id: String?
    private var bitmap: Bitmap?
    private var drawable: Drawable?
    val safeRect: Rect?
    val isKeepLocalCopy: Boolean

    var originOffset: Point? = null

    /**
     * The id becomes the decimal text of the resource id, so 42 gives "42".
     */
    constructor(resourceId: Int) : this(resourceId.toString(), resourceId, null, null, null, false)

    constructor(id: String?, bitmap: Bitmap) : this(id, null, bitmap, null, null, false)

    constructor(id: String, drawable: Drawable) : this(id, null, null, drawable, null, false)

    constructor(icon: Drawable?) : this(null, null, null, icon, null, false)

    constructor(id: String, bitmap: Bitmap, safeRect: Rect) : this(id, null, bitmap, null, safeRect, false)

    /**
     * All the other constructors delegate here, and each of them passes false for isKeepLocalCopy.
     */
    constructor(
        id: String?,
        resourceId: Int?,
        bitmap: Bitmap?,
        drawable: Drawable?,
        safeRect: Rect?,
        isKeepLocalCopy: Boolean
    ) {
        this.id = id
        this.resourceId = resourceId
        this.bitmap = bitmap
        this.drawable = drawable
        this.safeRect = safeRect
        this.isKeepLocalCopy = isKeepLocalCopy
    }

    /**
     * id and safeRect are ignored, so an object with only an id counts as empty.
     */
    fun isEmpty(): Boolean {
        return bitmap == null && drawable == null && resourceId == null
    }

    fun cacheLocallyIfFromUrl() {
        TODO("to be implemented")
    }

    /**
     * The resource id is checked before the drawable, so an object holding both takes its bitmap
     * from the resource.
     */
    fun getBitmap(): Bitmap? {
        if (bitmap == null && resourceId != null) {
            bitmap = BitmapFactory.decodeResource(ApplicationEx.sharedInstance()?.resources, resourceId!!)

            // fall back to rendering the drawable when the resource can't be decoded as a bitmap
            if (bitmap == null) {
                val drawable2 = ApplicationEx.sharedInstance()?.getDrawable(resourceId!!)
                if (drawable2 != null && drawable2 is BitmapDrawable) {
                    bitmap = drawable2.bitmap
                } else {
                    if (drawable2 != null) {
                        // Drawables without an intrinsic size (ColorDrawable reports -1) get a 1x1
                        // bitmap instead.
                        if (drawable2.intrinsicWidth > 0 && drawable2.intrinsicHeight> 0) {
                            bitmap = Bitmap.createBitmap(
                                drawable2.intrinsicWidth,
                                drawable2.intrinsicHeight,
                                Bitmap.Config.ARGB_8888
                            )
                        } else {
                            bitmap = Bitmap.createBitmap(
                                1,
                                1,
                                Bitmap.Config.ARGB_8888
                            )
                        }
                    }
                    val canvas = Canvas(bitmap!!)
                    // The bounds match the new bitmap so the drawable fills it exactly.
                    drawable2?.setBounds(0, 0, canvas.width, canvas.height)
                    drawable2?.draw(canvas)
                }
            }
        } else if (bitmap == null && drawable != null) {
            bitmap = renderDrawableToBitmap(drawable)
        }
        return bitmap
    }

    /**
     * Returns null until getBitmap or asyncLoadBitmap has cached a bitmap, even when a resource or
     * drawable is set.
     */
    fun toJPEGData(): ByteArray? {
        if (bitmap != null) {
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            return byteArray
        }
        return null
    }

    /**
     * Has the same precondition as toJPEGData; PNG is lossless, so the quality argument of 100 has
     * no effect.
     */
    override fun toByteArray(): ByteArray? {
        if (bitmap != null) {
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            return byteArray
        }
        return null
    }

    interface LoadedCallback {
        fun handleSuccess()
        fun handleFailure(error: OndagoError)
    }

    /**
     * A null callback only detaches the listener from an AsyncDrawable. Otherwise handleSuccess is
     * reported whenever asyncLoadBitmap completes, even with a null image.
     */
    fun asyncLoad(callback: LoadedCallback?) {
        if (callback == null) {
            if (drawable != null && drawable is AsyncDrawable) {
                (drawable as AsyncDrawable).setLoadCompletedCallback(null)
            }
        } else {
            asyncLoadBitmap(object : LoadCompletedCallback {
                override fun handleCompleted(image: Bitmap?) {
                    callback.handleSuccess()
                }
            })
        }
    }

    /**
     * Without a set drawable, this wraps the bitmap in a new BitmapDrawable on every call; the
     * wrapper is not cached.
     */
    fun getDrawable(): Drawable? {
        if (drawable != null) {
            return drawable!!
        }
        return getBitmap()?.let { renderBitmapToDrawable(it) }
    }

    /**
     * Returns null whenever size is null. A set drawable other than a BitmapDrawable is rendered to
     * a bitmap first.
     */
    fun getDrawable(size: Size?): Drawable? {
        if (drawable != null) {
            var bitmap: Bitmap? = null
            if (size != null) {
                // A BitmapDrawable's own bitmap is reused, and other drawables are rendered at
                // their intrinsic size or 1x1 first.
                bitmap = resizeBitmap((drawable as? BitmapDrawable)?.bitmap ?: renderDrawableToBitmap(drawable)!!, size)
            }
            if (bitmap != null) {
                return renderBitmapToDrawable(bitmap)
            }
            return null
        }
        val bitmap: Bitmap? = getBitmap()

        // resize bitmap if needed
        if (bitmap != null) {
            var resizedBitmap: Bitmap? = null
            if (size != null) {
                resizedBitmap = resizeBitmap(bitmap, size)
            }
            if (resizedBitmap != null) {
                return renderBitmapToDrawable(resizedBitmap)
            }
        }
        return null
    }

    /**
     * The target dimensions are read back from the caller's Size after reSizeToProportion, and
     * toInt truncates them, so 99.7 becomes 99. Filtering is off, so scaling is nearest-neighbour.
     */
    fun resizeBitmap(bitmap: Bitmap, size: Size): Bitmap {
        // adjust the size to keep the width / height aspect ratio of the bitmap
        size.reSizeToProportion(Size(bitmap.width.toDouble(), bitmap.height.toDouble()))
        // return the resize bitmap
        return Bitmap.createScaledBitmap(bitmap, size.width.toInt(), size.height.toInt(), false)
    }

    /**
     * Precedence is drawable, then bitmap, then resource. Only the AsyncDrawable branch completes
     * later; the others call back at once, and the resource branch runs only when a callback is
     * given.
     */
    fun asyncLoadBitmap(callback: LoadCompletedCallback?) {
        if (drawable != null) {
            if (drawable is AsyncDrawable) {
                (drawable as AsyncDrawable).setLoadCompletedCallback(object : AsyncDrawable.LoadCompletedCallback {
                    override fun handleLoadCompleted(drawable: Drawable?) {
                        // The loaded result overwrites the cached bitmap, so later getBitmap and
                        // encoder calls see it.
                        if (drawable is BitmapDrawable) {
                            bitmap = drawable.bitmap
                            callback?.handleCompleted(drawable.bitmap)
                        } else {
                            bitmap = renderDrawableToBitmap(drawable)
                            callback?.handleCompleted(bitmap)
                        }

                    }
                })
            } else {
                val renderedBitmap = renderDrawableToBitmap(drawable!!)
                bitmap = renderedBitmap
                callback?.handleCompleted(renderedBitmap)
            }
        } else if (bitmap != null) {
            callback?.handleCompleted(bitmap!!)
        } else if (resourceId != null && callback != null) {
            callback.handleCompleted(getBitmap())
        }
    }

    /**
     * A null drawable or one without an intrinsic size yields a blank 1x1 ARGB bitmap, so the
     * result is never null.
     */
    private fun renderDrawableToBitmap(drawable: Drawable?): Bitmap? {
        var bitmap: Bitmap?

        //Create drawable cache
        if (drawable != null && drawable!!.intrinsicWidth > 0 && drawable!!.intrinsicHeight > 0) {
            bitmap =
                Bitmap.createBitmap(drawable!!.intrinsicWidth, drawable!!.intrinsicHeight, Bitmap.Config.ARGB_8888)
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        //Render drawable
        val canvas = Canvas(bitmap!!)
        drawable?.setBounds(0, 0, canvas.width, canvas.height)
        drawable?.draw(canvas)
        return bitmap
    }

    private fun renderBitmapToDrawable(bitmap: Bitmap): Drawable {
        return BitmapDrawable(ApplicationEx.sharedInstance()?.resources, bitmap)
    }

    /**
     * When no size is stored, it is computed on each read and not kept. It uses the bitmap's
     * pixels, or else the drawable's minimum size. Only minimumWidth is tested, so 0x50 gives
     * 100x100 but 20x0 gives 20x0.
     */
    var size: Size? = null
        get() {
            if (field == null) {
                if (bitmap != null) {
                    return Size(bitmap!!.width.toDouble(), bitmap!!.height.toDouble())
                } else if (drawable != null) {
                    if (drawable!!.minimumWidth == 0) {
                        return Size(100.0, 100.0)
                    } else {
                        return Size(
                            drawable!!.minimumWidth.toDouble(),
                            drawable!!.minimumHeight.toDouble()
                        )
                    }

                }
            }
            return field
        }

    /**
     * Read from the drawable only when it is an AsyncDrawable; otherwise the getter returns null.
     */
    var url: String? = null
        get() {
            if (drawable != null &&
                drawable is AsyncDrawable
            ) {
                return (drawable as AsyncDrawable).url
            }
            return null
        }
}
