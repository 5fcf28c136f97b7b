/*
 * Picks a concrete page view by page kind, using the engine's context; any other kind returns
 * null, so PageBuilder builds no controller for it.
 */
package com.zaltavik.shared.mobile.screen

import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.screen.page.LocalPage
import com.zaltavik.shared.screen.page.Page
import com.zaltavik.shared.screen.page.ScrollablePage

class PageViewBuilder() {
    fun createPageView(page: Page): PageView? {
        return when (page) {
            is ScrollablePage -> ScrollablePageViewImpl(EngineMobile.context)
            is LocalPage -> LocalPageViewImpl(EngineMobile.context)
            else -> null
        }
    }
}
