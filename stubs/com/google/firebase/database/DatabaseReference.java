// Stand-in for com.google.firebase.database.DatabaseReference of the unserved firebase-database library:
// a location (slash path) of the local database (see FirebaseDatabase).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.firebase.local.LocalFirebase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, ORDER_NONE, null, false, null);
    }

    /** The location at the relative path (which may hold several "/"-separated segments). */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(LocalFirebase.segments(pathString));
        return new DatabaseReference(database, childPath);
    }

    /**
     * Writes every value at its relative path in one step; a null value deletes that location, lists
     * are stored as children keyed "0", "1"... Throws IllegalArgumentException for values that are not
     * maps, lists, numbers, booleans or strings.
     */
    public Task<Void> updateChildren(Map<String, Object> update) {
        return database.update(path, update);
    }

    /** Deletes the data at this location; the listener is called on the main thread. */
    public void removeValue(final CompletionListener listener) {
        final DatabaseError error = database.remove(path);
        if (listener != null) {
            LocalFirebase.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(error, DatabaseReference.this);
                }
            });
        }
    }
}
