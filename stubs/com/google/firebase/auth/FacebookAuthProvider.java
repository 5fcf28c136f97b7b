// Stand-in for com.google.firebase.auth.FacebookAuthProvider of the unserved firebase-auth library.
package com.google.firebase.auth;

public class FacebookAuthProvider {

    static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken, null) {
        };
    }
}
