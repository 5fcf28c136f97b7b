/*
 * Holds mutable, nullable ids for an evoula type, a style, a selected style and a containing
 * layer, plus a flag, and compares instances by value.
 */
package com.zaltavik.models

/**
 * Data object contain the mapping to an evoula type
 */
class EvoualaTypeMapping {
     var evoualaType: String? = null
     var styleId: String? = null
     var selectedStyleId: String? = null
     var containingLayerId: String? = null
    /**
     * It is used to determine if we can apply Status Default Style
     */
     @get:JvmName("canApplyStatusDefaultStyle")
     var canApplyStatusDefaultStyle: Boolean = false


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) {return false}

        other as EvoualaTypeMapping

        if (evoualaType != other.evoualaType) {return false}
        if (styleId != other.styleId) {return false}
        if (selectedStyleId != other.selectedStyleId) {return false}
        if (containingLayerId != other.containingLayerId) {return false}
        if (canApplyStatusDefaultStyle != other.canApplyStatusDefaultStyle) {return false}
        return true
    }

    /**
     * Hashes the same five fields equals compares, using 0 for null, so equal mappings hash alike;
     * since all are vars, editing one while stored in a hash set or map key strands it.
     */
    override fun hashCode(): Int {
        var result = evoualaType?.hashCode() ?: 0
        result = 31 * result + (styleId?.hashCode() ?: 0)
        result = 31 * result + (selectedStyleId?.hashCode() ?: 0)
        result = 31 * result + (containingLayerId?.hashCode() ?: 0)
        result = 31 * result + canApplyStatusDefaultStyle.hashCode()
        return result
    }
}
