/*
 * An immutable value describing one outcome of a map object status refresh: its Type, an
 * OndagoError that may be null as equals and hashCode allow, whether the data came from the local
 * cache, and a lastUpdate long. Equality and hashing cover all four fields, so two events match
 * only when every field does.
 */
package com.raldelio.ondagocommon.map.model;

import com.raldelio.ondagocommon.error.OndagoError;

public class MapEvent {

    public enum Type {
        MAP_OBJECT_STATUS_REFRESH_SUCCEEDED_WITHOUT_WARNING, MAP_OBJECT_STATUS_REFRESH_SUCCEEDED_WITH_LOCAL_CACHE_WARNING_EXCEEDED, MAP_OBJECT_STATUS_REFRESH_FAILED
    }

    private final Type type;
    private final OndagoError error;
    private final boolean fromLocalCache;
    private final long lastUpdate;

    public MapEvent(Type type, OndagoError error, boolean fromLocalCache, long lastUpdate) {
        this.type = type;
        this.error = error;
        this.fromLocalCache = fromLocalCache;
        this.lastUpdate = lastUpdate;
    }

    public Type getType() {
        return this.type;
    }

    public OndagoError getError() {
        return this.error;
    }

    public boolean isFromLocalCache() {
        return this.fromLocalCache;
    }

    public long getLastUpdate() {
        return this.lastUpdate;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((error == null) ? 0 : error.hashCode());
        result = prime * result + (fromLocalCache ? 1231 : 1237);
        // Folds the long into an int as Long.hashCode does; for example, lastUpdate 2^32 + 5 gives
        // 5 ^ 1 = 4.
        result = prime * result + (int) (lastUpdate ^ (lastUpdate >>> 32));
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        MapEvent other = (MapEvent) obj;
        if (error == null) {
            if (other.error != null) {
                return false;
            }
        } else if (!error.equals(other.error)) {
            return false;
        }
        if (fromLocalCache != other.fromLocalCache) {
            return false;
        }
        if (lastUpdate != other.lastUpdate) {
            return false;
        }
        // Enum constants are singletons, so identity comparison is enough.
        if (type != other.type) {
            return false;
        }
        return true;
    }
}
