// Stand-in for com.google.firebase.firestore.DocumentSnapshot of the unserved firebase-firestore library:
// a document of the local Firestore (see FirebaseFirestore) as read at one moment.
package com.google.firebase.firestore;

import com.google.firebase.local.LocalFirebase;

import java.util.Map;

public class DocumentSnapshot {

    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** A copy of the fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data == null ? null : LocalFirebase.asMap(LocalFirebase.deepCopy(data));
    }
}
