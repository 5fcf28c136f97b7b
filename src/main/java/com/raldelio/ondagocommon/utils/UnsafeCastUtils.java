package com.raldelio.ondagocommon.utils;

public final class UnsafeCastUtils {

    /**
     * Forcefully cast an object to a given type
     * @param obj object to cast
     * @param <T> generic type to return
     * @return object cast to generic type
     */
    @SuppressWarnings("unchecked")
    public static <T> T cast(Object obj){
        // Unchecked: a wrong T fails with ClassCastException only where the result is used as T.
        return (T)obj;
    }
}
