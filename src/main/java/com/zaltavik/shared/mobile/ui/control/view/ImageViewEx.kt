/*
 * An image view that shows a bitmap at once or, for a still-loading AsyncDrawable, empties itself
 * and sets the drawable when its load callback fires. setImage with a listener keeps that listener
 * only for unloaded async drawables, then delegates to the one-argument setImage, which first
 * unhooks any previous pending drawable.
 */
package com.zaltavik.shared.mobile.ui.control.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.zaltavik.shared.mobile.graphics.AsyncDrawable
import com.zaltavik.shared.mobile.graphics.GenericBitmapImpl

class ImageViewEx : AppCompatImageView {

    constructor(context: Context) : super(context) {

    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, 0) {

    }

    private var imageLoadedListener: ImageLoadedListener? = null

    /**
     * The async drawable currently awaited; its callback is cleared whenever a new image is set.
     */
    private var pendingDrawable: AsyncDrawable? = null

    fun setImage(genericBitmap: GenericBitmapImpl?, imageLoadedListener: ImageLoadedListener?) {
        if (genericBitmap != null) {
            if (genericBitmap.getDrawable() is AsyncDrawable) {
                val asyncDrawable = genericBitmap.getDrawable() as AsyncDrawable
                if(!asyncDrawable.isLoaded) {
                    // Kept only while the drawable is still loading; every other case clears the
                    // listener.
                    this.imageLoadedListener = imageLoadedListener
                }else{
                    this.imageLoadedListener = null
                }
            }else{
                this.imageLoadedListener = null
            }
        }else{
            this.imageLoadedListener = null
        }
        setImage(genericBitmap)
    }

    fun setImage(genericBitmap: GenericBitmapImpl?) {
        // Unhooking first means a load that finishes after this call cannot replace the new image.
        pendingDrawable?.setLoadCompletedCallback(null)
        pendingDrawable = null
        if (genericBitmap != null) {
            // A bitmap takes priority over a drawable when both exist.
            if (genericBitmap.getBitmap() != null) {
                setImageBitmap(genericBitmap.getBitmap())
            } else if (genericBitmap.getDrawable() != null) {
                // The view is emptied while waiting, so the previous image does not show during
                // the load.
                setImageDrawable(null)
                setImageBitmap(null)

                val drawable = genericBitmap.getDrawable()
                if (drawable is AsyncDrawable) {
                    pendingDrawable = drawable
                    drawable.setLoadCompletedCallback(object : AsyncDrawable.LoadCompletedCallback {
                        override fun handleLoadCompleted(asyncDrawable: Drawable?) {
                            // Calls the parent directly, skipping the override that would attach
                            // another callback to the same drawable.
                            super@ImageViewEx.setImageDrawable(asyncDrawable)
                            drawable.setLoadCompletedCallback(null)
                            imageLoadedListener?.handleImageLoaded(asyncDrawable)
                        }
                    })
                }
            }else{
                setImageDrawable(null)
                setImageBitmap(null)
            }
        } else {
            setImageDrawable(null)
            setImageBitmap(null)
        }
    }

    override fun setImageDrawable(drawable: Drawable?) {
        // Async drawables are shown only once loaded; the callback then hands them to the parent
        // and unhooks itself.
        if (drawable is AsyncDrawable) {
            drawable.setLoadCompletedCallback(object : AsyncDrawable.LoadCompletedCallback {
                override fun handleLoadCompleted(asyncDrawable: Drawable?) {
                    super@ImageViewEx.setImageDrawable(asyncDrawable)
                    drawable.setLoadCompletedCallback(null)
                }
            })
        }else {
            super.setImageDrawable(drawable)
        }
    }

    fun interface ImageLoadedListener {
        fun handleImageLoaded(loadedImage: Drawable?)
    }
}
