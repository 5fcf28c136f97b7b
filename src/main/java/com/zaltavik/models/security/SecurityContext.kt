package com.zaltavik.models.security

import com.zaltavik.models.utils.areValuesEqual

/**
 * Class with a security context hierarchy.
 * It has identifiers of 4 levels:
 *  - publisherId (first level)
 *  - mapBundleId (second level)
 *  - mapId (third level)
 *  - mapObjectId (fourth level)
 */
class SecurityContext {
    companion object {
        /**
         * Creates an empty security context.
         * @return              Empty security context.
         */
        fun create(): SecurityContext {
            // Each call returns a new instance with all levels null, so its precision level is 0
            // and toString is empty.
            return SecurityContext()
        }
    }

    /**
     * All levels are public and mutable, and they are meant to be filled from the top down. A
     * level below a null level is ignored by getPrecisionLevel and toString. For example, a
     * publisher and a map with no bundle count as level 1.
     */
    var publisherId: String? = null
    var mapBundleId: String? = null
    var mapId: String? = null
    var mapObjectId: String? = null

    /**
     * Sets the publisher id for the context.
     * @param publisherId   Id of publisher.
     * @return              The context with publisher level.
     */
    fun forPublisher(publisherId: String): SecurityContext {
        // The for* setters mutate this instance and return it, so chained calls all act on one
        // shared object.
        this.publisherId = publisherId
        return this
    }

    /**
     * Sets the map bundle id for the context.
     * @param mapBundleId   Id of the map bundle.
     * @return              The context with map bundle level.
     */
    fun forMapBundle(mapBundleId: String): SecurityContext {
        this.mapBundleId = mapBundleId
        return this
    }

    /**
     * Sets the map id for the context.
     * @param mapId         Id of third level map.
     * @return              The context with third level map.
     */
    fun forMap(mapId: String?): SecurityContext {
        this.mapId = mapId
        return this
    }

    /**
     * Sets the map object id for the context.
     * @param mapObjectId   Id of the map object.
     * @return              The context with map object.
     */
    fun forMapObject(mapObjectId: String?): SecurityContext {
        this.mapObjectId = mapObjectId
        return this
    }

    /**
     * Returns the id for context accuracy.
     * @return  Id of precision level, number between 0 and 4.
     */
    fun getPrecisionLevel(): Int {
        if (publisherId != null) {
            if (mapBundleId != null) {
                if (mapId != null) {
                    if (mapObjectId != null) {
                        return 4
                    }
                    return 3
                }
                return 2
            }
            return 1
        }
        return 0
    }

    /**
     * Compares this context with another context,
     * result level is the accuracy level[0 to 4]
     * up to which levels both contexts are equal.
     * @param context   Context object to compare with current context.
     * @return          Accuracy level [0 to 4]
     *                  up to which levels both contexts are equal.
     */
    fun getCompareLevel(context: SecurityContext): Int {
        var result = 0
        if (null != publisherId && areValuesEqual(publisherId, context.publisherId)) {
            result = 1
            // At every level, a null on this side stops the count, whatever the other
            // context holds.
            if (null != mapBundleId && areValuesEqual(mapBundleId, context.mapBundleId)) {
                result = 2
                if (null != mapId && areValuesEqual(mapId, context.mapId)) {
                    result = 3
                    if (null != mapObjectId && areValuesEqual(mapObjectId, context.mapObjectId)) {
                        result = 4
                    }
                }
            }
        }
        return result
    }

    /**
     * Checks if the current context is valid for another context.
     * @param context   Context object to compare with current context.
     * @return          Validation result, will return `true` if this context
     *                  has the same or lower level than another `context` parameter,
     *                  and if the values of this context equal
     *                  to the values in other context
     *                  for the value `available` in this context.
     */
    fun isValidFor(context: SecurityContext): Boolean {
        // Example: this = /publishers/p and other = /publishers/p/bundles/b gives levels 1 <= 2
        // and a compare level of 1, so the result is true. Swapping the two fails, because 2 > 1.
        return getPrecisionLevel() <= context.getPrecisionLevel()
            && getCompareLevel(context) == getPrecisionLevel()
    }

    /**
     * Converts security context to its string representation.
     * @return  String representation of a context object.
     */
    override fun toString(): String {
        val builder = StringBuilder()
        if (publisherId != null) {
            builder.append("/publishers/").append(publisherId)
            if (mapBundleId != null) {
                builder.append("/bundles/").append(mapBundleId)
                if (mapId != null) {
                    builder.append("/maps/").append(mapId)
                    if (mapObjectId != null) {
                        builder.append("/objects/").append(mapObjectId)
                    }
                }
            }
        }
        return builder.toString()
    }

    /**
     * Compares current context with another object.
     * @param other Another object.
     * @return      `true` if other object is the same as current context.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as SecurityContext
        if (publisherId != that.publisherId) return false
        if (mapBundleId != that.mapBundleId) return false
        if (mapId != that.mapId) return false
        return mapObjectId == that.mapObjectId
    }

    /**
     * The hash is built from mutable fields. Changing a level while the context sits in a hash set
     * or map key hides it from lookups.
     */
    override fun hashCode(): Int {
        var result = publisherId?.hashCode() ?: 0
        result = 31 * result + (mapBundleId?.hashCode() ?: 0)
        result = 31 * result + (mapId?.hashCode() ?: 0)
        result = 31 * result + (mapObjectId?.hashCode() ?: 0)
        return result
    }
}
