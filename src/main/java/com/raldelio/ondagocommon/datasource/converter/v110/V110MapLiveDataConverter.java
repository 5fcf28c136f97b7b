/*
 * Converts a live update for an already loaded map into a MapLiveData holding new styles, map
 * objects, a minimal update distance and a refresh interval. setup must be called with the target
 * map before convert, because convert adds each new style to that map. setup also sets up the
 * object converter with an empty bundle ID and an empty bundle name. Every live object is marked
 * actionable, and converting back to JSON throws.
 */
package com.raldelio.ondagocommon.datasource.converter.v110;

import com.raldelio.ondagocommon.async.AsyncManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Map;
import com.raldelio.ondagocommon.model.MapLiveData;
import com.raldelio.ondagocommon.model.MapObject;
import com.raldelio.ondagocommon.model.MapStyle;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.network.UrlResolver;
import com.raldelio.ondagocommon.newnotification.NewNotificationManager;
import com.raldelio.ondagocommon.platform.NumberFactory;
import com.raldelio.ondagocommon.service.MapObjectService;

import java.util.List;

public class V110MapLiveDataConverter extends BaseConverter<MapLiveData> {

    public static final String FIELD_STYLES = "styles";
    public static final String FIELD_MAP_OBJECTS = "mapObjects";
    public static final String FIELD_UPDATE_MINIMAL_DISTANCE_IN_METERS = "updateMinimalDistanceInMeters";
    public static final String FIELD_REFRESH_INTERVAL_IN_SECONDS = "refreshIntervalInSeconds";


    private final V110MapStyleConverter mapStyleConverter;
    private final V110MapObjectConverter mapObjectConverter;

    /**
     * Set only by setup; convert dereferences it whenever styles are present, so calling convert
     * first throws a NullPointerException in that case.
     */
    private Map map;

    public V110MapLiveDataConverter(String mapBundleInstallationPath, NumberFactory numberFactory, UrlResolver urlResolver, NewNotificationManager newNotificationManager, ApplicationConfiguration applicationConfiguration, MapObjectService mapObjectService, GenericBitmapFactory bitmapFactory, AsyncManager asyncManager) {
        mapStyleConverter = new V110MapStyleConverter(mapBundleInstallationPath, bitmapFactory);
        mapObjectConverter = new V110MapObjectConverter(mapBundleInstallationPath, numberFactory, newNotificationManager, applicationConfiguration, mapObjectService, bitmapFactory, asyncManager);
    }

    public void setup(Map map) {
        this.map = map;
        // Live objects get an empty bundle ID and name rather than the bundle identity used in
        // full map conversion.
        mapObjectConverter.setup("",new MultiValue<String>(), map);
    }

    @Override
    public MapLiveData convert(JSONMap json) {
        MapLiveData result = new MapLiveData();

        JSONList stylesJSON = json.getList(FIELD_STYLES);
        if (stylesJSON != null) {
            List<MapStyle> styles = mapStyleConverter.convert(stylesJSON);
            result.setStyles(styles);

            // Styles go both into the result and directly into the stored map, so convert mutates
            // the map passed to setup.
            for(MapStyle style : styles) {
                map.addStyle(style);
            }

        }

        JSONList objectsJSON = json.getList(FIELD_MAP_OBJECTS);
        if (objectsJSON != null) {
            List<MapObject> mapObjects = mapObjectConverter.convert(objectsJSON);
            for (MapObject mapObject : mapObjects) {
                // All live objects are marked actionable, not only layers and their direct
                // children as in full map conversion.
                mapObject.setActionable(true);
            }
            result.setMapObjects(mapObjects);
        }

        // Both values default to -1 when absent, and intValue truncates, so 12.7 becomes 12.
        result.setUpdateMinimalDistanceInMeters(getNumber(json,FIELD_UPDATE_MINIMAL_DISTANCE_IN_METERS,-1).intValue());
        result.setRefreshIntervalInSeconds(getNumber(json,FIELD_REFRESH_INTERVAL_IN_SECONDS,-1).intValue());

        return result;
    }

    @Override
    public SimpleJSONMap convert(MapLiveData object) {
        // Reverse conversion is not supported and always throws.
        throw new UnsupportedOperationException();
    }
}
