/*
 * ArrayList-backed JSONList that holds strings, numbers, booleans, null, and nested JSONList or
 * JSONMap values. The List constructor wraps nested Maps and Lists recursively, while the varargs
 * constructor and the add methods store values as given. Typed getters return null when an element
 * has another type, though a bad index still throws. A shared recursive toString helper, which
 * also calls into SimpleJSONMap, renders JSON text, and toArray, toList and fromJSONList unwrap or
 * copy nested containers.
 */
package com.raldelio.ondagocommon.json;

import com.raldelio.ondagocommon.utils.NumberUtils;
import com.raldelio.tundra.utils.ObjectUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Deprecated
public class SimpleJSONList
        implements JSONList, Serializable {

    private static final long serialVersionUID = 1L;

    private List<Object> values = new ArrayList<Object>();

    public SimpleJSONList() {
    }

    /**
     * Stores each argument as is, with no wrapping of Maps or Lists; a single List argument
     * resolves to the List constructor instead.
     */
    public SimpleJSONList(final Object... values) {
        this();
        for (Object value : values) {
            this.values.add(value);
        }
    }

    /**
     * Wraps each Map element in a SimpleJSONMap and each List element in a SimpleJSONList,
     * recursing through those constructors; a null list yields an empty instance. Example: [1,
     * {a:2}, [3]] becomes 1, a SimpleJSONMap, and a SimpleJSONList holding 3.
     */
    public SimpleJSONList(final List<? extends Object> list) {
        this();
        if (list != null) {
            for (Object value : list) {
                if (value instanceof Map) {
                    values.add(new SimpleJSONMap((Map) value));
                } else if (value instanceof List) {
                    values.add(new SimpleJSONList((List) value));
                } else {
                    values.add(value);
                }
            }
        }
    }

    @Override
    public int size() {
        return values.size();
    }

    /**
     * Returns the stored element itself; an index outside 0..size()-1 throws from the backing
     * ArrayList.
     */
    @Override
    public Object get(int index) {
        return values.get(index);
    }

    /**
     * Strings come back as is, a JSONMap yields its "default" entry when that entry is a string,
     * and numbers go through NumberUtils.toString; booleans, null and other types give null.
     */
    @Override
    public String getString(int index) {
        Object value = get(index);
        if (value instanceof String) {
            return (String) value;
        } else if (value instanceof JSONMap) {
            value = ((JSONMap) value).get("default");
            if (value instanceof String) {
                return (String) value;
            }
        } else if (value instanceof Number) {
            return NumberUtils.toString((Number) value);
        }
        return null;
    }

    /**
     * Parses the getString text with a new SimpleDateFormat on each call, so a number is formatted
     * to text first; text that does not match the pattern, or a null string, gives null.
     */
    @Override
    public Date getDate(int index, String format) {
        DateFormat formatter = new SimpleDateFormat(format);
        String dateStr = getString(index);
        if (dateStr != null) {
            try {
                return formatter.parse(dateStr);
            } catch (ParseException e) {
            }
        }
        return null;
    }

    /**
     * Does no string parsing, unlike SimpleJSONMap.getNumber, so a numeric string gives null.
     */
    @Override
    public Number getNumber(int index) {
        Object value = get(index);
        if (value instanceof Number) {
            return (Number) value;
        }
        return null;
    }

    /**
     * Returns only elements already held as a JSONMap; a plain java.util.Map stored through add
     * stays unwrapped and gives null.
     */
    @Override
    public JSONMap getMap(int index) {
        Object value = get(index);
        if (value instanceof JSONMap) {
            return (JSONMap) value;
        }
        return null;
    }

    @Override
    public JSONList getList(int index) {
        Object value = get(index);
        if (value instanceof JSONList) {
            return (JSONList) value;
        }
        return null;
    }

    @Override
    public JSONList add(Object value) {
        values.add(value);
        return this;
    }

    @Override
    public JSONList addAll(Collection<?> values) {
        this.values.addAll(values);
        return this;
    }

    /**
     * Unlike the JSONList overload, this one does not check for a null array, so the loop throws
     * NullPointerException.
     */
    @Override
    public JSONList addAll(Object[] values) {
        for (Object value : values) {
            this.values.add(value);
        }
        return this;
    }

    /**
     * A null source leaves this list unchanged; elements are appended by reference, not copied.
     */
    @Override
    public JSONList addAll(JSONList values) {
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                add(values.get(i));
            }
        }
        return this;
    }

    @Override
    public Object remove(int index) {
        return values.remove(index);
    }

    /**
     * Removes the first element equal by equals() and returns the boxed boolean from
     * ArrayList.remove; an Integer argument reaches this overload, not remove(int).
     */
    @Override
    public Object remove(Object object) {
        return values.remove(object);
    }

    @Override
    public List<String> toStringList() {
        List<String> strings = new ArrayList<String>();
        for (Object obj : values) {
            strings.add(obj.toString());
        }
        return strings;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((values == null) ? 0 : values.hashCode());
        return result;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match, so a SimpleJSONList never equals another JSONList
        // implementation or a subclass, even with the same elements.
        if (getClass() != obj.getClass())
            return false;
        SimpleJSONList other = (SimpleJSONList) obj;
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
     * Backslashes, double quotes and newlines inside strings are escaped, e.g. a"b becomes "a\"b". Nested Simple
     * containers get four more spaces of indent unless compact. Example: [1,[2]] prints compact as
     * [1,[2]] and otherwise as "[\n1,\n    [\n    2\n    ]\n]".
     */
    String toString(String indent, boolean compact) {
        StringBuilder sb = new StringBuilder("[");
        if (values != null) {
            if (!compact) {
                sb.append("\n");
            }
            // Each element starts with this level's indent. Only Simple containers recurse with a
            // deeper indent; other JSONList or JSONMap types print their own toString.
            for (int i = 0; i < values.size(); i++) {
                sb.append(indent);
                Object value = values.get(i);
                if (value instanceof String) {
                    String val = (String) value;
                    val = val.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
                    sb.append("\"").append(val).append("\"");
                } else if (value instanceof Boolean) {
                    sb.append((Boolean) value ? "true" : "false");
                } else if (value instanceof SimpleJSONList) {
                    sb.append(((SimpleJSONList) value).toString(indent + (compact ? "" : "    "), compact));
                } else if (value instanceof SimpleJSONMap) {
                    sb.append(((SimpleJSONMap) value).toString(indent + (compact ? "" : "    "), compact));
                } else if (value == null) {
                    sb.append("null");
                } else {
                    sb.append(value.toString());
                }
                // A comma follows every element but the last. An empty list prints [] when compact
                // and "[\n]" otherwise.
                if (i + 1 < values.size()) {
                    sb.append(",");
                    if (!compact) {
                        sb.append("\n");
                    }
                } else if (!compact) {
                    sb.append("\n");
                }
            }
        }
        sb.append(indent).append("]");
        return sb.toString();
    }

    /**
     * Nested JSONList elements become Object arrays and JSONMap elements become plain Maps via
     * toMap, recursively; other values are shared. Example: [1, [2]] becomes an Object[] of 1 and
     * an Object[] holding 2.
     */
    @Override
    public Object[] toArray() {
        Object[] array = new Object[size()];
        for (int i = 0; i < size(); i++) {
            Object value = values.get(i);
            if (value instanceof JSONList) {
                array[i] = ((JSONList) value).toArray();
            } else if (value instanceof JSONMap) {
                array[i] = ((JSONMap) value).toMap();
            } else {
                array[i] = value;
            }
        }
        return array;
    }

    /**
     * Works like toArray, except that nested lists become java.util.Lists.
     */
    @Override
    public List<Object> toList() {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < size(); i++) {
            Object value = values.get(i);
            if (value instanceof JSONList) {
                list.add(((JSONList) value).toList());
            } else if (value instanceof JSONMap) {
                list.add(((JSONMap) value).toMap());
            } else {
                list.add(value);
            }
        }
        return list;
    }

    @Override
    public boolean isEmpty() {
        return values == null || values.size() == 0;
    }

    /**
     * Scans in order with ObjectUtils.areValuesEqual rather than List.contains, and stops at the
     * first match.
     */
    @Override
    public boolean contains(Object value) {
        for (int i = 0; i < size(); i++) {
            if (ObjectUtils.areValuesEqual(get(i), value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        values.clear();
    }

    /**
     * Returns the backing list's own iterator, so Iterator.remove changes this list.
     */
    @Override
    public Iterator<Object> iterator() {
        if (values != null) {
            return values.iterator();
        }
        return null;
    }

    /**
     * Builds a new SimpleJSONList from any JSONList; a null source gives null. A shallow copy
     * shares every element. A deep copy recurses into nested JSONMap and JSONList values through
     * SimpleJSONMap.fromJSONMap and this method, and shares the rest. Example: deep-copying
     * [{a:1}] yields a new list holding a new map, so a put on the copy leaves the source
     * untouched.
     */
    public static JSONList fromJSONList(final JSONList sourceList, boolean shallowCopy) {
        if (sourceList == null) {
            return null;
        }
        JSONList copiedList = new SimpleJSONList();
        for (int i = 0; i < sourceList.size(); i++) {
            Object value = sourceList.get(i);
            if (!shallowCopy) {
                if (value instanceof JSONMap) {
                    copiedList.add(SimpleJSONMap.fromJSONMap((JSONMap) value, false));
                } else if (value instanceof JSONList) {
                    copiedList.add(fromJSONList((JSONList) value, false));
                } else {
                    copiedList.add(value);
                }
            } else {
                copiedList.add(value);
            }
        }

        return copiedList;
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public boolean isMap() {
        return false;
    }

}
