// Stand-in for com.google.firebase.functions.HttpsCallableResult of the unserved firebase-functions
// library: the value a callable function returned (see FirebaseFunctions).
package com.google.firebase.functions;

public class HttpsCallableResult {

    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
