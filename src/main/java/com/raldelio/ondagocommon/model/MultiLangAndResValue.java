package com.raldelio.ondagocommon.model;

import java.io.Serializable;
import java.util.Set;

/**
 * Two-level lookup: the outer key is the language code, the inner key is the image resolution such
 * as "2x".
 */
@Deprecated
public class MultiLangAndResValue<TYPE extends Serializable> implements Serializable {

    private static final long serialVersionUID = 1L;
    // First level key = language, second level key = image resolution
    private MultiValue<MultiValue<TYPE>> values;

    public TYPE get(String languageCode, String imageResolution) {
        // 1. Get language specific values
        if (values == null) return null;
        // get with no fallback, so an unknown language yields the default, "en" or any language's
        // map rather than null.
        MultiValue<TYPE> langSpecificValues = values.get(languageCode);
        if (langSpecificValues == null) return null;

        // 2. Get Image-resolution specific value
        TYPE val = langSpecificValues.get(imageResolution, new MultiValue.NotFoundFallback<TYPE>() {
            @Override
            public TYPE getValue(String key, MultiValue<TYPE> multiValue) {
                // Try the next lower resolution (e.g. if 3x not found, then 2x and so forth)
                int currentResolution = Integer.parseInt(key.substring(0, key.indexOf("x")));
                if (currentResolution > 1) {
                    return multiValue.get(Integer.valueOf(currentResolution - 1) + "x", this);
                }
                return null;
            }
        });
        if (val != null) {
            return val;
        } else {
            // 3. Returns the "default" value for the given language code
            return langSpecificValues.get(imageResolution);
        }
    }

    public void set(String languageCode, String imageResolution, TYPE value) {
        if (values == null) {
            values = new MultiValue<MultiValue<TYPE>>();
        }
        // Exact lookup: rawGet would return the "default" language map for a new languageCode.
        MultiValue<TYPE> langSpecificValues = values.valuesByKey().get(languageCode);
        if (langSpecificValues == null) {
            langSpecificValues = new MultiValue<TYPE>();
            values.set(languageCode, langSpecificValues);
        }
        langSpecificValues.set(imageResolution, value);
    }

    /**
     * values is null until the first set call.
     */
    public MultiValue<TYPE> getValuesForLocale(String languageCode) {
        return values.get(languageCode);
    }
    
    public Set<String> localeSet() {
        return values.keySet();
    }



}
