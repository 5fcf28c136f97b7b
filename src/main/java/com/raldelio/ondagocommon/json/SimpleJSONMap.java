/*
 * HashMap-backed JSONMap that reports changes. Each put, and each remove that drops a non-null
 * value, passes the key with its old and new values to notifyChanges. A ReentrantLock guards
 * writes and the snapshots taken by hashCode and toMap, and lock/unlock hand that same lock to
 * callers such as fromJSONMap; get and the typed getters read without it. The Map constructors and
 * fromMap wrap nested Maps and Lists into Simple containers.
 */
package com.raldelio.ondagocommon.json;

import com.raldelio.ondagocommon.reactive.ObservableObjectImpl;
import com.raldelio.ondagocommon.utils.NumberUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@Deprecated
public class SimpleJSONMap extends ObservableObjectImpl
        implements JSONMap, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The lock is reentrant, so a thread that already holds it through lock() can still call put
     * or remove on this map without deadlocking.
     */
    private Lock valuesLock = new ReentrantLock();
    /**
     * A HashMap, so keySet, toString and toMap follow hash order, not insertion order; null values
     * stay as entries.
     */
    private Map<String, Object> values = new HashMap<String, Object>();

    public SimpleJSONMap() {
    }

    /**
     * Takes key, value pairs with String keys and wraps Map and List values. Example: ("a", 1,
     * "b", aList) stores a=1 and b=a SimpleJSONList copy of aList.
     */
    public SimpleJSONMap(Object... keyValues) {
        this();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object value = keyValues[i + 1];
            if (value instanceof Map) {
                put(key, new SimpleJSONMap((Map) value));
            } else if (value instanceof List) {
                put(key, new SimpleJSONList((List) value));
            } else {
                put(key, value);
            }
        }
    }

    /**
     * Each entry goes through put, so it takes the lock and fires a notification; a null map
     * yields an empty instance.
     */
    public SimpleJSONMap(final Map<String, ? extends Object> map) {
        this();
        if (map != null) {
            for (String key : map.keySet()) {
                Object value = map.get(key);
                if (value instanceof Map) {
                    put(key, new SimpleJSONMap((Map) value));
                } else if (value instanceof List) {
                    put(key, new SimpleJSONList((List) value));
                } else {
                    put(key, value);
                }
            }
        }
    }

    /**
     * Static form of the Map constructor that returns the JSONMap type; a null map gives an empty
     * map, whereas fromJSONMap returns null for null.
     */
    public static JSONMap fromMap(Map<String, ?> map) {
        JSONMap jsonMap = new SimpleJSONMap();
        if (map != null) {
            for (String key : map.keySet()) {
                Object value = map.get(key);
                if (value instanceof Map) {
                    jsonMap.put(key, new SimpleJSONMap((Map) value));
                } else if (value instanceof List) {
                    jsonMap.put(key, new SimpleJSONList((List) value));
                } else {
                    jsonMap.put(key, value);
                }
            }
        }
        return jsonMap;
    }

    /**
     * Live view of the backing keys. Removing through it drops entries with no notification, so
     * fromJSONMap and removeAll copy it before use.
     */
    public Set<String> keySet() {
        return values.keySet();
    }

    /**
     * The old value is taken under the lock so the notification carries it. Observers are notified after the
     * unlock, so they never run while the lock is held.
     */
    public void put(String key, Object value) {
        valuesLock.lock();
        Object oldValue = values.put(key, value);
        valuesLock.unlock();
        notifyChanges(key, oldValue, value);
    }

    /**
     * Notifies only when a non-null value was removed, so removing an absent key, or a key mapped
     * to null, is silent.
     */
    public void remove(String field) {
        valuesLock.lock();
        Object value = values.remove(field);
        valuesLock.unlock();
        if (value != null) {
            notifyChanges(field, value, null);
        }
    }

    public void removeAll() {
        // Copies the keys first because remove changes the map during the loop; observers get one
        // notification per non-null value.
        List<String> keysToRemove = new ArrayList<String>(values.keySet());
        for (String key : keysToRemove) {
            remove(key);
        }
    }

    /**
     * The unchecked cast means a type mismatch surfaces as ClassCastException at the caller's
     * assignment; getValue does the same.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String field) {
        Object value = (T) values.get(field);
        return (T) value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String field) {
        return (T) values.get(field);
    }

    /**
     * Form-model setter routed through put, so it locks and notifies like any other write.
     */
    @Override
    public <T> void set(String field, T obj) {
        put(field, obj);
    }

    /**
     * Numbers are returned as stored. Strings try Integer.parseInt, then Double.parseDouble, and
     * text that parses as neither gives 0. Example: "42" gives Integer 42, "9999999999" gives
     * Double 9.999999999E9, and "abc" gives 0. Other types give null.
     */
    public Number getNumber(String field) {
        Object obj = get(field);
        if (obj != null) {
            if (obj instanceof Number) {
                return (Number) obj;
            } else if (obj instanceof String) {
                try {
                    return Integer.parseInt((String) obj);
                } catch (Exception e) {
                    try {
                        return Double.parseDouble((String) obj);
                    } catch (Exception ex) {
                        return 0;
                    }
                }
            }
        }
        return null;
    }

    public Float getFloat(String field) {
        Number number = getNumber(field);
        if (number != null) {
            return number.floatValue();
        }
        return null;
    }

    public Double getDouble(String field) {
        Number number = getNumber(field);
        if (number != null) {
            return number.doubleValue();
        }
        return null;
    }

    /**
     * Number.intValue truncates toward zero, so "4.5" gives 4 and -4.5 gives -4; a Double beyond
     * the int range clamps to Integer.MAX_VALUE or MIN_VALUE.
     */
    public Integer getInt(String field) {
        Number number = getNumber(field);
        if (number != null) {
            return number.intValue();
        }
        return null;
    }

    public Long getLong(String field) {
        Number number = getNumber(field);
        if (number != null) {
            return number.longValue();
        }
        return null;
    }

    /**
     * Follows the same rules as SimpleJSONList.getString: a string, a nested map's "default"
     * string, or a number formatted by NumberUtils; anything else gives null.
     */
    public String getString(String field) {
        Object obj = get(field);
        if (obj instanceof String) {
            return (String) obj;
        } else if (obj instanceof JSONMap) {
            obj = ((JSONMap) obj).get("default");
            if (obj instanceof String) {
                return (String) obj;
            }
        } else if (obj instanceof Number) {
            return NumberUtils.toString((Number) obj);
        }
        return null;
    }

    public Date getDate(String field, String format) {
        DateFormat formatter = new SimpleDateFormat(format);
        String dateStr = getString(field);
        if (dateStr != null) {
            try {
                return formatter.parse(dateStr);
            } catch (ParseException e) {
            }
        }
        return null;
    }

    public List<SimpleDateFormat> getDateFormats() {
        return null;
    }

    /**
     * Returns only values already stored as a JSONList; a raw java.util.List passed to put is not
     * wrapped and gives null.
     */
    public JSONList getList(String field) {
        if (get(field) instanceof JSONList) {
            return (JSONList) get(field);
        }
        return null;
    }

    public JSONMap getMap(String field) {
        if (get(field) instanceof JSONMap) {
            return (JSONMap) get(field);
        }
        return null;
    }

    /**
     * A string counts as true only when it is exactly "true" or "1", so "TRUE" or "yes" give
     * false; any other non-null value must already be a Boolean, since it is cast directly.
     */
    public Boolean getBoolean(String field) {
        Object obj = get(field);
        if (obj != null) {
            if (obj instanceof String) {
                if (obj.equals("true") || obj.equals("1")) {
                    return true;
                }
                return false;
            }
            return (Boolean) obj;
        }

        return null;
    }

    /**
     * Differs from hasField: a key mapped to null is a field but has no value.
     */
    public boolean hasValue(String field) {
        return get(field) != null;
    }

    public boolean hasField(String field) {
        return values.containsKey(field);
    }

    /**
     * Hashes a copy taken under the lock; equal contents give equal hashes, consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        valuesLock.lock();
        Map<String, Object> valuesCopy = new HashMap<String, Object>(values);
        valuesLock.unlock();
        result = prime * result + ((values == null) ? 0 : valuesCopy.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SimpleJSONMap other = (SimpleJSONMap) obj;
        if (values == null) {
            if (other.values != null)
                return false;
        } else if (!values.equals(other.values))
            return false;
        return true;
    }

    public String toString() {
        return toString("", false);
    }

    @Override
    public String toCompactString() {
        return toString("", true);
    }

    /**
     * Copies under the lock, then converts outside it, turning nested JSONLists into Lists and
     * JSONMaps into Maps, recursively. Example: {a:[1,{b:2}]} becomes a map whose a is a List of 1
     * and a Map with b=2.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        valuesLock.lock();
        Map<String, Object> valuesCopy = new HashMap<String, Object>(values);
        valuesLock.unlock();
        for (String key : new HashSet<String>(valuesCopy.keySet())) {
            Object value = valuesCopy.get(key);
            if (value instanceof JSONList) {
                map.put(key, ((JSONList) value).toList());
            } else if (value instanceof JSONMap) {
                map.put(key, ((JSONMap) value).toMap());
            } else {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * A missing key or a null value gives optValue, but a present string such as "no" gives false,
     * not optValue.
     */
    @Override
    public boolean getOptBoolean(String field, boolean optValue) {
        return getBoolean(field) == null ? optValue : getBoolean(field);
    }

    /**
     * Keys are written unescaped. Strings escape only backslashes, double quotes and newlines. An empty map prints as {}
     * when compact and as "{\n}" otherwise.
     */
    String toString(final String indent, boolean compact) {
        StringBuilder sb = new StringBuilder("{");
        if (values != null) {
            if (!compact) {
                sb.append("\n");
            }
            // Each key is fetched by index from a fresh keySet().toArray(), so the map must not
            // change while printing.
            for (int i = 0; i < keySet().size(); i++) {
                sb.append(indent);
                sb.append("\"").append(keySet().toArray()[i]).append("\":");
                Object value = get((String) keySet().toArray()[i]);
                if (value instanceof String) {
                    String val = (String) value;
                    val = val.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
                    sb.append("\"").append(val).append("\"");
                } else if (value instanceof Boolean) {
                    sb.append(((Boolean) value).booleanValue() ? "true" : "false");
                } else if (value instanceof SimpleJSONList) {
                    sb.append(((SimpleJSONList) value).toString(indent + (compact ? "" : "    "), compact));
                } else if (value instanceof SimpleJSONMap) {
                    sb.append(((SimpleJSONMap) value).toString(indent + (compact ? "" : "    "), compact));
                } else if (value == null) {
                    sb.append("null");
                } else {
                    sb.append(value.toString());
                }
                // A comma follows every entry but the last. Example: a map with a=1 prints {"a":1}
                // when compact and "{\n\"a\":1\n}" otherwise.
                if (i + 1 < keySet().size()) {
                    sb.append(",");
                    if (!compact) {
                        sb.append("\n");
                    }
                } else if (!compact) {
                    sb.append("\n");
                }
            }
        }
        sb.append(indent).append("}");
        return sb.toString();
    }

    @Override
    public boolean isEmpty() {
        return values == null || values.size() == 0;
    }

    /**
     * Copies any JSONMap into a new SimpleJSONMap; null gives null. A deep copy recurses into
     * nested JSONMap and JSONList values, while a shallow copy shares them.
     */
    public static JSONMap fromJSONMap(final JSONMap sourceJSONMap, boolean shallowCopy) {
        if (sourceJSONMap == null) {
            return null;
        }

        JSONMap copiedMap = new SimpleJSONMap();
        if (sourceJSONMap != null) {
            // Holding the source's lock while copying the keys keeps writers that take it, such as
            // put, from changing the key set mid-copy.
            sourceJSONMap.lock();
            String[] keys = new String[sourceJSONMap.keySet().size()];
            keys = sourceJSONMap.keySet().toArray(keys);
            sourceJSONMap.unlock();
            for (String key : keys) {
                Object value = sourceJSONMap.get(key);
                if (!shallowCopy) {
                    if (value instanceof JSONMap) {
                        copiedMap.put(key, fromJSONMap((JSONMap) value, false));
                    } else if (value instanceof JSONList) {
                        copiedMap.put(key, SimpleJSONList.fromJSONList((JSONList) value, false));
                    } else {
                        copiedMap.put(key, value);
                    }
                } else {
                    copiedMap.put(key, value);
                }
            }
        }

        return copiedMap;
    }

    /**
     * The other map's values overwrite by reference through put, and keys found only here stay.
     * Example: merging {b:3, c:4} into {a:1, b:2} gives {a:1, b:3, c:4}.
     */
    @Override
    public void mergeJSONMap(JSONMap jsonMap) {
        if (jsonMap != null) {
            for (String key: jsonMap.keySet()) {
                put(key, jsonMap.get(key));
            }
        }
    }

    /**
     * Takes the same lock that put, remove, hashCode and toMap use; each lock() must be matched by
     * unlock() on the same thread.
     */
    @Override
    public void lock() {
        valuesLock.lock();
    }

    @Override
    public void unlock() {
        valuesLock.unlock();
    }

    @Override
    public boolean isList() {
        return false;
    }

    @Override
    public boolean isMap() {
        return true;
    }

}
