/*
 * Android implementation of the client factory. It is a lazily created singleton that holds the
 * application context, initializes the AWS mobile client once during construction, and builds each
 * S3 client from that context.
 */
package com.amazonaws;

import android.content.Context;

import com.amazonaws.mobile.AWSMobileClient;
import com.raldelio.ondagocommon.file.FileManager;
import com.zaltavik.ondago.OndagoApplication;

public class AWSMobileSystemImpl implements AWSMobileSystem {

    private static AWSMobileSystemImpl instance;

    private Context applicationContext;

    /**
     * The first call constructs the instance from the shared application object, which also
     * triggers the mobile client initialization.
     */
    public static AWSMobileSystemImpl getInstance() {
        if (instance == null) {
            instance = new AWSMobileSystemImpl(OndagoApplication.sharedInstance());
        }
        return instance;
    }

    private AWSMobileSystemImpl(Context context) {
        this.applicationContext = context;

        AWSMobileClient.initializeMobileClientIfNecessary(context);
    }

    @Override
    public AWSS3Client createDefaultS3Client(FileManager fileManager, String mainRepositoryBucketName, String mainRepositoryUrlPrefix) {

        // Returns a new client on every call; the manager caches the one it gets.
        return new AWSS3ClientImpl(applicationContext, fileManager, mainRepositoryBucketName, mainRepositoryUrlPrefix);
    }
}
