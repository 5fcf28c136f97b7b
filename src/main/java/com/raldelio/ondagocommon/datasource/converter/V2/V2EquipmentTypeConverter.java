/*
 * Converts equipment types to and from JSON maps holding an id, a multi-language name, an icon URL
 * string and an active flag.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.activity.EquipmentType;

public class V2EquipmentTypeConverter extends BaseConverter<EquipmentType> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_ICON_URL = "iconUrl";
    public static final String FIELD_ACTIVE = "active";

    @Override
    public EquipmentType convert(JSONMap json) {
        EquipmentType equipmentType = new EquipmentType();
        equipmentType.setId(getString(json, FIELD_ID, null));
        equipmentType.setName(getStringMultiValue(json, FIELD_NAME, null));
        equipmentType.setIconUrl(getString(json, FIELD_ICON_URL, null));
        // An absent active flag reads as false.
        equipmentType.setActive(getBoolean(json, FIELD_ACTIVE, false));
        return equipmentType;
    }

    @Override
    public JSONMap convert(EquipmentType equipmentType) {
        JSONMap json = new SimpleJSONMap();
        if (equipmentType.getId() != null) json.put(FIELD_ID, equipmentType.getId());
        if (equipmentType.getName() != null) json.put(FIELD_NAME, equipmentType.getName().toJSONMap());
        if (equipmentType.getIconUrl() != null) json.put(FIELD_ICON_URL, equipmentType.getIconUrl());
        // Active is written only when true. An inactive type has no active key and reads back as
        // false through the fallback above.
        if (equipmentType.isActive()) json.put(FIELD_ACTIVE, equipmentType.isActive());
        return json;
    }
}
