// Stand-in for com.google.firebase.firestore.CollectionReference of the unserved firebase-firestore
// library: all documents of one collection of the local Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

import java.util.ArrayList;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, new ArrayList<Query.Filter>(), new ArrayList<Query.Order>(), null, false, -1);
    }
}
