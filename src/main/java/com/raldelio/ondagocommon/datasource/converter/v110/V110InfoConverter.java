/*
 * Maps Info records to and from JSON: id and type as plain strings, name and value as multi-value
 * strings, plus a hidden flag. The writer omits null fields and a false hidden flag. The reader
 * defaults hidden to false, so an omitted flag reads back as the same state.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Info;

public class V110InfoConverter extends BaseConverter<Info> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_VALUE = "value";
    public static final String FIELD_HIDDEN = "hidden";


    @Override
    public Info convert(JSONMap jsonMap) {
        Info info = new Info();
        // Id and type are read with the map's own getString, with no default passed.
        info.setId(jsonMap.getString(FIELD_ID));
        info.setType(jsonMap.getString(FIELD_TYPE));
        // Name and value are multi-value strings that default to null when missing.
        info.setName(getStringMultiValue(jsonMap, FIELD_NAME, null));
        info.setValue(getStringMultiValue(jsonMap, FIELD_VALUE, null));
        info.setHidden(getBoolean(jsonMap, FIELD_HIDDEN, false));
        return info;
    }

    @Override
    public JSONMap convert(Info object) {

        JSONMap jsonMap = new SimpleJSONMap();
        if (object.getId() != null)
            jsonMap.put(FIELD_ID, object.getId());
        if (object.getType() != null)
            jsonMap.put(FIELD_TYPE, object.getType());

        if (object.getName() != null) {
            jsonMap.put(FIELD_NAME, object.getName().toJSONMap());
        }
        if (object.getValue() != null) {
            jsonMap.put(FIELD_VALUE, object.getValue().toJSONMap());
        }
        // Only true is written; false is left out because the reader defaults hidden to false.
        if (object.isHidden())
            jsonMap.put(FIELD_HIDDEN, object.isHidden());

        return jsonMap;
    }
}
