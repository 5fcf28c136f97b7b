// Stand-in for com.google.firebase.firestore.EventListener of the unserved firebase-firestore library.
package com.google.firebase.firestore;

public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
