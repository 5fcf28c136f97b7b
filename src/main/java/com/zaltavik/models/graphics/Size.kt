package com.zaltavik.models.graphics

/**
* Struct storing a width and a height.
*/
data class Size(
    /**
    * Width of something.
    */
    var width: Double,

    /**
    * Height of something.
    */
    var height: Double
) {
    companion object {
        /**
        * Shortcut to create a size not initialized.
         */
        fun defaultSize(): Size {
            // -1.0 marks a side as unknown. The resize methods test for exactly this value.
            return Size(-1.0, -1.0)
        }
    }

    /**
    * Adjusts this Size to the proportions of (originalSize), using the known side (width or height).
    * If both sides are unknown, this Size is not changed.
     */
    fun reSizeToProportion(originalSize: Size) {
        // if both side are unknown we do nothing
        if(width == -1.0 && height == -1.0) {
            return
        }

        // width unknown: derive it from height, otherwise keep width and adapt the height
        if(width == -1.0) {
            // For an original of 200x100 and a height of 50, the width becomes 200 * (50 / 100) =
            // 100.
            width = originalSize.width * (height / originalSize.height)
        } else {
            height = originalSize.height * (width / originalSize.width)
        }
    }

    fun getNewSizeToProportionIfNeeded(newSize: Size): Size {
        // Works on copies, so neither this nor newSize is modified.
        var nSize = newSize.copy()
        if(newSize.width == -1.0 || newSize.height == -1.0) {
            nSize.reSizeToProportion(this)
        } else {
            nSize = newSize.copy()
        }
        return nSize
    }

    /**
     * Both sides are scaled, so a -1.0 side no longer equals the unknown marker afterwards.
     */
    operator fun times(x : Float) = Size(width * x.toDouble(), height * x.toDouble())
    operator  fun div(x : Float) = Size(width / x.toDouble(), height / x.toDouble())
}
