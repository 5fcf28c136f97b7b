/*
 * Holds the raw bytes of a fetched style file and, on request, the JSON object parsed from them.
 * convertByteArrayToJson decodes the bytes as UTF-8, so setData must be called first.
 */
package com.raldelio.ondagocommon.ui.tile;

import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.json.SimpleJSONMap;

import java.nio.charset.StandardCharsets;

public class MapboxFile {

    private byte[] data;
    private SimpleJSONMap json;
    JSONParser jsonParser;

    public SimpleJSONMap getJson() {
        return json;
    }

    public void setJson(SimpleJSONMap json) {
        this.json = json;
    }

    public MapboxFile(JSONParser jsonParser){
        this.jsonParser = jsonParser;
    }
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
    public void convertByteArrayToJson(){
        // The cast requires the parser to return a SimpleJSONMap, so the text must parse to that
        // type.
        json = (SimpleJSONMap) jsonParser.parseObject(new String(data, StandardCharsets.UTF_8));
    }
}
