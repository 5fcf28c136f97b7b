package com.zaltavik.shared.bridge

import com.zaltavik.models.database.firebase.FirebaseQuery
import com.zaltavik.models.database.firebase.FirestoreQuery
import com.zaltavik.models.json.JSON
import com.zaltavik.models.promise.Promise
import com.zaltavik.shared.database.firebase.FirebaseManager

/**
 * Bridge through which the shared lib performs the platform specific firebase operations.
 */
interface FirebaseManagerBridge {
    /**
     * Executes a read query against the database.
     * @param query Data to be read.
     * @param callback Callback that will be triggered once the read operation is done.
     */
    fun executeForRead(query: FirebaseQuery, callback: FirebaseManager.FirebaseManagerReadCallback?)

    /**
     * Executes a write query against the database.
     * @param query Data to be write.
     * @param callback Callback that will be triggered once the write operation is done.
     */
    fun executeForWrite(query: FirebaseQuery, callback: FirebaseManager.FirebaseManagerWriteCallback?)

    /**
     * Executes a remove query against the database.
     * @param query Data to be removed.
     * @param callback Callback that will be triggered once the remove operation is done.
     */
    fun executeForDelete(query: FirebaseQuery, callback: FirebaseManager.FirebaseManagerWriteCallback?)

    /**
     * Firestore reads report through the same read callback as Realtime Database queries, and here
     * the callback is required rather than nullable.
     */
    fun readCollectionFromFirestore(path: String, callback: FirebaseManager.FirebaseManagerReadCallback)

    fun readDocumentFromFirestore(path: String, callback: FirebaseManager.FirebaseManagerReadCallback)

    fun queryFirestore(query: FirestoreQuery, callback: FirebaseManager.FirebaseManagerReadCallback)

    /**
     * The value may be null, and the callback may be null when the caller does not need the
     * outcome.
     */
    fun writeToFirestore(path: String, value: JSON?, callback: FirebaseManager.FirebaseManagerWriteCallback?)

    fun deleteFromFirestore(path: String, callback: FirebaseManager.FirebaseManagerWriteCallback?)

    /**
     * Parameters may be null for a function that takes none, and the result comes back as JSON
     * through the function callback.
     */
    fun callFunction(functionName: String, parameters: Map<String, Any>?, callback: FirebaseManager.FirebaseManagerFunctionCallback?)

    /**
     * On success the upload callback receives a download URL, which may itself be null.
     */
    fun uploadFile(path: String, data: ByteArray, callback: FirebaseManager.UploadCallback?)

    /**
     * The downloaded bytes are nullable even on success, as declared by
     * FirebaseManagerDownloadCallback.
     */
    fun downloadFile(path: String, callback: FirebaseManager.FirebaseManagerDownloadCallback?)

        /**
         * File deletion reports through the write callback, like the other remove operations.
         */
        fun deleteFile(path: String, callback: FirebaseManager.FirebaseManagerWriteCallback?)

    // Offline functions support

    /**
     * Returns true if the current file manager has at least one file to be uploaded waiting in the
     * queue.
     */
    fun areFilesToUploadInQueue(): Promise<Boolean>

    /**
     * Synchronizes the queued files to the database.
     *
     * @param callback the SyncCompletedCallback
     */
    fun syncQueuedFilesToUpload(callback: FirebaseManager.SyncCompletedCallback?)

    /**
     * @param path The path of the file.
     * @return true if the [path] is queued for upload, otherwise false
     */
    fun isFileQueuedForUpload(path: String): Boolean

    /**
     * Checks the database connection quality.
     *
     * @param forceCheck Whether to force the check
     * @param callback the CheckNetworkConnectionCallback
     */
    fun checkNetworkConnection(forceCheck: Boolean, callback: FirebaseManager.CheckNetworkConnectionCallback?)

    /**
     * Reconnects Firebase Database to the server and resumes all active listeners.
     * @param callback Completion callback.
     */
    fun enableNetwork(callback: FirebaseManager.DoneCallback?)

    /**
     * Disconnects Firebase Database from the server while leaving the current client active.
     * @param callback Completion callback.
     */
    fun disableNetwork(callback: FirebaseManager.DoneCallback?)

}
