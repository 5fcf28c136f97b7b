// Stand-in for com.google.firebase.database.ValueEventListener of the unserved firebase-database library.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
