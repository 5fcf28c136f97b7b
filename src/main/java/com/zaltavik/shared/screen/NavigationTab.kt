/*
 * Describes one navigation tab by id and page URL; title, icon and page are set after construction
 * and stay null until then.
 */
package com.zaltavik.shared.screen

import com.zaltavik.models.MultiValue
import com.zaltavik.shared.screen.page.Page

class NavigationTab(val id: String, val pageUrl: String) {
    var title: MultiValue<String>? = null
    var iconUrl: String? = null
    var page: Page? = null

}
