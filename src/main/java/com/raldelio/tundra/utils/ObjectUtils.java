/*
 * Null-aware equality: two nulls are equal, otherwise the first object's equals decides.
 */
package com.raldelio.tundra.utils;

@Deprecated
public final class ObjectUtils
{
    private ObjectUtils()
    {

    }

    public static boolean areValuesEqual(Object obj1, Object obj2)
    {
        return (obj1 == null && obj2 == null) || (obj1 != null && obj1.equals(obj2));
    }
}
