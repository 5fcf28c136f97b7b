// Stand-in for com.google.firebase.database.Query of the unserved firebase-database library: a read of
// one location of the local database (see FirebaseDatabase), optionally ordered by key, value or a child
// and filtered with equalTo, as the SDK does (keys: integers first, numerically, then strings; values:
// null < false < true < numbers < strings < objects, ties by key; without an ordering equalTo compares
// the priority, which this store never sets, so it matches nothing).
package com.google.firebase.database;

import java.util.List;

public class Query {

    static final int ORDER_NONE = 0;
    static final int ORDER_KEY = 1;
    static final int ORDER_VALUE = 2;
    static final int ORDER_CHILD = 3;

    final FirebaseDatabase database;
    final List<String> path;
    final int orderBy;
    final List<String> orderByChildPath;
    final boolean hasEqualTo;
    final Object equalTo;

    Query(FirebaseDatabase database, List<String> path, int orderBy, List<String> orderByChildPath,
          boolean hasEqualTo, Object equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.orderByChildPath = orderByChildPath;
        this.hasEqualTo = hasEqualTo;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String childPath) {
        return new Query(database, path, ORDER_CHILD, com.google.firebase.local.LocalFirebase.segments(childPath),
                hasEqualTo, equalTo);
    }

    public Query orderByKey() {
        return new Query(database, path, ORDER_KEY, null, hasEqualTo, equalTo);
    }

    public Query orderByValue() {
        return new Query(database, path, ORDER_VALUE, null, hasEqualTo, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, orderByChildPath, true, value);
    }

    /** Delivers the current data once, on the main thread. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    /** Delivers the current data on the main thread, then again each time it changes. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    /** Detaches the listener from every query at this location. */
    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    /** The local database always holds all its data, so there is nothing to keep in sync. */
    public void keepSynced(boolean keepSynced) {
    }
}
