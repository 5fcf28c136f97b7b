/*
 * Adapts Firebase services to the FirebaseSystem interface: Realtime Database reads, multi-path
 * writes, deletes and sync flags; Cloud Firestore document, collection and query reads plus
 * document set and delete; Cloud Functions calls; and Cloud Storage upload, download and delete.
 * Operations run asynchronously and report through the caller's callback, converting results into
 * the project's JSON map and list types. The lazily created singleton sets up both databases in
 * its constructor, which must happen before those SDK instances are otherwise used, since their
 * settings only apply up front. The only mutable state is referencesByCallback, which records
 * continuous Realtime Database listeners so removeReadCallback can detach them.
 */
package com.zaltavik.ondago.engine.database;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.raldelio.ondagocommon.database.firebase.FirebaseManager;
import com.raldelio.ondagocommon.database.firebase.FirebaseOrderByType;
import com.raldelio.ondagocommon.database.firebase.FirebaseSystem;
import com.raldelio.ondagocommon.database.firebase.FirestoreQuery;
import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseSystemImpl implements FirebaseSystem {

    private static FirebaseSystemImpl INSTANCE;

    /**
     * Creates the single instance on the first call and returns that same instance afterwards, so
     * the constructor's database settings are applied once.
     */
    public static final FirebaseSystemImpl getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new FirebaseSystemImpl();
        }
        return INSTANCE;
    }

    private static final String TAG = "FirebaseSystemImpl";

    /**
     * Keyed by callback, so a second continuous read with the same callback replaces the stored
     * entry, and only the most recent entry can then be removed through removeReadCallback.
     */
    private HashMap<FirebaseSystem.ReadCallback, DatabaseReferenceWithListener> referencesByCallback;

    private FirebaseSystemImpl() {
        //we don't want offline cache for firebase
        FirebaseDatabase.getInstance().setPersistenceEnabled(false);

        //enable firestore cache
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        Log.d(TAG, "Firebase project id: " + firestore.getApp().getOptions().getProjectId());
        // Firestore settings take effect only when set before the instance is first used for reads
        // or writes, which is why they are applied in the constructor.
        firestore.setFirestoreSettings(new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .setCacheSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
                .build());

        referencesByCallback = new HashMap<>();
    }

    /**
     * Builds a path from locationList, optionally adds an ordering and an equalTo filter, then
     * attaches a listener once or continuously. Example: ["users","u1"], CHILD, observedChild
     * "age", searchedChild "30" gives /users/u1 ordered by child "age" with equalTo("30").
     */
    @Override
    public void read(List<String> locationList, String observedChild, FirebaseOrderByType orderByType,
            String searchedChild, boolean readOnce, final ReadCallback callback) {
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();

        // Used only to build log messages; it does not affect the query.
        String locationString = "";
        if(locationList != null) {
            for(String location : locationList) {
                // Each segment descends one level; with a null or empty list the reference stays
                // at the database root.
                databaseReference = databaseReference.child(location);
                locationString += "/"+location;
            }
        }

        // With a null orderByType the query stays the plain reference, unless equalTo is added
        // below.
        Query query = databaseReference;
        if(orderByType != null) {
            switch (orderByType) {
                case CHILD:
                    // CHILD with a null observedChild leaves the query unordered without reporting
                    // anything.
                    if(observedChild != null) {
                        query = databaseReference.orderByChild(observedChild);
                        locationString += " - orderBy: "+observedChild;
                    }
                    break;
                case KEY:
                    query = databaseReference.orderByKey();
                    break;
                case VALUE:
                    query = databaseReference.orderByValue();
                    break;
            }
        }
        // searchedChild is a String, so the equalTo filter is always built from a string value.
        if(searchedChild != null) {
            query = query.equalTo(searchedChild);
            locationString += " - equalTo: "+searchedChild;
        }

        final String finalLocationString = locationString;
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "Result received for: "+finalLocationString);
                if(callback != null) {
                    // Realtime Database returns a Map for object nodes, a List for nodes whose
                    // keys look like array indexes, a primitive for leaf values, and null when
                    // nothing is stored.
                    Object dataValue = dataSnapshot.getValue();
                    if (dataValue instanceof Map) {
                        Log.d(TAG, "Result size for " + finalLocationString + "(map): " + ((Map)dataValue).size());
                        callback.onDataChanged(new SimpleJSONMap((Map<String, ? extends Object>) dataValue));
                    } else if (dataValue instanceof List) {
                        Log.d(TAG, "Result size for " + finalLocationString + "(list): " + ((List)dataValue).size());
                        callback.onDataChanged(new SimpleJSONList((List<? extends Object>) dataValue));
                    } else if(dataValue != null) {
                        //it's a string or a boolean
                        callback.onDataChanged(new SimpleJSONList(dataValue));
                    } else {
                        // An empty location reaches the callback as null, not as an empty map or
                        // list.
                        callback.onDataChanged(null);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "Error received for: "+finalLocationString);
                if(callback != null) {
                    // The database error code and message pass through unchanged; there is no
                    // mapping to OndagoError here.
                    callback.onReadFailed(databaseError.getCode(), databaseError.getMessage());
                }
            }
        };
        // A single-value listener detaches itself after its first event, so only continuous
        // listeners need to be stored for later removal.
        if(readOnce) {
            query.addListenerForSingleValueEvent(valueEventListener);
            Log.d(TAG, "Read once: "+locationString);
        } else {
            query.addValueEventListener(valueEventListener);
            // Stores the reference and listener pair so removeReadCallback can detach it; HashMap
            // also accepts a null callback as a key.
            referencesByCallback.put(callback, new DatabaseReferenceWithListener(databaseReference, valueEventListener));
            Log.d(TAG, "Listen to: "+locationString);
        }
    }

    @Override
    public void removeReadCallback(ReadCallback callback) {
        // remove both drops the entry and returns it; an unknown callback yields null and nothing
        // is detached.
        DatabaseReferenceWithListener referenceWithListener = referencesByCallback.remove(callback);
        if(referenceWithListener != null) {
            referenceWithListener.getDatabaseReference().removeEventListener(referenceWithListener.getListener());
        }
    }

    /**
     * Combines every entry into one updateChildren call on the root, so each key is a path such as
     * "users/u1" and all paths are applied together or none are. Example: a list ["a","b"] under
     * key "k" is written as {"0":"a","1":"b"} at k.
     */
    @Override
    public void write(Map<String, JSON> data, final WriteCallback callback) {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
        Map<String,Object> toUpdateMap = new HashMap<>();
        for(String streamId : data.keySet()) {
            JSON dataToWrite = data.get(streamId);
            // Null entries are skipped, so a null never reaches updateChildren, where it would
            // delete that path.
            if(dataToWrite != null) {
                if (dataToWrite.isList()) {
                    //converting JSON List to Map, using list indexes as Map keys
                    Object[] objects = ((JSONList) dataToWrite).toArray();
                    Map<String, Object> map = new HashMap<>();
                    for (int i = 0; i < objects.length; i++) {
                        map.put(Integer.toString(i), objects[i]);
                    }
                    toUpdateMap.put(streamId, map);
                } else if (dataToWrite.isMap()) {
                    toUpdateMap.put(streamId, ((JSONMap) dataToWrite).toMap());
                } else {
                    // Any other JSON value is handed to Firebase as the object itself.
                    toUpdateMap.put(streamId, dataToWrite);
                }
            }
        }
        // Catches exceptions thrown synchronously by updateChildren, such as a value Firebase
        // cannot serialize, and reports them with the same -1 code as asynchronous failures.
        try {
            firebaseDatabase.getReference().updateChildren(toUpdateMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    // A null exception on the completed task is treated as success.
                    if(task.getException() != null) {
                        if(callback != null) {
                            callback.handleWriteFailed(-1, task.getException().getMessage(), null);
                        }
                    } else {
                        if(callback != null) {
                            callback.handleWriteCompleted();
                        }
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            if(callback != null) {
                callback.handleWriteFailed(-1, e.getMessage(), null);
            }
        }
    }

    @Override
    public void delete(List<String> streamIdList, final WriteCallback callback) {
        // Path segments are joined the same way as in read; with a null or empty list removeValue
        // targets the database root.
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        if (streamIdList != null) {
            for (String streamId : streamIdList) {
                databaseReference = databaseReference.child(streamId);
            }
        }
        databaseReference.removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError != null) {
                    // Unlike write, this callback is not null-checked, so callers must pass one.
                    callback.handleWriteFailed(databaseError.getCode(), databaseError.getMessage(), null);
                } else {
                    callback.handleWriteCompleted();
                }
            }
        });
    }

    @Override
    public void keepSynced(List<String> streamIdList, boolean isSynced) {
        // Builds the same segment path as delete; keepSynced then tells the SDK to keep that
        // location's data current even without a listener.
        DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference();
        if (streamIdList != null) {
            for (String streamId : streamIdList) {
                databaseReference = databaseReference.child(streamId);
            }
        }
        databaseReference.keepSynced(isSynced);
    }

    // Cloud Firestore

    @Override
    public void readDocumentFromFirestore(final String documentPath, final ReadCallback callback) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // documentPath alternates collection and document segments, for example "users/u1".
        DocumentReference documentReference = firestore.document(documentPath);
        documentReference.get()
                .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                    @Override
                    public void onComplete(Task<DocumentSnapshot> task) {
                        if(task.isSuccessful()) {
                            DocumentSnapshot document = task.getResult();
                            // A missing document is reported as an empty map, not as null as in
                            // the Realtime Database read.
                            if(document.exists()) {
                                SimpleJSONMap map = new SimpleJSONMap(document.getData());
                                callback.onDataChanged(map);
                            } else {
                                callback.onDataChanged(new SimpleJSONMap());
                            }
                        } else {
                            // Firestore failures carry no numeric code here, so -1 is passed with
                            // the exception message.
                            callback.onReadFailed(-1, task.getException().getMessage());
                        }
                    }
                });
    }

    @Override
    public void readCollectionFromFirestore(final String collectionPath, final ReadCallback callback) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // Reads every document in the collection once; each document becomes a map of its fields,
        // without its document ID.
        CollectionReference collectionReference = firestore.collection(collectionPath);
        collectionReference.get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if(task.isSuccessful()) {
                            QuerySnapshot documentSnapshots = task.getResult();
                            if(!documentSnapshots.isEmpty()) {
                                JSONList jsonList = new SimpleJSONList();
                                for(DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                                    jsonList.add(new SimpleJSONMap(documentSnapshot.getData()));
                                }
                                callback.onDataChanged(jsonList);
                            } else {
                                // An empty collection gives an empty list rather than null.
                                callback.onDataChanged(new SimpleJSONList());
                            }
                        } else {
                            callback.onReadFailed(-1, task.getException().getMessage());
                        }
                    }
                });
    }

    @Override
    public void writeToFirestore(String collectionWithDocumentId, JSON data, final WriteCallback callback) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // Only a map is written; a list gets handleWriteFailed, and JSON that is neither map nor
        // list gets no callback at all.
        if(data.isMap()) {
            Map<String, Object> toUpdateMap = ((JSONMap) data).toMap();
            // A mutable holder is needed because the anonymous listener must remove its own
            // registration, which is only assigned after addSnapshotListener returns.
            final FirestoreListenerRegistration listenerRegistration = new FirestoreListenerRegistration();
            listenerRegistration.listenerRegistration = firestore.document(collectionWithDocumentId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
                @Override
                public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                    if (e != null) {
                        callback.handleWriteFailed(-1, e.getMessage(), e.getMessage());
                    } else {
                        callback.handleWriteCompleted();
                    }
                    // Removing the registration after the first event means this listener reports
                    // at most once.
                    listenerRegistration.listenerRegistration.remove();
                }
            });
            // set() without merge options replaces the whole document with this map.
            // A rejection by the server is reported through handleWriteFailed.
            firestore.document(collectionWithDocumentId).set(toUpdateMap).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    callback.handleWriteFailed(-1, e.getMessage(), e.getMessage());
                }
            });
        } else if(data.isList()) {
            //not supported, firestore expects a map
            callback.handleWriteFailed(-1, "json is not a map", "json is not a map");
        }
    }

    @Override
    public void deleteFromFirestore(String collectionWithDocumentId, final WriteCallback callback) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // Uses the same one-shot snapshot listener as writeToFirestore, reporting the first event
        // for the document and then detaching.
        final FirestoreListenerRegistration listenerRegistration = new FirestoreListenerRegistration();
        listenerRegistration.listenerRegistration = firestore.document(collectionWithDocumentId).addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                if (e != null) {
                    callback.handleWriteFailed(-1, e.getMessage(), e.getMessage());
                } else {
                    callback.handleWriteCompleted();
                }
                listenerRegistration.listenerRegistration.remove();
            }
        });
        // A failed delete is reported through handleWriteFailed with -1 and the exception message.
        firestore.document(collectionWithDocumentId).delete().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                callback.handleWriteFailed(-1, e.getMessage(), e.getMessage());
            }
        });
    }

    /**
     * Applies the filters in list order, then the optional sort, then the cursor ordering and
     * value, then the limit, and reads the result once. Example: [age GREATER 18], no
     * orderByField, startAfterDocField "name", isStartAfter true, value "Bob", limitValue 10 gives
     * age > 18, ordered by name, starting after "Bob", at most 10 documents.
     */
    @Override
    public void queryFirestore(String collectionWithDocumentId, List<FirestoreQuery.QueryFilter> queryFilters,
                               String orderByField, boolean ascending, String startAfterDocField, boolean isStartAfter, Object startAfterDocValue,
                               int limitValue, final ReadCallback callback) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        com.google.firebase.firestore.Query query = firestore.collection(collectionWithDocumentId);
        // queryFilters must not be null; the for-each loop needs a list, which may be empty. An
        // operator that matches none of the branches is skipped without any error.
        for(FirestoreQuery.QueryFilter filter : queryFilters) {
            String field = filter.getField();
            Object value = filter.getValue();
            FirestoreQuery.Operator operator = filter.getOperator();
            if(operator == FirestoreQuery.Operator.EQUALS) {
                query = query.whereEqualTo(field, value);
            } else if(operator == FirestoreQuery.Operator.LESS) {
                query = query.whereLessThan(field, value);
            } else if(operator == FirestoreQuery.Operator.GREATER) {
                query = query.whereGreaterThan(field, value);
            } else if(operator == FirestoreQuery.Operator.LESS_OR_EQUALS) {
                query = query.whereLessThanOrEqualTo(field, value);
            } else if(operator == FirestoreQuery.Operator.GREATER_OR_EQUALS) {
                query = query.whereGreaterThanOrEqualTo(field, value);
            } else if(operator == FirestoreQuery.Operator.ARRAY_CONTAINS) {
                query = query.whereArrayContains(field, value);
            }
        }

        if(orderByField != null) {
            com.google.firebase.firestore.Query.Direction direction = ascending
                    ? com.google.firebase.firestore.Query.Direction.ASCENDING
                    : com.google.firebase.firestore.Query.Direction.DESCENDING;
            query = query.orderBy(orderByField, direction);
        }
        // Adds an ascending order on this field; with a null startAfterDocValue only the order is
        // added and no cursor is set.
        if(startAfterDocField != null) {
            query = query.orderBy(startAfterDocField);
            if (startAfterDocValue != null) {
                // isStartAfter excludes documents equal to the cursor value; otherwise startAt
                // includes them.
                if (isStartAfter) {
                    query = query.startAfter(startAfterDocValue);
                } else {
                    query = query.startAt(startAfterDocValue);
                }
            }
        }
        // A negative limitValue means no limit is applied.
        if(limitValue >= 0) {
            query = query.limit(limitValue);
        }

        query.get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        if(task.isSuccessful()) {
                            QuerySnapshot documentSnapshots = task.getResult();
                            if(!documentSnapshots.isEmpty()) {
                                JSONList jsonList = new SimpleJSONList();
                                for(DocumentSnapshot documentSnapshot : documentSnapshots.getDocuments()) {
                                    jsonList.add(new SimpleJSONMap(documentSnapshot.getData()));
                                }
                                callback.onDataChanged(jsonList);
                            } else {
                                // No matching documents gives an empty list, the same as an empty
                                // collection read.
                                callback.onDataChanged(new SimpleJSONList());
                            }
                        } else {
                            callback.onReadFailed(-1, task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * Maps the function result as follows. A Map becomes a JSON map. A Boolean becomes a
     * one-element list holding its text, so true becomes ["true"]. A list or null is treated as a
     * list, and any other value is wrapped in a one-element list. Failure details carry the
     * function name in the second field.
     */
    @Override
    public void callFunction(String functionName, Map<String, Object> functionParams, final FunctionCallback callback) {
        FirebaseFunctions functions = FirebaseFunctions.getInstance();
        functions.getHttpsCallable(functionName)
                .call(functionParams)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        if(task.isSuccessful()) {
                            Object result = task.getResult().getData();

                            if(result instanceof Map) {
                                SimpleJSONMap json = new SimpleJSONMap((Map<String, Object>) result);
                                callback.handleCompleted(json);
                            } else if (result instanceof Boolean) {
                                //a boolean is wrapped as a string in a list
                                SimpleJSONList json = new SimpleJSONList(result.toString());
                                callback.handleCompleted(json);
                            } else {
                                // A List result, or null, goes to the list constructor; any other
                                // value, such as a String or a number, goes to the single-value
                                // constructor.
                                SimpleJSONList json = (result == null || result instanceof List) ? new SimpleJSONList((List<Object>) result) : new SimpleJSONList(result);
                                callback.handleCompleted(json);
                            }
                        } else if(task.getException() != null) {
                            // Reached only for a failed task that carries an exception; a failed
                            // task without one gets no callback.
                            callback.handleFailure(new OndagoError(task.getException().getMessage(),task.getException().getMessage() + " functionName : " + functionName));
                        }
                    }
                });
    }

    /**
     * Uploads the bytes and then asks for the file's download URL; only an upload failure goes to
     * handleFailure. A failed URL lookup, or a null URL, is reported as handleCompleted(null) even
     * though the upload succeeded.
     */
    @Override
    public void uploadFile(String firebaseFilePath, byte[] data, final UploadCallback callback) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        final StorageReference storageRef = storage.getReference().child(firebaseFilePath);
        UploadTask uploadTask = storageRef.putBytes(data);
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                callback.handleFailure(e.getMessage());
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                storageRef.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(Task<Uri> task) {
                        if(task.isSuccessful()) {
                            Uri result = task.getResult();
                            if (result != null) {
                                callback.handleCompleted(result.toString());
                            } else {
                                callback.handleCompleted(null);
                            }
                        } else {
                            callback.handleCompleted(null);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void uploadFileFromLocalFile(String firebaseFilePath, String filePathOnDevice, final UploadCallback callback) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        final StorageReference storageRef = storage.getReference().child(firebaseFilePath);
        // Same flow as uploadFile, but streams the device file through a file Uri instead of an
        // in-memory byte array.
        UploadTask uploadTask = storageRef.putFile(Uri.fromFile(new File(filePathOnDevice)));
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                callback.handleFailure(e.getMessage());
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                storageRef.getDownloadUrl().addOnCompleteListener(new OnCompleteListener<Uri>() {
                    @Override
                    public void onComplete(Task<Uri> task) {
                        if(task.isSuccessful()) {
                            Uri result = task.getResult();
                            if (result != null) {
                                callback.handleCompleted(result.toString());
                            } else {
                                callback.handleCompleted(null);
                            }
                        } else {
                            callback.handleCompleted(null);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void downloadFile(final String path, final DownloadCallback callback) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference().child(path);
        Log.d(TAG, "download file: "+path);
        // The cap passed to getBytes is 100 * 1024 * 1024 = 104,857,600 bytes; a larger file fails
        // and ends in the generic error branch below.
        final long ONE_MEGABYTE = 1024 * 1024;
        storageRef.getBytes(100 * ONE_MEGABYTE).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                if (exception instanceof StorageException) {
                    StorageException storageException = (StorageException)exception;
                    //In case of err code -13010 or 404 , it means the file doesn't exist
                    if (storageException.getHttpResultCode() == 404 || storageException.getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND ||
                            "Object does not exist at location".equals(storageException.getMessage()) // A check against the message as a fallback...
                    ) {
                        callback.handleFailure(OndagoErrors.firebaseFileNotFound(path));
                    } else {
                        // Other storage errors keep their message but lose their error code, since
                        // OndagoError is built from the message only.
                        callback.handleFailure(new OndagoError(storageException.getMessage(), storageException.getMessage()));
                    }
                } else {
                    callback.handleFailure(new OndagoError(exception.getMessage(), exception.getMessage()));
                }
            }
        }).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] data) {
                // The whole file arrives as one byte array held in memory.
                callback.handleCompleted(data);
                Log.d(TAG, "download file completed: "+path);
            }
        });
    }

    @Override
    public void deleteFile(String path, final WriteCallback callback) {
        FirebaseStorage storage = FirebaseStorage.getInstance();

        StorageReference storageRef = storage.getReference().child(path);

        storageRef.delete().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                if (exception instanceof StorageException) {
                    // StorageException error codes are passed through as the write-failure code;
                    // any other exception is reported with -1.
                    int errorCode = ((StorageException) exception).getErrorCode();
                    callback.handleWriteFailed(errorCode, exception.getMessage(), null);
                } else {
                    callback.handleWriteFailed(-1, exception.getMessage(), null);
                }
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Success comes only from the success listener; failures reach handleWriteFailed
                // through the failure listener.
                callback.handleWriteCompleted();
            }
        });
    }

    @Override
    public void disableNetwork(FirebaseManager.DoneCallback doneCallback) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // Affects Firestore only, not the Realtime Database. The callback fires right after the
        // call returns, without waiting for the Task that disableNetwork returns.
        firestore.disableNetwork();
        if(doneCallback != null) doneCallback.handleDone();
    }

    @Override
    public void enableNetwork(FirebaseManager.DoneCallback doneCallback) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        // As with disableNetwork, handleDone runs at once and does not mean the network is already
        // back on.
        firestore.enableNetwork();
        if(doneCallback != null) doneCallback.handleDone();
    }

    /**
     * Lets the anonymous snapshot listeners reach their own registration, which is assigned after
     * the listener object is created.
     */
    private static class FirestoreListenerRegistration {
        public ListenerRegistration listenerRegistration;
    }

    /**
     * Pairs the reference with its listener so removeEventListener can later be called with both.
     */
    private static class DatabaseReferenceWithListener {

        private DatabaseReference databaseReference;
        private ValueEventListener listener;

        public DatabaseReferenceWithListener(DatabaseReference databaseReference, ValueEventListener listener) {
            this.databaseReference = databaseReference;
            this.listener = listener;
        }

        public DatabaseReference getDatabaseReference() {
            return databaseReference;
        }

        public ValueEventListener getListener() {
            return listener;
        }
    }
}
