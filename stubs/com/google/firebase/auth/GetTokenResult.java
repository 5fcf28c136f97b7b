// Stand-in for com.google.firebase.auth.GetTokenResult of the unserved firebase-auth library: the ID
// token result of the local sign-in stand-in, carrying the custom claims of the account.
package com.google.firebase.auth;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GetTokenResult {

    private final Map<String, Object> claims;

    GetTokenResult(Map<String, Object> claims) {
        this.claims = Collections.unmodifiableMap(new LinkedHashMap<>(claims));
    }

    /** The custom claims of the account (e.g. "roles"), empty when it has none. */
    public Map<String, Object> getClaims() {
        return claims;
    }
}
