package com.zaltavik.shared.screen.datastream

import com.zaltavik.models.form.Info
import com.zaltavik.models.resource.TextResource
import com.zaltavik.models.token.TokenDataObject
import com.zaltavik.shared.screen.ScreenResources
import com.zaltavik.shared.screen.definition.DataStreamDefinition
import com.zaltavik.shared.screen.definition.DataStreamResponse
import com.zaltavik.shared.screen.item.LoadingWidgetItem
import com.zaltavik.shared.screen.widget.LoadingWidget
import com.zaltavik.shared.service.ScreenService
import com.zaltavik.shared.system.Engine
import korlibs.io.util.UUID
import kotlin.math.min

class CustomScreenDataStream<T>(val streamDefinition: DataStreamDefinition<T>, private var searchKeywords: String?) {
    enum class DataStreamStatus {
        /**
         * Default status, the initial status.
         * <p>
         * "vanilla" meaning basic and unchanged.
         */
        VANILLA,

        /**
         * Status in which the stream is at the moment while any query to the back-end is in progress.
         */
        UPDATING,

        /**
         * Status in which the stream is after any update query to the back-end is finished successfully.
         */
        READY,

        /**
         * Status of the stream after this DataStream object has been discarded. When in this status, ignore any retrieved data as this instance will be gone soon.
         */
        ZOMBIE
    }

    enum class DataStreamDataAvailability {
        MORE_AVAILABLE, STUFFED
    }

    /**
     * This property exposes the status of the data stream, to know when it's downloading some data, or updating it.
     */
    var status: DataStreamStatus = DataStreamStatus.VANILLA

        private set

    /**
     * Listener that receives every data refresh pushed by this stream.
     */
    private var listener: DataStreamListener<T>? = null

    /**
     * The only function that is implemented by the listener.
     */
    interface DataStreamListener<T> {
        fun dataRefresh(elements: List<T>?, searchKeywords: String?)
    }

    /**
     * You can only set a listener if the stream is not a zombie.
     * If a listener is set, then the stream is going to forcefully trigger a dataRefresh call in order to provide the listener with the already loaded data.
     * @param listener The listener is going to get each call to that modifies the stream
     */
    fun setDataStreamListener(listener: DataStreamListener<T>?) {
        if (status != DataStreamStatus.ZOMBIE) {
            this.listener = listener
            // A listener set while UPDATING gets nothing now and waits for the next push.
            if (status == DataStreamStatus.READY && listener != null) {
                listener.dataRefresh(elements, searchKeywords)
            }
        }
    }

    /**
     * Whether data has already been pushed to the listener at least once.
     */
    var consumedInitialData = false

    /**
     * This is the method you have to use to pass keywords to search on.
     * @param searchKeys This must be a valid string value, otherwise use the emptyFilter method
     */
    fun filter(searchKeys: String) {
        if (status != DataStreamStatus.ZOMBIE) {
            // Repeating the same keywords sends no request.
            if (searchKeywords != searchKeys) {
                searchData(searchKeys)
            }
        }
    }

    /**
     * This is the method you have to use if you need to get rid of the search keys set by the filter method.
     */
    fun emptyFilter() {
        if (status != DataStreamStatus.ZOMBIE) {
            if (searchKeywords != null) {
                searchData(null)
            }
        }
    }

    /**
     * Requests more data from the stream.
     */
    fun upload() {
        // Calls while UPDATING or ZOMBIE, or while a request is in flight, are ignored, so upload
        // never starts a second page request alongside a running one.
        if (status == DataStreamStatus.VANILLA) {
            init()
        } else if (status == DataStreamStatus.READY && searchRequestCount == 0) {
            uploadData()
        }
    }

    /**
     * The data stream will keep the same elements, just refresh.
     */
    fun refresh() {
        if (status == DataStreamStatus.VANILLA) {
            init()
        } else if (status != DataStreamStatus.ZOMBIE) {
            // Pushes the current list again without contacting the server.
            pushData(elements)
        }
    }

    /**
     * A data stream can become dead if the CustomScreenManager doesn't care about its data anymore.
     */
    fun zombify() {
        // Clearing the listener first means pushes from requests still in flight reach no one.
        listener = null
        status = DataStreamStatus.ZOMBIE
    }

    /**
     * So if sided classes have some data streams, they can know if one or more of them are dead.
     * @return true is the status of the data stream is zombie
     */
    val isZombie: Boolean
        get() = status == DataStreamStatus.ZOMBIE

    /**
     * Used both as the "limit" token and as the initial-request threshold in uploadData.
     */
    var downloadLimitPerDownload = 20

    private var searchRequestCount = 0

