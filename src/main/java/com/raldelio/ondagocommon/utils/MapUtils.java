/*
 * Builds a HashMap from alternating key and value arguments; an odd count throws
 * ArrayIndexOutOfBoundsException, and the casts are unchecked.
 */
package com.raldelio.ondagocommon.utils;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

    public static <K, V> Map<K, V> newMap(Object... params) {

        Map<K, V> result = new HashMap<>();

        for(int i = 0; i < params.length; i += 2) {
            result.put((K) params[i], (V) params[i + 1]);
        }

        return result;
    }

}
