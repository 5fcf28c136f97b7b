/*
 * Converts values between two parallel model families: the types under com.raldelio.ondagocommon
 * and the same-named types imported from com.zaltavik.models and com.zaltavik.shared. Each
 * converter is a function in the companion object that holds no state and builds its result field
 * by field. The request converters call the URL converters, the JSON converters recurse into
 * nested maps and lists, and the promise, Firebase query and error paths call the JSON and error
 * converters. Enum values are mapped in when expressions that must cover every constant, so a
 * constant added to a source enum stops these conversions from compiling until a branch is added.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.security.UserRole
import com.zaltavik.models.MultiValue
import com.zaltavik.models.authentification.AuthenticatedUser
import com.zaltavik.models.database.firebase.FirebaseQuery
import com.zaltavik.models.database.firebase.FirestoreQuery
import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.gps.Location
import com.zaltavik.models.json.JSON
import com.zaltavik.models.json.JSONList
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.json.SimpleJSONList
import com.zaltavik.models.json.SimpleJSONMap
import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.models.network.NetworkRequestAttachment
import com.zaltavik.models.network.NetworkUrl
import com.zaltavik.models.promise.Promise
import java.io.Serializable

/**
 * This file contains several functions to convert Java classes into Kotlin
 * classes and the opposite.
 */
class BridgeUtils {

