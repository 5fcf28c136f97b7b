/*
 * Carries optional fill-layer style settings, together with defaults for colour, opacity and
 * outline colour. Its equality and hash handle the translate array by content, so two tailors
 * built from equal values behave as equal keys or values in hashed collections.
 */
package com.zaltavik.mapengine.style

import com.zaltavik.models.graphics.Color
import com.zaltavik.models.graphics.GenericBitmap
import com.zaltavik.models.map.engine.MapStyleTailor

/**
 * Every property defaults to null, so a tailor can set only some fields and leave the rest unset.
 */
data class FillMapStyleTailor(
    val fillAntialias: Boolean? = null,
    val fillColor: Color? = null,
    val fillOpacity: Number? = null,
    val fillOutlineColor: Color? = null,
    val fillPattern: GenericBitmap? = null,
    val fillSortKey: Number? = null,
    val fillTranslate: Array<Number>? = null,
    val fillTranslateAnchor: MapStyleTailor.MapStyleTranslate? = null,
    override val visibility: MapStyleTailor.MapStyleVisibility? = null
) : MapStyleTailor() {

    // Compares fillTranslate by content instead of by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as FillMapStyleTailor

        if (fillAntialias != other.fillAntialias) return false
        if (fillColor != other.fillColor) return false
        // Number values compare by boxed type, so an opacity of 1 (Int) differs from 1.0 (Double).
        if (fillOpacity != other.fillOpacity) return false
        if (fillOutlineColor != other.fillOutlineColor) return false
        if (fillPattern != other.fillPattern) return false
        if (fillSortKey != other.fillSortKey) return false
        // Both translate arrays null counts as equal; one null and one non-null counts as unequal;
        // otherwise the elements are compared pairwise.
        if (fillTranslate != null) {
            if (other.fillTranslate == null) return false
            if (!fillTranslate.contentEquals(other.fillTranslate)) return false
        } else if (other.fillTranslate != null) return false
        if (fillTranslateAnchor != other.fillTranslateAnchor) return false
        if (visibility != other.visibility) return false

        return true
    }

    /**
     * A null field contributes 0, and contentHashCode keeps the hash consistent with the
     * content-based array check in equals.
     */
    override fun hashCode(): Int {
        var result = fillAntialias?.hashCode() ?: 0
        result = 31 * result + (fillColor?.hashCode() ?: 0)
        result = 31 * result + (fillOpacity?.hashCode() ?: 0)
        result = 31 * result + (fillOutlineColor?.hashCode() ?: 0)
        result = 31 * result + (fillPattern?.hashCode() ?: 0)
        result = 31 * result + (fillSortKey?.hashCode() ?: 0)
        result = 31 * result + (fillTranslate?.contentHashCode() ?: 0)
        result = 31 * result + (fillTranslateAnchor?.hashCode() ?: 0)
        result = 31 * result + (visibility?.hashCode() ?: 0)
        return result
    }

    companion object {
        val DEFAULT_FILL_COLOR = Color.BLACK
        /**
         * This is an Int constant, so it equals an opacity of 1 but not one of 1.0.
         */
        const val DEFAULT_FILL_OPACITY = 1
        val DEFAULT_FILL_OUTLINE_COLOR = Color.CLEAR
    }
}
