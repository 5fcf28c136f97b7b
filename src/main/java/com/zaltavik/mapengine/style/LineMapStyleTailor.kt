/*
 * Bundles optional line styling values for MapEngine in an immutable data class on top of
 * MapStyleTailor, where null means a value is left unset. A data class compares array properties
 * by reference, so equals, hashCode and toString are written out by hand to compare, hash and
 * print the three Array fields by their contents. The companion object names default color, width
 * and opacity values.
 */
package com.zaltavik.mapengine.style

import com.zaltavik.models.graphics.Color
import com.zaltavik.models.graphics.GenericBitmap
import com.zaltavik.models.map.engine.MapStyleTailor
import java.util.Arrays

/**
 * Line specific styles for MapEngine that should be set for property layers in [MapStyleTailorCollection].
 */
data class LineMapStyleTailor(
        val lineBlur: Number? = null,

        val lineCap: LineCap? = null,

        val lineColor: Color? = null,

        val lineDasharray: Array<Number>? = null,

        val lineGapWidth: Number? = null,

        val lineGradient: Color? = null,

        val lineJoin: LineJoin? = null,

        val lineMiterLimit: Number? = null,

        val lineOffset: Number? = null,

        val lineOpacity: Number? = null,

        val linePattern: GenericBitmap? = null,

        val lineRoundLimit: Number? = null,

        val lineSortKey: Number? = null,

        val lineTranslate: Array<Number>? = null,

        val lineTranslateAnchor: MapStyleTailor.MapStyleTranslate? = null,

        val lineTrimOffset: Array<Number>? = null,

        val lineWidth: Number? = null,

        val isScalable: Boolean = false,

        override val visibility: MapStyleTailor.MapStyleVisibility? = null
) : MapStyleTailor() {

    enum class LineCap {
        BUTT,
        ROUND,
        SQUARE
    }

    enum class LineJoin {
        BEVEL,
        ROUND,
        MITER
    }

    companion object {
        val DEFAULT_LINE_COLOR = Color.BLACK
        /**
         * Typed Int, so it is not equal to a Number field holding the Double 1.0, because boxed
         * equals checks type as well as value.
         */
        const val DEFAULT_LINE_WIDTH = 1
        const val DEFAULT_LINE_OPACITY = 1
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Only an object of exactly this class can be equal; any other MapStyleTailor type returns
        // false here.
        if (javaClass != other?.javaClass) return false

        other as LineMapStyleTailor

        // Number fields are compared with equals, so an Int 2 and a Double 2.0 count as different.
        if (lineBlur != other.lineBlur) return false
        if (lineCap != other.lineCap) return false
        if (lineColor != other.lineColor) return false
        // Arrays are compared by contents: two separate arrayOf(4, 2) instances match here, though
        // plain != on them would report a difference; two nulls match, and one null against a
        // non-null does not.
        if (lineDasharray != null) {
            if (other.lineDasharray == null) return false
            if (!Arrays.equals(lineDasharray, other.lineDasharray)) return false
        } else if (other.lineDasharray != null) return false
        if (lineGapWidth != other.lineGapWidth) return false
        if (lineGradient != other.lineGradient) return false
        if (lineJoin != other.lineJoin) return false
        if (lineMiterLimit != other.lineMiterLimit) return false
        if (lineOffset != other.lineOffset) return false
        if (lineOpacity != other.lineOpacity) return false
        if (linePattern != other.linePattern) return false
        if (lineRoundLimit != other.lineRoundLimit) return false
        if (lineSortKey != other.lineSortKey) return false
        if (lineTranslate != null) {
            if (other.lineTranslate == null) return false
            if (!Arrays.equals(lineTranslate, other.lineTranslate)) return false
        } else if (other.lineTranslate != null) return false
        if (lineTranslateAnchor != other.lineTranslateAnchor) return false
        if (lineTrimOffset != null) {
            if (other.lineTrimOffset == null) return false
            if (!Arrays.equals(lineTrimOffset, other.lineTrimOffset)) return false
        } else if (other.lineTrimOffset != null) return false
        if (lineWidth != other.lineWidth) return false
        if (isScalable != other.isScalable) return false
        if (visibility != other.visibility) return false

        return true
    }

    /**
     * Mirrors equals field by field so that equal tailors hash alike: arrays use contentHashCode,
     * each null adds 0, and each step multiplies by 31 and lets Int overflow wrap. With every
     * nullable field null and isScalable false, the result stays 0 until isScalable adds 1237 (the
     * JVM hash of false), and the last step gives 31 * 1237 = 38347.
     */
    override fun hashCode(): Int {
        var result = lineBlur?.hashCode() ?: 0
        result = 31 * result + (lineCap?.hashCode() ?: 0)
        result = 31 * result + (lineColor?.hashCode() ?: 0)
        result = 31 * result + (lineDasharray?.contentHashCode() ?: 0)
        result = 31 * result + (lineGapWidth?.hashCode() ?: 0)
        result = 31 * result + (lineGradient?.hashCode() ?: 0)
        result = 31 * result + (lineJoin?.hashCode() ?: 0)
        result = 31 * result + (lineMiterLimit?.hashCode() ?: 0)
        result = 31 * result + (lineOffset?.hashCode() ?: 0)
        result = 31 * result + (lineOpacity?.hashCode() ?: 0)
        result = 31 * result + (linePattern?.hashCode() ?: 0)
        result = 31 * result + (lineRoundLimit?.hashCode() ?: 0)
        result = 31 * result + (lineSortKey?.hashCode() ?: 0)
        result = 31 * result + (lineTranslate?.contentHashCode() ?: 0)
        result = 31 * result + (lineTranslateAnchor?.hashCode() ?: 0)
        result = 31 * result + (lineTrimOffset?.contentHashCode() ?: 0)
        result = 31 * result + (lineWidth?.hashCode() ?: 0)
        result = 31 * result + isScalable.hashCode()
        result = 31 * result + (visibility?.hashCode() ?: 0)
        return result
    }

    /**
     * Arrays.toString prints array contents such as [4, 2] rather than an identity string, and
     * prints null for an unset array.
     */
    override fun toString(): String {
        return "LineMapStyleTailor(lineBlur=$lineBlur, lineCap=$lineCap, lineColor=$lineColor, lineDasharray=${Arrays.toString(lineDasharray)}, lineGapWidth=$lineGapWidth, lineGradient=$lineGradient, lineJoin=$lineJoin, lineMiterLimit=$lineMiterLimit, lineOffset=$lineOffset, lineOpacity=$lineOpacity, linePattern=$linePattern, lineRoundLimit=$lineRoundLimit, lineSortKey=$lineSortKey, lineTranslate=${Arrays.toString(lineTranslate)}, lineTranslateAnchor=$lineTranslateAnchor, lineTrimOffset=${Arrays.toString(lineTrimOffset)}, lineWidth=$lineWidth, isScalable=$isScalable, visibility=$visibility)"
    }
}
