/*
 * Sets up a local page: it logs an analytics screen event only when the page is the map, then
 * hands the page to the view to build; destroy, filter and search completion do nothing.
 */
package com.zaltavik.shared.mobile.screen.controller

import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.mobile.screen.PageView
import com.zaltavik.shared.screen.page.LocalPage

class LocalPageController(
    private val localPage: LocalPage,
    private val localPageView: LocalPageView
) : PageController(localPage, localPageView) {

    interface LocalPageView: PageView {
        fun instantiatePage(page: LocalPage)
    }

    override fun setup(forceReload: Boolean) {
        // forceReload is ignored, so every setup rebuilds the page in the view and, for the map,
        // logs the event again.
        when(localPage.localPage) {
            LocalPage.Page.MAP -> EngineMobile.analyticsManager.logScreenEnginePage("worldMapDisplayed")
            else -> {}
        }
        localPageView.instantiatePage(localPage)
    }

    override fun destroy() {

    }

    override fun filter(searchKeywords: String?) {

    }

    override fun notifySearchIsDone() {

    }
}
