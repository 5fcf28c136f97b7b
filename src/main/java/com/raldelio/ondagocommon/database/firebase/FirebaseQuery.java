package com.raldelio.ondagocommon.database.firebase;

import com.raldelio.ondagocommon.json.JSON;

import java.util.List;
import java.util.Map;

/**
 * A class holding informations about a call to Firebase Realtime Database.<br/>
 * A request can read, write or delete data, and the read result can be ordered and filtered.
 */
@Deprecated
public class FirebaseQuery {

    /**
     * The path of the data to read.
     */
    private final List<String> readPath;
    /**
     * Whether to read only once or keep listening.
     */
    private final boolean readOnce;
    /**
     * Whether to keep a local database copy or not.
     */
    private final boolean keepLocalCopy;
    /**
     * If <code>true</code>, any local caches will be bypassed and the data will be requested directly
     * from the server. If <code>false</code>, if a local copy was kept, it may be used instead.
     */
    private final boolean bypassLocalCache;
    /**
     * A <code>Map</code> of values to write or an empty one if no value should be written.
     */
    private final Map<String, JSON> writes;
    /**
     * The list of path elements representing the child to delete.
     */
    private final List<String> deletePath;
    /**
     * If filtering is used, the ordering key.
     */
    private final String orderBy;
    /**
     * If filtering is used, the optional filtering value.
     */
    private final String equalTo;

    /**
     * Stores the given list and map references as they are, with no copy and no null check.
     * Changes made to them later through the builder show up in this query.
     */
    public FirebaseQuery(List<String> readPath, boolean readOnce, boolean keepLocalCopy,
                         boolean bypassLocalCache, Map<String, JSON> writes, List<String> deletePath,
                         String orderBy, String equalTo) {
        this.readPath = readPath;
        this.readOnce = readOnce;
        this.keepLocalCopy = keepLocalCopy;
        this.bypassLocalCache = bypassLocalCache;
        this.writes = writes;
        this.deletePath = deletePath;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    /**
     * @return The read path.
     */
    public List<String> getReadPath() {
        return readPath;
    }

    /**
     * @return Whether read once is in place or listening must be kept.
     */
    public boolean isReadOnce() {
        return readOnce;
    }

    /**
     * Returns whether a local copy should be kept.
     * @return A boolean value.
     */
    public boolean isKeepLocalCopy() {
        return keepLocalCopy;
    }

    /**
     * Returns whether local cache must be bypassed.
     * @return A boolean value.
     */
    public boolean isBypassLocalCache() {
        return bypassLocalCache;
    }

    /**
     * Returns the values to write to the database.
     * @return A <code>Map</code> of values to write. Will be empty if no value should be written.
     */
    public Map<String, JSON> getWrites() {
        return writes;
    }

    /**
     * Returns the list of path elements representing the child to delete.
     * @return A <code>List</code> of path elements. Will be empty if no child should be deleted.
     */
    public List<String> getDeletePath() {
        return deletePath;
    }

    /**
     * Returns the ordering keys if any.
     * @return A String value representing the order by clause.
     */
    public String getOrderBy() {
        return orderBy;
    }

    /**
     * Returns the filtering value if any.
     * @return A String value representing the equalTo clause.
     */
    public String getEqualTo() {
        return equalTo;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal queries always hash alike.
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        final int prime = 31;
        int result = 1;
        result = prime * result + (bypassLocalCache ? 1231 : 1237);
        result = prime * result + ((deletePath == null) ? 0 : deletePath.hashCode());
        result = prime * result + ((equalTo == null) ? 0 : equalTo.hashCode());
        result = prime * result + (keepLocalCopy ? 1231 : 1237);
        result = prime * result + ((orderBy == null) ? 0 : orderBy.hashCode());
        result = prime * result + (readOnce ? 1231 : 1237);
        result = prime * result + ((readPath == null) ? 0 : readPath.hashCode());
        result = prime * result + ((writes == null) ? 0 : writes.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Same instance returns true at once, before any field is compared.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass is never equal to a FirebaseQuery.
        if (getClass() != obj.getClass()) {
            return false;
        }
        FirebaseQuery other = (FirebaseQuery) obj;
        if (bypassLocalCache != other.bypassLocalCache) {
            return false;
        }
        // A null field equals only another null. A null list is not equal to an empty list, even
        // though both mean nothing to delete.
        if (deletePath == null) {
            if (other.deletePath != null) {
                return false;
            }
        } else if (!deletePath.equals(other.deletePath)) {
            return false;
        }
        if (equalTo == null) {
            if (other.equalTo != null) {
                return false;
            }
        } else if (!equalTo.equals(other.equalTo)) {
            return false;
        }
        if (keepLocalCopy != other.keepLocalCopy) {
            return false;
        }
        if (orderBy == null) {
            if (other.orderBy != null) {
                return false;
            }
        } else if (!orderBy.equals(other.orderBy)) {
            return false;
        }
        if (readOnce != other.readOnce) {
            return false;
        }
        // List.equals is order-sensitive, so the same path elements in another order make a
        // different query.
        if (readPath == null) {
            if (other.readPath != null) {
                return false;
            }
        } else if (!readPath.equals(other.readPath)) {
            return false;
        }
        // Map.equals ignores insertion order but compares every JSON value with its own equals.
        if (writes == null) {
            if (other.writes != null) {
                return false;
            }
        } else if (!writes.equals(other.writes)) {
            return false;
        }
        return true;
    }
}
