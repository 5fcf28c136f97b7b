/*
 * Converts a LandingPageAction, whose label and action link are each read with
 * getStringMultiValue, to and from a JSONMap. LandingPageConverter uses it for every entry of its
 * actions list.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.landingpage.LandingPageAction

class LandingPageActionConverter : BaseConverter<LandingPageAction>() {

    override fun convert(jsonObject: JSONMap): LandingPageAction {
        val landingPageAction = LandingPageAction()

        landingPageAction.label = getStringMultiValue(jsonObject, FIELD_LABEL)
        landingPageAction.actionLink = getStringMultiValue(jsonObject, FIELD_ACTION_LINK)

        return landingPageAction
    }

    override fun convert(obj: LandingPageAction): JSONMap {
        val map = SimpleJSONMap()

        // A null field is left out of the map, and a present one is written as its own nested
        // JSONMap.
        obj.label?.let {
            map.put(FIELD_LABEL, it.toJSONMap())
        }
        obj.actionLink?.let {
            map.put(FIELD_ACTION_LINK, it.toJSONMap())
        }

        return map
    }

    companion object {
        const val FIELD_LABEL = "label"
        const val FIELD_ACTION_LINK = "actionLink"
    }
}
