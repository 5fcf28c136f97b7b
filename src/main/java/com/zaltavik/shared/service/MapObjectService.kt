/*
 * Declares a service that creates a default point map object from a location, flags, an optional
 * creating user, and a POI type.
 */
package com.zaltavik.shared.service

import com.zaltavik.models.authentification.AuthenticatedUser
import com.zaltavik.models.gps.Location
import com.zaltavik.models.map.MapObject

class MapObjectService {
    fun createDefaultPointMapObject(location: Location, draggable: Boolean,  editable: Boolean, suggestible: Boolean, subscribable: Boolean, createdByUser: AuthenticatedUser?, poiType: MapObject.POIType): MapObject? {
        return null
    }
}
