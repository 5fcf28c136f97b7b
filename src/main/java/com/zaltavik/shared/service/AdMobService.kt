/*
 * Ad contract: loadAds requests ads for a datastream, and getLoadedAds returns a promise of them,
 * or null.
 */
package com.zaltavik.shared.service

import com.zaltavik.models.adMob.NativeAd
import com.zaltavik.models.promise.Promise

interface AdMobService {
    fun getLoadedAds(datastreamId: String): Promise<List<NativeAd>>?
    fun loadAds(datastreamId: String, numberOfAds: Int)
}
