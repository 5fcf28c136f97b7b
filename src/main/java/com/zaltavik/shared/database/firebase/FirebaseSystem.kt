/*
 * Declares the backend operations the app relies on: reading and writing data addressed by paths
 * given as lists of segments, reading, querying, writing and deleting Firestore documents
 * addressed by string paths, uploading, downloading and deleting files, calling named functions,
 * and switching the network off and on. No operation returns a result. Each reports its outcome
 * later through one of the nested callback interfaces, so callers supply a callback object to
 * learn of success or failure.
 */
package com.zaltavik.shared.database.firebase

import com.zaltavik.models.database.firebase.FirestoreQuery
import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.json.JSON

interface FirebaseSystem {
    interface WriteCallback {
        fun handleWriteCompleted()

        fun handleWriteFailed(code: Int, detail: String, message: String)
    }

    interface ReadCallback {
        fun onDataChanged(data: JSON?)

        fun onReadFailed(code: Int, message: String)
    }

    interface UploadCallback {
        fun handleCompleted(downloadNetworkId: String)

        fun handleFailure(errorMessage: String)
    }

    interface DownloadCallback {
        fun handleCompleted(data: ByteArray)

        fun handleFailure(error: OndagoError)
    }

    interface FunctionCallback {
        fun handleCompleted(result: JSON)
        fun handleFailure(
            error: OndagoError
        )
    }

    /**
     * The ReadCallback given here is the same instance that removeReadCallback takes, so a caller
     * that wants to detach it later must keep that reference.
     */
    fun read(
        path: List<String>,
        orderBy: String?,
        orderByType: FirebaseOrderByType?,
        equalTo: String?,
        readOnce: Boolean,
        callback: ReadCallback
    )

    fun removeReadCallback(callback: ReadCallback)

    /**
     * Keys are string paths, each mapped to the JSON stored there. The callback may be null here,
     * as in delete and deleteFile, whereas writeToFirestore and deleteFromFirestore require one.
     */
    fun write(valuesByPath: Map<String, JSON>, callback: WriteCallback?)

    fun callFunction(functionName: String, parameters: Map<String, Any>?, callback: FunctionCallback?)

    fun keepSynced(path: List<String>, keepSynced: Boolean)

    fun delete(path: List<String>, callback: WriteCallback?)

    fun deleteFile(path: String, callback: WriteCallback?)

    fun uploadFile(path: String, data: ByteArray, callback: UploadCallback)

    fun deleteFromFirestore(path: String, callback: WriteCallback)

    fun uploadFileFromLocalFile(path: String, fileToUploadPath: String, callback: UploadCallback)

    fun readDocumentFromFirestore(path: String, callback: ReadCallback)
    fun readCollectionFromFirestore(path: String, callback: ReadCallback)

    fun queryFirestore(
        path: String,
        filters: List<FirestoreQuery.QueryFilter>,
        orderByFieldId: String,
        orderByAscending: Boolean,
        startFieldId: String,
        startAfter: Boolean,
        startValue: Any?,
        nbMaxResults: Int,
        callback: ReadCallback
    )

    fun downloadFile(path: String, callback: DownloadCallback)

    fun writeToFirestore(path: String, value: JSON, callback: WriteCallback)

    fun disableNetwork(callback: FirebaseManager.DoneCallback)

    fun enableNetwork(callback: FirebaseManager.DoneCallback)
}
