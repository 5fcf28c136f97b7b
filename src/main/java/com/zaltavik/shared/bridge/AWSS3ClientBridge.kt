package com.zaltavik.shared.bridge

import com.zaltavik.models.network.NetworkRequest
import com.zaltavik.shared.amazonaws.AWSS3Client

/**
 * Bridge through which the shared lib performs the platform specific S3 operations.
 *
 * @seealso [AWSMobileManagerBridge]
 */
interface AWSS3ClientBridge {
    /**
     * Each download and size query comes in two forms, one taking a prepared request and one
     * taking a file path, and both use the same listener type.
     */
    fun download(request: NetworkRequest, listener: AWSS3Client.DownloadListener?)
    fun download(
        filePath: String,
        downloadPolicy: AWSS3Client.DownloadPolicy,
        pinResponseIntoCache: Boolean,
        listener: AWSS3Client.DownloadListener?
    )

    fun getDownloadSize(request: NetworkRequest, listener: AWSS3Client.DownloadSizeListener)
    fun getDownloadSize(filePath: String, listener: AWSS3Client.DownloadSizeListener?)
}
