/*
 * Converts equipment entries to and from JSON maps. Reading supplies fallbacks for absent keys,
 * including a built-in two-language name and a distance of zero. Writing leaves out null values
 * and any distance that is not positive.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.activity.Equipment;

public class V2EquipmentConverter extends BaseConverter<Equipment> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_NOTE = "note";
    public static final String FIELD_EQUIPMENT_TYPE_ID = "equipmentTypeId";
    public static final String FIELD_DISTANCE_IN_METERS = "distanceInMeters";

    @Override
    public Equipment convert(JSONMap json) {
        Equipment equipment = new Equipment();
        equipment.setId(getString(json, FIELD_ID, null));
        // An absent name falls back to a MultiValue built from an English/French pair, created
        // anew on each call.
        equipment.setName(getStringMultiValue(json, FIELD_NAME, new MultiValue<String>(new SimpleJSONMap("en", "Equipment", "fr", "Équipement"))));
        equipment.setNote(getStringMultiValue(json, FIELD_NOTE, null));
        equipment.setEquipmentTypeId(getString(json, FIELD_EQUIPMENT_TYPE_ID, null));
        // The distance is a long in meters and reads as 0L when absent.
        equipment.setDistanceInMeters(getLong(json, FIELD_DISTANCE_IN_METERS, 0L));
        return equipment;
    }

    @Override
    public JSONMap convert(Equipment equipment) {
        JSONMap json = new SimpleJSONMap();
        if (equipment.getId() != null) json.put(FIELD_ID, equipment.getId());
        if (equipment.getName() != null) json.put(FIELD_NAME, equipment.getName().toJSONMap());
        if (equipment.getNote() != null) json.put(FIELD_NOTE, equipment.getNote().toJSONMap());
        if (equipment.getEquipmentTypeId() != null) json.put(FIELD_EQUIPMENT_TYPE_ID, equipment.getEquipmentTypeId());
        // Zero and negative distances are left out. Because 0 is the read fallback, an entry with
        // distance 0 reads back as 0, and so does one with distance -5.
        if (equipment.getDistanceInMeters() > 0)
            json.put(FIELD_DISTANCE_IN_METERS, equipment.getDistanceInMeters());
        return json;
    }
}
