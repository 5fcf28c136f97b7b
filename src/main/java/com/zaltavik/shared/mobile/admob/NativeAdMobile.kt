/*
 * Adapts a Google Mobile Ads native ad to the app's own NativeAd interface. Text fields and
 * ratings are read through to the wrapped ad on each access. Images are wrapped in
 * GenericBitmapImpl objects built anew on every read, so callers should not expect the same
 * instance twice. destroy() passes release straight to the wrapped ad.
 */
package com.zaltavik.shared.mobile.admob

import com.zaltavik.models.adMob.NativeAd
import com.zaltavik.models.graphics.GenericBitmap
import com.zaltavik.shared.mobile.graphics.GenericBitmapImpl

class NativeAdMobile(var nativeAd: com.google.android.gms.ads.nativead.NativeAd): NativeAd {

    override val advertiser: String?
        get() = nativeAd.advertiser

    override val body: String?
        get() = nativeAd.body

    override val callToAction: String?
        get() = nativeAd.callToAction

    override val headline: String?
        get() = nativeAd.headline

    override val icon: GenericBitmap?
        get() {
            val icon = nativeAd.icon
            return if (icon != null) {
                GenericBitmapImpl(icon = icon.drawable)
            } else null
        }

    override val mainImage: GenericBitmap?
        get() {
            // The main image comes from the media content, which may itself be absent; either gap
            // gives null.
            val mainImage = nativeAd.mediaContent?.mainImage
            return if (mainImage != null) {
                GenericBitmapImpl(icon = mainImage)
            } else null
        }

    override val images: List<GenericBitmap>
        get() {
            return nativeAd.images.map { GenericBitmapImpl(icon = it.drawable) }
        }

    override val price: String?
        get() = nativeAd.price

    override val starRating: Double?
        get() = nativeAd.starRating

    override val store: String?
        get() = nativeAd.store

    override fun destroy() {
        nativeAd.destroy()
    }
}
