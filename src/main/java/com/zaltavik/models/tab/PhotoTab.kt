package com.zaltavik.models.tab

/**
 * A tab displaying photos.
 */
class PhotoTab : Tab() {
    /**
     * The reference is fixed; callers add or remove photos in place.
     */
    val photos: MutableList<Photo> = ArrayList()
}
