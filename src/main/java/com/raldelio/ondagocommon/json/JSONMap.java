/*
 * String-keyed JSON object contract that is also a FormModelObject and an ObservableObject of
 * ObjectData. It offers typed getters, merging, conversion to a plain map, and explicit
 * lock/unlock so a caller can hold the map steady while it copies keys, as
 * SimpleJSONMap.fromJSONMap does.
 */
package com.raldelio.ondagocommon.json;

import com.raldelio.ondagocommon.controller.form.FormModelObject;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.ObservableObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Deprecated
public interface JSONMap extends JSON, FormModelObject, ObservableObject<ObjectData<?, ?>> {

    Set<String> keySet();

    void remove(String field);

    void removeAll();

    void put(String key, Object value);

    <T> T get(String key);

    <T> T getValue(String key);

    Number getNumber(String key);

    Integer getInt(String key);

    Float getFloat(String key);

    Double getDouble(String key);

    Long getLong(String key);

    String getString(String key);

    Date getDate(String key, String format);

    @Override
    List<SimpleDateFormat> getDateFormats();

    JSONList getList(String key);

    JSONMap getMap(String key);

    Boolean getBoolean(String key);

    /**
     * Returns the given default when the key holds no boolean value.
     */
    boolean getOptBoolean(String key, boolean defaultValue);

    boolean hasValue(String key);

    Map<String, Object> toMap();

    void mergeJSONMap(JSONMap map);

    void lock();

    void unlock();

    String toCompactString();

}
