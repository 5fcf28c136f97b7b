/*
 * Adapts the shared Kotlin FirebaseManagerBridge interface onto the Java-side FirebaseManager
 * owned by the application engine. Each method converts its Kotlin arguments (queries, JSON)
 * through BridgeUtils and forwards the call to the Java manager. It wraps the caller's callback in
 * an anonymous Java callback that converts results and errors back before relaying them. The class
 * keeps no state of its own, and results or errors whose conversion yields null are dropped, so a
 * caller may then receive neither a success nor a failure call.
 */
package com.zaltavik.ondago.bridge

import com.raldelio.ondagocommon.database.firebase.FirebaseManager
import com.raldelio.ondagocommon.error.OndagoError
import com.raldelio.ondagocommon.json.JSON as JavaJSON
import com.raldelio.ondagocommon.network.NetworkManager
import com.zaltavik.models.database.firebase.FirebaseQuery
import com.zaltavik.models.database.firebase.FirestoreQuery
import com.zaltavik.models.json.JSON
import com.zaltavik.models.promise.Promise
import com.zaltavik.ondago.OndagoApplication
import com.zaltavik.shared.bridge.FirebaseManagerBridge
import com.zaltavik.shared.database.firebase.FirebaseManager as SharedFirebaseManager
import com.zaltavik.shared.network.NetworkManager.NetworkConnectionQuality

class FirebaseManagerBridgeImpl : FirebaseManagerBridge {

    /**
     * Custom getter with no backing field, so the manager is fetched through
     * OndagoApplication.sharedInstance().engine on every access rather than cached; every bridge
     * method depends on that instance being reachable at call time.
     */
    private val javaFirebaseManager: FirebaseManager
        get() = OndagoApplication.sharedInstance().engine.firebaseManager()

    /**
     * The query is converted to its Java form before forwarding; a null callback still runs the
     * read, but any result or error is discarded.
     */
    override fun executeForRead(query: FirebaseQuery, callback: SharedFirebaseManager.FirebaseManagerReadCallback?) {
        javaFirebaseManager.executeForRead(BridgeUtils.convertToJavaFirebaseQuery(query), object : FirebaseManager.FirebaseManagerReadCallback {
            override fun handleDataChanged(result: JavaJSON?) {
                // The safe-call let means a result that converts to null triggers no callback at
                // all, neither data nor failure.
                BridgeUtils.convertToKotlinJSON(result)?.let {
                    callback?.handleDataChanged(it)
                }
            }

            override fun handleReadFailed(error: OndagoError?) {
                // A failure whose error converts to null is swallowed the same way, leaving the
                // caller without any completion signal.
                BridgeUtils.convertToKotlinError(error)?.let {
                    callback?.handleReadFailed(it)
                }
            }
        })
    }

    /**
     * Write success carries no payload, so it is relayed directly with no conversion step; only
     * the failure path goes through BridgeUtils.
     */
    override fun executeForWrite(query: FirebaseQuery, callback: SharedFirebaseManager.FirebaseManagerWriteCallback?) {
        javaFirebaseManager.executeForWrite(BridgeUtils.convertToJavaFirebaseQuery(query), object : FirebaseManager.FirebaseManagerWriteCallback {
            override fun handleQuerySucceeded() {
                callback?.handleQuerySucceeded()
            }

            override fun handleQueryFailed(error: OndagoError?) {
                BridgeUtils.convertToKotlinError(error)?.let {
                    callback?.handleQueryFailed(it)
                }
            }
        })
    }

    /**
     * Deletes reuse the write callback type, so success and failure map exactly as in
     * executeForWrite.
     */
    override fun executeForDelete(query: FirebaseQuery, callback: SharedFirebaseManager.FirebaseManagerWriteCallback?) {
        javaFirebaseManager.executeForDelete(BridgeUtils.convertToJavaFirebaseQuery(query), object : FirebaseManager.FirebaseManagerWriteCallback {
            override fun handleQuerySucceeded() {
                callback?.handleQuerySucceeded()
            }

            override fun handleQueryFailed(error: OndagoError?) {
                BridgeUtils.convertToKotlinError(error)?.let {
                    callback?.handleQueryFailed(it)
                }
            }
        })
    }

