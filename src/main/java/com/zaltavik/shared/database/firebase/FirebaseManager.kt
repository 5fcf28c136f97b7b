package com.zaltavik.shared.database.firebase

import com.zaltavik.models.database.firebase.FirebaseQuery
import com.zaltavik.models.database.firebase.FirestoreQuery
import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.json.JSON
import com.zaltavik.models.promise.Promise
import com.zaltavik.shared.bridge.FirebaseManagerBridge
import com.zaltavik.shared.network.NetworkManager

/**
 * The FirebaseManager will be used in order to manage all the Firebase operations happening in the
 * current system, by forwarding them to the platform bridge.
 */
class FirebaseManager {
    /**
     * The bridge in charge to broadcast the call to the correct platform.
     */
    private lateinit var bridge: FirebaseManagerBridge

    /**
     * Setup the platform specific bridge. This bridge will be called for different firebase
     * operations and translated to the real platform implementation.
     *
     * @param bridge The message bridge
     */
    fun setup(bridge: FirebaseManagerBridge) {
        // Must run before any other method, because bridge is lateinit and any earlier call throws
        // UninitializedPropertyAccessException.
        this.bridge = bridge
    }

    /**
     * Reads and returns the data at the given path in the Realtime Database once.
     *
     * @param path Realtime Database path.
     * @return Requested data.
     */
    fun getFromRealtimeDatabase(path: String): Promise<JSON> {
        // Wraps the callback-based read in a Promise, so handleDataChanged resolves it and
        // handleReadFailed rejects it.
        return Promise<JSON>({ promiseCallback: Promise.PromiseCallback<JSON> ->
            // Read once, keeping a local copy, without bypassing the local cache
            val query: FirebaseQuery = FirebaseQuery(listOf(path), true, true, false, null, null, null, null)
            // The query sets no writes, deletes, orderBy or equalTo (the four nulls), so it is a
            // plain read of the single path.
            executeForRead(query, object : FirebaseManagerReadCallback {
                override fun handleDataChanged(result: JSON) {
                    promiseCallback.resolve(result)
                }

                override fun handleReadFailed(error: OndagoError) {
                    promiseCallback.reject(error)
                }
            })
        })
    }

    /**
     * Executes a read query against the database.
     *
     * @param query the query value to be read from the database
     * @param callback the callback to be called when the data is read or the read is
     * unsuccessful
     */
    fun executeForRead(
        query: FirebaseQuery,
        callback: FirebaseManagerReadCallback?
    ) {
        // The query and a possibly null callback are handed to the bridge unchanged.
        bridge.executeForRead(
            query,
            callback
        )
    }

    /**
     * Executes a write query against the database.
     *
     * @param query the query to be executed
     * @param callback the callback to be called when the data is executed or not
     * successful
     */
    fun executeForWrite(
        query: FirebaseQuery,
        callback: FirebaseManagerWriteCallback?
    ) {
        bridge.executeForWrite(
            query,
            callback
        )
    }

    /**
     * Executes a remove query against the database.
     *
     * @param query the query to be executed
     * @param callback the callback to be called when the data is executed or not successful
     */
    fun executeForDelete(
        query: FirebaseQuery,
        callback: FirebaseManagerWriteCallback?
    ) {
        // Delete reports through the write callback type, the same as executeForWrite.
        bridge.executeForDelete(query, callback)
    }

    /**
     * Firestore operations are forwarded unchanged, and reads require a callback while writes and
     * deletes accept null.
     */
    fun readCollectionFromFirestore(
        path: String,
        callback: FirebaseManagerReadCallback
    ) {
        bridge.readCollectionFromFirestore(path, callback)
    }

    fun readDocumentFromFirestore(
        path: String,
        callback: FirebaseManagerReadCallback
    ) {
        bridge.readDocumentFromFirestore(path, callback)
    }

    fun queryFirestore(
        query: FirestoreQuery,
        callback: FirebaseManagerReadCallback
    ) {
        bridge.queryFirestore(query, callback)
    }

    fun writeToFirestore(
        path: String,
        value: JSON?,
        callback: FirebaseManagerWriteCallback?
    ) {
        bridge.writeToFirestore(path, value, callback)
    }

    fun deleteFromFirestore(
        path: String,
        callback: FirebaseManagerWriteCallback?
    ) {
        bridge.deleteFromFirestore(path, callback)
    }

    /**
     * Parameters may be null, and the result is passed back as JSON through the function callback.
     */
    fun callFunction(
        functionName: String,
        parameters: Map<String, Any>?,
        callback: FirebaseManagerFunctionCallback?
    ) {
        bridge.callFunction(functionName, parameters, callback)
    }

