/*
 * Converts an EvoualaTypeMapping to and from a JSON map: a type with style ids, a containing layer
 * id and a flag. Strings default to null and are written only when set, while the flag defaults to
 * true and is always written.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.EvoualaTypeMapping;

/**
 * Class to convert json data into EvoualaTypeMapping
 */
@Deprecated
public class V2EvoualaTypeMappingConverter extends BaseConverter<EvoualaTypeMapping> {

    public static final String FIELD_TYPE = "type";
    public static final String FIELD_STYLE_ID = "styleId";
    public static final String FIELD_SELECTED_STYLE_ID = "selectedStyleId";
    public static final String FIELD_CONTAINING_LAYER_ID = "containingLayerId";
    public static final String FIELD_CAN_APPLY_STATUS_DEFAULT_STYLE = "canApplyStatusDefaultStyle";


    @Override
    public EvoualaTypeMapping convert(JSONMap json) {
        EvoualaTypeMapping evoualaTypeMapping = new EvoualaTypeMapping();
        // Each absent string key leaves its field null, which matches the writer's habit of
        // skipping null strings.
        evoualaTypeMapping.setEvoualaType(getString(json, FIELD_TYPE, null));
        evoualaTypeMapping.setStyleId(getString(json, FIELD_STYLE_ID, null));
        evoualaTypeMapping.setSelectedStyleId(getString(json, FIELD_SELECTED_STYLE_ID, null));
        evoualaTypeMapping.setContainingLayerId(getString(json, FIELD_CONTAINING_LAYER_ID, null));
        evoualaTypeMapping.setCanApplyStatusDefaultStyle(getBoolean(json, FIELD_CAN_APPLY_STATUS_DEFAULT_STYLE, true));

        return evoualaTypeMapping;
    }

    @Override
    public JSONMap convert(EvoualaTypeMapping o) {
        JSONMap json = new SimpleJSONMap();
        if (o.getEvoualaType() != null) {
            json.put(FIELD_TYPE, o.getEvoualaType());
        }
        if (o.getStyleId() != null) {
            json.put(FIELD_STYLE_ID, o.getStyleId());
        }
        if (o.getSelectedStyleId() != null) {
            json.put(FIELD_SELECTED_STYLE_ID, o.getSelectedStyleId());
        }
        if (o.getContainingLayerId() != null) {
            json.put(FIELD_CONTAINING_LAYER_ID, o.getContainingLayerId());
        }
        // The flag is put even when it is true, unlike the default booleans the status converters
        // omit, so every written map carries "canApplyStatusDefaultStyle".
        json.put(FIELD_CAN_APPLY_STATUS_DEFAULT_STYLE, o.canApplyStatusDefaultStyle());


        return json;
    }
}
