/*
 * Builds an Android view for a banner carousel fed from a single URL. A BannerSectionControl is
 * constructed from the engine's services and given a one-off section description holding that URL,
 * and its view is returned.
 */
package com.zaltavik.ondago.bridge

import android.view.View
import com.raldelio.ondagocommon.application.catalog.BannerSectionControl
import com.raldelio.ondagocommon.model.MapBundleSection
import com.raldelio.ondagocommon.model.MultiValue
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.shared.mobile.bridge.BannerCarouselBridge
import java.io.Serializable

class BannerCarouselBridgeImpl : BannerCarouselBridge {

    override fun createBannerCarouselView(
        url: String,
        forceReload: Boolean
    ): View {
        // A new control is made on every call, so repeated calls yield separate views.
        val bsc = BannerSectionControl(
            OndagoApplication.sharedInstance().engine.bannerDatasource(),
            OndagoApplication.sharedInstance().engine.navigationManager(),
            OndagoApplication.sharedInstance().engine.networkManager(),
            OndagoApplication.sharedInstance().engine.settingsManager(),
            OndagoApplication.sharedInstance().engine.resourceManager(),
            OndagoApplication.sharedInstance().engine.environment(),
            OndagoApplication.sharedInstance().engine.analyticsManager(),
            OndagoApplication.sharedInstance().engine.gpsManager(),
            OndagoApplication.sharedInstance().engine.accessCodeManager(),
            OndagoApplication.sharedInstance().engine.featureAvailabilityManager(),
            OndagoApplication.sharedInstance().engine.assetManager()
        )
        val mapBundleSection = MapBundleSection()

        // The URL is stored only under the "en" key of the multi-value.
        val mv = MultiValue<String>()
        mv.set("en", url)
        mapBundleSection.contentUrl = mv
        mapBundleSection.id = "mainBanner"
        mapBundleSection.bundleRendererType = "bannerCarousel"

        bsc.setSection(mapBundleSection, forceReload)

        // The as cast throws if the control's view is null or is not an Android View.
        return bsc.view as View
    }

}
