/*
 * Converts an EvoualaStatus to and from a JSON map: a titled service url, datasource ids, a list
 * of status mappings, a refresh interval and an exclusive flag. Reading hands the "mapping" list
 * to the shared mapping converter and falls back to defaults for missing keys. Writing leaves out
 * each field that equals its read default, so an omitted key reads back to the value that was left
 * out.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.EvoualaStatus;

import java.util.ArrayList;

/**
 * Class to convert json data into EvoualaStatus
 */
public class V2EvoualaStatusConverter extends BaseConverter<EvoualaStatus> {

    public static final String FIELD_SERVICE_URL = "serviceUrl";
    public static final String FIELD_SERVICE_URL_WITH_FILTERS = "serviceUrlWithFilter";
    public static final String FIELD_DATASOURCE_IDS = "datasourceIds";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_MAPPING = "mapping";
    public static final String FIELD_REFRESH_INTERVAL = "refreshInterval";
    public static final String FIELD_CUSTOM_MAP_OBJECT_ID_FIELD_NAME = "customMapObjectIdFieldName";
    public static final String FIELD_EXCLUSIVE = "exclusive";
    /**
     * One mapping converter instance serves both directions and every call of this converter.
     */
    private final V2EvoualaStatusMappingConverter evoualaStatusMappingConverter = new V2EvoualaStatusMappingConverter();

    @Override
    public EvoualaStatus convert(JSONMap json) {
        EvoualaStatus evoualaStatus = new EvoualaStatus();
        evoualaStatus.setTitle(getStringMultiValue(json, FIELD_TITLE, null));
        // prefer the filtered service url, fall back to the plain one
        evoualaStatus.setServiceUrl(getString(json, FIELD_SERVICE_URL_WITH_FILTERS, getString(json, FIELD_SERVICE_URL, null)));
        // A missing id list becomes a new empty ArrayList.
        evoualaStatus.setLayerIds(getStringList(json, FIELD_DATASOURCE_IDS, new ArrayList<String>()));
        // Mappings stay unset when the key is absent; otherwise the whole list goes through the
        // mapping converter's list overload.
        JSONList jsonEvoualaStatusMappings = json.getList(FIELD_MAPPING);
        if (jsonEvoualaStatusMappings != null) {
            evoualaStatus.setEvoualaStatusMappings(evoualaStatusMappingConverter.convert(jsonEvoualaStatusMappings));
        }
        evoualaStatus.setRefreshInterval(getInt(json, FIELD_REFRESH_INTERVAL, 0));
        evoualaStatus.setCustomMapObjectIdFieldName(getString(json, FIELD_CUSTOM_MAP_OBJECT_ID_FIELD_NAME, null));
        evoualaStatus.setExclusive(getBoolean(json, FIELD_EXCLUSIVE, true));

        return evoualaStatus;
    }

    @Override
    public JSONMap convert(EvoualaStatus o) {
        JSONMap json = new SimpleJSONMap();

        if (o.getTitle() != null) {
            json.put(FIELD_TITLE, o.getTitle().toJSONMap());
        }
        if (o.getServiceUrl() != null) {
            // Only the plain key is written, so a url read from the filtered key comes back under
            // "serviceUrl" on the next write.
            json.put(FIELD_SERVICE_URL, o.getServiceUrl());
        }
        // An empty id list is left out and reads back as an empty list.
        if (o.getLayerIds().size() != 0) {
            json.put(FIELD_DATASOURCE_IDS, new SimpleJSONList(o.getLayerIds()));
        }
        if (o.getEvoualaStatusMappings() != null) {
            json.put(FIELD_MAPPING, evoualaStatusMappingConverter.convert(o.getEvoualaStatusMappings()));
        }
        // A zero interval is left out and reads back as 0.
        if (o.getRefreshInterval() != 0) {
            json.put(FIELD_REFRESH_INTERVAL, o.getRefreshInterval());
        }
        if(o.getCustomMapObjectIdFieldName() != null){
            json.put(FIELD_CUSTOM_MAP_OBJECT_ID_FIELD_NAME, o.getCustomMapObjectIdFieldName());
        }
        // exclusive is written only when false. An absent key reads back as true.
        if(!o.isExclusive()){
            json.put(FIELD_EXCLUSIVE, o.isExclusive());
        }

        return json;
    }
}
