// Stand-in for com.google.firebase.auth.AuthResult of the unserved firebase-auth library: the result
// of a successful sign-in with the local sign-in stand-in (see FirebaseAuth).
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
