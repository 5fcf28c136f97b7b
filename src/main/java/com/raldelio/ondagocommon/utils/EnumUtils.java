/*
 * Maps a string to an enum constant, ignoring surrounding spaces and letter case, and returns null
 * on null input or no match.
 */
package com.raldelio.ondagocommon.utils;

public class EnumUtils
{
    public static <T extends Enum<T>> T getEnumFromString(Class<T> c, String string)
    {
        if( c != null && string != null )
        {
            try
            {
                return Enum.valueOf(c, string.trim().toUpperCase());
            }
            catch(IllegalArgumentException ignored) { }
        }

        return null;
    }
}
