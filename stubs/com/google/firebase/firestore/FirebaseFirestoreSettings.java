// Stand-in for com.google.firebase.firestore.FirebaseFirestoreSettings of the unserved firebase-firestore
// library. The local Firestore (see FirebaseFirestore) always keeps all its documents on the device, so
// the cache settings are only kept.
package com.google.firebase.firestore;

public final class FirebaseFirestoreSettings {

    public static final long CACHE_SIZE_UNLIMITED = -1L;

    private final boolean persistenceEnabled;
    private final long cacheSizeBytes;

    private FirebaseFirestoreSettings(Builder builder) {
        this.persistenceEnabled = builder.persistenceEnabled;
        this.cacheSizeBytes = builder.cacheSizeBytes;
    }

    public static final class Builder {

        private boolean persistenceEnabled = true;
        private long cacheSizeBytes = 100L * 1024 * 1024;

        public Builder setPersistenceEnabled(boolean persistenceEnabled) {
            this.persistenceEnabled = persistenceEnabled;
            return this;
        }

        public Builder setCacheSizeBytes(long cacheSizeBytes) {
            this.cacheSizeBytes = cacheSizeBytes;
            return this;
        }

        public FirebaseFirestoreSettings build() {
            return new FirebaseFirestoreSettings(this);
        }
    }
}
