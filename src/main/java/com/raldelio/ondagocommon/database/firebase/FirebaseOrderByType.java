package com.raldelio.ondagocommon.database.firebase;

/**
 * Enumeration of Firebase order by type.
 */
@Deprecated
public enum FirebaseOrderByType {
    /**
     * No ordering will be used.
     */
    NONE,
    /**
     * Results are ordered by their key.
     */
    KEY,
    /**
     * Results are ordered by their value.
     */
    VALUE,
    /**
     * Results are ordered by the given child node.
     */
    CHILD
}
