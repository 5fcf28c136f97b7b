// Stand-in for com.google.firebase.firestore.DocumentReference of the unserved firebase-firestore
// library: one document ("collection/docId[/subcollection/docId...]") of the local Firestore (see
// FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return firestore.getDocument(path);
    }

    /**
     * Calls the listener on the main thread with the current document, then each time it changes
     * (set or delete), until the registration is removed.
     */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.addDocumentListener(path, listener);
    }

    /** Replaces the whole document with the fields of the map. */
    public Task<Void> set(Object data) {
        return firestore.setDocument(path, data);
    }

    public Task<Void> delete() {
        return firestore.deleteDocument(path);
    }
}
