/*
 * Holds a bridge supplied through setup and forwards every property read to it, exposing the S3
 * client and the main repository bucket name and URL prefix.
 */
package com.zaltavik.shared.amazonaws

import com.zaltavik.shared.bridge.AWSMobileManagerBridge

class AWSMobileManager
{
    // Assigned only by setup, so reading any property before setup throws
    // UninitializedPropertyAccessException.
    private lateinit var awsMobileManagerBridge:AWSMobileManagerBridge

    fun setup(awsMobileManagerBridge: AWSMobileManagerBridge) {
        this.awsMobileManagerBridge = awsMobileManagerBridge
    }

    companion object {
        const val URL_PREFIX = "s3://"
    }

    val s3Client: AWSS3Client
        get() {
            return this.awsMobileManagerBridge.getS3Client()
        }

    val mainRepositoryBucketName: String
        get() {
            return this.awsMobileManagerBridge.getMainRepositoryBucketName()
        }

    val mainRepositoryUrlPrefix: String
        get() {
            return this.awsMobileManagerBridge.getMainRepositoryUrlPrefix()
        }
}
