/*
 * A page chosen by one constant of its nested Page enum.
 */
package com.zaltavik.shared.screen.page

/**
 * The superclass is fully qualified because the nested enum named Page shadows it inside this
 * class.
 */
class LocalPage(id: String, val localPage: Page) : com.zaltavik.shared.screen.page.Page(id) {
    enum class Page {
        MAP
    }
}
