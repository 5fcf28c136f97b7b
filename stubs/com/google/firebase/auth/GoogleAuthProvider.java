// Stand-in for com.google.firebase.auth.GoogleAuthProvider of the unserved firebase-auth library.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    /** The ID token identifies the account (its "sub" claim); the access token is not used. */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(PROVIDER_ID, idToken != null ? idToken : accessToken, null) {
        };
    }
}
