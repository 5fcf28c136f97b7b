/*
 * Keeps an operation's id and type together with a JSON map of its other saved data, and acts as
 * that map by forwarding almost every JSONMap call to it. Both constructors write the id and type
 * into the map. That way the map returned by toJSONMap, which OperationManager saves, always
 * carries the two fields OperationManager reads back through the map constructor on reload. toMap
 * writes the stored id and type over whatever the map holds under those keys.
 */
package com.raldelio.ondagocommon.operation;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.reactive.ObjectData;
import com.raldelio.ondagocommon.reactive.Observable;
import com.raldelio.ondagocommon.reactive.Observer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OperationState implements JSONMap {

    /**
     * Keys under which id and type live in the saved map, and which the map constructor reads on
     * reload.
     */
    public static final String FIELD_OPERATION_ID = "operationId";
    public static final String FIELD_OPERATION_TYPE = "operationType";

    private final String operationId;
    private final String operationType;
    private final JSONMap json;

    /**
     * For a loaded map such as {operationId: "x", operationType: "t", ...}, id "x" and type "t"
     * are read and then written back into the same map.
     */
    public OperationState(JSONMap json) {
        this(
            json.getString(FIELD_OPERATION_ID),
            json.getString(FIELD_OPERATION_TYPE),
            json);
    }

    public OperationState(String operationId, String operationType, JSONMap json) {
        this.operationId = operationId;
        this.operationType = operationType;
        // After this line json is never null, since the field is final and only set here.
        this.json = json != null ? json : new SimpleJSONMap();

        // The caller's map object itself is modified, and any values already under these keys are
        // overwritten, including nulls when id or type is null.
        this.json.put(FIELD_OPERATION_ID, this.operationId);
        this.json.put(FIELD_OPERATION_TYPE, this.operationType);
    }

    public String getOperationId() {
        return operationId;
    }

    public String getOperationType() {
        return operationType;
    }

    /**
     * Returns the wrapped map itself, so changes to it change this state and what OperationManager
     * saves.
     */
    public JSONMap toJSONMap() {
        return this.json;
    }

    @Override
    public String toCompactString() {
        return this.json != null ? this.json.toCompactString() : null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash includes the map contents, so it changes whenever set, put or remove changes a
        // field; don't mutate an instance while it is a key in a hashed collection.
        result = prime * result + ((json == null) ? 0 : json.hashCode());
        result = prime * result + ((operationId == null) ? 0 : operationId.hashCode());
        result = prime * result + ((operationType == null) ? 0 : operationType.hashCode());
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
        OperationState other = (OperationState) obj;
        if (json == null) {
            if (other.json != null) {
                return false;
            }
        } else if (!json.equals(other.json)) {
            return false;
        }
        if (operationId == null) {
            if (other.operationId != null) {
                return false;
            }
        } else if (!operationId.equals(other.operationId)) {
            return false;
        }
        if (operationType == null) {
            if (other.operationType != null) {
                return false;
            }
        } else if (!operationType.equals(other.operationType)) {
            return false;
        }
        return true;
    }

    @Override
    public <T> void set(String fieldName, T fieldValue) {
        this.json.put(fieldName, fieldValue);
    }

    @Override
    public boolean hasField(String fieldName) {
        return this.json.hasField(fieldName);
    }

    @Override
    public void remove(String fieldName) {
        this.json.remove(fieldName);
    }

    @Override
    public void removeAll() {
        // Keys are copied first so removal doesn't change the set being iterated; the id and type
        // keys are removed from the map too.
        List<String> keySet = new ArrayList<>(this.json.keySet());
        for (String fieldName : keySet) {
            remove(fieldName);
        }
    }

    @Override
    public <T> T get(String fieldName) {
        return this.json.get(fieldName);
    }

    @Override
    public Set<String> keySet() {
        return this.json.keySet();
    }

    @Override
    public <T> T getValue(String fieldName) {
        return get(fieldName);
    }

    @Override
    public Number getNumber(String fieldName) {
        return this.json.getNumber(fieldName);
    }

    @Override
    public List<SimpleDateFormat> getDateFormats() {
        // Returns null instead of forwarding to the wrapped map.
        return null;
    }

    @Override
    public Float getFloat(String fieldName) {
        return this.json.getFloat(fieldName);
    }

    @Override
    public Double getDouble(String fieldName) {
        return this.json.getDouble(fieldName);
    }

    @Override
    public Integer getInt(String fieldName) {
        return this.json.getInt(fieldName);
    }

    @Override
    public Long getLong(String fieldName) {
        return this.json.getLong(fieldName);
    }

    @Override
    public String getString(String fieldName) {
        return this.json.getString(fieldName);
    }

    @Override
    public Date getDate(String fieldName, String format) {
        return this.json.getDate(fieldName, format);
    }

    @Override
    public JSONList getList(String fieldName) {
        return this.json.getList(fieldName);
    }

    @Override
    public JSONMap getMap(String fieldName) {
        return this.json.getMap(fieldName);
    }

    @Override
    public Boolean getBoolean(String fieldName) {
        return this.json.getBoolean(fieldName);
    }

    @Override
    public boolean getOptBoolean(String fieldName, boolean defaultVal) {
        return this.json.getOptBoolean(fieldName, defaultVal);
    }

    @Override
    public boolean hasValue(String fieldName) {
        return this.json.hasValue(fieldName);
    }

    @Override
    public boolean isMap() {
        return true;
    }

    @Override
    public boolean isList() {
        return false;
    }

    @Override
    public Map<String, Object> toMap() {
        // The stored id and type are put back even if they were changed or removed in the map, so
        // the result always has both keys.
        Map<String, Object> fields = this.json.toMap();
        fields.put(FIELD_OPERATION_ID, this.operationId);
        fields.put(FIELD_OPERATION_TYPE, this.operationType);
        return fields;
    }

    @Override
    public void mergeJSONMap(JSONMap source) {
        this.json.mergeJSONMap(source);
    }

    @Override
    public Observable<ObjectData<?, ?>> subscribe(Observer<ObjectData<?, ?>> observer) {
        return this.json.subscribe(observer);
    }

    @Override
    public Observable<ObjectData<?, ?>> unsubscribe(Observer<ObjectData<?, ?>> observer) {
        return this.json.unsubscribe(observer);
    }

    @Override
    public Observable<ObjectData<?, ?>> unsubscribeAll() {
        return this.json.unsubscribeAll();
    }

    @Override
    public Observable<ObjectData<?, ?>> filter(Observable.FilterFunction<ObjectData<?, ?>> function) {
        return this.json.filter(function);
    }

    @Override
    public void lock() {
        // Nothing to do
    }

    @Override
    public void unlock() {
        // Nothing to do
    }

    @Override
    public boolean isEmpty() {
        return this.json.isEmpty();
    }

    @Override
    public void put(String key, Object object) {
        this.json.put(key, object);
    }
}
