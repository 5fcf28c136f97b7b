/*
 * Holds the settings for one stream of elements of type T. Its id, zone and provider kind are
 * fixed at construction, while the fetch, refresh, search and ad settings stay mutable.
 */
package com.zaltavik.shared.screen.definition

import com.zaltavik.models.network.NetworkRequest

class DataStreamDefinition<T>(
        val id: String,
        val zoneId: String,
        val providerType: ProviderType) {

    enum class ProviderType {
        WIDGET,
        WIDGET_ITEM
    }

    enum class DataStreamType {
        STATIC,
        DYNAMIC
    }

    enum class DataStreamRefreshType {
        APPEND,
        REPLACE,
    }

    enum class DataStreamSearchBehavior {
        IGNORE,
        HIDE_ON_SEARCH,
        FILTER,
    }

    /**
     * Each setting below starts with a fixed default until a caller overwrites it.
     */
    var type: DataStreamType = DataStreamType.STATIC

    var refreshType = DataStreamRefreshType.APPEND

    var searchBehavior = DataStreamSearchBehavior.FILTER

    var method = NetworkRequest.Method.GET

    var url: String? = null

    var parameters: HashMap<String, String>? = null

    var elements: List<T>? = null

    var nbAds: Int = 0

    companion object {
        /**
         * The constructor does not apply this zone id by itself, so callers must pass it
         * explicitly.
         */
        const val DEFAULT_ZONE_ID = "main"
    }
}