    /**
     * Here the callback is non-null, so it is invoked with a plain call instead of a safe call;
     * the path string is forwarded unchanged.
     */
    override fun readCollectionFromFirestore(path: String, callback: SharedFirebaseManager.FirebaseManagerReadCallback) {
        javaFirebaseManager.readCollectionFromFirestore(path, object : FirebaseManager.FirebaseManagerReadCallback {
            override fun handleDataChanged(result: JavaJSON?) {
                BridgeUtils.convertToKotlinJSON(result)?.let {
                    callback.handleDataChanged(it)
                }
            }

            override fun handleReadFailed(error: OndagoError?) {
                BridgeUtils.convertToKotlinError(error)?.let {
                    callback.handleReadFailed(it)
                }
            }
        })
    }

    /**
     * Same relay as the collection read, differing only in which Java method receives the path.
     */
    override fun readDocumentFromFirestore(path: String, callback: SharedFirebaseManager.FirebaseManagerReadCallback) {
        javaFirebaseManager.readDocumentFromFirestore(path, object : FirebaseManager.FirebaseManagerReadCallback {
            override fun handleDataChanged(result: JavaJSON?) {
                BridgeUtils.convertToKotlinJSON(result)?.let {
                    callback.handleDataChanged(it)
                }
            }

            override fun handleReadFailed(error: OndagoError?) {
                BridgeUtils.convertToKotlinError(error)?.let {
                    callback.handleReadFailed(it)
                }
            }
        })
    }

    /**
     * Uses the Firestore-specific query converter rather than the FirebaseQuery one used by
     * executeForRead and executeForWrite.
     */
    override fun queryFirestore(query: FirestoreQuery, callback: SharedFirebaseManager.FirebaseManagerReadCallback) {
        javaFirebaseManager.queryFirestore(BridgeUtils.convertToJavaFirestoreQuery(query), object : FirebaseManager.FirebaseManagerReadCallback {
            override fun handleDataChanged(result: JavaJSON?) {
                BridgeUtils.convertToKotlinJSON(result)?.let {
                    callback.handleDataChanged(it)
                }
            }

            override fun handleReadFailed(error: OndagoError?) {
                BridgeUtils.convertToKotlinError(error)?.let {
                    callback.handleReadFailed(it)
                }
            }
        })
    }

    /**
     * The value may be null; convertToJavaJSON decides what a null value becomes on the Java side
     * before the write is issued.
     */
    override fun writeToFirestore(path: String, value: JSON?, callback: SharedFirebaseManager.FirebaseManagerWriteCallback?) {
        javaFirebaseManager.writeToFirestore(path, BridgeUtils.convertToJavaJSON(value), object : FirebaseManager.FirebaseManagerWriteCallback {
            override fun handleQuerySucceeded() {
                callback?.handleQuerySucceeded()
            }

            override fun handleQueryFailed(error: OndagoError?) {
                BridgeUtils.convertToKotlinError(error)?.let {
                    callback?.handleQueryFailed(it)
                }
            }
        })
    }

    /**
     * Follows the write-callback pattern: direct success relay, converted and possibly dropped
     * failure.
     */
    override fun deleteFromFirestore(path: String, callback: SharedFirebaseManager.FirebaseManagerWriteCallback?) {
        javaFirebaseManager.deleteFromFirestore(path, object : FirebaseManager.FirebaseManagerWriteCallback {
            override fun handleQuerySucceeded() {
                callback?.handleQuerySucceeded()
            }

            override fun handleQueryFailed(error: OndagoError?) {
                BridgeUtils.convertToKotlinError(error)?.let {
                    callback?.handleQueryFailed(it)
                }
            }
        })
    }

    /**
     * The parameters map is passed to the Java manager as-is, without any BridgeUtils conversion.
     */
    override fun callFunction(functionName: String, parameters: Map<String, Any>?, callback: SharedFirebaseManager.FirebaseManagerFunctionCallback?) {
        javaFirebaseManager.callFunction(functionName, parameters, object : FirebaseManager.FirebaseManagerFunctionCallback {
            override fun handleSuccess(result: JavaJSON?) {
                // Unlike the read paths, success is always relayed even when the converted JSON is
                // null, so callers must accept handleSuccess(null).
                callback?.handleSuccess(BridgeUtils.convertToKotlinJSON(result))
            }

            override fun handleFailure(error: OndagoError?) {
                BridgeUtils.convertToKotlinError(error)?.let {
                    callback?.handleFailure(it)
                }
            }
        })
    }

    /**
     * The byte array goes through unchanged, and the download URL reported on success may be null
     * and is forwarded as such.
     */
    override fun uploadFile(path: String, data: ByteArray, callback: SharedFirebaseManager.UploadCallback?) {
        javaFirebaseManager.uploadFile(path, data, object : FirebaseManager.UploadCallback {
            override fun handleSuccess(downloadUrl: String?) {
                callback?.handleSuccess(downloadUrl)
            }

            override fun handleFailure(error: OndagoError?) {
                BridgeUtils.convertToKotlinError(error)?.let {
                    callback?.handleFailure(it)
                }
            }
        })
    }

