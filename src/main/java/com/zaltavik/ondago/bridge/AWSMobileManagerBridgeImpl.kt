/*
 * Adapts an AWSMobileManager to the shared bridge interface, reading the bucket name and URL
 * prefix from the manager and returning one AWSS3Client built over a supplied S3 bridge.
 */
package com.zaltavik.ondago.bridge

import com.amazonaws.AWSMobileManager
import com.zaltavik.shared.amazonaws.AWSS3Client
import com.zaltavik.shared.bridge.AWSMobileManagerBridge
import com.zaltavik.shared.bridge.AWSS3ClientBridge

class AWSMobileManagerBridgeImpl : AWSMobileManagerBridge {

    private lateinit var awsMobileManager: AWSMobileManager
    private lateinit var awsS3Client: AWSS3Client

    /**
     * Must run before any getter, because both fields are lateinit and reading them unset throws.
     */
    fun setup(awsMobileManager: AWSMobileManager, awsS3ClientBridge: AWSS3ClientBridge) {
        this.awsMobileManager = awsMobileManager
        this.awsS3Client = AWSS3Client(awsS3ClientBridge)
    }

    override fun getMainRepositoryBucketName(): String
        = awsMobileManager.mainRepositoryBucketName

    override fun getMainRepositoryUrlPrefix(): String
        = awsMobileManager.mainRepositoryUrlPrefix

    override fun getS3Client(): AWSS3Client {
        return awsS3Client
    }
}
