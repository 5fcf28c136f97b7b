/*
 * Adds one multi-valued field, equipmentName, to the conversion inherited from
 * V2RecordedActivityConverter, after the parent has handled its own fields in each direction.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.model.activity.SharedRecordedActivity;

public class V2SharedRecordedActivityConverter extends V2RecordedActivityConverter<SharedRecordedActivity> {
    public static final String FIELD_EQUIPMENT_NAME = "equipmentName";

    @Override
    protected SharedRecordedActivity createRecordedActivity() {
        return new SharedRecordedActivity();
    }

    @Override
    public SharedRecordedActivity convert(JSONMap dataMap) {
        // The parent fills the inherited fields first; equipmentName is then set on the same
        // object, with null when the key is missing.
        SharedRecordedActivity sharedRecordedActivity = super.convert(dataMap);
        sharedRecordedActivity.setEquipmentName(getStringMultiValue(dataMap, FIELD_EQUIPMENT_NAME, null));
        return sharedRecordedActivity;
    }

    @Override
    public JSONMap convert(SharedRecordedActivity model) {
        JSONMap dataMap = super.convert(model);
        // The key is written only when a name exists, so a null equipmentName leaves it out rather
        // than storing null.
        if (model.getEquipmentName() != null) {
            dataMap.put(FIELD_EQUIPMENT_NAME, model.getEquipmentName().toJSONMap());
        }
        return dataMap;
    }
}
