/*
 * Converts a generic detail screen configuration between its JSON map and a GenericDetailConfig,
 * in both directions. The title settings and the form and map identifiers are plain keys.
 * customNewDataTitle is a multi-value string turned back into JSON with toJSONMap. The load and
 * save requests are nested maps handled by one V2NetworkRequestConverter held by the instance, and
 * on writing every null property is left out of the map.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.form.Form;
import com.raldelio.ondagocommon.model.ui.GenericDetailConfig;

@Deprecated
public class V2GenericDetailConfigConverter extends BaseConverter<GenericDetailConfig> {

    public static final String FIELD_CUSTOM_NEW_DATA_TITLE = "customNewDataTitle";
    public static final String FIELD_DATA_TITLE_FIELD_ID = "dataTitleFieldId";
    public static final String FIELD_DATA_TITLE_TEMPLATE = "dataTitleTemplate";
    public static final String FIELD_LOAD_REQUEST = "loadRequest";
    public static final String FIELD_SAVE_REQUEST = "saveRequest";
    public static final String FIELD_FORM_PUBLISHER_ID = "formPublisherId";
    public static final String FIELD_FORM_TYPE = "formType";
    public static final String FIELD_FORM_QUALIFIER = "formQualifier";
    public static final String FIELD_MAP_BUNDLE_ID = "mapBundleId";
    public static final String FIELD_MAP_ID = "mapId";
    public static final String FIELD_MAP_OBJECT_ID = "mapObjectId";

    /**
     * Shared by both request entries and both directions; it is created once per converter
     * instance.
     */
    private V2NetworkRequestConverter networkRequestConverter = new V2NetworkRequestConverter();

    @Override
    public GenericDetailConfig convert(JSONMap map) {
        GenericDetailConfig genericDetailConfig = new GenericDetailConfig();
        genericDetailConfig.setCustomNewDataTitle(getStringMultiValue(map, FIELD_CUSTOM_NEW_DATA_TITLE, null));
        genericDetailConfig.setDataTitleFieldId(getString(map, FIELD_DATA_TITLE_FIELD_ID, null));
        genericDetailConfig.setDataTitleTemplate(getString(map, FIELD_DATA_TITLE_TEMPLATE, null));
        JSONMap loadRequestJSONMap = map.getMap(FIELD_LOAD_REQUEST);
        if (loadRequestJSONMap != null) {
            genericDetailConfig.setLoadRequest(this.networkRequestConverter.convert(loadRequestJSONMap));
        }
        JSONMap saveRequestJSONMap = map.getMap(FIELD_SAVE_REQUEST);
        if (saveRequestJSONMap != null) {
            genericDetailConfig.setSaveRequest(this.networkRequestConverter.convert(saveRequestJSONMap));
        }
        genericDetailConfig.setFormPublisherId(getString(map, FIELD_FORM_PUBLISHER_ID, null));
        // When formType is missing, the fallback is the lowercased name of Form.Type.GENERIC, so
        // fromString receives a string in the same lowercase form that the writer produces.
        genericDetailConfig.setFormType(Form.Type.fromString(getString(map, FIELD_FORM_TYPE, Form.Type.GENERIC.toString().toLowerCase())));
        genericDetailConfig.setFormQualifier(getString(map, FIELD_FORM_QUALIFIER, null));
        genericDetailConfig.setMapBundleId(getString(map, FIELD_MAP_BUNDLE_ID, null));
        genericDetailConfig.setMapId(getString(map, FIELD_MAP_ID, null));
        genericDetailConfig.setMapObjectId(getString(map, FIELD_MAP_OBJECT_ID, null));
        return genericDetailConfig;
    }

    /**
     * Writes only non-null properties. Because reading substitutes GENERIC for a missing formType,
     * a map without formType has one after a read followed by a write.
     */
    @Override
    public JSONMap convert(GenericDetailConfig genericDetailConfig) {
        JSONMap map = new SimpleJSONMap();
        if (genericDetailConfig.getCustomNewDataTitle() != null) {
            // The multi-value title is stored as a nested JSON map produced by the value itself,
            // not as a plain string.
            map.put(FIELD_CUSTOM_NEW_DATA_TITLE, genericDetailConfig.getCustomNewDataTitle().toJSONMap());
        }
        if (genericDetailConfig.getDataTitleFieldId() != null) {
            map.put(FIELD_DATA_TITLE_FIELD_ID, genericDetailConfig.getDataTitleFieldId());
        }
        if (genericDetailConfig.getDataTitleTemplate() != null) {
            map.put(FIELD_DATA_TITLE_TEMPLATE, genericDetailConfig.getDataTitleTemplate());
        }
        if (genericDetailConfig.getLoadRequest() != null) {
            map.put(FIELD_LOAD_REQUEST, this.networkRequestConverter.convert(genericDetailConfig.getLoadRequest()));
        }
        if (genericDetailConfig.getSaveRequest() != null) {
            map.put(FIELD_SAVE_REQUEST, this.networkRequestConverter.convert(genericDetailConfig.getSaveRequest()));
        }
        if (genericDetailConfig.getFormPublisherId() != null) {
            map.put(FIELD_FORM_PUBLISHER_ID, genericDetailConfig.getFormPublisherId());
        }
        if (genericDetailConfig.getFormType() != null) {
            // The type is lowercased on write to match the lowercase fallback used when reading.
            map.put(FIELD_FORM_TYPE, genericDetailConfig.getFormType().toString().toLowerCase());
        }
        if (genericDetailConfig.getFormQualifier() != null) {
            map.put(FIELD_FORM_QUALIFIER, genericDetailConfig.getFormQualifier());
        }
        if (genericDetailConfig.getMapBundleId() != null) {
            map.put(FIELD_MAP_BUNDLE_ID, genericDetailConfig.getMapBundleId());
        }
        if (genericDetailConfig.getMapId() != null) {
            map.put(FIELD_MAP_ID, genericDetailConfig.getMapId());
        }
        if (genericDetailConfig.getMapObjectId() != null) {
            map.put(FIELD_MAP_OBJECT_ID, genericDetailConfig.getMapObjectId());
        }
        return map;
    }
}
