/*
 * Describes a raster tile source by its identifier, tileset URL and tile size.
 */
package com.zaltavik.mapengine.source

import com.zaltavik.models.map.engine.Source

class RasterSource(
    id: String,
    val tilesetUrl: String,
    val tileSize: String
) : Source(id)
