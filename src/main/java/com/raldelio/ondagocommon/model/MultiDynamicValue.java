/*
 * Defers filling a localized string until first use: the first call to any overridden method
 * stores the DynamicValue's result as the default entry, once.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.json.SimpleJSONMap;

public class MultiDynamicValue extends MultiValue<String> {

    private final DynamicValue dynamicValue;
    private boolean processed = false;
    
    public MultiDynamicValue(DynamicValue dynamicValue) {
        this.dynamicValue = dynamicValue;
    }

    @Override
    public String get(String key, NotFoundFallback<String> fallback) {
        processDynamicValueIfRequired();
        return super.get(key, fallback);
    }

    @Override
    public void set(String key, String value) {
        // Processing first keeps an explicit set of the default key from being overwritten later
        // by the lazy value.
        processDynamicValueIfRequired();
        super.set(key, value);
    }

    @Override
    public boolean equals(Object obj) {
        processDynamicValueIfRequired();
        // The other side is processed too, so two lazy instances compare filled maps.
        if (obj instanceof MultiDynamicValue) {
            ((MultiDynamicValue) obj).processDynamicValueIfRequired();
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        processDynamicValueIfRequired();
        return super.hashCode();
    }

    @Override
    public String toString() {
        processDynamicValueIfRequired();
        return super.toString();
    }

    @Override
    public SimpleJSONMap toJSONMap() {
        processDynamicValueIfRequired();
        return super.toJSONMap();
    }
    
    /**
     * keySet, values, rawGet, isEmpty and valuesByKey bypass this, so until an overridden method
     * runs they see no dynamic default.
     */
    private void processDynamicValueIfRequired() {
        if (!processed) {
            if (dynamicValue != null) {
                setDefaultValue(dynamicValue.getValue());
            }
            // Set even when dynamicValue is null, so getValue runs at most once.
            processed = true;
        }
    }

}
