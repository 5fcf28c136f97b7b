/*
 * Abstracts creation of the default S3 client so the manager can work with any implementation.
 */
package com.amazonaws;

import com.raldelio.ondagocommon.file.FileManager;

public interface AWSMobileSystem {

    AWSS3Client createDefaultS3Client(FileManager fileManager, String mainRepositoryBucketName, String mainRepositoryUrlPrefix);
}
