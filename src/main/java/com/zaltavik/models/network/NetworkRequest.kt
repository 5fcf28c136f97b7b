package com.zaltavik.models.network

import com.zaltavik.models.json.JSON

/**
 * Mutable builder. Every with/set method returns this request itself, so chained calls change the
 * same object.
 */
class NetworkRequest(
    var url: NetworkUrl
) {

    /**
     * ID that the client application can assign to keep track of requests.
     * Falls back to the request's hash code when none was assigned.
     */
    private var requestId: String? = null

    /**
     * With no assigned ID, this tracks hashCode(), so it changes whenever url, method, content
     * type, headers, parameters or attachments change.
     */
    var id: String
        get() = requestId ?: hashCode().toString()
        set(value) {
            requestId = value
        }

    val headers: MutableMap<String, String>
    val parameters: MutableMap<String, String>

    /**
     * Optional human-readable name of the request.
     */
    var displayName: String? = null
    private var method = Method.GET
    var cachePolicy: CachePolicy? = CachePolicy.USE_CACHE_NORMALLY
    private var contentType: ContentType? = null

    // May hold null; the public getter then falls back to NORMAL.
    private var requestPriority: Priority? = null

    val priority: Priority
        get() = requestPriority ?: Priority.NORMAL

    val attachments: MutableMap<String, NetworkRequestAttachment>

    /**
     * Cache refresh delay in seconds, used when the response doesn't provide one.
     */
    var ifMissingInResponseCacheRefreshDelayInSeconds: Int

    /**
     * Cache expiration delay in seconds, used when the response doesn't provide one.
     */
    var ifMissingInResponseCacheExpirationDelayInSeconds: Int
    /**
     * These JvmName annotations give Java callers isX getters in place of getX. The setters are
     * private, so Java and Kotlin callers change the flags only through the with methods.
     */
    @get:JvmName("isPinResponseIntoCache")
    var pinResponseIntoCache = false
        private set
    @get:JvmName("isRetryOnFailOverwritingCache")
    var retryOnFailOverwritingCache = false
    @get:JvmName("isSaveResponseForOfflineUse")
    var saveResponseForOfflineUse = false
        private set
    @get:JvmName("isLoadDataInResponse")
    var loadDataInResponse = false
        private set

    @get:JvmName("getJSONContent")
    @set:JvmName("setJSONContent")
    var jsonContent: JSON? = null

    enum class CachePolicy {
        USE_CACHE_NORMALLY, RELOAD_IGNORING_LOCAL_CACHE, RETURN_CACHE_DATA_AND_NEVER_DOWNLOAD, RETURN_CACHE_DATA_IF_AVAILABLE_ELSE_LOAD, RELOAD_IF_NEWER_EXIST
    }

    enum class Method {
        GET, POST, DOWNLOAD, GET_IMAGE, DOWNLOAD_FROM_MAIN_REPOSITORY, HEAD, DELETE
    }

    enum class ContentType {
        APPLICATION_JSON, MULTIPART, APPLICATION_X_WWW_FORM_URLENCODED
    }

    enum class Priority {
        NORMAL, LOW
    }

    /**
     * Replaces all the headers of the request with the given ones.
     *
     * @see withHeader
     */
    fun setHeaders(headers: Map<String, String>) {
        // The map is cleared before copying. Passing this request's own headers map therefore
        // leaves it empty.
        this.headers.clear()
        this.headers.putAll(headers)
    }

    /**
     * Replaces all the attachments of the request with the given ones.
     *
     * @see withAttachment
     */
    fun setAttachments(attachments: Map<String, NetworkRequestAttachment>) {
        this.attachments.clear()
        this.attachments.putAll(attachments)
    }

    /**
     * Replaces all the parameters of the request with the given ones.
     *
     * @see withParameter
     * @see withParameters
     */
    fun setParameters(params: Map<String, String>) {
        parameters.clear()
        parameters.putAll(params)
    }

    fun getMethod(): Method {
        return method
    }

    fun setMethod(method: Method): NetworkRequest {
        this.method = method
        return this
    }

    fun getContentType(): ContentType? {
        return contentType
    }

    fun setContentType(contentType: ContentType?): NetworkRequest {
        this.contentType = contentType
        return this
    }

    fun withId(id: String): NetworkRequest {
        this.id = id
        return this
    }

    fun withMethod(method: Method): NetworkRequest {
        this.method = method
        return this
    }

    fun withDisplayName(displayName: String?): NetworkRequest {
        this.displayName = displayName
        return this
    }

    /**
     * Sets the cache refresh delay in seconds, used when the response doesn't provide one.
     *
     * @see withCachePolicy
     * @see ifMissingInResponseCacheRefreshDelayInSeconds
     *
     * @return self for chaining calling.
     */
    fun withIfMissingInResponseCacheRefreshDelayInSeconds(delay: Int): NetworkRequest {
        ifMissingInResponseCacheRefreshDelayInSeconds = delay
        return this
    }

    /**
     * Sets the cache expiration delay in seconds, used when the response doesn't provide one.
     *
     * @see withCachePolicy
     * @see ifMissingInResponseCacheExpirationDelayInSeconds
     *
     * @return self for chaining calling.
     */
    fun withIfMissingInResponseCacheExpirationDelayInSeconds(delay: Int): NetworkRequest {
        ifMissingInResponseCacheExpirationDelayInSeconds = delay
        return this
    }

    /**
     * Add an HTTP header to the request.
     *
     * @param name  The name of the header.
     * @param value The value of the header.
     *
     * @see setHeaders
     *
     * @return self for chaining calling.
     */
    fun withHeader(name: String, value: String): NetworkRequest {
        headers[name] = value
        return this
    }

    /**
     * Add an HTTP parameter to the request.
     *
     * @param name  The name of the parameter.
     * @param value The value of the parameter. If `null`, will be ignored.
     *
     * @see setParameters
     * @see withParameters
     *
     * @return self for chaining calling.
     */
    fun withParameter(name: String, value: String?): NetworkRequest {
        // A null value is skipped. It neither stores nor removes an existing entry.
        if (value != null) {
            parameters[name] = value
        }
        return this
    }

    /**
     * Add a collection of HTTP parameter to the request.
     *
     * @param parameters A dictionary of HTTP parameters.
     *
     * @see setParameters
     * @see withParameter
     *
     * @return self for chaining calling.
     */

    fun withParameters(parameters: Map<String, String>?): NetworkRequest {
        // A null map is a no-op. Each entry goes through withParameter, so null values, possible
        // from Java callers, are skipped.
        if (parameters != null) {
            for (name in parameters.keys) {
                withParameter(name, parameters[name])
            }
        }
        return this
    }

    /**
     * Add an HTTP attachement to the request.
     *
     * @param name  The name of the attachment.
     * @param value The value of the attachment.
     *
     * @return self for chaining calling.
     */
    fun withAttachment(name: String, value: NetworkRequestAttachment): NetworkRequest {
        attachments[name] = value
        return this
    }

    /**
     * The cache policy that shall be useful in this request.
     *
     * @param cachePolicy Cache policy.
     *
     * @return self for chaining calling.
     */
    fun withCachePolicy(cachePolicy: CachePolicy?): NetworkRequest {
        this.cachePolicy = cachePolicy
        return this
    }

    /**
     * Sets whether the response should be pinned into the cache.
     */
    fun withPinResponseIntoCache(pinResponseIntoCache: Boolean): NetworkRequest {
        this.pinResponseIntoCache = pinResponseIntoCache
        return this
    }

    /**
     * Sets whether a failed request should be retried overwriting the cache.
     */
    fun withRetryOnFailOverwritingCache(retry: Boolean): NetworkRequest {
        retryOnFailOverwritingCache = retry
        return this
    }

    /**
     * @return self for chaining calling.
     *
     * @see saveResponseForOfflineUse
     */
    fun withSaveResponseLocallyForOfflineUse(saveResponseLocally: Boolean): NetworkRequest {
        saveResponseForOfflineUse = saveResponseLocally
        return this
    }

    /**
     * Sets whether the response data should be loaded into the response.
     *
     * @return self for chaining calling.
     *
     * @see loadDataInResponse
     */
    fun withLoadDataInResponse(loadData: Boolean): NetworkRequest {
        loadDataInResponse = loadData
        return this
    }

    fun withContentType(contentType: ContentType?): NetworkRequest {
        this.contentType = contentType
        return this
    }

    fun withPriority(priority: Priority?): NetworkRequest {
        this.requestPriority = priority
        return this
    }

    /**
     * requestPriority is compared raw, so null and NORMAL count as different. The id is never
     * compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as NetworkRequest

        if (url != other.url) return false
        if (displayName != other.displayName) return false

        if (method != other.method) return false
        if (cachePolicy != other.cachePolicy) return false
        if (contentType != other.contentType) return false

        if (headers != other.headers) return false
        if (parameters != other.parameters) return false
        if (attachments != other.attachments) return false

        if (ifMissingInResponseCacheRefreshDelayInSeconds != other.ifMissingInResponseCacheRefreshDelayInSeconds) return false
        if (ifMissingInResponseCacheExpirationDelayInSeconds != other.ifMissingInResponseCacheExpirationDelayInSeconds) return false

        if (pinResponseIntoCache != other.pinResponseIntoCache) return false
        if (retryOnFailOverwritingCache != other.retryOnFailOverwritingCache) return false
        if (saveResponseForOfflineUse != other.saveResponseForOfflineUse) return false
        if (loadDataInResponse != other.loadDataInResponse) return false

        if (requestPriority != other.requestPriority) return false

        if (jsonContent != other.jsonContent) return false

        return true
    }

    /**
     * This uses a subset of the fields equals compares, so equal requests always hash alike. Enums
     * are hashed through toString() because Enum.hashCode() is identity-based and differs between
     * runs, while the name's hash stays the same.
     */
    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + method.toString().hashCode()
        result = 31 * result + (contentType?.toString()?.hashCode() ?: 0)
        result = 31 * result + headers.hashCode()
        result = 31 * result + parameters.hashCode()
        result = 31 * result + attachments.hashCode()
        return result
    }

    companion object {

        /**
         * 60 * 3 = 180 seconds (3 minutes).
         */
        const val DEFAULT_CACHE_REFRESH_DELAY_IN_SECONDS = 60 * 3
        const val DEFAULT_CACHE_EXPIRATION_DELAY_IN_SECONDS = 60 * 30 // 30 minutes

        fun create(url: String): NetworkRequest {
            return this.create(NetworkUrl(url))
        }

        fun create(url: NetworkUrl): NetworkRequest {
            return NetworkRequest(url)
        }

        /**
         * The copy gets fresh HashMaps for headers and parameters, so later header or parameter
         * edits on either request don't reach the other. priority is read through its getter, so a
         * null priority becomes NORMAL on the copy.
         */
        fun createFrom(fromRequest: NetworkRequest): NetworkRequest {
            val request = this.create(fromRequest.url)
                .withCachePolicy(fromRequest.cachePolicy)
                .withDisplayName(fromRequest.displayName)
                .withIfMissingInResponseCacheExpirationDelayInSeconds(fromRequest.ifMissingInResponseCacheExpirationDelayInSeconds)
                .withIfMissingInResponseCacheRefreshDelayInSeconds(fromRequest.ifMissingInResponseCacheRefreshDelayInSeconds)
                .withMethod(fromRequest.getMethod())
                .withPinResponseIntoCache(fromRequest.pinResponseIntoCache)
                .withRetryOnFailOverwritingCache(fromRequest.retryOnFailOverwritingCache)
                .withSaveResponseLocallyForOfflineUse(fromRequest.saveResponseForOfflineUse)
                .withPriority(fromRequest.priority)
                .withContentType(fromRequest.getContentType())
                .withLoadDataInResponse(fromRequest.loadDataInResponse)

            request.setHeaders(fromRequest.headers)
            request.setParameters(fromRequest.parameters)
            request.setAttachments(fromRequest.attachments)
            request.jsonContent = fromRequest.jsonContent

            return request
        }
    }

    /**
     * This block is declared after the property initializers, so it runs after them. That makes
     * APPLICATION_JSON and NORMAL the real defaults, not the nulls above.
     */
    init {
        headers = HashMap()
        parameters = HashMap()
        attachments = HashMap()
        ifMissingInResponseCacheRefreshDelayInSeconds = DEFAULT_CACHE_REFRESH_DELAY_IN_SECONDS
        // 30 * 60 = 1800 seconds, equal to DEFAULT_CACHE_EXPIRATION_DELAY_IN_SECONDS.
        ifMissingInResponseCacheExpirationDelayInSeconds = 30 * 60 // 30 minutes
        contentType = ContentType.APPLICATION_JSON
        requestPriority = Priority.NORMAL
    }

}
