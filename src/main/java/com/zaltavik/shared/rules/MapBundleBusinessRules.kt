/*
 * Decides whether opening a map bundle needs a newer app by comparing the bundle's update version
 * with the format the environment supports.
 */
package com.zaltavik.shared.rules

import com.zaltavik.models.map.MapBundle
import com.zaltavik.shared.platform.Environment

class MapBundleBusinessRules(private val environment: Environment) {

    /**
     * A null bundle never needs an update; otherwise both the newer-format flag and a lower
     * supported format are required.
     */
    fun isAppNeedUpdateForOpeningMapBundle(mapBundle: MapBundle?): Boolean{
        if(mapBundle == null){
            return false
        }
        val supportedFormat = environment.supportedFormat
        return  mapBundle.isUpdatedWithNewerFormatVersion && supportedFormat < mapBundle.updateVersion

    }

}
