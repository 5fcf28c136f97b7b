/*
 * Describes a vector source by its identifier and two URIs, and extends equality so that both URIs
 * must also match.
 */
package com.zaltavik.mapengine.source

import com.zaltavik.models.map.engine.Source

class VectorSource(
    id: String,
    val vectorSourceUri: String,
    val vectorJsonUri: String
) : Source(id) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing runtime classes means a subclass instance never equals a plain VectorSource.
        if (other == null || javaClass != other.javaClass) return false
        if (!super.equals(other)) return false

        other as VectorSource

        if (vectorSourceUri != other.vectorSourceUri) return false
        if (vectorJsonUri != other.vectorJsonUri) return false

        return true
    }

    /**
     * Starts from the superclass hash and folds in each URI with factor 31, so objects that are
     * equal under equals hash alike.
     */
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + vectorSourceUri.hashCode()
        result = 31 * result + vectorJsonUri.hashCode()
        return result
    }
}
