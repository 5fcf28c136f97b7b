package com.amazonaws.mobile;

import com.amazonaws.regions.Regions;

/**
 * Constants identifying the region, resource identifiers and user agent string
 * of the AWS resources used by the app.
 */
public class AWSConfiguration {

    /**
     * The AWS Mobile Hub user agent string for this app.
     */
    public static final String AWS_MOBILEHUB_USER_AGENT = "MobileHub YOUR_MOBILEHUB_PROJECT_ID aws-my-sample-app-android-v0.6";

    /**
     * The unique identifier for the Amazon Cognito identity pool providing
     * credentials to your app.
     */
    public static final String AMAZON_COGNITO_IDENTITY_POOL_ID =
            "YOUR_COGNITO_IDENTITY_POOL_ID";

    /**
     * The region with which the Amazon Cognito identity pool for your mobile
     * app is registered.
     */
    public static final Regions AMAZON_COGNITO_REGION =
            Regions.US_EAST_1;

    /**
     * Amazon S3 bucket in which files will reside.
     */
    public static final String AMAZON_CONTENT_DELIVERY_S3_BUCKET =
            "YOUR_S3_BUCKET_NAME";
}
