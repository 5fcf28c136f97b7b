// Stand-in for com.google.firebase.auth.AuthCredential of the unserved firebase-auth library: a
// provider credential, made by EmailAuthProvider, GoogleAuthProvider or FacebookAuthProvider and
// checked by the local sign-in stand-in (FirebaseAuth).
package com.google.firebase.auth;

public abstract class AuthCredential {

    final String provider;
    /** email for "password", the ID/access token for the other providers. */
    final String identifier;
    /** password for "password", else null. */
    final String secret;

    AuthCredential(String provider, String identifier, String secret) {
        this.provider = provider;
        this.identifier = identifier;
        this.secret = secret;
    }
}