    private val tokenData = object :TokenDataObject {
        override val name: com.zaltavik.models.MultiValue<String>
            get() = TODO("Not yet implemented")
        override val id: String
            get() = TODO("Not yet implemented")
        override val summary: com.zaltavik.models.MultiValue<String>
            get() = TODO("Not yet implemented")
        override val label: com.zaltavik.models.MultiValue<String>
            get() = TODO("Not yet implemented")
        override val type: String
            get() = TODO("Not yet implemented")

        override fun getInfoById(infoId: String?): Info? {
            TODO("Not yet implemented")
        }

        override fun getTokenValue(tokenName: String?): Any? {
            return getTokenStringValue(tokenName)
        }

        override fun getTokenStringValue(tokenName: String?): String? {
            // Only these three token names resolve. Any other name gives null.
            return when (tokenName) {
                "searchKeywords" -> {
                    searchKeywords
                }

                "startAt" -> {
                    (elements.size - if (isShowingLoadingIndicator) 1 else 0).toString()
                }

                "limit" -> {
                    downloadLimitPerDownload.toString()
                }

                else -> {
                    null
                }
            }
        }

    }

    private fun searchData(searchKeys: String?) {
        // A new search reopens availability so uploadData can fetch again.
        dataAvailabilityStatus = DataStreamDataAvailability.MORE_AVAILABLE
        searchKeywords = searchKeys
        loadData()
    }

    private fun loadData() {
        status = DataStreamStatus.UPDATING
        // Null or empty keywords load the unfiltered data.
        if (searchKeywords == null || searchKeywords!!.isEmpty()) {
            uploadData()
        } else {
            // Update the stream data following search keywords
            when (streamDefinition.searchBehavior) {
                // The listener receives null instead of a list while searching.
                DataStreamDefinition.DataStreamSearchBehavior.HIDE_ON_SEARCH -> pushData(null)
                DataStreamDefinition.DataStreamSearchBehavior.FILTER -> uploadData()
                DataStreamDefinition.DataStreamSearchBehavior.IGNORE -> {
                    // No push happens, so the listener keeps showing its previous data.
                    status = DataStreamStatus.READY
                }
                else -> {}
            }
        }
    }


    var dataAvailabilityStatus = DataStreamDataAvailability.MORE_AVAILABLE
        private set

    private fun uploadData() {
        status = DataStreamStatus.UPDATING
        // Once STUFFED, no request is made and nothing is pushed; only the status returns to
        // READY.
        if (dataAvailabilityStatus != DataStreamDataAvailability.STUFFED) {
            when (streamDefinition.type) {
                DataStreamDefinition.DataStreamType.STATIC -> {
                    // Static data is pushed once. Later uploads reach the STUFFED branch.
                    pushData(filterData())
                    dataAvailabilityStatus = DataStreamDataAvailability.STUFFED
                }

                DataStreamDefinition.DataStreamType.DYNAMIC -> {
                    // Reduces to "consumedInitialData or size below the page size". Before the
                    // first push, a request goes out only when fewer than downloadLimitPerDownload
                    // elements exist, and the loading placeholder counts. For example, 19
                    // definition elements plus the placeholder make 20, which is not below 20, so
                    // no request is sent.
                    if (consumedInitialData || !consumedInitialData && elements.size < downloadLimitPerDownload) {
                        // Request more elements from server
                        streamDefinition.url?.let { url ->
                            if (searchRequestCount == 0 &&
                                streamDefinition.refreshType == DataStreamDefinition.DataStreamRefreshType.REPLACE
                            ) {
                                // Removing then re-adding keeps isShowingLoadingIndicator in step
                                // with the cleared list.
                                removeLoadingElement()
                                elements.clear()
                                addLoadingElement()
                                pushData(elements)
                            }
                            val params = hashMapOf<String, String>()
                            streamDefinition.parameters?.let {// we check if we have parameters
                                for (param in it) {// if so we resolve them, add them and send them to server call
                                    // A parameter whose resolution yields null is left out of the
                                    // request.
                                    Engine.instance().tokenResolverImpl.resolveTextTokens(
                                        tokenData,
                                        param.value
                                    )?.let { resolved -> params[param.key] = resolved }
                                }
                            }
                            // Counts requests in flight. It is decremented on both success and
                            // error, and the REPLACE clearing above only happens when it is zero.
                            searchRequestCount++
                            ScreenService.loadElementsForDataStream<T>(
                                url,
                                streamDefinition.method,
                                searchKeywords,
                                params,
                                false
                            ).then { dsr ->
                                searchRequestCount--
                                dsr?.let { dataStreamResponse ->
                                    if (dataStreamResponse.searchKeys == searchKeywords) {
                                        if (dataStreamResponse.done) {
                                            dataAvailabilityStatus =
                                                DataStreamDataAvailability.STUFFED
                                        }
                                        // The placeholder must stay the last element, because
                                        // removeLoadingElement drops the last item. It is taken
                                        // off before appending and put back only while more data
                                        // remains.
                                        removeLoadingElement()
                                        dataStreamResponse.elements?.let {
                                            elements.addAll(it)
                                        }
                                        if (dataAvailabilityStatus != DataStreamDataAvailability.STUFFED) {
                                            addLoadingElement()
                                        }
                                        pushData(elements)
                                    }
                                } ?: run {
                                    handleError(ScreenResources.UNABLE_TO_DECRYPT_SERVER_ANSWER_ON_DATA_UPLOAD)
                                }
                            }.error {
                                searchRequestCount--
                                handleError(ScreenResources.ERROR_WHILE_REACHING_OUT_TO_SERVER_ON_DATA_DOWNLOAD)
                            }
                        }
                    }
                    // Before anything has been pushed, the listener gets the current list
                    // (definition elements plus placeholder) at once, without waiting for the
                    // request.
                    if (!consumedInitialData) {
                        pushData(elements)
                    }
                }

                else -> {}
            }
        } else {
            status = DataStreamStatus.READY
        }
    }

