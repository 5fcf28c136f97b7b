// Stand-in for com.google.firebase.firestore.QuerySnapshot of the unserved firebase-firestore library:
// the documents matching a query of the local Firestore (see FirebaseFirestore), in query order.
package com.google.firebase.firestore;

import java.util.Collections;
import java.util.List;

public class QuerySnapshot {

    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = Collections.unmodifiableList(documents);
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }
}
