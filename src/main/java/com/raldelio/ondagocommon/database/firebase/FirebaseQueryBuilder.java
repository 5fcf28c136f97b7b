package com.raldelio.ondagocommon.database.firebase;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.json.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A builder class for a <code>FirebaseQuery</code> class.
 */
@Deprecated
public class FirebaseQueryBuilder {

    /**
     * Defaults when a setter is never called: keep listening, keep a local copy, use the cache,
     * and no path, writes, ordering or filter.
     */
    private boolean readOnce = false;
    private boolean keepLocalCopy = true;
    private boolean bypassLocalCache = false;
    private List<String> readPath = new ArrayList<>();
    private HashMap<String, JSON> writes = new HashMap<>();
    private List<String> deletePath = new ArrayList<>();
    private String orderBy;
    private String equalTo;

    /**
     * Instances come only from create().
     */
    private FirebaseQueryBuilder() { }


    /**
     * Sets whether the request should read only once or keep listening for changes.
     * @param readOnce <code>true</code> for read once, <code>false</code> for read and listen.
     * @return This builder for chained calls.
     */
    public FirebaseQueryBuilder readOnce(boolean readOnce) {
        this.readOnce = readOnce;
        return this;
    }

    /**
     * Sets whether a local copy should be kept or not.
     * @param keepLocalCopy <code>true</code> for keeping a local copy, <code>false</code> otherwise.
     * @return This builder for chained calls.
     */
    public FirebaseQueryBuilder keepLocalCopy(boolean keepLocalCopy) {
        this.keepLocalCopy = keepLocalCopy;
        return this;
    }

    /**
     * Sets whether any local cache should be bypassed in favor of the database on the server.
     * @param bypassLocalCache <code>true</code> for bypassing the cache, <code>false</code> otherwise.
     * @return This builder for chained calls.
     */
    public FirebaseQueryBuilder bypassLocalCache(boolean bypassLocalCache) {
        this.bypassLocalCache = bypassLocalCache;
        return this;
    }

    /**
     * Sets the read path from the given user's data.
     * @param user The user for which the data are read.
     * @return This builder for chained calls.
     */
    public FirebaseQueryBuilder readForUser(AuthenticatedUser user) {
        // A null user leaves the read path unchanged. Otherwise "users" and then the UID are
        // appended after any children already added.
        if (user != null) {
            return readChild("users").readChild(user.getUID());
        }
        return this;
    }

    /**
     * Appends the given child to the read path.
     * @param child A String value representing the new child to append. Will be ignored if <code>null</code>.
     * @return This builder for chained calls.
     */
    public FirebaseQueryBuilder readChild(String child) {
        // Null children are skipped, so they never appear as elements of the path.
        if (child != null) readPath.add(child);
        return this;
    }

    /**
     * Appends the given child to the path of the item which should be deleted.
     * @param child A String value representing the child to append. Will be ignored if <code>null</code>.
     * @return This builder for chained calls.
     */
    public FirebaseQueryBuilder deleteChild(String child) {
        if (child != null) deletePath.add(child);
        return this;
    }

    /**
     * Sets a key-value pair to write.
     * @param key The key to write the value to.
     * @param value The value to write.
     * @return This builder for chained calls.
     */
    public FirebaseQueryBuilder write(String key, JSON value) {
        // A repeated key replaces the earlier value. Neither the key nor the value is checked for
        // null.
        writes.put(key, value);
        return this;
    }

    /**
     * Sets the orderBy rule.
     * @param orderBy String value.
     * @return This builder for chained calls.
     */
    public FirebaseQueryBuilder orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /**
     * Sets the equalTo filtering clause.
     * @param equalTo A String value or <code>null</code>.
     * @return This builder for chained calls.
     */
    public FirebaseQueryBuilder equalTo(String equalTo) {
        this.equalTo = equalTo;
        return this;
    }

    /**
     * Builds the <code>FirebaseQuery</code> with values set in this builder.
     * @return The newly created <code>FirebaseQuery</code> instance.
     */
    public FirebaseQuery build() {
        // Passes this builder's own lists and map, not copies. Any call on this builder after
        // build() also changes the query already built, and two build() calls share the same
        // collections.
        return new FirebaseQuery(readPath, readOnce, keepLocalCopy, bypassLocalCache, writes, deletePath,
                orderBy, equalTo);
    }

    public static FirebaseQueryBuilder create() { return new FirebaseQueryBuilder(); }
}
