// Stand-in for com.google.firebase.storage.StorageException of the unserved firebase-storage library: a
// failed operation of the local Cloud Storage (see FirebaseStorage), with the SDK's error codes.
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {

    public static final int ERROR_UNKNOWN = -13000;
    public static final int ERROR_OBJECT_NOT_FOUND = -13010;

    private final int errorCode;
    private final int httpResultCode;

    StorageException(int errorCode, int httpResultCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.httpResultCode = httpResultCode;
    }

    static StorageException notFound() {
        return new StorageException(ERROR_OBJECT_NOT_FOUND, 404, "Object does not exist at location.", null);
    }

    static StorageException unknown(String message, Throwable cause) {
        return new StorageException(ERROR_UNKNOWN, 0, message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpResultCode() {
        return httpResultCode;
    }
}
