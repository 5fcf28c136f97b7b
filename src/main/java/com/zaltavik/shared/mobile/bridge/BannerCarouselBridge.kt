/*
 * Platform hook that returns an Android View for a banner carousel URL, optionally forcing a
 * reload.
 */
package com.zaltavik.shared.mobile.bridge

import android.view.View

interface BannerCarouselBridge {
    fun createBannerCarouselView(url: String, forceReload: Boolean): View
}