    /**
     * The functions live in the companion object, so callers invoke them as
     * BridgeUtils.convertToKotlinUrl(...) and similar, without creating an instance.
     */
    companion object {

        /**
         * Copies the URL string and maps the target enum by name. A null target stays null, so a
         * Java URL with no target becomes a Kotlin URL with no target.
         */
        fun convertToKotlinUrl(javaUrl: com.raldelio.ondagocommon.network.NetworkUrl): NetworkUrl {
            return NetworkUrl(
                    javaUrl.urlString,
                    when (javaUrl.target) {
                        com.raldelio.ondagocommon.network.NetworkUrl.Target.EXTERNAL_BROWSER -> NetworkUrl.Target.EXTERNAL_BROWSER
                        com.raldelio.ondagocommon.network.NetworkUrl.Target.INTERNAL_BROWSER -> NetworkUrl.Target.INTERNAL_BROWSER
                        com.raldelio.ondagocommon.network.NetworkUrl.Target.STATIC_APP_UI -> NetworkUrl.Target.STATIC_APP_UI
                        null -> null
                    }
            )
        }

        /**
         * Mirror of convertToKotlinUrl. Converting a URL to Java and back keeps the same string
         * and target, including a null target.
         */
        fun convertToJavaUrl(kotlinUrl: NetworkUrl): com.raldelio.ondagocommon.network.NetworkUrl {
            return com.raldelio.ondagocommon.network.NetworkUrl(
                    kotlinUrl.urlString,
                    when (kotlinUrl.target) {
                        NetworkUrl.Target.EXTERNAL_BROWSER -> com.raldelio.ondagocommon.network.NetworkUrl.Target.EXTERNAL_BROWSER
                        NetworkUrl.Target.INTERNAL_BROWSER -> com.raldelio.ondagocommon.network.NetworkUrl.Target.INTERNAL_BROWSER
                        NetworkUrl.Target.STATIC_APP_UI -> com.raldelio.ondagocommon.network.NetworkUrl.Target.STATIC_APP_UI
                        null -> null
                    }
            )
        }

        /**
         * Builds the Kotlin request with its fluent with... chain, then adds attachments, headers
         * and parameters in three loops. Missing enum values get defaults here: a null method
         * becomes GET, a null cache policy becomes USE_CACHE_NORMALLY and a null priority becomes
         * NORMAL. A null content type stays null. The delays and boolean flags are passed through
         * as read.
         */
        fun convertToKotlinNetworkRequest(javaNetworkRequest: com.raldelio.ondagocommon.network.NetworkRequest): NetworkRequest {
            // The loops below ignore the values returned by withAttachment, withHeader and
            // withParameter. The added entries therefore appear in the returned request only if
            // those calls change kotlinRequest itself.
            var kotlinRequest = NetworkRequest.create(convertToKotlinUrl(javaNetworkRequest.url))
                    .withContentType(when (javaNetworkRequest.contentType) {
                        com.raldelio.ondagocommon.network.NetworkRequest.ContentType.APPLICATION_JSON -> NetworkRequest.ContentType.APPLICATION_JSON
                        com.raldelio.ondagocommon.network.NetworkRequest.ContentType.APPLICATION_X_WWW_FORM_URLENCODED -> NetworkRequest.ContentType.APPLICATION_X_WWW_FORM_URLENCODED
                        com.raldelio.ondagocommon.network.NetworkRequest.ContentType.MULTIPART -> NetworkRequest.ContentType.MULTIPART
                        null -> null
                    })
                    .withMethod(when (javaNetworkRequest.method) {
                        com.raldelio.ondagocommon.network.NetworkRequest.Method.DELETE -> NetworkRequest.Method.DELETE
                        com.raldelio.ondagocommon.network.NetworkRequest.Method.DOWNLOAD -> NetworkRequest.Method.DOWNLOAD
                        com.raldelio.ondagocommon.network.NetworkRequest.Method.DOWNLOAD_FROM_MAIN_REPOSITORY -> NetworkRequest.Method.DOWNLOAD_FROM_MAIN_REPOSITORY
                        com.raldelio.ondagocommon.network.NetworkRequest.Method.GET -> NetworkRequest.Method.GET
                        com.raldelio.ondagocommon.network.NetworkRequest.Method.GET_IMAGE -> NetworkRequest.Method.GET_IMAGE
                        com.raldelio.ondagocommon.network.NetworkRequest.Method.HEAD -> NetworkRequest.Method.HEAD
                        com.raldelio.ondagocommon.network.NetworkRequest.Method.POST -> NetworkRequest.Method.POST
                        // A Java request with no method set is converted as a GET request.
                        null -> NetworkRequest.Method.GET
                    })
                    .withCachePolicy(when (javaNetworkRequest.cachePolicy) {
                        com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.RELOAD_IF_NEWER_EXIST -> NetworkRequest.CachePolicy.RELOAD_IF_NEWER_EXIST
                        com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE -> NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE
                        com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.RETURN_CACHE_DATA_AND_NEVER_DOWNLOAD -> NetworkRequest.CachePolicy.RETURN_CACHE_DATA_AND_NEVER_DOWNLOAD
                        com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.RETURN_CACHE_DATA_IF_AVAILABLE_ELSE_LOAD -> NetworkRequest.CachePolicy.RETURN_CACHE_DATA_IF_AVAILABLE_ELSE_LOAD
                        com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.USE_CACHE_NORMALLY -> NetworkRequest.CachePolicy.USE_CACHE_NORMALLY
                        null -> NetworkRequest.CachePolicy.USE_CACHE_NORMALLY
                    })
                    .withDisplayName(javaNetworkRequest.displayName)
                    .withIfMissingInResponseCacheExpirationDelayInSeconds(javaNetworkRequest.ifMissingInResponseCacheExpirationDelayInSeconds)
                    .withIfMissingInResponseCacheRefreshDelayInSeconds(javaNetworkRequest.ifMissingInResponseCacheRefreshDelayInSeconds)
                    .withLoadDataInResponse(javaNetworkRequest.isLoadDataInResponse)
                    .withPinResponseIntoCache(javaNetworkRequest.isPinResponseIntoCache)
                    .withPriority(when (javaNetworkRequest.priority) {
                        com.raldelio.ondagocommon.network.NetworkRequest.Priority.LOW -> NetworkRequest.Priority.LOW
                        com.raldelio.ondagocommon.network.NetworkRequest.Priority.NORMAL -> NetworkRequest.Priority.NORMAL
                        null -> NetworkRequest.Priority.NORMAL
                    })
                    .withRetryOnFailOverwritingCache(javaNetworkRequest.isRetryOnFailOverwritingCache)
                    .withSaveResponseLocallyForOfflineUse(javaNetworkRequest.isSaveResponseForOfflineUse)

            // Each attachment keeps its map key, and the Kotlin attachment takes its name from the
            // Java attachment's own name field. The key and the name can therefore differ.
            for (entry in javaNetworkRequest.attachments) {
                kotlinRequest.withAttachment(entry.key,
                        NetworkRequestAttachment(
                                entry.value.name,
                                entry.value.bytes,
                                entry.value.contentType))
            }

            // Headers and then parameters are copied key by key with their values unchanged. When
            // there are no entries, the loops add nothing.
            for (entry in javaNetworkRequest.headers) {
                kotlinRequest.withHeader(entry.key, entry.value)
            }

            for (entry in javaNetworkRequest.parameters) {
                kotlinRequest.withParameter(entry.key, entry.value)
            }

            return kotlinRequest
        }

        /**
         * Mirror of convertToKotlinNetworkRequest. The when over getMethod() has no null branch,
         * which the compiler accepts only for a non-null type, so every Kotlin request carries a
         * method. Cache policy and priority fall back to USE_CACHE_NORMALLY and NORMAL when null.
         * A null content type stays null.
         */
        fun convertToJavaNetworkRequest(kotlinNetworkRequest: NetworkRequest): com.raldelio.ondagocommon.network.NetworkRequest {
            var javaRequest = com.raldelio.ondagocommon.network.NetworkRequest.create(convertToJavaUrl(kotlinNetworkRequest.url))
                    .withContentType(when (kotlinNetworkRequest.getContentType()) {
                        NetworkRequest.ContentType.APPLICATION_JSON -> com.raldelio.ondagocommon.network.NetworkRequest.ContentType.APPLICATION_JSON
                        NetworkRequest.ContentType.APPLICATION_X_WWW_FORM_URLENCODED -> com.raldelio.ondagocommon.network.NetworkRequest.ContentType.APPLICATION_X_WWW_FORM_URLENCODED
                        NetworkRequest.ContentType.MULTIPART -> com.raldelio.ondagocommon.network.NetworkRequest.ContentType.MULTIPART
                        null -> null
                    })
                    .withMethod(when (kotlinNetworkRequest.getMethod()) {
                        NetworkRequest.Method.DELETE -> com.raldelio.ondagocommon.network.NetworkRequest.Method.DELETE
                        NetworkRequest.Method.DOWNLOAD -> com.raldelio.ondagocommon.network.NetworkRequest.Method.DOWNLOAD
                        NetworkRequest.Method.DOWNLOAD_FROM_MAIN_REPOSITORY -> com.raldelio.ondagocommon.network.NetworkRequest.Method.DOWNLOAD_FROM_MAIN_REPOSITORY
                        NetworkRequest.Method.GET -> com.raldelio.ondagocommon.network.NetworkRequest.Method.GET
                        NetworkRequest.Method.GET_IMAGE -> com.raldelio.ondagocommon.network.NetworkRequest.Method.GET_IMAGE
                        NetworkRequest.Method.HEAD -> com.raldelio.ondagocommon.network.NetworkRequest.Method.HEAD
                        NetworkRequest.Method.POST -> com.raldelio.ondagocommon.network.NetworkRequest.Method.POST
                    })
                    .withCachePolicy(when (kotlinNetworkRequest.cachePolicy) {
                        NetworkRequest.CachePolicy.RELOAD_IF_NEWER_EXIST -> com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.RELOAD_IF_NEWER_EXIST
                        NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE -> com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE
                        NetworkRequest.CachePolicy.RETURN_CACHE_DATA_AND_NEVER_DOWNLOAD -> com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.RETURN_CACHE_DATA_AND_NEVER_DOWNLOAD
                        NetworkRequest.CachePolicy.RETURN_CACHE_DATA_IF_AVAILABLE_ELSE_LOAD -> com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.RETURN_CACHE_DATA_IF_AVAILABLE_ELSE_LOAD
                        NetworkRequest.CachePolicy.USE_CACHE_NORMALLY -> com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.USE_CACHE_NORMALLY
                        null -> com.raldelio.ondagocommon.network.NetworkRequest.CachePolicy.USE_CACHE_NORMALLY
                    })
                    .withDisplayName(kotlinNetworkRequest.displayName)
                    .withIfMissingInResponseCacheExpirationDelayInSeconds(kotlinNetworkRequest.ifMissingInResponseCacheExpirationDelayInSeconds)
                    .withIfMissingInResponseCacheRefreshDelayInSeconds(kotlinNetworkRequest.ifMissingInResponseCacheRefreshDelayInSeconds)
                    .withLoadDataInResponse(kotlinNetworkRequest.loadDataInResponse)
                    .withPinResponseIntoCache(kotlinNetworkRequest.pinResponseIntoCache)
                    .withPriority(when (kotlinNetworkRequest.priority) {
                        NetworkRequest.Priority.LOW -> com.raldelio.ondagocommon.network.NetworkRequest.Priority.LOW
                        NetworkRequest.Priority.NORMAL -> com.raldelio.ondagocommon.network.NetworkRequest.Priority.NORMAL
                        null -> com.raldelio.ondagocommon.network.NetworkRequest.Priority.NORMAL
                    })
                    .withRetryOnFailOverwritingCache(kotlinNetworkRequest.retryOnFailOverwritingCache)
                    .withSaveResponseLocallyForOfflineUse(kotlinNetworkRequest.saveResponseForOfflineUse)

            // The Java attachment is built with the map key as its name, and the Kotlin
            // attachment's own name is not read. Example: a Java attachment under key K with name
            // N becomes a Kotlin attachment K/N, and converting it back yields a Java attachment
            // named K.
            for (entry in kotlinNetworkRequest.attachments) {
                javaRequest.withAttachment(
                        com.raldelio.ondagocommon.network.NetworkRequestAttachment(entry.key,
                                entry.value.bytes,
                                entry.value.contentType))
            }

            for (entry in kotlinNetworkRequest.headers) {
                javaRequest.withHeader(entry.key, entry.value)
            }

            for (entry in kotlinNetworkRequest.parameters) {
                javaRequest.withParameter(entry.key, entry.value)
            }

            return javaRequest
        }

        /**
         * Rebuilds a Java JSON tree, recursively, as Kotlin SimpleJSONMap and SimpleJSONList
         * objects. Values that are themselves Java JSON are converted; all other values, such as
         * strings, numbers or null, are put into the new container as they are. Any input that is
         * neither a map nor a list, including null, yields null. Example: {"a": [1, {"b": 2}]}
         * becomes a SimpleJSONMap whose "a" is a SimpleJSONList holding 1 and a SimpleJSONMap with
         * "b" = 2.
         */
        fun convertToKotlinJSON(json: com.raldelio.ondagocommon.json.JSON?): JSON? {
            val returnValue: JSON? = when (json) {
                is com.raldelio.ondagocommon.json.JSONMap -> {
                    val jsonReturn = SimpleJSONMap()
                    for (s in json.keySet()) {
                        // The value is read with the type argument Any?, so any stored type is
                        // accepted before the JSON check decides whether to recurse.
                        var objectToConvert = json.get<Any?>(s)
                        if (objectToConvert is com.raldelio.ondagocommon.json.JSON) {
                            // Each nested map or list costs one more call, so the recursion depth
                            // equals the nesting depth of the tree.
                            objectToConvert = convertToKotlinJSON(objectToConvert)
                        }
                        jsonReturn.put(s, objectToConvert)
                    }

                    jsonReturn
                }
                is com.raldelio.ondagocommon.json.JSONList -> {
                    val jsonListReturn = SimpleJSONList()
                    for (o in json) {
                        var newO: Any? = o
                        if (o is com.raldelio.ondagocommon.json.JSON) {
                            newO = convertToKotlinJSON(o)
                        }
                        jsonListReturn.add(newO)
                    }

                    jsonListReturn
                }
                else -> null
            }
            return returnValue
        }

        /**
         * Mirror of convertToKotlinJSON, producing the Java SimpleJSONMap and SimpleJSONList. It
         * uses the same recursion and returns the same null for null or non-container input.
         * convertToJavaFirebaseQuery relies on that null result to leave writes out.
         */
        fun convertToJavaJSON(json: JSON?): com.raldelio.ondagocommon.json.JSON? {
            return when (json) {
                is JSONMap -> {
                    val jsonReturn = com.raldelio.ondagocommon.json.SimpleJSONMap()
                    for (s in json.keySet()) {
                        var objectToConvert = json.get(s)
                        if (objectToConvert is JSON) {
                            objectToConvert = convertToJavaJSON(objectToConvert)
                        }
                        jsonReturn.put(s, objectToConvert)
                    }

                    jsonReturn
                }
                is JSONList -> {
                    val jsonListReturn = com.raldelio.ondagocommon.json.SimpleJSONList()
                    for (o in json) {
                        var newO: Any? = o
                        if (o is JSON) {
                            newO = convertToJavaJSON(o)
                        }
                        jsonListReturn.add(newO)
                    }

                    jsonListReturn
                }
                else -> null
            }
        }

        /**
         * Passes the bytes, the local-cache flag, the last cache update and the local URL into a
         * new Java asset. A null asset gives null.
         */
        fun convertToJavaAsset(asset: com.zaltavik.shared.asset.AssetManager.Asset?): com.raldelio.ondagocommon.asset.AssetManager.Asset? {
            return if (asset != null) {
                com.raldelio.ondagocommon.asset.AssetManager.Asset(asset.bytes,
                        asset.isFromLocalCache,
                        asset.cacheLastUpdate,
                        asset.localUrl)
            } else {
                null
            }
        }

        /**
         * Only code, event and detail are passed to the Java error. A null error gives null.
         */
        fun convertToJavaError(kotlinError: OndagoError?): com.raldelio.ondagocommon.error.OndagoError? {
            return if (kotlinError != null) com.raldelio.ondagocommon.error.OndagoError(kotlinError.code,
                    kotlinError.event,
                    kotlinError.detail)
            else
                null
        }

        /**
         * Passes code, event, detail and data into the Kotlin error. A null error gives null.
         */
        fun convertToKotlinError(javaError: com.raldelio.ondagocommon.error.OndagoError?): OndagoError? {
            return if (javaError != null) OndagoError(javaError.code, javaError.event, javaError.detail, javaError.data)
            else
                null
        }

        /**
         * Only latitude and longitude are read. A null location gives null.
         */
        fun convertToKotlinLocation(javaLocation: com.raldelio.ondagocommon.model.Location?): Location? {
            return if (javaLocation != null) Location(javaLocation.latitude, javaLocation.longitude) else null
        }

        /**
         * Wraps the Kotlin promise in a Java promise whose executor subscribes to the Kotlin one.
         * A resolved value is passed through unchanged. A rejection error is converted with
         * convertToJavaError before reject is called. The Java promise settles according to the
         * Kotlin promise it wraps.
         */
        fun <T> convertToJavaPromise(kotlinPromise: Promise<T>): com.raldelio.ondagocommon.promise.Promise<T> {
            return com.raldelio.ondagocommon.promise.Promise { promiseCallback ->
                kotlinPromise.then { input ->
                    promiseCallback.resolve(input)
                }.error { error ->
                    promiseCallback.reject(convertToJavaError(error))
                }
            }
        }

        /**
         * Copies every key of the Java MultiValue into a new Kotlin one. T is chosen by the
         * caller, and each value is cast to it without a type check against T. The caller must
         * therefore pick a T that matches the stored values.
         */
        fun <T : Serializable> convertToKotlinMultiValue(javaMultiValue: com.raldelio.ondagocommon.model.MultiValue<*>) : MultiValue<T> {
            var kotlinMultiValue = MultiValue<T>()
            for (javaKey in javaMultiValue.keySet()) {
                kotlinMultiValue.set(javaKey, javaMultiValue.get(javaKey) as T)
            }
            return kotlinMultiValue
        }

        /**
         * Performs the same key-by-key copy in the opposite direction, into a new Java MultiValue,
         * with the same caller-chosen cast to T.
         */
        fun <T : Serializable> convertToJavaMultiValue(kotlinMultiValue: MultiValue<*>) : com.raldelio.ondagocommon.model.MultiValue<T> {
            var javaMultiValue = com.raldelio.ondagocommon.model.MultiValue<T>()
            for (kotlinKey in kotlinMultiValue.keySet()) {
                javaMultiValue.set(kotlinKey, kotlinMultiValue.get(kotlinKey) as T)
            }
            return javaMultiValue
        }

        /**
         * Returns a Java view over the Kotlin user rather than a copy. Each getter reads the
         * matching Kotlin property at the moment it is called, so a read reflects the Kotlin
         * object's state at that time. A null user gives null.
         */
        fun toJavaAuthenticatedUser(authenticatedUser: AuthenticatedUser?): com.raldelio.ondagocommon.authentication.AuthenticatedUser? {
            return if (authenticatedUser != null) {
                // The anonymous object captures authenticatedUser, which the null check above has
                // smart-cast to non-null. This lets every getter use it without null handling.
                object: com.raldelio.ondagocommon.authentication.AuthenticatedUser {
                    override fun getUID(): String? {
                        return authenticatedUser.uid
                    }

                    override fun getDisplayName(): String? {
                        return authenticatedUser.displayName
                    }

                    override fun getEmail(): String? {
                        return authenticatedUser.email
                    }

                    override fun getPhotoUrl(): String? {
                        return authenticatedUser.photoUrl
                    }

                    override fun isAnonymous(): Boolean {
                        return authenticatedUser.isAnonymous
                    }

                    override fun getEvoualaAuthToken(): String? {
                        return authenticatedUser.evoualaAuthToken
                    }

                    override fun getEvoualaServerName(): String? {
                        return authenticatedUser.evoualaServerName
                    }

                    override fun getEvoualaUsername(): String? {
                        return authenticatedUser.evoualaUsername
                    }

                    override fun getEvoualaPassword(): String? {
                        return authenticatedUser.evoualaPassword
                    }

                    override fun getEvoualaJWTToken(): String? {
                        return authenticatedUser.evoualaJWTToken
                    }

                    override fun getEvoualaUserId(): String? {
                        return authenticatedUser.evoualaUserId
                    }

                    override fun getCustomAuthUserName(): String? {
                        return authenticatedUser.customAuthUserName
                    }

                    override fun getCustomAuthPassword(): String? {
                        return authenticatedUser.customAuthPassword
                    }

                    override fun getRoles(): MutableList<UserRole>? {
                        return null
                    }

                    override fun getCustomAuthIdToken(): String? {
                        return authenticatedUser.customAuthIdToken
                    }

                    override fun getCustomAuthAccessToken(): String? {
                        return authenticatedUser.customAuthAccessToken
                    }

                    override fun getCustomAuthRefreshToken(): String? {
                        return authenticatedUser.customAuthRefreshToken
                    }

                    override fun getCustomAuthAudience(): String? {
                        return authenticatedUser.customAuthAudience
                    }

                    /**
                     * A new mutable list is built from the Kotlin list on each call, so changes a
                     * caller makes to it do not reach the Kotlin user. A null list gives null.
                     */
                    override fun getCustomAuthSecuredDomains(): MutableList<String>? {
                        return authenticatedUser.customAuthSecuredDomains?.toMutableList()
                    }
                }
            } else
                null
        }

        /**
         * Passes the Kotlin query's values positionally into the Java FirebaseQuery constructor.
         * The arguments must keep that constructor's order: read path, read-once flag,
         * keep-local-copy flag, bypass-local-cache flag, writes, delete path, order-by and
         * equal-to. A null writes map becomes an empty map, and each write's JSON goes through
         * convertToJavaJSON.
         */
        fun convertToJavaFirebaseQuery(kotlinQuery: FirebaseQuery): com.raldelio.ondagocommon.database.firebase.FirebaseQuery {
            val firebaseQuery = com.raldelio.ondagocommon.database.firebase.FirebaseQuery(
                    kotlinQuery.getReadPath(),
                    kotlinQuery.isReadOnce(),
                    kotlinQuery.isKeepLocalCopy(),
                    kotlinQuery.isBypassLocalCache(),
                    // Writes whose JSON can't be converted are left out
                    kotlinQuery.getWrites()?.mapNotNull { entry ->
                        convertToJavaJSON(entry.value)?.let { Pair(entry.key, it) }
                    }?.toMap() ?: mapOf(),
                    kotlinQuery.getDeletePath(),
                    kotlinQuery.getOrderBy(),
                    kotlinQuery.getEqualTo()
            )

            return firebaseQuery
        }

        /**
         * Starts a Java Firestore query at the same path and replays the Kotlin query's settings
         * onto it in a fixed order. Each filter becomes a where call, in list order. Then come an
         * optional orderBy, a start position and the result limit.
         */
        fun convertToJavaFirestoreQuery(kotlinQuery: FirestoreQuery): com.raldelio.ondagocommon.database.firebase.FirestoreQuery {
            val firestoreQuery = com.raldelio.ondagocommon.database.firebase.FirestoreQuery.create(kotlinQuery.path)

            // The operator mapping has no null branch and lists six constants, so each filter's
            // operator is one of the six values of the Kotlin Operator enum. The field and the
            // value are passed on as read.
            for (filter in kotlinQuery.getFilters()) {
                val firestoreFieldId = filter.field
                val firestoreOperator = when (filter.operator) {
                    FirestoreQuery.Operator.EQUALS -> com.raldelio.ondagocommon.database.firebase.FirestoreQuery.Operator.EQUALS
                    FirestoreQuery.Operator.GREATER -> com.raldelio.ondagocommon.database.firebase.FirestoreQuery.Operator.GREATER
                    FirestoreQuery.Operator.LESS -> com.raldelio.ondagocommon.database.firebase.FirestoreQuery.Operator.LESS
                    FirestoreQuery.Operator.GREATER_OR_EQUALS -> com.raldelio.ondagocommon.database.firebase.FirestoreQuery.Operator.GREATER_OR_EQUALS
                    FirestoreQuery.Operator.LESS_OR_EQUALS -> com.raldelio.ondagocommon.database.firebase.FirestoreQuery.Operator.LESS_OR_EQUALS
                    FirestoreQuery.Operator.ARRAY_CONTAINS -> com.raldelio.ondagocommon.database.firebase.FirestoreQuery.Operator.ARRAY_CONTAINS
                }
                val firestoreFilterValue = filter.value

                firestoreQuery.where(firestoreFieldId, firestoreOperator, firestoreFilterValue)
            }

            // Ordering is applied only when an order-by field id exists. The ascending flag is
            // read only in that case.
            kotlinQuery.getOrderByFieldId()?.let { firestoreQuery.orderBy(it, kotlinQuery.isOrderbyAscending()) }

            // When the start-after flag is set, startAfter is called with the start field id and
            // value as they are. Otherwise startAt is called only if a start field id exists. A
            // query with neither gets no start position.
            if (kotlinQuery.isStartAfter())
                firestoreQuery.startAfter(kotlinQuery.getStartFieldId(), kotlinQuery.getStartValue())
            else
                kotlinQuery.getStartFieldId()?.let { firestoreQuery.startAt(it, kotlinQuery.getStartValue()) }

            // The result limit is passed on every conversion, whatever value getNbMaxResults
            // returns.
            firestoreQuery.nbMaxResults(kotlinQuery.getNbMaxResults())

            return firestoreQuery
        }
    }

}
