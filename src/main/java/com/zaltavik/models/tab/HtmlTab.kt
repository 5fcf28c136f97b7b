/*
 * Tab model for an HTML page: the page resource, an inset correction, and flags for browser
 * redirection and detail display.
 */
package com.zaltavik.models.tab

import com.zaltavik.models.Rect
import com.zaltavik.models.resource.ExternalResource

/**
 * A tab displaying html pages.
 */
class HtmlTab : Tab() {
    var insetsCorrection:Rect? = null
    var resource:ExternalResource? = null

    var redirectNavigationToDefaultBrowser = false

    var isDetail = false
}
