/*
 * Exposes the banner carousel bridge to mobile code through one accessor.
 */
package com.zaltavik.shared.mobile.bridge

interface TemporaryAccessToOldMethodsMobile {
    fun bannerCarouselBridge(): BannerCarouselBridge
}
