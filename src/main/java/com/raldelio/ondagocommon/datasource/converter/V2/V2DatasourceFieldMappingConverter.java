/*
 * Converts a data source field definition between its model object and a JSON map, in both
 * directions. Reading fills every property and uses a fixed fallback for each absent key. Writing
 * emits a key only when the value differs from what reading would assume, so a default value
 * simply has no key. The type and reserved-field values are stored as lower-case strings.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.DatasourceFieldMapping;

/**
 * Converter between {@link DatasourceFieldMapping} and {@link JSONMap} representation of data source field mappings.
 */
@Deprecated
public class V2DatasourceFieldMappingConverter extends BaseConverter<DatasourceFieldMapping> {

    /**
     * These key names are shared by both directions, so renaming one means maps written under the
     * old name are no longer read.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_RESERVED_ID = "reservedfield";
    public static final String FIELD_REQUIRED = "required";
    public static final String FIELD_EDITABLE = "editable";
    public static final String FIELD_HIDDEN = "hidden";
    public static final String FIELD_LABEL = "label";
    public static final String FIELD_VALUE = "value";
    public static final String FIELD_DEFAULT_VALUE = "defaultvalue";
    public static final String FIELD_CHOICES = "choices";

    public static final String FIELD_ROW_DIVIDER = "rowdividervisible";

    @Override
    public DatasourceFieldMapping convert(JSONMap json) {
        DatasourceFieldMapping mapping = new DatasourceFieldMapping();
        mapping.setId(getString(json, FIELD_ID, null));
        // An absent type falls back to STRING's text. The string is lower-cased before lookup, so
        // "String" and "string" resolve to the same type.
        mapping.setType(DatasourceFieldMapping.Type.fromString(getString(json, FIELD_TYPE, DatasourceFieldMapping.Type.STRING.toString()).toLowerCase()));
        // The reserved-field kind uses the same lower-casing lookup, with NORMAL as its fallback.
        mapping.setReservedField(DatasourceFieldMapping.ReservedField.fromString(getString(json, FIELD_RESERVED_ID, DatasourceFieldMapping.ReservedField.NORMAL.toString()).toLowerCase()));
        // The fallbacks here (required false, editable true, hidden false, row divider true) must
        // match the write-side tests below, which leave out exactly those values.
        mapping.setRequired(getBoolean(json, FIELD_REQUIRED, false));
        mapping.setEditable(getBoolean(json, FIELD_EDITABLE, true));
        mapping.setHidden(getBoolean(json, FIELD_HIDDEN, false));
        mapping.setLabel(getStringMultiValue(json, FIELD_LABEL, null));
        mapping.setValue(getStringMultiValue(json, FIELD_VALUE, null));
        mapping.setDefaultValue(getStringMultiValue(json, FIELD_DEFAULT_VALUE, null));
        mapping.setChoices(getChoises(json, FIELD_CHOICES, null));
        mapping.setRowDividerVisible(getBoolean(json, FIELD_ROW_DIVIDER, true));
        return mapping;
    }

    @Override
    public JSONMap convert(DatasourceFieldMapping mapping) {
        JSONMap json = new SimpleJSONMap();
        if (mapping.getId() != null) json.put(FIELD_ID, mapping.getId());
        if (mapping.getType() != null) json.put(FIELD_TYPE, mapping.getType().toString().toLowerCase());
        if (mapping.getReservedField() != null) json.put(FIELD_RESERVED_ID, mapping.getReservedField().toString().toLowerCase());
        // Required is written only when true. A mapping with required false produces no key and
        // reads back as false through the fallback above.
        if (mapping.isRequired()) json.put(FIELD_REQUIRED, mapping.isRequired());
        // The test is inverted here: editable is written only when false, because an absent key
        // reads back as true.
        if (!mapping.isEditable()) json.put(FIELD_EDITABLE, mapping.isEditable());
        if (mapping.isHidden()) json.put(FIELD_HIDDEN, mapping.isHidden());
        if (mapping.getLabel() != null) json.put(FIELD_LABEL, mapping.getLabel().toJSONMap());
        if (mapping.getValue() != null) json.put(FIELD_VALUE, mapping.getValue().toJSONMap());
        if (mapping.getDefaultValue() != null) json.put(FIELD_DEFAULT_VALUE, mapping.getDefaultValue().toJSONMap());
        if (mapping.getChoices() != null) json.put(FIELD_CHOICES, mapping.getChoices().toJSONArray());
        // Same inversion as editable: only a hidden row divider is recorded, since an absent key
        // reads back as visible.
        if (!mapping.isRowDividerVisible()) json.put(FIELD_ROW_DIVIDER, mapping.isRowDividerVisible());
        return json;
    }
}
