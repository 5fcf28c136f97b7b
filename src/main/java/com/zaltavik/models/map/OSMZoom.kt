package com.zaltavik.models.map

// A bound of -1 means the range is not limited on that side.
class OSMZoom(_min: Float = -1F, _max: Float = -1F) {


    /**
     * -1 means unbounded. Constructor arguments outside 0..25.5, including the -1 defaults, leave
     * these at -1.
     */
    var min: Float = -1F
        private set
    var max: Float = -1F
        private set

    init {
        setMin(_min)
        setMax(_max)
    }


    /**
     * Values outside 0..25.5 are ignored and the previous bound is kept. 0, the lowest zoom, is
     * stored as -1. Returns this so calls can be chained.
     */
    fun setMin(value: Float): OSMZoom {
        if (osmZoomBoundaryIsValid(value)) {
            min = if (value == 0F)
                -1F
            else
                value
        }

        return this
    }

    /**
     * Values outside 0..25.5 are ignored here too. 25.5, the top zoom, is stored as -1.
     */
    fun setMax(value: Float): OSMZoom {
        if (osmZoomBoundaryIsValid(value)) {
            max = if (value == OSM_ZOOM_UPPERBOUND)
                -1F
            else
                value
        }

        return this
    }

    fun isAttachedToLowerBound() = min == -1F

    fun toLowerBound() {
        min = -1F
    }


    fun isAttachedToUpperBound() = max == -1F

    fun toUpperBound() {
        max = -1F
    }

    /**
     * If the zoom is not always visible,
     * verifies if the range is valid.
     *
     * @return true if the upperbound > lowerbound.
     */
    fun isValid() = isAlwaysVisible() || max == -1F || min < max

    /**
     * Return true if the ranges overlapp. It does so by
     * verifying if the lowerbounds are strictly within the range of the other.
     */
    fun isOverlapping(osmZoom: OSMZoom) = (osmZoom.max == -1F || min < osmZoom.max) && (max == -1F || max > osmZoom.min)

    fun isAlwaysVisible() = min == -1F && max == -1F

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as OSMZoom

        if (min != other.min) return false
        if (max != other.max) return false

        return true
    }

    override fun hashCode() = 31 * min.hashCode() + max.hashCode()

    override fun toString(): String {
        return "OSMZoom(min=$min, max=$max)"
    }

    fun toStringCompact(): String {
        return if (isAlwaysVisible()) {
            "always_visible"
        } else {
            "minOSM=${min}_maxOSM=$max"
        }
    }

    companion object {
        private const val OSM_ZOOM_UPPERBOUND = 25.5F

        fun osmZoomBoundaryIsValid(osmZoom: Float): Boolean = (0F <= osmZoom) && (osmZoom <= OSM_ZOOM_UPPERBOUND)


        fun zoomFromZoomScale(zoomScale: Float, baseZoom: Int): Float {
            // First compute the base zoom scale:
            var baseZoomScale = 1F
            var zoom = 0F
            // Halves the scale until it is at or below zoomScale. The break caps the step count at
            // baseZoom, which also bounds the loop for zero or negative scales.
            while (baseZoomScale > zoomScale) {
                baseZoomScale /= 2F
                zoom += 1F
                if (zoom >= baseZoom)
                    break
            }
            // With base 18, a scale of 0.25 takes two halvings and gives 16. A scale of 0.3 also
            // gives 16. Scales above 1 are added linearly, so 3 gives 20.
            return if (zoomScale < 1F) {
                val result = baseZoom - zoom
                // This is reached only when baseZoom is 0 or less, since the loop always runs at
                // least once for scales below 1.
                if (result < 0)
                    0F
                else
                    result
            } else if (zoomScale > 1F) {
                baseZoom + (zoomScale - 1F)
            } else
                baseZoom.toFloat()
        }
    }
}
