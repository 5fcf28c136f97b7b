/*
 * Converts a generic list screen configuration between its JSON map and a GenericListConfig.
 * Titles and messages are multi-value strings stored as nested maps, and the three permission
 * flags are booleans. The load request goes to a V2NetworkRequestConverter. The names of the data
 * fields used for each row's id, title, summary and icon URL sit in a nested fieldsMapping object.
 * Writing omits null values, false flags and an empty fieldsMapping, and reading treats the same
 * absences as null or false.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.ui.GenericListConfig;

public class V2GenericListConfigConverter extends BaseConverter<GenericListConfig> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_CUSTOM_EMPTY_LIST_MESSAGE = "customEmptyListMessage";
    public static final String FIELD_CUSTOM_ERROR_WHILE_LOADING_DATA_MESSAGE = "customErrorWhileLoadingDataMessage";
    public static final String FIELD_CAN_ADD_DATA = "canAddData";
    public static final String FIELD_CAN_DELETE_DATA = "canDeleteData";
    public static final String FIELD_CAN_SHOW_ICON_IMAGE = "canShowIconImage";
    public static final String FIELD_LOAD_REQUEST = "loadRequest";
    public static final String FIELD_FIELDS_MAPPING = "fieldsMapping";
    public static final String FIELD_DATA_TITLE_TEMPLATE = "dataTitleTemplate";
    public static final String FIELD_DATA_SUMMARY_TEMPLATE = "dataSummaryTemplate";

    /**
     * Reused for the loadRequest entry in both directions.
     */
    private final V2NetworkRequestConverter networkRequestConverter = new V2NetworkRequestConverter();

    @Override
    public GenericListConfig convert(JSONMap map) {
        GenericListConfig genericListConfig = new GenericListConfig();
        genericListConfig.setId(getString(map, FIELD_ID, null));
        genericListConfig.setTitle(getStringMultiValue(map, FIELD_TITLE, null));
        genericListConfig.setCustomEmptyListMessage(getStringMultiValue(map, FIELD_CUSTOM_EMPTY_LIST_MESSAGE, null));
        genericListConfig.setCustomErrorWhileLoadingDataMessage(getStringMultiValue(map, FIELD_CUSTOM_ERROR_WHILE_LOADING_DATA_MESSAGE, null));
        genericListConfig.setCanAddData(getBoolean(map, FIELD_CAN_ADD_DATA, false));
        genericListConfig.setCanDeleteData(getBoolean(map, FIELD_CAN_DELETE_DATA, false));
        genericListConfig.setCanShowIconImage(getBoolean(map, FIELD_CAN_SHOW_ICON_IMAGE, false));
        JSONMap loadRequestJSONMap = map.getMap(FIELD_LOAD_REQUEST);
        if (loadRequestJSONMap != null) {
            genericListConfig.setLoadDataRequest(this.networkRequestConverter.convert(loadRequestJSONMap));
        }
        // The fieldsMapping sub-keys id, title, summary and iconImageUrl are literal strings here
        // and in the writer, so both places have to change together. Each one only sets its
        // property when present, so a partial mapping leaves the other field ids as
        // GenericListConfig starts them.
        JSONMap fieldsMappingJSONMap = map.getMap(FIELD_FIELDS_MAPPING);
        if (fieldsMappingJSONMap != null) {
            // Here the key "id" is the entry inside fieldsMapping naming the row id field, not the
            // top-level FIELD_ID that holds the list's own id.
            String dataIdFieldIdString = fieldsMappingJSONMap.getString("id");
            if (dataIdFieldIdString != null) {
                genericListConfig.setDataIdFieldId(dataIdFieldIdString);
            }
            String dataTitleFieldIdString = fieldsMappingJSONMap.getString("title");
            if (dataTitleFieldIdString != null) {
                genericListConfig.setDataTitleFieldId(dataTitleFieldIdString);
            }
            String dataSummaryFieldIdString = fieldsMappingJSONMap.getString("summary");
            if (dataSummaryFieldIdString != null) {
                genericListConfig.setDataSummaryFieldId(dataSummaryFieldIdString);
            }
            String dataIconImageUrlFieldIdString = fieldsMappingJSONMap.getString("iconImageUrl");
            if (dataIconImageUrlFieldIdString != null) {
                genericListConfig.setDataIconImageUrlFieldId(dataIconImageUrlFieldIdString);
            }
        }
        genericListConfig.setDataTitleTemplate(getString(map, FIELD_DATA_TITLE_TEMPLATE, null));
        genericListConfig.setDataSummaryTemplate(getString(map, FIELD_DATA_SUMMARY_TEMPLATE, null));
        return genericListConfig;
    }

    @Override
    public JSONMap convert(GenericListConfig genericListConfig) {
        JSONMap map = new SimpleJSONMap();
        if (genericListConfig.getId() != null) {
            map.put(FIELD_ID, genericListConfig.getId());
        }
        if (genericListConfig.getTitle() != null) {
            map.put(FIELD_TITLE, genericListConfig.getTitle().toJSONMap());
        }
        if (genericListConfig.getCustomEmptyListMessage() != null) {
            map.put(FIELD_CUSTOM_EMPTY_LIST_MESSAGE, genericListConfig.getCustomEmptyListMessage().toJSONMap());
        }
        if (genericListConfig.getCustomErrorWhileLoadingDataMessage() != null) {
            map.put(FIELD_CUSTOM_ERROR_WHILE_LOADING_DATA_MESSAGE, genericListConfig.getCustomErrorWhileLoadingDataMessage().toJSONMap());
        }
        // Only true is written; a false flag is left out and reads back as false.
        if (genericListConfig.canAddData()) {
            map.put(FIELD_CAN_ADD_DATA, genericListConfig.canAddData());
        }
        if (genericListConfig.canDeleteData()) {
            map.put(FIELD_CAN_DELETE_DATA, genericListConfig.canDeleteData());
        }
        if (genericListConfig.canShowIconImage()) {
            map.put(FIELD_CAN_SHOW_ICON_IMAGE, genericListConfig.canShowIconImage());
        }
        if (genericListConfig.getLoadDataRequest() != null) {
            map.put(FIELD_LOAD_REQUEST, this.networkRequestConverter.convert(genericListConfig.getLoadDataRequest()));
        }
        // The mapping object is filled first and only attached when it has at least one entry. For
        // example, a config whose only field id is dataTitleFieldId "name" yields
        // {"fieldsMapping":{"title":"name"}}, and one with no field ids yields no fieldsMapping
        // key.
        JSONMap fieldsMappingJSONMap = new SimpleJSONMap();
        if (genericListConfig.getDataIdFieldId() != null) {
            fieldsMappingJSONMap.put("id", genericListConfig.getDataIdFieldId());
        }
        if (genericListConfig.getDataTitleFieldId() != null) {
            fieldsMappingJSONMap.put("title", genericListConfig.getDataTitleFieldId());
        }
        if (genericListConfig.getDataSummaryFieldId() != null) {
            fieldsMappingJSONMap.put("summary", genericListConfig.getDataSummaryFieldId());
        }
        if (genericListConfig.getDataIconImageUrlFieldId() != null) {
            fieldsMappingJSONMap.put("iconImageUrl", genericListConfig.getDataIconImageUrlFieldId());
        }
        if (!fieldsMappingJSONMap.isEmpty()) {
            map.put(FIELD_FIELDS_MAPPING, fieldsMappingJSONMap);
        }
        if (genericListConfig.getDataTitleTemplate() != null) {
            map.put(FIELD_DATA_TITLE_TEMPLATE, genericListConfig.getDataTitleTemplate());
        }
        if (genericListConfig.getDataSummaryTemplate() != null) {
            map.put(FIELD_DATA_SUMMARY_TEMPLATE, genericListConfig.getDataSummaryTemplate());
        }
        return map;
    }
}
