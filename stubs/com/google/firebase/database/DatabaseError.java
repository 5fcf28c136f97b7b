// Stand-in for com.google.firebase.database.DatabaseError of the unserved firebase-database library.
package com.google.firebase.database;

public class DatabaseError {

    /**
     * This code is package-private in this stub, while the SDK's DatabaseError exposes it as a
     * public constant.
     */
    static final int OPERATION_FAILED = -2;

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
