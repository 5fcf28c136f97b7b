// Stand-in for com.google.firebase.functions.FirebaseFunctions of the unserved firebase-functions
// library. Cloud Functions cannot run here: a call returns the value given for that function name in
// the "functions" section of the seed file (see com.google.firebase.local.LocalFirebase), whatever the
// parameters, and fails with "NOT_FOUND" for a function the seed does not name.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.local.LocalFirebase;

import java.util.Map;

public class FirebaseFunctions {

    private static FirebaseFunctions instance;

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    private FirebaseFunctions() {
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    Task<HttpsCallableResult> call(String name, Object data) {
        Map<String, Object> handlers = LocalFirebase.seedSection("functions");
        if (!handlers.containsKey(name)) {
            return Tasks.forException(new FirebaseException("NOT_FOUND: no local handler for the function " + name));
        }
        return Tasks.forResult(new HttpsCallableResult(handlers.get(name)));
    }
}
