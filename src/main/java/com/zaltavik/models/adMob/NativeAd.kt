/*
 * Read-only view of a native ad's text fields, star rating and bitmaps, plus a destroy call for
 * the implementation.
 */
package com.zaltavik.models.adMob

import com.zaltavik.models.graphics.GenericBitmap

interface NativeAd {
    val store: String?
    val advertiser: String?
    val mainImage: GenericBitmap?
    val headline: String?
    val body: String?
    val icon: GenericBitmap?
    val price: String?
    val starRating: Double?
    val callToAction: String?
    val images: List<GenericBitmap>

    fun destroy()
}
