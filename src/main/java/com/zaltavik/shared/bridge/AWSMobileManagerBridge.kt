package com.zaltavik.shared.bridge

import com.zaltavik.shared.amazonaws.AWSS3Client

/**
 * Bridge through which the shared lib accesses the platform specific AWS mobile operations.
 */
interface AWSMobileManagerBridge {
    /**
     * The bucket name where the main repository is published.
     * @return the bucket name
     */
    fun getMainRepositoryBucketName(): String

    /**
     * The url prefix of the main repository.
     */
    fun getMainRepositoryUrlPrefix(): String

    /**
     * Returns the S3 client wrapper initialized by the platform.
     * @return the S3 client wrapper
     */
    fun getS3Client(): AWSS3Client
}
