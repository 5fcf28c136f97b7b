// Stand-in for com.google.firebase.firestore.FirebaseFirestore of the unserved firebase-firestore
// library: a small working local Firestore. Documents are kept in memory and in
// <files dir>/firebase-local/firestore.json, in the format of the seed's "firestore" section
// ({"collectionPath": {"docId": {...fields...}}}, collection paths may name subcollections such as
// "users/42/routes"), from which the store is created the first time (see
// com.google.firebase.local.LocalFirebase). Reads, writes and queries (see Query) work on that store;
// snapshot listeners are called on the main thread; the network switches have nothing to switch.
package com.google.firebase.firestore;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.local.LocalFirebase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseFirestore {

    private static final String TAG = "FirebaseFirestore";

    private static FirebaseFirestore instance;

    /** Full document path ("collection/docId") to fields. */
    private Map<String, Map<String, Object>> documents;
    private File file;
    private FirebaseFirestoreSettings settings;
    private final List<DocumentRegistration> registrations = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    private FirebaseFirestore() {
    }

    public FirebaseApp getApp() {
        return FirebaseApp.getInstance();
    }

    /**
     * The settings are only stored and can be replaced at any time. Firestore itself throws
     * IllegalStateException once the instance has been used.
     */
    public synchronized void setFirestoreSettings(FirebaseFirestoreSettings settings) {
        this.settings = settings;
    }

    public DocumentReference document(String documentPath) {
        List<String> segments = LocalFirebase.segments(documentPath);
        if (segments.isEmpty() || segments.size() % 2 != 0) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number "
                    + "of segments, but " + documentPath + " has " + segments.size());
        }
        return new DocumentReference(this, LocalFirebase.join(segments));
    }

    public CollectionReference collection(String collectionPath) {
        List<String> segments = LocalFirebase.segments(collectionPath);
        if (segments.size() % 2 != 1) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd "
                    + "number of segments, but " + collectionPath + " has " + segments.size());
        }
        return new CollectionReference(this, LocalFirebase.join(segments));
    }

    public Task<Void> disableNetwork() {
        return Tasks.forResult(null);
    }

    public Task<Void> enableNetwork() {
        return Tasks.forResult(null);
    }

    // Store

    private Map<String, Map<String, Object>> documents() {
        File current = new File(LocalFirebase.dataDir(), "firestore.json");
        if (documents == null || !current.equals(file)) {
            documents = new LinkedHashMap<>();
            file = current;
            Object stored = null;
            try {
                stored = LocalFirebase.readJsonFile(file);
            } catch (Exception e) {
                Log.e(TAG, "Unreadable " + file + ": " + e.getMessage());
            }
            boolean seeded = !(stored instanceof Map);
            Map<String, Object> collections = seeded ? LocalFirebase.seedSection("firestore") : LocalFirebase.asMap(stored);
            for (Map.Entry<String, Object> collection : collections.entrySet()) {
                if (!(collection.getValue() instanceof Map)) {
                    continue;
                }
                String collectionPath = LocalFirebase.join(LocalFirebase.segments(collection.getKey()));
                for (Map.Entry<String, Object> document : LocalFirebase.asMap(collection.getValue()).entrySet()) {
                    if (document.getValue() instanceof Map) {
                        documents.put(collectionPath + "/" + document.getKey(), LocalFirebase.asMap(document.getValue()));
                    }
                }
            }
            if (seeded) {
                try {
                    save();
                } catch (IOException e) {
                    Log.e(TAG, "Cannot write " + file + ": " + e.getMessage());
                }
            }
        }
        return documents;
    }

    private void save() throws IOException {
        Map<String, Object> collections = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
            String path = document.getKey();
            int slash = path.lastIndexOf('/');
            String collectionPath = path.substring(0, slash);
            if (!(collections.get(collectionPath) instanceof Map)) {
                collections.put(collectionPath, new LinkedHashMap<String, Object>());
            }
            LocalFirebase.asMap(collections.get(collectionPath)).put(path.substring(slash + 1), document.getValue());
        }
        LocalFirebase.writeJsonFile(file, collections);
    }

    synchronized Task<DocumentSnapshot> getDocument(String path) {
        // The returned task has already succeeded, unlike Firestore's get, which completes
        // asynchronously after the read.
        return Tasks.forResult(new DocumentSnapshot(documents().get(path)));
    }

    synchronized Task<Void> setDocument(String path, Object data) {
        // Plain objects are refused here with IllegalArgumentException, whereas Firestore's set
        // also accepts such objects and maps their properties to fields.
        if (!(data instanceof Map)) {
            throw new IllegalArgumentException("Only maps of fields can be written by the local Firestore");
        }
        documents().put(path, LocalFirebase.asMap(LocalFirebase.normalize(data)));
        return saved(path);
    }

    synchronized Task<Void> deleteDocument(String path) {
        documents().remove(path);
        return saved(path);
    }

    private Task<Void> saved(String path) {
        for (DocumentRegistration registration : registrations) {
            if (registration.path.equals(path)) {
                schedule(registration);
            }
        }
        try {
            save();
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(new FirebaseFirestoreException(e.getMessage()));
        }
    }

    synchronized Task<QuerySnapshot> runQuery(Query query) {
        Map<String, Map<String, Object>> collection = new LinkedHashMap<>();
        String prefix = query.collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> document : documents().entrySet()) {
            String path = document.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                collection.put(path.substring(prefix.length()), document.getValue());
            }
        }
        return Tasks.forResult(new QuerySnapshot(query.evaluate(collection)));
    }

    // Snapshot listeners

    private static class DocumentRegistration implements ListenerRegistration {
        final FirebaseFirestore firestore;
        final String path;
        final EventListener<DocumentSnapshot> listener;
        boolean delivered;
        Map<String, Object> lastData;

        DocumentRegistration(FirebaseFirestore firestore, String path, EventListener<DocumentSnapshot> listener) {
            this.firestore = firestore;
            this.path = path;
            this.listener = listener;
        }

        @Override
        public void remove() {
            synchronized (firestore) {
                firestore.registrations.remove(this);
            }
        }
    }

    synchronized ListenerRegistration addDocumentListener(String path, EventListener<DocumentSnapshot> listener) {
        DocumentRegistration registration = new DocumentRegistration(this, path, listener);
        registrations.add(registration);
        schedule(registration);
        return registration;
    }

    private void schedule(final DocumentRegistration registration) {
        LocalFirebase.post(new Runnable() {
            @Override
            public void run() {
                DocumentSnapshot snapshot;
                synchronized (FirebaseFirestore.this) {
                    if (!registrations.contains(registration)) {
                        return;
                    }
                    Map<String, Object> data = documents().get(registration.path);
                    if (registration.delivered && Objects.equals(registration.lastData, data)) {
                        return;
                    }
                    registration.delivered = true;
                    registration.lastData = data == null ? null : LocalFirebase.asMap(LocalFirebase.deepCopy(data));
                    snapshot = new DocumentSnapshot(registration.lastData);
                }
                registration.listener.onEvent(snapshot, null);
            }
        });
    }
}
