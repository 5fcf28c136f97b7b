/*
 * Forwards shared-layer S3 download and size requests to a Java AWSS3Client, converting arguments
 * on the way in and callbacks on the way out. Each method converts its request or policy and
 * passes in an anonymous Java listener. That listener relays success, progress, size and error
 * events to the caller's listener when one is given. Errors pass through
 * BridgeUtils.convertToKotlinError before they reach the shared listener.
 */
package com.zaltavik.ondago.bridge

import com.amazonaws.AWSS3Client
import com.raldelio.ondagocommon.error.OndagoError
import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.shared.bridge.AWSS3ClientBridge

class AWSS3ClientBridgeImpl(private val javaAWSS3Client: AWSS3Client) : AWSS3ClientBridge {

    override fun download(
        request: NetworkRequest,
        listener: com.zaltavik.shared.amazonaws.AWSS3Client.DownloadListener?
    ) {

        // The Java client takes its own request model, so the shared request is converted first.
        val networkRequest = BridgeUtils.convertToJavaNetworkRequest(request)
        javaAWSS3Client.download(networkRequest, object : AWSS3Client.DownloadListener {
            override fun handleSuccess(filePath: String, data: ByteArray) {
                listener?.handleSuccess(filePath, data)
            }

            override fun handleProgress(filePath: String, isWaiting: Boolean, bytesDownloaded: Long, totalBytes: Long) {
                listener?.handleProgress(filePath, isWaiting, bytesDownloaded, totalBytes)
            }

            override fun handleError(error: OndagoError?) {
                // A null error is dropped, so the listener gets no callback at all; a non-null one
                // is converted, and the converted result is asserted non-null.
                error?.let {
                    listener?.handleError(BridgeUtils.convertToKotlinError(it)!!)
                }
            }
        })
    }

    override fun getDownloadSize(
        filePath: String,
        listener: com.zaltavik.shared.amazonaws.AWSS3Client.DownloadSizeListener?
    ) {
        javaAWSS3Client.getDownloadSize(filePath, object : AWSS3Client.DownloadSizeListener {
            override fun handleSize(sizeInBytes: Long) {
                listener?.handleSize(sizeInBytes)
            }

            override fun handleError(error: OndagoError?) {
                error?.let {
                    listener?.handleError(BridgeUtils.convertToKotlinError(it)!!)
                }
            }
        })
    }

    /**
     * Unlike the path-based overload, this one takes a non-nullable listener, so its callbacks are
     * invoked without a safe call.
     */
    override fun getDownloadSize(
        request: NetworkRequest,
        listener: com.zaltavik.shared.amazonaws.AWSS3Client.DownloadSizeListener
    ) {

        javaAWSS3Client.getDownloadSize(BridgeUtils.convertToJavaNetworkRequest(request), object : AWSS3Client.DownloadSizeListener {
            override fun handleSize(sizeInBytes: Long) {
                listener.handleSize(sizeInBytes)
            }

            override fun handleError(error: OndagoError?) {
                error?.let {
                    listener.handleError(BridgeUtils.convertToKotlinError(it)!!)
                }
            }
        })
    }

    override fun download(
        filePath: String,
        downloadPolicy: com.zaltavik.shared.amazonaws.AWSS3Client.DownloadPolicy,
        pinResponseIntoCache: Boolean,
        listener: com.zaltavik.shared.amazonaws.AWSS3Client.DownloadListener?
    ) {

        // Maps each shared policy to the Java constant of the same name. The when is exhaustive,
        // so a new shared constant stops compilation until it is mapped here.
        val policy = when (downloadPolicy) {
            com.zaltavik.shared.amazonaws.AWSS3Client.DownloadPolicy.DOWNLOAD_ALWAYS -> AWSS3Client.DownloadPolicy.DOWNLOAD_ALWAYS
            com.zaltavik.shared.amazonaws.AWSS3Client.DownloadPolicy.DOWNLOAD_IF_NEWER_EXIST -> AWSS3Client.DownloadPolicy.DOWNLOAD_IF_NEWER_EXIST
            com.zaltavik.shared.amazonaws.AWSS3Client.DownloadPolicy.DOWNLOAD_IF_NOT_CACHED -> AWSS3Client.DownloadPolicy.DOWNLOAD_IF_NOT_CACHED
            com.zaltavik.shared.amazonaws.AWSS3Client.DownloadPolicy.DOWNLOAD_NEVER -> AWSS3Client.DownloadPolicy.DOWNLOAD_NEVER
        }

        javaAWSS3Client.download(filePath, policy, pinResponseIntoCache, object : AWSS3Client.DownloadListener {
            // The Java callback allows nulls here. Success is forwarded only when both path and
            // data are non-null; otherwise the event is dropped without notice.
            override fun handleSuccess(filePath: String?, data: ByteArray?) {
                filePath?.let {
                    data?.let {
                        listener?.handleSuccess(filePath, data)
                    }
                }
            }

            override fun handleProgress(filePath: String?, isWaiting: Boolean, bytesDownloaded: Long, totalBytes: Long) {
                // Unlike the success callback, a null path is not filtered out but asserted, so it
                // throws NullPointerException instead of being skipped.
                listener?.handleProgress(filePath!!, isWaiting, bytesDownloaded, totalBytes)
            }

            override fun handleError(error: OndagoError?) {
                error?.let {
                    listener?.handleError(BridgeUtils.convertToKotlinError(it)!!)
                }
            }
        })
    }
}
