/*
 * Turns JSON text into a JSONList or JSONMap, and turns those back into strings.
 */
package com.raldelio.ondagocommon.json;

@Deprecated
public interface JSONParser {

    JSONList parseArray(String jsonString);

    JSONMap parseObject(String jsonString);

    String toString(JSONList list);

    String toString(JSONMap map);
}
