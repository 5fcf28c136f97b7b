/*
 * Wraps a frame layout that shows one banner carousel view, which the engine bridge builds for a
 * URL.
 */
package com.zaltavik.shared.mobile.ui.control

import android.widget.FrameLayout

import com.zaltavik.shared.mobile.engine.EngineMobile

class BannerCarouselControl(control: FrameLayout?) : NativeControl(control) {
    var control: FrameLayout? = control

    fun setBannerCarousel(url: String) {
        // Clearing first keeps a single carousel when called again.
        control?.removeAllViews()

        val view = EngineMobile.bannerCarouselBridge().createBannerCarouselView(url, false)
        control?.addView(view)
    }
}
