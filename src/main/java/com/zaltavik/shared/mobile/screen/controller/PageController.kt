/*
 * Common base for page controllers: it holds the page and its view and declares the setup,
 * teardown and search hooks.
 */
package com.zaltavik.shared.mobile.screen.controller

import com.zaltavik.shared.mobile.screen.PageView
import com.zaltavik.shared.screen.page.Page

abstract class PageController(val page: Page, val pageView: PageView) {
    abstract fun setup(forceReload: Boolean)
    abstract fun destroy()
    abstract fun filter(searchKeywords: String?)
    abstract fun notifySearchIsDone()
}
