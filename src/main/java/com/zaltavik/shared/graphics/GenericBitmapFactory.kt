/*
 * Declares the platform-neutral contract for building GenericBitmap instances from raw bytes, an
 * ImageResource or a remote URL, leaving decoding, scaling and masking to concrete subclasses.
 */
package com.zaltavik.shared.graphics

import com.zaltavik.models.graphics.GenericBitmap
import com.zaltavik.models.resource.ImageResource

/**
 * Each creator returns a GenericBitmap, or null when it cannot build one.
 */
abstract class GenericBitmapFactory {
    abstract fun createFromBytes(bytes: ByteArray?, scale: Float) : GenericBitmap?

    abstract fun createFromResource(resource: ImageResource?) : GenericBitmap?

    abstract fun createFromUrl(url: String?, width: Int?, height: Int?,
                               roundMask: Boolean,
                               keepLocalCopy: Boolean,
                               fallbackBitmap: GenericBitmap?): GenericBitmap?
}