    override fun downloadFile(path: String, callback: SharedFirebaseManager.FirebaseManagerDownloadCallback?) {
        javaFirebaseManager.downloadFile(path, object : FirebaseManager.FirebaseManagerDownloadCallback {
            // Downloaded bytes are passed through without conversion and may be null on success.
            override fun handleSuccess(data: ByteArray?) {
                callback?.handleSuccess(data)
            }

            override fun handleFailure(error: OndagoError?) {
                BridgeUtils.convertToKotlinError(error)?.let {
                    callback?.handleFailure(it)
                }
            }
        })
    }

    /**
     * Removes a stored file; callbacks are handled the same way as the Firestore delete.
     */
    override fun deleteFile(path: String, callback: SharedFirebaseManager.FirebaseManagerWriteCallback?) {
        javaFirebaseManager.deleteFile(path, object : FirebaseManager.FirebaseManagerWriteCallback {
            override fun handleQuerySucceeded() {
                callback?.handleQuerySucceeded()
            }

            override fun handleQueryFailed(error: OndagoError?) {
                BridgeUtils.convertToKotlinError(error)?.let {
                    callback?.handleQueryFailed(it)
                }
            }
        })
    }

    override fun areFilesToUploadInQueue(): Promise<Boolean> {
        // Bridges the Java promise into a Kotlin Promise: a value resolves it directly, while an
        // error is converted first, and if that conversion yields null the Kotlin promise is
        // neither resolved nor rejected.
        return Promise<Boolean> { callback ->
            javaFirebaseManager.areFilesToUploadInQueue().then {
                callback.resolve(it)
            }.error {
                BridgeUtils.convertToKotlinError(it)?.let {
                    callback.reject(it)
                }
            }
        }
    }

    /**
     * Success carries no payload; only the failure path needs error conversion.
     */
    override fun syncQueuedFilesToUpload(callback: SharedFirebaseManager.SyncCompletedCallback?) {
        javaFirebaseManager.syncQueuedFilesToUpload(object : FirebaseManager.SyncCompletedCallback {
            override fun handleSuccess() {
                callback?.handleSuccess()
            }

            override fun handleFailure(error: OndagoError?) {
                BridgeUtils.convertToKotlinError(error)?.let {
                    callback?.handleFailure(it)
                }
            }
        })
    }

    /**
     * Synchronous query answered directly by the Java manager, with no callback or conversion.
     */
    override fun isFileQueuedForUpload(path: String): Boolean {
        return javaFirebaseManager.isFileQueuedForUpload(path)
    }

    override fun checkNetworkConnection(forceCheck: Boolean, callback: SharedFirebaseManager.CheckNetworkConnectionCallback?) {
        javaFirebaseManager.checkNetworkConnection(forceCheck, object : FirebaseManager.CheckNetworkConnectionCallback {
            override fun handleDone(quality: NetworkManager.NetworkConnectionQuality?) {
                // Maps the Java enum onto the shared one by name; any other value, including a
                // null quality, falls into the else branch and becomes UNKNOWN.
                callback?.handleDone(when (quality) {
                    NetworkManager.NetworkConnectionQuality.GOOD -> NetworkConnectionQuality.GOOD
                    NetworkManager.NetworkConnectionQuality.BAD -> NetworkConnectionQuality.BAD
                    NetworkManager.NetworkConnectionQuality.NONE -> NetworkConnectionQuality.NONE
                    else -> NetworkConnectionQuality.UNKNOWN
                })
            }
        })
    }

    /**
     * The Java DoneCallback failure carries no error object, so both outcomes are relayed with
     * nothing to convert.
     */
    override fun enableNetwork(callback: SharedFirebaseManager.DoneCallback?) {
        javaFirebaseManager.enableNetwork(object : FirebaseManager.DoneCallback {
            override fun handleDone() {
                callback?.handleDone()
            }

            override fun handleFailure() {
                callback?.handleFailure()
            }
        })
    }

    /**
     * Mirror of enableNetwork, forwarding to the Java disableNetwork call with the same
     * pass-through callback.
     */
    override fun disableNetwork(callback: SharedFirebaseManager.DoneCallback?) {
        javaFirebaseManager.disableNetwork(object : FirebaseManager.DoneCallback {
            override fun handleDone() {
                callback?.handleDone()
            }

            override fun handleFailure() {
                callback?.handleFailure()
            }
        })
    }

}
