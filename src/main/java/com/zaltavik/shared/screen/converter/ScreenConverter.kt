/*
 * Converts a JSON map into a Screen of navigation tabs, each built by NavigationTabConverter from
 * the "tabs" list; the optional welcome tab id is set after construction.
 */
package com.zaltavik.shared.screen.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.shared.datasource.converter.BaseConverter
import com.zaltavik.shared.screen.NavigationTab
import com.zaltavik.shared.screen.Screen

class ScreenConverter : BaseConverter<Screen>() {
    companion object {
        const val FIELD_ID = "id"
        const val FIELD_WELCOME_TAB = "welcomeTab"
        const val FIELD_TABS = "tabs"
    }
    override fun convert(jsonObject: JSONMap): Screen? {
        val id = getString(jsonObject, FIELD_ID, null)
        val tabs: List<NavigationTab>? = jsonObject.getList(FIELD_TABS)?.let {
            NavigationTabConverter().convert(it)
        }

        // A screen needs an id and at least one tab, so an empty "tabs" list gives null just as a
        // missing one does.
        return if (id != null && tabs != null && tabs.isNotEmpty()) {
            Screen(id, tabs)
                .apply {
                    welcomeTab = getString(jsonObject, FIELD_WELCOME_TAB, null)
                }
        } else {
            null
        }
    }

    override fun convert(obj: Screen): JSONMap {
        TODO("Not yet implemented")
    }
}
