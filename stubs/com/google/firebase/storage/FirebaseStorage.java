// Stand-in for com.google.firebase.storage.FirebaseStorage of the unserved firebase-storage library: a
// small working local Cloud Storage whose objects are files under <files dir>/firebase-local/storage/
// (one file per object path; see com.google.firebase.local.LocalFirebase). Download URLs are file://
// URIs of those files; a missing object fails with StorageException.ERROR_OBJECT_NOT_FOUND (HTTP 404).
package com.google.firebase.storage;

import com.google.firebase.local.LocalFirebase;

import java.io.File;
import java.util.ArrayList;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    private FirebaseStorage() {
    }

    public StorageReference getReference() {
        return new StorageReference(this, new ArrayList<String>());
    }

    File root() {
        File root = new File(LocalFirebase.dataDir(), "storage");
        root.mkdirs();
        return root;
    }
}
