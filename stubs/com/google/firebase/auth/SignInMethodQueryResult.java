// Stand-in for com.google.firebase.auth.SignInMethodQueryResult of the unserved firebase-auth library:
// the sign-in methods ("password", "google.com", "facebook.com") an email address can use.
package com.google.firebase.auth;

import java.util.List;

public interface SignInMethodQueryResult {

    List<String> getSignInMethods();
}
