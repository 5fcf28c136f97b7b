/*
 * Reads and writes values inside nested JSON maps and lists addressed by dot-separated paths such
 * as "items.0.name", where a numeric segment indexes a list. getValueFromJSON splits the path and
 * walks it through getAnnotationValue recursively. setValueInJSON resolves every segment but the
 * last the same way, then stores the value into the container it reached.
 */
package com.raldelio.ondagocommon.utils;

import com.raldelio.ondagocommon.json.JSON;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;

import java.util.Arrays;

public class DotAnnotationUtils
{
    @SuppressWarnings("unchecked")
    public static <T> T getValueFromJSON(String dotAnnotation, JSON json)
    {
        if(json == null || dotAnnotation == null)
        {
            return null;
        }

        // A path made only of dots splits to an empty array, and is then looked up as one literal
        // key.
        String[] splits = dotAnnotation.split("\\.");
        if(splits.length > 0)
        {
            return getAnnotationValue(0, splits, json);
        }
        else if(splits.length == 0)
        {
            return getAnnotationValue(0, new String[] { dotAnnotation }, json);
        }

        return  null;
    }

    public static void setValueInJSON(String dotAnnotation, JSON json, Object value)
    {
        if(json == null || dotAnnotation == null)
        {
            return;
        }


        String[] splits = dotAnnotation.split("\\.");
        if(splits.length > 0)
        {
            // For "a.b.c" the parent path is "a.b"; for a single segment it is empty, and the
            // value goes straight into json.
            String[] subSplits = Arrays.copyOfRange(splits, 0, splits.length-1);

            if(subSplits.length != 0)
            {
                json = DotAnnotationUtils.<JSON>getAnnotationValue(0, subSplits, json);
            }

            if(json == null)
            {
                return;
            }

            if(  json instanceof JSONMap)
            {
                JSONMap map = (JSONMap)json;
                map.put(splits[splits.length-1], value);
            }
            else if(json instanceof JSONList)
            {
                JSONList list = (JSONList)json;
                // On a list, the last segment is not used as an index; the value is appended.
                list.add(value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T getAnnotationValue(int startIndex, String[] splits, JSON json)
    {
        Object value = null;

        if(startIndex < splits.length)
        {
            String name = splits[startIndex];

            if(json.isMap())
            {
                JSONMap jsonMap = (JSONMap) json;

                value = jsonMap.get(name);
            }
            else if(json.isList())
            {
                try
                {
                    int idx = Integer.parseInt(name);
                    if(json.isList())
                    {
                        JSONList jsonList = (JSONList) json;
                        // Negative or out-of-range indexes leave value null instead of throwing.
                        if(idx >= 0 && jsonList.size() > idx)
                        {
                            value = jsonList.get(idx);
                        }
                    }
                }
                catch (NumberFormatException ignored)
                {
                    // A non-numeric key on a list resolves to no value
                }
            }

        }

        if(value != null)
        {
            // Recursion goes on only while segments remain; a null at any level ends the walk with
            // null. For "items.0.name", "items" gives a list, "0" gives its first element, and
            // "name" is read from that map.
            if(startIndex < splits.length-1 && value instanceof JSON)
            {
                return (T)getAnnotationValue(startIndex + 1, splits, (JSON)value);
            }

            return (T)value;
        }

        return null;
    }
}
