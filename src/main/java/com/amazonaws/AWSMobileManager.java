package com.amazonaws;

import com.raldelio.ondagocommon.Environment;
import com.raldelio.ondagocommon.file.FileManager;

public class AWSMobileManager {

    public static final String URL_PREFIX = "s3://";

    public static final String S3_DEV_BUCKET = "dev.ondago";
    public static final String S3_PROD_BUCKET = "prod.ondago";



    private final FileManager fileManager;
    private final AWSMobileSystem awsMobileSystem;
    private final Environment environment;

    private AWSS3Client s3Client;

    public AWSMobileManager(AWSMobileSystem awsMobileSystem, FileManager fileManager, Environment environment) {
        this.awsMobileSystem = awsMobileSystem;
        this.fileManager = fileManager;
        this.environment = environment;
    }

    /**
     * The client is created on the first call only, and later calls return the same instance. The
     * bucket is read from the environment at that moment.
     */
    public AWSS3Client getS3Client() {
        if (s3Client == null) {
            s3Client = awsMobileSystem.createDefaultS3Client(fileManager, getMainRepositoryBucketName(), getMainRepositoryUrlPrefix());
        }
        return s3Client;
    }

    public String getMainRepositoryBucketName() {
        return environment.isDev() ? S3_DEV_BUCKET : S3_PROD_BUCKET;
    }

    public String getMainRepositoryUrlPrefix() {
        return AWSMobileManager.URL_PREFIX + getMainRepositoryBucketName();
    }
}
