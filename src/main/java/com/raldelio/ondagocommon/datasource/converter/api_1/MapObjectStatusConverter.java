/*
 * Maps a MapObjectStatus to and from a JSONMap, one convert method per direction, with the FIELD_
 * constants as the key names both directions share. Reading fills each scalar through
 * BaseConverter's typed getters, passing null or 0 as the fallback argument. Writing emits the
 * nullable fields only when set. The bundle and map id lists travel as JSON objects whose keys are
 * the ids.
 */
package com.raldelio.ondagocommon.datasource.converter.api_1;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.livedata.MapObjectStatus;
import com.raldelio.ondagocommon.utils.ArrayUtils;

public class MapObjectStatusConverter extends BaseConverter<MapObjectStatus> {

    public static final String FIELD_ID = "id";
    public static final String FIELD_LAST_UPDATE = "lastUpdate";
    public static final String FIELD_MAP_OBJECT_ID = "mapObjectId";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_START_POINT_IN_METERS = "startPointInMeters";
    public static final String FIELD_END_POINT_IN_METERS = "endPointInMeters";
    public static final String FIELD_STATUS_STRING = "statusString";
    public static final String FIELD_STYLE_ID = "styleId";
    public static final String FIELD_TEMPLATE_ID = "mapObjectStatusTemplateId";
    public static final String FIELD_BUNDLE_IDS = "bundleIds";
    public static final String FIELD_MAP_IDS = "mapIds";

    @Override
    public MapObjectStatus convert(JSONMap json){
        MapObjectStatus mapObjectStatus = new MapObjectStatus();
        mapObjectStatus.setId(getString(json, FIELD_ID, null));
        // lastUpdate and the two meter positions are read with 0 as the fallback, and the writer
        // always emits these three, so an unset object round-trips to the same zeros.
        mapObjectStatus.setLastUpdate(getLong(json, FIELD_LAST_UPDATE, 0L));
        mapObjectStatus.setMapObjectId(getString(json, FIELD_MAP_OBJECT_ID, null));
        mapObjectStatus.setCode(getString(json, FIELD_CODE, null));
        mapObjectStatus.setStartPointInMeters(getInt(json, FIELD_START_POINT_IN_METERS, 0));
        mapObjectStatus.setEndPointInMeters(getInt(json, FIELD_END_POINT_IN_METERS, 0));
        // statusString is a multi-value entry read as a nested structure; the writer stores it
        // back through its toJSONMap.
        mapObjectStatus.setStatusString(getStringMultiValue(json, FIELD_STATUS_STRING, null));
        mapObjectStatus.setStyleId(getString(json, FIELD_STYLE_ID, null));
        mapObjectStatus.setMapObjectStatusTemplateId(getString(json, FIELD_TEMPLATE_ID, null));
        // Id sets are stored as objects such as {"b1": true, "b2": true}, and only the keys are
        // read here, so a key mapped to false is still taken as a member. When the key is absent
        // the setter is not called, and the model keeps whatever its constructor gave it.
        JSONMap bundleIds = json.getMap(FIELD_BUNDLE_IDS);
        if(bundleIds != null){
            mapObjectStatus.setBundleIds( ArrayUtils.toList(bundleIds.keySet()) );
        }
        JSONMap mapIds = json.getMap(FIELD_MAP_IDS);
        if(mapIds != null){
            mapObjectStatus.setMapIds( ArrayUtils.toList(mapIds.keySet()) );
        }
        return mapObjectStatus;
    }

    @Override
    public JSONMap convert(MapObjectStatus mapObjectStatus) {
        JSONMap json = new SimpleJSONMap();
        if(mapObjectStatus.getId() != null){
            json.put(FIELD_ID, mapObjectStatus.getId());
        }
        // Written even when zero, unlike the null-checked fields around it.
        json.put(FIELD_LAST_UPDATE, mapObjectStatus.getLastUpdate());
        if(mapObjectStatus.getMapObjectId() != null){
            json.put(FIELD_MAP_OBJECT_ID, mapObjectStatus.getMapObjectId());
        }
        if(mapObjectStatus.getCode() != null){
            json.put(FIELD_CODE, mapObjectStatus.getCode());
        }
        json.put(FIELD_START_POINT_IN_METERS, mapObjectStatus.getStartPointInMeters());
        json.put(FIELD_END_POINT_IN_METERS, mapObjectStatus.getEndPointInMeters());
        if(mapObjectStatus.getStatusString() != null){
            json.put(FIELD_STATUS_STRING, mapObjectStatus.getStatusString().toJSONMap());
        }
        if(mapObjectStatus.getStyleId() != null){
            json.put(FIELD_STYLE_ID, mapObjectStatus.getStyleId());
        }
        if(mapObjectStatus.getMapObjectStatusTemplateId() != null){
            json.put(FIELD_TEMPLATE_ID, mapObjectStatus.getMapObjectStatusTemplateId());
        }
        // A non-null list is always written, even an empty one, which yields an empty object;
        // ["b1","b2"] becomes {"b1":true,"b2":true}, and a repeated id is put to the same key.
        if(mapObjectStatus.getBundleIds() != null){
            JSONMap bundleIds = new SimpleJSONMap();
            for(String bundleId: mapObjectStatus.getBundleIds()){
                bundleIds.put(bundleId, true);
            }
            json.put(FIELD_BUNDLE_IDS, bundleIds);
        }
        if(mapObjectStatus.getMapIds() != null){
            JSONMap mapIds = new SimpleJSONMap();
            for(String mapId: mapObjectStatus.getMapIds()){
                mapIds.put(mapId, true);
            }
            json.put(FIELD_MAP_IDS, mapIds);
        }
        return json;
    }
}
