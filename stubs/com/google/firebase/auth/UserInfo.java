// Stand-in for com.google.firebase.auth.UserInfo of the unserved firebase-auth library: the identity
// data of one sign-in provider of a user (only the member the app calls).
package com.google.firebase.auth;

public interface UserInfo {

    /** "firebase" for the account itself, else "password", "google.com", "facebook.com"... */
    String getProviderId();
}
