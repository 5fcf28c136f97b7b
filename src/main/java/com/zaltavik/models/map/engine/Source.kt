package com.zaltavik.models.map.engine

import korlibs.io.concurrent.atomic.KorAtomicInt

abstract class Source(val id: String) {
    /**
     * Tell if the source with the id [id] is on the gui map
     * when true you can interact with it directly on the graphics map engine
     */
    var isLiveOnMap = false

    /**
     * Keep track of the number of layers of the map referencing this.
     */
    val numberOfLayersConnectedToThisSourceOnTheMap =
        KorAtomicInt(0)

    // Two [Source] objects are equal if they have the same id
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing classes means two sources with the same id but different subclasses are not
        // equal.
        if (other == null || this::class != other::class) return false
        other as Source
        if (id != other.id) return false
        return true
    }

    /**
     * Hashes on id only, matching equals, so a set keeps one source per id and class.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
