package com.raldelio.ondagocommon.navigation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used to produce a URL from an existing URL and a list of mapping.
 * Uses format from a source URL to a destination URL
 * Example:
 * - source file that will be used with a mapping from file:/android_asset/ to https://foo.bar
 *   - file:/android_asset/foo  => https://foo.bar/foo
 * Or reverse:
 * - source file that will be used with a mapping from https://foo.bar to file:/android_asset/
 *   - https://foo.bar/foo => file:/android_asset/foo
 */
@Deprecated
public class DeepLinkingTransformer implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, String> mapping;

    public DeepLinkingTransformer() {
        this(null);
    }

    /**
     * The given map is stored as is, not copied. addMapping then writes into the caller's map, and
     * serialization needs it to be serializable.
     */
    public DeepLinkingTransformer(Map<String, String> mapping) {
        this.mapping = mapping;
    }

    /**
     * The map is created on first use. Returns this so calls can be chained.
     */
    public DeepLinkingTransformer addMapping(String from, String to) {
        if (this.mapping == null) {
            this.mapping = new HashMap<String, String>();
        }
        this.mapping.put(from, to);

        return this;
    }

    /**
     * Keys are regular expressions and values are replacement strings, so '.' in a key matches any
     * character. HashMap order decides which overlapping mapping runs first.
     */
    public String apply(String url) {
        if (url == null) {
            return null;
        }

        String newUrl = url;
        if (this.mapping != null) {
            for (String key : mapping.keySet()) {
                newUrl = newUrl.replaceAll(key, mapping.get(key));
            }
        }


        return newUrl;
    }

    /**
     * The roles are swapped: values become the regex patterns and keys the replacements. A '$' or
     * '\' in a key is special here.
     */
    public String reverse(String url) {
        if (url == null) {
            return null;
        }

        String newUrl = url;
        if (this.mapping != null) {
            List<String> keys = new ArrayList<>(mapping.keySet());
            Collections.reverse(keys);
            for (String key : keys) {
                newUrl = newUrl.replaceAll(mapping.get(key), key);
            }
        }


        return newUrl;
    }
}
