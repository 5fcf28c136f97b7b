package com.zaltavik.shared.service

import com.zaltavik.models.async.AsyncTask
import com.zaltavik.models.database.firebase.FirestoreQuery
import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.json.JSON
import com.zaltavik.models.json.JSONList
import com.zaltavik.models.json.JSONMap
import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.models.network.NetworkResponse
import com.zaltavik.models.network.NetworkUrl
import com.zaltavik.models.utils.executeOnMainThread
import com.zaltavik.models.utils.executeOnce
import com.zaltavik.shared.async.CallbackAggregator
import com.zaltavik.shared.config.ApplicationConfiguration
import com.zaltavik.shared.database.firebase.FirebaseManager
import com.zaltavik.shared.network.NetworkManager
import com.zaltavik.shared.platform.Environment
import com.zaltavik.shared.system.Engine

/**
 * Base class providing basic communication means with the Ondago API.
 */
abstract class BaseOndagoAPIService(
    private var firebaseManager: FirebaseManager
) {
    /**
     * Interface to be notified of the success or the failure of a query made to the Ondago API.
     */
    protected interface BaseOndagoAPICallback {
        /**
         * Called when the query successfully returned from the Ondago API.
         * @param response the response to the query.
         */
        fun handleSuccess(response: NetworkResponse)

        /**
         * Called when the query failed to return from the Ondago API.
         * @param error the error that happened during the processing of the query.
         */
        fun handleFailure(error: OndagoError)
    }

    /**
     * Interface to be notified of the success or the failure of a write operation to a Firestore collection.
     */
    interface WriteCallback {
        /**
         * Called when the write operation succeeded.
         */
        fun handleSuccess()

        /**
         * Called when the query failed.
         * @param error the error that happened during the processing of the query.
         */
        fun handleFailure(error: OndagoError)
    }

    /**
     * Interface to be notified of the success or the failure of a read operation from a Firestore collection.
     */
    interface ReadCallback<T> {
        /**
         * Called when the read operation succeeded.
         * @param data the returned data.
         */
        fun handleSuccess(data: T)

        /**
         * Called when the query failed.
         * @param error the error that happened during the processing of the query.
         */
        fun handleFailure(error: OndagoError)
    }

    interface DownloadCallback {
        fun handleSuccess(data: ByteArray?)
        fun handleFailure(error: OndagoError)
    }

    /**
     * Call an Ondago API.
     * @param apiPath the path of the API to call. This path will be appended to the REST API base URL of the environment.
     * @param parameters the parameters to add to the query.
     * @param callback the callback to call when the query has returned.
     */
    protected fun get(apiPath: String, parameters: Map<String, String>?, callback: BaseOndagoAPICallback?) {
        executeOnce(object : AsyncTask() {
            override suspend fun doExecute() {
                // Setup the request
                val url = NetworkUrl(Engine.instance().environment.restAPIBaseUrl() + apiPath)
                // The API key header is the dev key when the environment is dev and the prod key
                // otherwise. Every call skips the local cache but still saves the response for
                // offline use.
                val request = NetworkRequest.create(url)
                    .withHeader(
                        "apiKey", if (Engine.instance().environment.isDev)
                            Engine.instance().applicationConfiguration.optimusDevAPIKey
                        else
                            Engine.instance().applicationConfiguration.optimusProdAPIKey)
                    .withSaveResponseLocallyForOfflineUse(true)
                    .withCachePolicy(NetworkRequest.CachePolicy.RELOAD_IGNORING_LOCAL_CACHE)
                    .withParameters(parameters)

                // Send the request
                Engine.instance().networkManager.send(request, object : NetworkManager.NetworkManagerCallback {
                    // Results are handed to the caller on the main thread. The Firestore and
                    // Storage wrappers below do not switch threads and call back on whatever
                    // thread FirebaseManager uses.
                    override fun handleSuccess(response: NetworkResponse) {
                        // With a null callback the request is still sent, and its result is
                        // dropped.
                        if (callback != null)
                            executeOnMainThread { callback.handleSuccess(response) }
                    }

                    // The failure response, if any, is not passed on; callers only get the error.
                    override fun handleFailure(error: OndagoError, response: NetworkResponse?) {
                        if (callback != null)
                            executeOnMainThread { callback.handleFailure(error) }
                    }

                    // Progress is ignored, so callers see only success or failure.
                    override fun handleProgress(bytesProcessed: Long, totalBytesToProcess: Long) {

                    }
                })
            }
        })
    }

    protected fun getDocumentFromFirestore(path: String, callback: ReadCallback<JSONMap>) {
        firebaseManager.readDocumentFromFirestore(path, object : FirebaseManager.FirebaseManagerReadCallback {
            override fun handleDataChanged(result: JSON) {
                // Throws ClassCastException if the read result is not a JSONMap, and the callback
                // is then never invoked.
                callback.handleSuccess(result as JSONMap)
            }

            override fun handleReadFailed(error: OndagoError) {
                callback.handleFailure(error)
            }
        })
    }

    protected fun getCollectionFromFirestore(path: String, callback: ReadCallback<JSONList>) {
        firebaseManager.readCollectionFromFirestore(path, object : FirebaseManager.FirebaseManagerReadCallback {
            override fun handleDataChanged(result: JSON) {
                // Throws ClassCastException if the read result is not a JSONList.
                callback.handleSuccess(result as JSONList)
            }

            override fun handleReadFailed(error: OndagoError) {
                callback.handleFailure(error)
            }
        })
    }

    /**
     * The document is passed through to FirebaseManager as is, including null.
     */
    protected fun writeDocumentToFirestore(path: String, document: JSONMap?, callback: WriteCallback) {
        firebaseManager.writeToFirestore(path, document, object : FirebaseManager.FirebaseManagerWriteCallback {
            override fun handleQuerySucceeded() {
                callback.handleSuccess()
            }

            override fun handleQueryFailed(error: OndagoError) {
                callback.handleFailure(error)
            }
        })
    }

    /**
     * Uses the same writeToFirestore call as the single-document write, with a JSONList instead of
     * a JSONMap.
     */
    protected fun writeCollectionToFirestore(path: String, documents: JSONList?, callback: WriteCallback) {
        firebaseManager.writeToFirestore(path, documents, object : FirebaseManager.FirebaseManagerWriteCallback {
            override fun handleQuerySucceeded() {
                callback.handleSuccess()
            }

            override fun handleQueryFailed(error: OndagoError) {
                callback.handleFailure(error)
            }
        })
    }

    /**
     * The callback is optional. With null, the delete still runs and its outcome is ignored.
     */
    protected fun deleteDocumentFromFirestore(path: String, callback: WriteCallback?) {
        firebaseManager.deleteFromFirestore(path, object : FirebaseManager.FirebaseManagerWriteCallback {
            override fun handleQuerySucceeded() {
                callback?.handleSuccess()
            }

            override fun handleQueryFailed(error: OndagoError) {
                callback?.handleFailure(error)
            }
        })
    }

    protected fun queryFirestore(query: FirestoreQuery, callback: ReadCallback<JSONList>) {
        firebaseManager.queryFirestore(query, object : FirebaseManager.FirebaseManagerReadCallback {
            override fun handleDataChanged(result: JSON) {
                // Query results are expected as a JSONList. Any other JSON type throws
                // ClassCastException here.
                callback.handleSuccess(result as JSONList)
            }

            override fun handleReadFailed(error: OndagoError) {
                callback.handleFailure(error)
            }
        })
    }

    /**
     * A null result is a valid success and is passed through unchanged.
     */
    protected fun callFirebaseFunction(functionName: String, parameters: Map<String, Any>?, callback: ReadCallback<JSON?>) {
        firebaseManager.callFunction(functionName, parameters, object : FirebaseManager.FirebaseManagerFunctionCallback {
            override fun handleSuccess(result: JSON?) {
                callback.handleSuccess(result)
            }

            override fun handleFailure(error: OndagoError) {
                callback.handleFailure(error)
            }
        })
    }

    // File Storage methods
    protected fun uploadFile(path: String, data: ByteArray, callback: FirebaseManager.UploadCallback?) {
        // The download URL is passed on as received and may be null on success.
        firebaseManager.uploadFile(path, data, object : FirebaseManager.UploadCallback {
            override fun handleSuccess(downloadUrl: String?) {
                callback?.handleSuccess(downloadUrl)
            }

            override fun handleFailure(error: OndagoError) {
                callback?.handleFailure(error)
            }
        })
    }

    /**
     * The callback may be null, in which case the downloaded bytes are discarded.
     */
    protected fun downloadFile(path: String, callback: DownloadCallback?) {
        firebaseManager.downloadFile(path, object : FirebaseManager.FirebaseManagerDownloadCallback {
            override fun handleSuccess(data: ByteArray?) {
                callback?.handleSuccess(data)
            }

            override fun handleFailure(error: OndagoError) {
                callback?.handleFailure(error)
            }
        })
    }

    protected fun deleteFile(path: String, callback: WriteCallback?) {
        firebaseManager.deleteFile(path, object : FirebaseManager.FirebaseManagerWriteCallback {
            override fun handleQuerySucceeded() {
                callback?.handleSuccess()
            }

            override fun handleQueryFailed(error: OndagoError) {
                callback?.handleFailure(error)
            }
        })
    }

    /**
     * Write callback that reports to a CallbackAggregator so that several writes can be tracked as
     * one batch.
     */
    class BatchableWriteCallback: WriteCallback, CallbackAggregator.BatchableCallback<Void?> {
        /**
         * Until an aggregator is set, successes and failures are dropped without notice.
         */
        private var callbackAggregator: CallbackAggregator<Void?>? = null
        override fun setCallbackAggregator(callbackAggregator: CallbackAggregator<Void?>) {
            this.callbackAggregator = callbackAggregator
        }

        override fun handleSuccess() {
            // The plain write success carries no value, so it is reported as a null Void result.
            handleSuccess(null)
        }

        override fun handleSuccess(result: Void?) {
            callbackAggregator?.notifySuccess(this, result)
        }

        override fun handleFailure(error: OndagoError) {
            callbackAggregator?.notifyFailure(this, error)
        }
    }

    companion object {
        /**
         * Returns the dev key when environment.isDev is true and the prod key otherwise. Both keys
         * are read from the given application configuration.
         */
        fun getAPIKey(environment: Environment, appConfig: ApplicationConfiguration) : String {
            return if (environment.isDev) {
                appConfig.optimusDevAPIKey
            } else {
                appConfig.optimusProdAPIKey
            }
        }
    }
}
