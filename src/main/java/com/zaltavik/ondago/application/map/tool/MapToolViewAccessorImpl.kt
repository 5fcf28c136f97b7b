/*
 * Hands the map tool controller the one download-tileset tool view given at construction, and
 * returns that same instance on every call.
 */
package com.zaltavik.ondago.application.map.tool

import com.raldelio.ondagocommon.application.map.MapToolController
import com.raldelio.ondagocommon.application.map.tool.DownloadMapTilesetTool

class MapToolViewAccessorImpl(private val downloadMapTilesetToolView: DownloadMapTilesetTool.DownloadMapTilesetToolView) : MapToolController.MapToolViewAccessor {
    override fun downloadMapTilesetToolView(): DownloadMapTilesetTool.DownloadMapTilesetToolView {
        return downloadMapTilesetToolView
    }
}
