package com.zaltavik.shared.database.firebase

import com.zaltavik.models.authentification.AuthenticatedUser
import com.zaltavik.models.database.firebase.FirebaseQuery
import com.zaltavik.models.json.JSON

/**
 * Easy use query builder. This class help creating FirebaseQuery in a expression form.
 */
class FirebaseQueryBuilder private constructor() {

    /**
     * By default a query is not read-once, keeps a local copy and uses the local cache. Only
     * keepLocalCopy starts as true.
     */
    private var readOnce = false
    private var keepLocalCopy = true
    private var bypassLocalCache = false
    /**
     * Path segments accumulate in call order, so readChild("a").readChild("b") gives [a, b], and
     * nothing clears them between builds.
     */
    private var readPath: MutableList<String> = mutableListOf()
    private var deletePath: MutableList<String> = mutableListOf()
    /**
     * Writes are keyed by path, so writing to the same path twice keeps only the last value.
     */
    private var writes: MutableMap<String, JSON> = mutableMapOf()
    private var orderBy: String? = null
    private var equalTo: String? = null

    /**
     * Sets whether the data should be read only once.
     *
     * @param readOnce
     * This value is false by default.
     * @return the FirebaseQueryBuilder
     */
    fun readOnce(readOnce: Boolean): FirebaseQueryBuilder {
        this.readOnce = readOnce
        return this
    }

    /**
     * Sets whether a local copy of the queried data should be kept.
     *
     * @param keepLocalCopy
     * Whether to keep a local copy of the remote objects
     * @return the FirebaseQueryBuilder
     */
    fun keepLocalCopy(keepLocalCopy: Boolean): FirebaseQueryBuilder {
        this.keepLocalCopy = keepLocalCopy
        return this
    }

    /**
     * If true, will bypass all the local caching logic
     * @param bypassLocalCache
     */
    fun bypassLocalCache(bypassLocalCache: Boolean): FirebaseQueryBuilder {
        this.bypassLocalCache = bypassLocalCache
        return this
    }

    /**
     * Appends the user info parameters to the read path.
     *
     * @param user the user to read for
     * @return the FirebaseQueryBuilder
     */
    fun readForUser(user: AuthenticatedUser): FirebaseQueryBuilder {
        // Appends two segments, "users" and then the UID, after any segments already added, so
        // call it before any deeper readChild calls.
        readChild("users").readChild(user.uid)
        return this
    }

    /**
     * Appends a new path to read.
     *
     * @param childName the pathname to be read
     * @return the FirebaseQueryBuilder
     */
    fun readChild(childName: String): FirebaseQueryBuilder {
        readPath.add(childName)
        return this
    }

    /**
     * Appends a new path to delete.
     *
     * @param childName the pathname to be deleted
     * @return the FirebaseQueryBuilder
     */
    fun deleteChild(childName: String): FirebaseQueryBuilder {
        deletePath.add(childName)
        return this
    }

    /**
     * Append a new path to the map of paths to write to.
     *
     * @param toPath the path to where the data should be written to
     * @param value value to write
     * @return the FirebaseQueryBuilder
     */
    fun write(toPath: String, value: JSON): FirebaseQueryBuilder {
        writes[toPath] = value
        return this
    }

    /**
     * Set the order by string.
     *
     * @param orderBy order by string
     * @return the FirebaseQueryBuilder
     */
    fun orderBy(orderBy: String): FirebaseQueryBuilder {
        this.orderBy = orderBy
        return this
    }

    /**
     * Set the equal to string.
     *
     * @param equalTo equal to string
     * @return the FirebaseQueryBuilder
     */
    fun equalTo(equalTo: String): FirebaseQueryBuilder {
        this.equalTo = equalTo
        return this
    }

    /**
     * Build the FirebaseQuery.
     *
     * @return the FirebaseQuery
     */
    fun build(): FirebaseQuery {
        // The argument order must match FirebaseQuery's constructor, which getFromRealtimeDatabase
        // also fills by position.
        return FirebaseQuery(
            readPath, readOnce, keepLocalCopy, bypassLocalCache, writes, deletePath, orderBy, equalTo
        )
    }

    companion object {
        /**
         * Create a new instance of the FirebaseQueryBuilder.
         *
         * @return the new FirebaseQueryBuilder
         */
        fun create(): FirebaseQueryBuilder {
            // The constructor is private, so create is the only way to obtain a builder.
            return FirebaseQueryBuilder()
        }
    }
}
