/*
 * Turns one JSON map into a NavigationTab, or returns null unless both an id and a page URL are
 * present; title and icon URL are optional and are set after construction.
 */
package com.zaltavik.shared.screen.converter

import com.zaltavik.models.json.JSONMap
import com.zaltavik.shared.datasource.converter.BaseConverter
import com.zaltavik.shared.screen.NavigationTab

class NavigationTabConverter : BaseConverter<NavigationTab>() {
    companion object {
        const val FIELD_TITLE = "title"
        const val FIELD_ICON_URL = "iconUrl"
        const val FIELD_ID = "id"
        const val FIELD_PAGE_URL = "pageUrl"
    }

    override fun convert(jsonObject: JSONMap): NavigationTab? {
        val id = getString(jsonObject, FIELD_ID, null)
        val pageURL = getString(jsonObject, FIELD_PAGE_URL, null)

        // Both keys are required, so a map with only an id gives no tab at all.
        return if (id != null && pageURL != null) {
            NavigationTab(id, pageURL).apply {
                // The title goes through the multi-value string reader, unlike the plain icon URL.
                title = getStringMultiValue(jsonObject, FIELD_TITLE, null)
                iconUrl = getString(jsonObject, FIELD_ICON_URL, null)
            }
        } else {
            null
        }
    }

    override fun convert(obj: NavigationTab): JSONMap {
        TODO("Not yet implemented")
    }
}
