// Stand-in for com.google.firebase.database.FirebaseDatabase of the unserved firebase-database library:
// a small working local Realtime Database. The whole JSON tree is kept in memory and in
// <files dir>/firebase-local/database.json; it is created from the "database" section of the seed file
// (see com.google.firebase.local.LocalFirebase) the first time. References address slash paths;
// queries support orderByChild/orderByKey/orderByValue with equalTo; single and continuous value
// listeners are called on the main thread (continuous ones again whenever the data they read changes);
// updateChildren and removeValue change the tree and save it.
package com.google.firebase.database;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.local.LocalFirebase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static final String TAG = "FirebaseDatabase";

    private static FirebaseDatabase instance;

    private final List<Registration> registrations = new ArrayList<>();
    private Object root;
    private File file;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    private FirebaseDatabase() {
    }

    /** Kept for the API: the local tree is always saved, it is the database itself, not a cache. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    // Storage

    private void load() {
        File current = new File(LocalFirebase.dataDir(), "database.json");
        if (current.equals(file)) {
            return;
        }
        file = current;
        try {
            if (file.exists()) {
                root = toTree(LocalFirebase.readJsonFile(file));
                return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Unreadable " + file + ": " + e.getMessage());
        }
        root = toTree(LocalFirebase.seed().get("database"));
        try {
            save();
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file + ": " + e.getMessage());
        }
    }

    private void save() throws IOException {
        LocalFirebase.writeJsonFile(file, root == null ? new LinkedHashMap<String, Object>() : root);
    }

    private Object get(List<String> path) {
        load();
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    /** Puts a tree value (null deletes) at the path, creating parents and removing emptied ones. */
    private void set(List<String> path, Object value) {
        load();
        if (path.isEmpty()) {
            root = value;
            return;
        }
        if (!(root instanceof Map)) {
            root = new LinkedHashMap<String, Object>();
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = LocalFirebase.asMap(root);
        for (int i = 0; i < path.size() - 1; i++) {
            parents.add(node);
            Object next = node.get(path.get(i));
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new LinkedHashMap<String, Object>();
                node.put(path.get(i), next);
            }
            node = LocalFirebase.asMap(next);
        }
        String last = path.get(path.size() - 1);
        if (value == null) {
            node.remove(last);
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(path.get(i));
                node = parents.get(i);
            }
            if (LocalFirebase.asMap(root).isEmpty()) {
                root = null;
            }
        } else {
            node.put(last, value);
        }
    }

    synchronized Task<Void> update(List<String> path, Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            List<String> target = new ArrayList<>(path);
            target.addAll(LocalFirebase.segments(entry.getKey()));
            writes.put(target, toTree(LocalFirebase.normalize(entry.getValue())));
        }
        // The writes are applied one after another in the map's order, and paths that overlap (one
        // the ancestor of another) are accepted. The SDK instead rejects such an update by
        // throwing a DatabaseException.
        for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
            set(write.getKey(), write.getValue());
        }
        try {
            save();
        } catch (IOException e) {
            return Tasks.forException(e);
        } finally {
            for (List<String> target : writes.keySet()) {
                changed(target);
            }
        }
        return Tasks.forResult(null);
    }

    synchronized DatabaseError remove(List<String> path) {
        set(path, null);
        changed(path);
        try {
            save();
            return null;
        } catch (IOException e) {
            return new DatabaseError(DatabaseError.OPERATION_FAILED, e.getMessage());
        }
    }

    // Listeners

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean single;
        boolean active = true;
        boolean delivered;
        Object lastValue;

        Registration(Query query, ValueEventListener listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }

    synchronized void addListener(Query query, ValueEventListener listener, boolean single) {
        Registration registration = new Registration(query, listener, single);
        if (!single) {
            registrations.add(registration);
        }
        schedule(registration);
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener && registration.query.path.equals(path)) {
                registration.active = false;
                registrations.remove(i);
            }
        }
    }

    private void changed(List<String> path) {
        for (Registration registration : registrations) {
            if (isPrefix(registration.query.path, path) || isPrefix(path, registration.query.path)) {
                schedule(registration);
            }
        }
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && path.subList(0, prefix.size()).equals(prefix);
    }

    private void schedule(final Registration registration) {
        LocalFirebase.post(new Runnable() {
            @Override
            public void run() {
                deliver(registration);
            }
        });
    }

    private void deliver(Registration registration) {
        Object value;
        synchronized (this) {
            if (!registration.active) {
                return;
            }
            value = evaluate(registration.query);
            if (registration.single) {
                registration.active = false;
            } else if (registration.delivered && Objects.equals(registration.lastValue, value)) {
                return;
            }
            registration.delivered = true;
            registration.lastValue = value;
        }
        registration.listener.onDataChange(new DataSnapshot(value));
    }

    // Queries

    private Object evaluate(final Query query) {
        Object node = get(query.path);
        if (query.orderBy == Query.ORDER_NONE && !query.hasEqualTo) {
            return LocalFirebase.deepCopy(node);
        }
        if (!(node instanceof Map)) {
            return query.hasEqualTo ? null : LocalFirebase.deepCopy(node);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>(LocalFirebase.asMap(node).entrySet());
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int result = query.orderBy == Query.ORDER_KEY ? 0
                        : compareValues(orderValue(query, a.getValue()), orderValue(query, b.getValue()));
                return result != 0 ? result : compareKeys(a.getKey(), b.getKey());
            }
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            if (query.hasEqualTo) {
                boolean matches = query.orderBy == Query.ORDER_KEY
                        ? child.getKey().equals(query.equalTo)
                        : compareValues(orderValue(query, child.getValue()), query.equalTo) == 0;
                if (!matches) {
                    continue;
                }
            }
            result.put(child.getKey(), LocalFirebase.deepCopy(child.getValue()));
        }
        return result.isEmpty() ? null : result;
    }

    private static Object orderValue(Query query, Object child) {
        if (query.orderBy == Query.ORDER_VALUE) {
            return child;
        } else if (query.orderBy == Query.ORDER_CHILD) {
            Object node = child;
            for (String segment : query.orderByChildPath) {
                node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
            }
            return node;
        }
        return null;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (Boolean.FALSE.equals(value)) {
            return 1;
        } else if (Boolean.TRUE.equals(value)) {
            return 2;
        } else if (value instanceof Number) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        }
        return 5;
    }

    private static int compareValues(Object a, Object b) {
        int result = Integer.compare(rank(a), rank(b));
        if (result != 0) {
            return result;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static Integer intKey(String key) {
        if (key.matches("-?(0|[1-9][0-9]{0,9})")) {
            long value = Long.parseLong(key);
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                return (int) value;
            }
        }
        return null;
    }

    private static int compareKeys(String a, String b) {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        } else if (ia != null) {
            return -1;
        } else if (ib != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    // Values

    /** Plain data to tree form: lists become index-keyed children, empty objects and nulls vanish. */
    private static Object toTree(Object value) {
        if (value instanceof Map) {
            Map<String, Object> tree = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) {
                    tree.put(String.valueOf(entry.getKey()), child);
                }
            }
            return tree.isEmpty() ? null : tree;
        } else if (value instanceof List) {
            Map<String, Object> tree = new LinkedHashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = toTree(list.get(i));
                if (child != null) {
                    tree.put(Integer.toString(i), child);
                }
            }
            return tree.isEmpty() ? null : tree;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    /**
     * Tree form to what the SDK returns: children keyed by integers 0..n (with the highest key below
     * twice the number of children) become a List, other objects a Map.
     */
    static Object toPlain(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<?, ?> map = (Map<?, ?>) value;
        int max = -1;
        boolean array = !map.isEmpty();
        for (Object key : map.keySet()) {
            Integer index = intKey(String.valueOf(key));
            if (index == null || index < 0) {
                array = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (array && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) {
                list.add(toPlain(map.get(Integer.toString(i))));
            }
            return list;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            result.put(String.valueOf(entry.getKey()), toPlain(entry.getValue()));
        }
        return result;
    }
}