    fun uploadFile(
        path: String,
        data: ByteArray,
        callback: UploadCallback?
    ) {
        bridge.uploadFile(path, data, callback)
    }

    fun downloadFile(
        path: String,
        callback: FirebaseManagerDownloadCallback?
    ) {
        bridge.downloadFile(path, callback)
    }

    fun deleteFile(
        path: String,
        callback: FirebaseManagerWriteCallback?
    ) {
        bridge.deleteFile(path, callback)
    }

    // Offline functions support
    /**
     * Returns true if the current file manager has at least one file to be uploaded waiting in the
     * queue.
     */
    fun areFilesToUploadInQueue(): Promise<Boolean> {
        // Returns the bridge's Promise directly, with no extra wrapping.
        return bridge.areFilesToUploadInQueue()
    }

    /**
     * Synchronizes the queued files to the database.
     *
     * @param callback the SyncCompletedCallback
     */
    fun syncQueuedFilesToUpload(callback: SyncCompletedCallback?) {
        bridge.syncQueuedFilesToUpload(callback)
    }

    /**
     * @param path The path of the file.
     * @return true if the [path] is queued for upload, otherwise false
     */
    fun isFileQueuedForUpload(path: String): Boolean {
        // This check is synchronous, unlike areFilesToUploadInQueue, which returns a Promise.
        return bridge.isFileQueuedForUpload(path)
    }

    /**
     * Checks the database connection quality.
     *
     * @param forceCheck Whether to force the check
     * @param callback the CheckNetworkConnectionCallback
     */
    fun checkNetworkConnection(
        forceCheck: Boolean,
        callback: CheckNetworkConnectionCallback?
    ) {
        bridge.checkNetworkConnection(forceCheck, callback)
    }

    /**
     * Reconnects Firebase Database to the server and resumes all active listeners.
     * @param callback Completion callback.
     */
    fun enableNetwork(callback: DoneCallback?) {
        bridge.enableNetwork(callback)
    }

    /**
     * Disconnects Firebase Database from the server while leaving the current client active.
     * @param callback Completion callback.
     */
    fun disableNetwork(callback: DoneCallback?) {
        bridge.disableNetwork(callback)
    }

    /**
     * Callback for the synchronization of the queued files.
     */
    interface SyncCompletedCallback {
        fun handleSuccess()

        /**
         * The error may be null, so handlers cannot rely on failure details being available.
         */
        fun handleFailure(error: OndagoError?)
    }

    /**
     * Callback implementation for reading back a value from the firebase manager
     */
    interface FirebaseManagerReadCallback {
        /**
         * Method triggered once the value has been read
         *
         * @param result The value read, in a JSON format
         */
        fun handleDataChanged(result: JSON)

        /**
         * getFromRealtimeDatabase turns this call into a Promise rejection.
         */
        fun handleReadFailed(error: OndagoError)
    }

    /**
     * Callback implementation for writing a value in the database
     */
    interface FirebaseManagerWriteCallback {
        /**
         * Method triggered when the query has been successfully written in the database
         */
        fun handleQuerySucceeded()

        /**
         * Method triggered when the query has failed to get written in the database
         *  @param error OndagoError
         */
        fun handleQueryFailed(error: OndagoError)
    }

    /**
     * In this callback and the ones below, the failure error is nullable, unlike
     * FirebaseManagerReadCallback.
     */
    interface FirebaseManagerFunctionCallback {
        fun handleSuccess(result: JSON?)

        fun handleFailure(error: OndagoError)
    }

    interface FirebaseManagerDownloadCallback {
        /**
         * The data may be null even on success.
         */
        fun handleSuccess(data: ByteArray?)

        fun handleFailure(error: OndagoError)
    }

    interface UploadCallback {
        /**
         * The downloadUrl is nullable, so callers cannot assume a URL comes back.
         */
        fun handleSuccess(downloadUrl: String?)

        fun handleFailure(error: OndagoError)
    }

    interface CheckNetworkConnectionCallback {
        /**
         * Called when the check called back is done, including if it has failed
         * @param quality The NetworkManager.NetworkConnectionQuality type.
         */
        fun handleDone(quality: NetworkManager.NetworkConnectionQuality)
    }

    /**
     * handleFailure carries no error, so the reason a network enable or disable failed is not
     * reported through this callback.
     */
    interface DoneCallback {
        /**
         * Called when the Done is fulfilled.
         */
        fun handleDone()

        /**
         * Called when the Done is in failure.
         */
        fun handleFailure()
    }
}
