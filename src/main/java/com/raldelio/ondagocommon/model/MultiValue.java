package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONable;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.resource.TextResource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The multivalue is used to store values with different conditions or keys
 * 
 * The value will be setup as a map of all possible values for different languages (language code) 
 * or other keys. (e.g "af_ZA")
 * 
 * It supports default values. It first returns the value associated to the given key.
 * Otherwise it will return the "default" value if there is one. If not available it will
 * return the value corresponding to English (en) language code. If not available it will
 * return the first value you can find.
 * 
 * Can be built from a TextResource.
 *
 * @param <TYPE>
 */
@Deprecated
public class MultiValue<TYPE extends Serializable> implements Serializable {
    
    /**
     * Called only when the key has no stored value. It receives the map itself so it can retry
     * with another key.
     */
    public static interface NotFoundFallback<TYPE extends Serializable> extends Serializable {
        TYPE getValue(String key, MultiValue<TYPE> multiValue);
    }

   private static final long serialVersionUID = 1L;
   
   /**
    * Reserved key for the default value. values() and toJSONMap() leave it out when other keys
    * exist.
    */
   public static final String DEFAULT = "default";

   private java.util.Map<String,TYPE> valuesByKey = new HashMap<String,TYPE>();

   @Override
   public int hashCode() {
       final int prime = 31;
       int result = 1;
       result = prime * result + ((valuesByKey == null) ? 0 : valuesByKey.hashCode());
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
       MultiValue<?> other = (MultiValue<?>) obj;
       if (valuesByKey == null) {
           if (other.valuesByKey != null)
               return false;
       } else if (!valuesByKey.equals(other.valuesByKey))
           return false;
       return true;
   }

   public MultiValue() {
   }
   
   /**
    * Set the default value only
    */
   public MultiValue(TYPE defaultValue) {
       this();
       setDefaultValue(defaultValue);
   }
   
   /**
    * Entries are copied through get, so an "" entry receives another non-empty value. Values are
    * shared, not cloned.
    */
   public MultiValue(MultiValue<TYPE> multiValue) {
       this();
       if (multiValue != null) {
           for (String key : multiValue.keySet()) {
               set(key, multiValue.get(key));
           }
       }
   }

   public MultiValue(JSONMap jsonMap) {
       this();
       for (String key : jsonMap.keySet()) {
           set(key, (TYPE) jsonMap.get(key));
       }
   }

   
   /**
    * Only "en" and "fr" are taken. A null result leaves that key absent, since set removes on
    * null.
    */
   public MultiValue(TextResource textResource) {
       this();
       set("en", (TYPE) textResource.get("en"));
       set("fr", (TYPE) textResource.get("fr"));
   }
   
   /**
    * A null value removes the key, so later get calls for it fall back.
    */
   public void set(String key, TYPE value) {
       if (value != null) {
           valuesByKey.put(key, value);
       } else {
           valuesByKey.remove(key);
       }
   }
   
   /**
    * Unlike set, this stores null as given. get treats a stored null like a missing key.
    */
   public void setDefaultValue(TYPE value) {
       valuesByKey.put(DEFAULT, value);
   }
   
   public TYPE getDefaultValue() {
       return get(DEFAULT);
   }

   /**
    * Return the value for the given key. If the value is not found then returns
    * a fallback value.
    * The fallback value is first looked for in "default" and then in the "en" attribute.
    */
    public TYPE get(String key) {
        return get(key, null);
    }
    
    /**
     * Lookup order: exact key, then the fallback if given, otherwise default, "en", then any
     * entry. An "" value is swapped for the first non-empty value in HashMap order, which is
     * unspecified. If all values are "", it stays "".
     */
    public TYPE get(String key, NotFoundFallback<TYPE> fallback) {
        TYPE retValue = valuesByKey.get(key);
        if (retValue == null) {
            if (fallback != null) {
                retValue = fallback.getValue(key, this);
            } else {
                retValue = getDefaultFallbackValue();
            }
        } else if (retValue instanceof String && "".equals(retValue)) {
            // If language is set to "" for some reason, find a valid one to return.
            for (TYPE value : valuesByKey.values()) {
                if (!"".equals(value)) {
                    retValue = value;
                    break;
                }
            }
        }
        return retValue;
    }

