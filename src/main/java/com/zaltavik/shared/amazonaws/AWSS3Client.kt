package com.zaltavik.shared.amazonaws

import com.zaltavik.models.error.OndagoError
import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.shared.bridge.AWSS3ClientBridge

/**
 * Every method hands its arguments unchanged to the bridge; no download logic lives in this class.
 */
class AWSS3Client(private val awsS3ClientBridge:AWSS3ClientBridge) {

    interface DownloadListener {
        fun handleSuccess(filePath: String, data: ByteArray)
        fun handleProgress(filePath: String, isWaiting: Boolean, bytesDownloaded: Long, totalBytes: Long)
        fun handleError(error: OndagoError)
    }

    interface DownloadSizeListener {
        fun handleSize(sizeInBytes: Long)
        fun handleError(error: OndagoError)
    }

    /**
     * Only declared here; the chosen policy is handed to the bridge by the filePath download
     * overload.
     */
    enum class DownloadPolicy {
        DOWNLOAD_IF_NEWER_EXIST,
        DOWNLOAD_IF_NOT_CACHED,
        DOWNLOAD_ALWAYS,
        DOWNLOAD_NEVER
    }

    /**
     * This will download the file, notifying the listener if necessary.
     *
     * @param request: request describing the file to download
     * @param listener: to know the results of the download
     */
    fun download(request: NetworkRequest, listener: DownloadListener?) {
        this.awsS3ClientBridge.download(request, listener)
    }

    /**
     * The listener may be null here and is passed through as is.
     */
    fun getDownloadSize(filePath: String, listener: DownloadSizeListener?) {
        awsS3ClientBridge.getDownloadSize(filePath, listener)
    }

    /**
     * Unlike the filePath overload, this one requires a non-null listener.
     */
    fun getDownloadSize(request: NetworkRequest, listener: DownloadSizeListener)
    {
        awsS3ClientBridge.getDownloadSize(request, listener)
    }

    /**
     * This will download the file, notifying the listener if necessary.
     *
     * @param filePath: filepath of the file to download
     * @param listener: to know the results of the download
     */
    fun download(
        filePath: String,
        downloadPolicy: DownloadPolicy,
        pinResponseIntoCache: Boolean,
        listener: DownloadListener?
    ) {
        // The policy and the cache pinning flag are acted on by the bridge, not here.
        awsS3ClientBridge.download(
            filePath,
            downloadPolicy,
            pinResponseIntoCache,
            listener
        )
    }
}
