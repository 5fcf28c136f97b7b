/*
 * Indexed JSON array contract with typed element getters, adders that return the list for
 * chaining, removal by index or by value, and conversion to plain Java lists, arrays and string
 * lists; it can also be iterated over its raw elements.
 */
package com.raldelio.ondagocommon.json;

import java.util.Collection;
import java.util.Date;
import java.util.List;

@Deprecated
public interface JSONList extends JSON, Iterable<Object> {

    int size();

    <T> T get(int index);

    String getString(int index);

    Date getDate(int index, String format);

    Number getNumber(int index);

    JSONMap getMap(int index);

    JSONList getList(int index);

    JSONList add(Object value);

    JSONList addAll(Collection<?> values);

    JSONList addAll(Object[] values);

    JSONList addAll(JSONList values);

    Object remove(int index);

    Object remove(Object object);

    List<String> toStringList();

    Object[] toArray();

    List<Object> toList();

    String toCompactString();

    boolean contains(Object value);

    void clear();
}
