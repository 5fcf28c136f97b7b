/*
 * Loads native ads for each data-stream id and reuses them for an hour. loadAds reuses the cached
 * list, reloads through the existing loader, or builds a new AdLoader whose callbacks collect ads
 * and resolve a stored promise callback once loading stops. State is kept in maps: loaders, lists
 * and pending promises by id, resolvers by loader, and last load time by id. getLoadedAds returns
 * either the finished list or the pending promise.
 */
package com.zaltavik.shared.mobile.service

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.zaltavik.models.adMob.NativeAd
import com.zaltavik.models.promise.Promise
import com.zaltavik.models.utils.currentTimeMillis
import com.zaltavik.shared.mobile.admob.NativeAdMobile
import com.zaltavik.shared.mobile.engine.EngineMobile
import com.zaltavik.shared.service.AdMobService

class AdMobMobileService : AdMobService {

    private val adLoaders = mutableMapOf<String, AdLoader>()
    private val promisesNativeAds = mutableMapOf<String, Promise<List<NativeAd>>>()
    private val promisescallback = mutableMapOf<AdLoader, Promise.PromiseCallback<List<NativeAd>>>()
    private val listNativeAdsForDatastreamId = mutableMapOf<String, MutableList<NativeAd>>()
    private val lastLoadedDateForDatastreamId = mutableMapOf<String, Long>()

    override fun loadAds(datastreamId: String, numberOfAds: Int) {
        // Example: the first loadAds("feed", 3) finds no time, so the else branch stamps it,
        // clears the id's state and recurses; that call sees a fresh stamp, no list and no loader,
        // and builds a loader. A later call within the hour with three ads cached resolves the
        // callback if loading has finished.
        if (lastLoadedDateForDatastreamId[datastreamId] != null && (currentTimeMillis() - lastLoadedDateForDatastreamId[datastreamId]!!) < 3600000) {// regarde si moins d'une heure
            // If the cached list is missing or has a different size, the existing loader reloads
            // into a new list. If there is no loader yet, execution falls through to build one.
            if (listNativeAdsForDatastreamId[datastreamId] == null || listNativeAdsForDatastreamId[datastreamId]!!.size != numberOfAds) {
                if (adLoaders.containsKey(datastreamId)) {
                    listNativeAdsForDatastreamId.remove(datastreamId)
                    adLoaders[datastreamId]?.loadAds(AdRequest.Builder().build(), numberOfAds)
                    return
                }
            } else {
                if (adLoaders[datastreamId] != null && !adLoaders[datastreamId]!!.isLoading) {
                    promisescallback[adLoaders[datastreamId]!!]?.resolve(listNativeAdsForDatastreamId[datastreamId]!!)
                }
                return
            }
        } else {
            // Stamping before the recursive call makes that call take the first branch, so the
            // recursion is one level deep.
            lastLoadedDateForDatastreamId[datastreamId] = currentTimeMillis()
            adLoaders[datastreamId]?.let { promisescallback.remove(it) }
            adLoaders.remove(datastreamId)
            promisesNativeAds.remove(datastreamId)
            listNativeAdsForDatastreamId.remove(datastreamId)

            loadAds(datastreamId, numberOfAds)
            return
        }

        val adUnitId = EngineMobile.applicationConfiguration.adUnitId
        if (adUnitId != null) {
            // Each delivered native ad is appended to the id's list, and the first one creates it.
            val adLoader = AdLoader.Builder(EngineMobile.context, adUnitId)
                .forNativeAd { nativeAd ->
                    if (listNativeAdsForDatastreamId.containsKey(datastreamId))
                        listNativeAdsForDatastreamId[datastreamId]?.add(NativeAdMobile(nativeAd))
                    else
                        listNativeAdsForDatastreamId[datastreamId] = mutableListOf<NativeAd>(NativeAdMobile(nativeAd))
                }
                .withAdListener(object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        // Ads arrive one at a time, so resolution waits until isLoading is false
                        // and the whole batch is in.
                        if (adLoaders[datastreamId] != null && !adLoaders[datastreamId]!!.isLoading)
                            promisescallback[adLoaders[datastreamId]!!]?.resolve(listNativeAdsForDatastreamId[datastreamId]!!)
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        super.onAdFailedToLoad(adError)
                        if (adLoaders[datastreamId] != null) {
                            if (!adLoaders[datastreamId]!!.isLoading) {
                                promisescallback[adLoaders[datastreamId]!!]?.resolve(listNativeAdsForDatastreamId[datastreamId].orEmpty())
                                return
                            }
                        }

                        // While the loader is still loading, a failure resolves with the partial
                        // list only when the error code is 0.
                        if (adLoaders[datastreamId] != null && adError.code == 0)
                            promisescallback[adLoaders[datastreamId]!!]?.resolve(listNativeAdsForDatastreamId[datastreamId].orEmpty())
                    }
                })
                .build()
            adLoaders[datastreamId] = adLoader
            // The executor stores its callback under this loader, which is how the listener and
            // loadAds resolve this promise later.
            promisesNativeAds[datastreamId] = Promise { promiseCallback ->
                promisescallback[adLoader] = promiseCallback
            }
            adLoader.loadAds(AdRequest.Builder().build(), numberOfAds)
        }
    }

    override fun getLoadedAds(datastreamId: String): Promise<List<NativeAd>>? {
        // A finished loader yields a new resolved promise with the list, or an empty list if no
        // ads arrived; otherwise the pending promise is returned, or null if no load was started
        // for the id.
        if (adLoaders["$datastreamId"] != null && !adLoaders["$datastreamId"]!!.isLoading)
            return Promise.resolve(listNativeAdsForDatastreamId[datastreamId].orEmpty())

        return promisesNativeAds["$datastreamId"]
    }
}