    private val elements = mutableListOf<T>()

    private var isShowingLoadingIndicator = false

    /**
     * Init the elements. Will use elements from DataStreamDefinition if there is any.
     */
    init {
        streamDefinition.elements?.let { elements.addAll(it) }
        if (streamDefinition.type == DataStreamDefinition.DataStreamType.DYNAMIC
        ) {
            // Dynamic streams start with a placeholder at the end until the first response.
            this.addLoadingElement()
        }

        // This changes the shared definition, so no ads are requested below.
        if (Engine.instance().featureAvailabilityManagerBridge().isAdMobDisabled()) {
            streamDefinition.nbAds = 0
        }
        // Take care of requesting ads for this data stream
        if (streamDefinition.type == DataStreamDefinition.DataStreamType.STATIC) {
            if (streamDefinition.nbAds > 0) {
                var downloadedAdsCount = 0
                // Ads are requested in batches of at most 5. For example, nbAds 12 gives 5, 5, 2.
                while (downloadedAdsCount < streamDefinition.nbAds) {
                    val remaining = streamDefinition.nbAds - downloadedAdsCount
                    val maxAvailableAds = 5
                    val adCount = min(maxAvailableAds, remaining)
                    Engine.instance().adMobService().loadAds(streamDefinition.id, adCount)
                    downloadedAdsCount += adCount
                }
            }
        }
    }

    /**
     * Init method is here only to be called liberally.
     * Once the DataStream has been initialized, it will not be initialized again.
     * For now this operation is not waiting for any asynchronous setup needed.
     */
    fun init() {
        if (status == DataStreamStatus.VANILLA) {
            loadData()
        }
    }

    private fun filterData(): MutableList<T> {
        return elements
    }

    private fun addLoadingElement() {
        if (!isShowingLoadingIndicator) {
            when (streamDefinition.providerType) {
                DataStreamDefinition.ProviderType.WIDGET -> {
                    // The cast is unchecked under erasure, so providerType must match T. A
                    // mismatch shows up only where the element is read as T.
                    val widget:T = LoadingWidget(UUID.randomUUID().toString(), emptyList()) as T
                    elements.add(widget)
                }
                DataStreamDefinition.ProviderType.WIDGET_ITEM -> {
                    val item:T = LoadingWidgetItem(UUID.randomUUID().toString()) as T
                    elements.add(item)
                }
            }
            isShowingLoadingIndicator = true
        }
    }

    private fun removeLoadingElement() {
        if (isShowingLoadingIndicator) {
            // Assumes the loading placeholder was the last element added.
            if (elements.isNotEmpty()) elements.removeLast()
            isShowingLoadingIndicator = false
        }
    }

    private fun pushData(dataToPush: List<T>?) {
        if (status == DataStreamStatus.ZOMBIE) return
        listener?.dataRefresh(dataToPush, searchKeywords)
        // Every push to a live stream, even of null, marks initial data as consumed and the stream as READY.
        consumedInitialData = true
        status = DataStreamStatus.READY
    }

    private fun handleError(message: TextResource) {
        if (status == DataStreamStatus.ZOMBIE) return
        // The placeholder is dropped and the loaded elements are pushed before the alert.
        // Availability is not changed, so a later upload tries again.
        removeLoadingElement()
        pushData(elements)
        status = DataStreamStatus.READY
        Engine.instance().alertManager.showAlertWithOKButton(null, message, null)
    }
}
