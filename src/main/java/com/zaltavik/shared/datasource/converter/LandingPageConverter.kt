/*
 * Converts a LandingPage, made of a multi-value message plus a list of actions, to and from a
 * JSONMap. The actions list passes through LandingPageActionConverter in both directions.
 */
package com.zaltavik.shared.datasource.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.landingpage.LandingPage

class LandingPageConverter : BaseConverter<LandingPage>() {

    private val actionConverter = LandingPageActionConverter()

    override fun convert(jsonObject: JSONMap): LandingPage {
        val landingPage = LandingPage()

        landingPage.message = getStringMultiValue(jsonObject, FIELD_MESSAGE)

        // The list form of convert, inherited from BaseConverter, handles each action. Without an
        // actions list, the field keeps the LandingPage() default.
        jsonObject.getList(FIELD_ACTIONS)?.let {
            landingPage.actions = actionConverter.convert(it)
        }

        return landingPage
    }

    override fun convert(obj: LandingPage): JSONMap {
        val map = SimpleJSONMap()

        if (obj.message != null) {
            map.put(FIELD_MESSAGE, obj.message?.toJSONMap())
        }
        obj.actions?.let {
            map.put(FIELD_ACTIONS, actionConverter.convert(it))
        }

        return map
    }

    companion object {
        const val FIELD_MESSAGE = "message"
        const val FIELD_ACTIONS = "actions"
    }
}
