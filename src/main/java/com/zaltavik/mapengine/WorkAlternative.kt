package com.zaltavik.mapengine

/**
 * One unit of map work (creating a source or a layer, pushing properties or filters), run by
 * MapControl on the thread the map engine requires.
 */
internal interface WorkAlternative {
    suspend fun doWork()
}
