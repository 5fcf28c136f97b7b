// Stand-in for com.google.firebase.firestore.ListenerRegistration of the unserved firebase-firestore
// library: detaches a snapshot listener of the local Firestore (see FirebaseFirestore).
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
