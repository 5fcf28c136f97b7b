/*
 * Declares a two-way converter between JSON maps and MapObject. It holds an installation path and
 * a set of services passed in at construction. Every constructor parameter is nullable, so callers
 * may pass null for any of them.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.map.MapObject
import com.zaltavik.shared.config.ApplicationConfiguration
import com.zaltavik.shared.graphics.GenericBitmapFactory
import com.zaltavik.shared.notification.NotificationManager
import com.zaltavik.shared.platform.NumberFactory
import com.zaltavik.shared.service.MapObjectService

class MapObjectConverter(
    private val mapBVundleInstallationPath: String?,
    private val numberFactory: NumberFactory?,
    private val notificationManager: NotificationManager?,
    private val applicationConfig: ApplicationConfiguration?,
    private val mapObjectService: MapObjectService?,
    private val bitmapFactory: GenericBitmapFactory?
    ) : BaseConverter<MapObject>() {

    override fun convert(jsonMap: JSONMap): MapObject {
        TODO("To be translated to Kotlin")
    }

    override fun convert(mapObject: MapObject): JSONMap {
        TODO("To be translated to Kotlin")
    }
}
