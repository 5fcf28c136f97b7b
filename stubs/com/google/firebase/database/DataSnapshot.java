// Stand-in for com.google.firebase.database.DataSnapshot of the unserved firebase-database library: the
// data at a location (or of a query) of the local database (see FirebaseDatabase), as the SDK gives it:
// Map<String, Object>, List<Object> (for children keyed 0..n), Long, Double, Boolean, String or null.
package com.google.firebase.database;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** A copy of the data; null when nothing is stored there (or nothing matches the query). */
    public Object getValue() {
        return FirebaseDatabase.toPlain(value);
    }
}