   /**
    * Only "default" is tried. There is no "en" or any-entry fallback and no "" handling.
    */
   public TYPE rawGet(String key) {
       TYPE retValue = valuesByKey.get(key);
       if (retValue == null) {
           retValue = valuesByKey.get(DEFAULT);
       }
       return retValue;
   }

   /**
    * Live view of the map's keys. Removing from it removes entries.
    */
   public Set<String> keySet() {
       return valuesByKey.keySet();
   }
   
   public Collection<TYPE> values() {
       // Skips "default" unless it is the only non-null entry. For example, {default:A, en:B}
       // gives [B], and {default:A} gives [A].
       if (valuesByKey.get(DEFAULT) == null || valuesByKey.size() > 1) {
           List<TYPE> retList = new ArrayList<TYPE>();
           for (String key : valuesByKey.keySet()) {
               if (!DEFAULT.equals(key)) {
                   retList.add(valuesByKey.get(key));
               }
           }
           return retList;
       } else {
           return valuesByKey.values();
       }
   }
   
   /**
    * Exposes the backing map. Writes here bypass set's null-removal rule.
    */
   public java.util.Map<String,TYPE> valuesByKey() {
       return valuesByKey;
   }
   
   /**
    * Use with caution: will also return the default value!
    */
   @Override
   public String toString() {
       return valuesByKey.toString();
   }

   /**
    * True when every stored value is null or an empty string.
    */
   public boolean isEmpty() {
       if (valuesByKey.isEmpty()) {
           return true;
       }
       for (TYPE value : valuesByKey.values()) {
           if (value != null && (!(value instanceof String) || !((String) value).isEmpty())) {
               return false;
           }
       }
       return true;
   }

   public SimpleJSONMap toJSONMap() {
       java.util.Map<String,Object> retMap = new HashMap<String,Object>();
       for (String key : valuesByKey.keySet()) {
           Object val = valuesByKey.get(key);
           if (val instanceof JSONable) {
               retMap.put(key, ((JSONable) val).toJSONCompatibleValue());
           } else {
               retMap.put(key, val);
           }
       }
       // "default" is dropped whenever another key exists, so {default:A, en:B} is exported as
       // {en:B}.
       if (retMap.keySet().size() > 1) {
           retMap.remove(DEFAULT);
       }
       return new SimpleJSONMap(retMap);
   }
   
   /**
    * Non-MultiValue input becomes the default entry via toString. MultiValue entries go through
    * get, so "" entries take another value.
    */
   public static MultiValue<String> toStringMultiValue(Object value) {
       if (value == null) {
           return null;
       }
       MultiValue<String> retMultiValue = null;
       if (value instanceof MultiValue<?>) {
           retMultiValue = new MultiValue<String>();
           MultiValue<?> objMultiValue = (MultiValue<?>) value;
           for (String key : objMultiValue.keySet()) {
               Object objVal = objMultiValue.get(key);
               String val = (objVal != null ? objVal.toString() : null);
               if (val != null) {
                   retMultiValue.set(key, val);
               }
           }
       } else {
           return new MultiValue<String>(value.toString());
       }
       return retMultiValue;
   }

/**
    * Should be used to update all entries when the value is a complex class
    * that needs to be transformed.
    */
    public static interface MultiValueUpdater<TYPE> {
        public TYPE update(String key, TYPE currentValue);
    }

    /**
     * The updater receives each value as returned by get, with "" replaced, and its result is
     * stored with set's null-removal rule.
     */
    public void updateAllValues(MultiValueUpdater<TYPE> multiValueUpdater) {
        if (multiValueUpdater != null) {
            Iterator<String> keyIter = new ArrayList<String>(keySet()).iterator();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
               TYPE currentVal = get(key);
                TYPE updatedValue = multiValueUpdater.update(key, currentVal);
                set(key, updatedValue);
            }
        }
    }

   /**
    * Order is "default", then "en", then whatever key the HashMap iterates first. Returns null
    * when the map is empty.
    */
   private TYPE getDefaultFallbackValue() {
       TYPE retValue = null;
       retValue = valuesByKey.get(DEFAULT);
       if (retValue == null) {
           // If no default value, return the English
           retValue = valuesByKey.get("en");
           if (retValue == null) {
               // Try to get any value, it doesn't matter which
               Iterator<String> iter = valuesByKey.keySet().iterator();
               if (iter.hasNext()) {
                   retValue = valuesByKey.get(iter.next());
               }
           }
       }
       return retValue;
   }

}
