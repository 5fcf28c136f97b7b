package com.zaltavik.shared.graphics

import com.zaltavik.models.graphics.GenericBitmap
import com.zaltavik.models.resource.ImageResource

/**
 * Each creator returns a GenericBitmap; the resource and URL variants may return null instead.
 */
abstract class GenericBitmapFactory {
    abstract fun createFromBytes(bytes: ByteArray, scale: Float) : GenericBitmap

    abstract fun createFromResource(resource: ImageResource) : GenericBitmap?

    abstract fun createFromUrl(url: String, width: Int?, height: Int?,
                               roundMask: Boolean,
                               keepLocalCopy: Boolean,
                               fallbackBitmap: GenericBitmap?): GenericBitmap?
}
