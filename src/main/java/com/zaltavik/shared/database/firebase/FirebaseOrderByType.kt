package com.zaltavik.shared.database.firebase

/**
 * The type of ordering to be used with the FirebaseQuery.
 */
enum class FirebaseOrderByType {
    /**
     * Will not order anything
     */
    NONE,

    /**
     * Will order with the child keys
     */
    KEY,

    /**
     * Will order with the child values
     */
    VALUE,

    /**
     * Will order with the child [orderBy]
     */
    CHILD
}
