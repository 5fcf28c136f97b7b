// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException of the unserved
// firebase-firestore library: a failed operation of the local Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    public FirebaseFirestoreException(String detailMessage) {
        super(detailMessage);
    }
}
