/*
 * Turns JSON text into the shared JSONList and JSONMap types by parsing it with org.json and then
 * copying the result recursively, so nested arrays and objects become nested lists and maps. Parse
 * errors are caught, printed, and handed back to the caller as a null result. The two private
 * converters at the bottom go the other way, rebuilding org.json arrays and objects from lists and
 * maps, while the toString overloads delegate to each value's own compact serializer.
 */
package com.zaltavik.ondago.engine.json;

import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParserImpl implements JSONParser {

    /**
     * Returns null instead of throwing when the text is not a JSON array; for example, object text
     * like {} fails in the JSONArray constructor and yields null.
     */
    @Override
    public JSONList parseArray(String json)
    {
        JSONList jsonList = null;
        try {
            JSONArray jsonArray = new JSONArray(json);
            jsonList = this.convertToList(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonList;
    }


    /**
     * Same contract as parseArray: text that is not a JSON object, such as [1], gives null after
     * the stack trace is printed.
     */
    @Override
    public JSONMap parseObject(String json)
    {
        JSONMap jsonMap = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            jsonMap = this.convertToMap(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonMap;
    }

    /**
     * A null argument gives null rather than an error, and the map overload below behaves the same
     * way.
     */
    @Override
    public String toString(JSONList jsonList) {
        return jsonList != null ? jsonList.toCompactString() : null;
    }

    @Override
    public String toString(JSONMap jsonMap) {
        return jsonMap != null ? jsonMap.toCompactString() : null;
    }


    /**
     * Copies elements in index order, recursing depth-first into nested arrays and objects. Each
     * index adds exactly one entry, so [1,[2],null] becomes 1, a list holding 2, and a null entry,
     * and the list length equals the array length.
     */
    private JSONList convertToList(JSONArray jsonArray) throws JSONException
    {
        JSONList result = new SimpleJSONList();

        for (int i = 0; i < jsonArray.length(); i++)
        {
            Object value = jsonArray.get(i);
            // JSON null comes back from get as the JSONObject.NULL sentinel, which is not Java
            // null, so this check must come first or the sentinel would be stored as an ordinary
            // value.
            if (jsonArray.isNull(i))
            {
                result.add(null);
            }
            else if (value instanceof JSONArray)
            {
                result.add(this.convertToList((JSONArray) value));
            }
            else if (value instanceof JSONObject)
            {
                result.add(this.convertToMap((JSONObject) value));
            }
            else if (value != null)
            {
                result.add(value);
            }
            else
            {
                result.add(null);
            }
        }
        return result;
    }

    /**
     * Unlike convertToList, keys whose value is JSON null are left out entirely: {"a":null,"b":1}
     * becomes a map holding only b. Key order follows the order of org.json's keys() iterator.
     */
    private JSONMap convertToMap(JSONObject jsonObject) throws JSONException
    {
        JSONMap result = new SimpleJSONMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext())
        {
            String key = iterator.next();
            if (!jsonObject.isNull(key))
            {
                Object value = jsonObject.get(key);
                if (value instanceof JSONArray)
                {
                    result.put(key, this.convertToList((JSONArray) value));
                }
                else if (value instanceof JSONObject)
                {
                    result.put(key, this.convertToMap((JSONObject) value));
                }
                else if (jsonObject != null)
                {
                    result.put(key, value);
                }
                else
                {
                    result.put(key, null);
                }
            }
        }
        return result;
    }

    /**
     * A null list gives an empty JSONArray; nested lists and maps are rebuilt recursively and
     * other values are put as they are.
     */
    private JSONArray convertToArray(JSONList jsonList) throws JSONException
    {
        JSONArray result = new JSONArray();

        if(jsonList != null)
        {
            for (int i = 0; i < jsonList.size(); i++)
            {
                Object value = jsonList.get(i);

                if(value instanceof JSONList)
                {
                    result.put(this.convertToArray((JSONList) value));
                }
                else if (value instanceof JSONMap)
                {
                    result.put(this.convertToObject((JSONMap) value));
                }
                else
                {
                    result.put(value);
                }
            }
        }

        return result;
    }

    /**
     * Null map values are written as JSONObject.NULL because org.json's put with a null value
     * removes the key instead of storing it. A null map gives an empty object.
     */
    private JSONObject convertToObject(JSONMap jsonMap) throws JSONException
    {
        JSONObject result = new JSONObject();

        if (jsonMap != null)
        {
            Set<String> keys = jsonMap.keySet();
            for(String key : keys)
            {
                Object value = jsonMap.get(key);
                if(value instanceof JSONList)
                {
                    result.put(key, this.convertToArray((JSONList) value));
                }
                else if (value instanceof JSONMap)
                {
                    result.put(key, this.convertToObject((JSONMap) value));
                }
                else if (value == null)
                {
                    result.put(key, JSONObject.NULL);
                }
                else
                {
                    result.put(key, value);
                }
            }

        }

        return result;
    }

}
