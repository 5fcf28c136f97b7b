// Stand-in for com.amazonaws.mobile.AWSMobileClient of the AWS Mobile Hub helper code (never published to
// a registry): the process-wide client holding the identity manager passed to the ContentManager.
package com.amazonaws.mobile;

import android.content.Context;

import com.amazonaws.mobile.user.IdentityManager;

public class AWSMobileClient {

    private static AWSMobileClient instance;

    private final IdentityManager identityManager = new IdentityManager();

    private AWSMobileClient() {
    }

    public static synchronized void initializeMobileClientIfNecessary(Context context) {
        if (instance == null) {
            instance = new AWSMobileClient();
        }
    }

    /** The client made by initializeMobileClientIfNecessary, or null before that. */
    public static synchronized AWSMobileClient defaultMobileClient() {
        return instance;
    }

    public IdentityManager getIdentityManager() {
        return identityManager;
    }
}
